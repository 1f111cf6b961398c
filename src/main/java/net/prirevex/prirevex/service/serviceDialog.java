/*
 * Shows a long toast message. Below Android 11 it also tints the toast's view and message text
 * with the given colour resources. On newer versions it shows the plain toast. Any failure is sent
 * to Crashlytics instead of being thrown to the caller.
 */
package net.prirevex.prirevex.service;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.prirevex.prirevex.function.main;

public class serviceDialog {

  /*
   * ************************************************************************************
   * Toast
   * ************************************************************************************
   */
  public static void toastMessage(@NonNull Context mContext, String msg, int background, int colorText) {
    try {
      Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
      // Android 11 (API 30)
      if (Build.VERSION.SDK_INT<Build.VERSION_CODES.R) {
        @SuppressWarnings("deprecation") View view = toast.getView();
        if (view!=null) {
          // Below API 23 the colour is read with the single-argument Resources.getColor; from then
          // on ContextCompat resolves it against the context's theme.
          if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
            //noinspection deprecation
            view.setBackgroundColor(mContext.getResources().getColor(background));
          } else {
            view.setBackgroundColor(ContextCompat.getColor(mContext, background));
          }
          TextView text = view.findViewById(android.R.id.message);
          main.setTextColor(mContext, text, colorText);
        }
      }
      // ALL VERSIONS
      toast.show();
    } catch (Exception e) {
      // An exception here only gets recorded, so the caller gets no sign that the toast failed.
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }
}
