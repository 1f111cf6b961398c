// Stand-in for the Google Mobile Ads SDK: the outcome of initialising it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
