// Stand-in for the ad-consent SDK: an error of the consent flow (the stand-in's flow never fails).
package com.google.android.ump;

public class FormError {
}
