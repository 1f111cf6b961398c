// Stand-in for the Google Mobile Ads SDK: what a paid event earned.
package com.google.android.gms.ads;

public final class AdValue {
    private AdValue() {
    }
}
