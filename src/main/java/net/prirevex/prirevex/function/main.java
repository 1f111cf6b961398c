/*
 * Collects static helpers used by activities. A confirm dialog, on yes, deletes the saved session
 * id, clears WebView cookies, starts activityEnd with an EXITALL extra and finishes the caller.
 * Other helpers set up StrictMode and look up a URI's MIME type or display name, recording
 * failures to Crashlytics and returning null. The rest set text colour and background by API
 * level, show or hide an error card, and check whether a time lies within a given number of
 * minutes.
 */
package net.prirevex.prirevex.function;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;
import java.util.Objects;

import net.prirevex.prirevex.R;
import net.prirevex.prirevex.activity.activityEnd;
import net.prirevex.prirevex.service.servicePreferences;

public class main {

    //-------------------------------------------------------------------------//
    // CLOSE DIALOG
    //-------------------------------------------------------------------------//
    public static void closeApplications(Context context, Activity activity){
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back presses and outside taps do not close it; only the two buttons
        // do.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_request);
        Window window = dialog.getWindow();
        // requireNonNull throws at once if the dialog has no window, before any view lookup.
        Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // These views come from R.layout.dialog_request, so that layout must contain text_title,
        // text_dialog, btn_dialog_no and btn_dialog_ok.
        TextView titleText = dialog.findViewById(R.id.text_title);
        titleText.setText("Logout");
        TextView messageText = dialog.findViewById(R.id.text_dialog);
        messageText.setText(R.string.chiudere);

        Button close = dialog.findViewById(R.id.btn_dialog_no);
        close.setText(R.string.no);
        close.setOnClickListener(v -> dialog.dismiss());

        Button alright = dialog.findViewById(R.id.btn_dialog_ok);
        alright.setText(R.string.si);
        alright.setOnClickListener(v -> {
            dialog.dismiss();

            //-------------------------------------------------------------------------//
            // CANCELLA SESSIONE ---> ACCOUNT
            //-------------------------------------------------------------------------//
            servicePreferences.deleteSinglePrefs(context, "Login", "ACCOUNT_SESSID");
            //-------------------------------------------------------------------------//

            //---------------------------------------------------------------------------//
            // CANCELLA COOKIES
            //---------------------------------------------------------------------------//
            CookieManager cookieManager = CookieManager.getInstance();
            // flush writes the cookie store to persistent storage before the removals. Passing
            // null callbacks makes both removals run without reporting when they finish.
            cookieManager.flush();
            cookieManager.removeAllCookies(null);
            cookieManager.removeSessionCookies(null);
            //---------------------------------------------------------------------------//

            //-------------------------------------------------------------------------//
            // ENDING ---> APPLICATION
            //-------------------------------------------------------------------------//
            Intent intent = new Intent(context, activityEnd.class);
            // Both the extra key and its value are EXITALL. The calling activity finishes right
            // after starting activityEnd.
            intent.putExtra("EXITALL","EXITALL");
            context.startActivity(intent);
            activity.finish();
            //-------------------------------------------------------------------------//

        });

        // Showing is skipped while the activity is finishing, since a dialog cannot attach to a
        // window that is going away.
        if (!activity.isFinishing()) {
            dialog.show();
        }

    }
    //-------------------------------------------------------------------------//

    //-------------------------------------------------------------------------//
    // FUNCTION ---> SET POLICY
    //-------------------------------------------------------------------------//
    public static void setPolicy(){
        //noinspection deprecation
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitDiskReads().permitDiskWrites().permitAll().build());
        // The thread policy allows every operation on the calling thread, including disk reads and
        // writes. From API 28 the VM policy also allows non-SDK API use, and from API 31 it also
        // allows unsafe intent launches.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            builder.permitNonSdkApiUsage();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                builder.permitUnsafeIntentLaunch();
            }
            // The newly built VmPolicy replaces any VM policy set earlier; it does not merge with
            // it.
            StrictMode.setVmPolicy(builder.build());
        }
    }
    //-------------------------------------------------------------------------//

    //-------------------------------------------------------------------------//
    // FUNCTION ---> GET MIMETYPE
    //-------------------------------------------------------------------------//
    public static String getMimeType(Context context , Uri uri)
    {
        // Stays null when the URI has no scheme, when the type is unknown, or when any step
        // throws.
        String mimeType = null;
        try {
            if (uri.getScheme()!=null) {
                // content URIs are resolved through the ContentResolver. Every other scheme falls
                // back to the file extension taken from the URI string.
                if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    ContentResolver cr = context.getContentResolver();
                    mimeType = cr.getType(uri);
                } else {
                    String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                    // The extension is lowercased before lookup, so photo.JPG and photo.jpg map to
                    // the same type.
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
                }
            }
        } catch (Exception error) {
            FirebaseCrashlytics.getInstance().recordException(error);
        }
        return mimeType;
    }
    //-------------------------------------------------------------------------//

    //-------------------------------------------------------------------------//
    // FUNCTION ---> GET NAMEFILE
    //-------------------------------------------------------------------------//
    public static String getNameFromURI(Context context , Uri uri)
    {
        // Null unless a content URI's first row has a display name or a file URI has a last path
        // segment. Any other scheme gives null.
        String fileName = null;
        try {
            if (uri.getScheme()!=null) {
                if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    // All columns are requested but only the first row's DISPLAY_NAME is read. The
                    // finally block closes the cursor even when reading throws.
                    Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
                    if (returnCursor != null) {
                        try {
                            if (returnCursor.moveToFirst()) {
                                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                fileName = returnCursor.getString(nameIndex);
                            }
                        } finally {
                            returnCursor.close();
                        }
                    }
                } else if (uri.getScheme().equals("file")) {
                    fileName = uri.getLastPathSegment();
                }
            }
        } catch (Exception error) {
            // The failure is reported to Crashlytics, and the method then returns whatever name
            // was set before it, usually null.
            FirebaseCrashlytics.getInstance().recordException(error);
        }
        return fileName;
    }
    //-------------------------------------------------------------------------//

    //-------------------------------------------------------------------------//
    // TEXTVIEW SET COLOR
    //-------------------------------------------------------------------------//
    public static void setTextColor(Context context, TextView textView, int color) {
        // From API 23 ContextCompat resolves the colour; older versions use the deprecated
        // Resources call with no theme.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            textView.setTextColor(ContextCompat.getColor(context,  color));
        } else {
            //noinspection deprecation
            textView.setTextColor(context.getResources().getColor(color));
        }
    }
    //-------------------------------------------------------------------------//

    //-------------------------------------------------------------------------//
    // TEXTVIEW SET BACKGROUND
    //-------------------------------------------------------------------------//
    public static void setBackgroundDrawable(Context context, TextView textView, int color) {
        // The color argument is used as a drawable resource id and resolved by API level, the same
        // way as in setTextColor.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            textView.setBackground(ContextCompat.getDrawable(context,  color));
        } else {
            //noinspection deprecation
            textView.setBackground(context.getResources().getDrawable(color));
        }
    }
    //-------------------------------------------------------------------------//

    //-------------------------------------------------------------------------//
    // SHOW / HIDE ERROR
    //-------------------------------------------------------------------------//
    public static void showErrorLayout(CardView errorCard, TextView errorDesc, String message, boolean value){
        // true shows the card with the message. false clears the text and uses GONE, so the card
        // takes no layout space.
        if(value) {

            //-------------------------------------------------------------------------//
            // SHOW CARD ---> ERROR
            //-------------------------------------------------------------------------//
            errorDesc.setText(message);
            errorCard.setVisibility(View.VISIBLE);
            //-------------------------------------------------------------------------//

        } else {

            //-------------------------------------------------------------------------//
            // HIDE CARD ---> ERROR
            //-------------------------------------------------------------------------//
            errorDesc.setText(null);
            errorCard.setVisibility(View.GONE);
            //-------------------------------------------------------------------------//

        }
    }
    //-------------------------------------------------------------------------//

    //-------------------------------------------------------------------------//
    // ELAPSED TIME CHECK (MINUTES)
    //-------------------------------------------------------------------------//
    public static boolean wasLoadTimeLessThan(long timeInMillis, long min) {
        // Elapsed time is now minus timeInMillis in wall-clock milliseconds, and min becomes min *
        // 60 * 1000. For example, min = 5 gives 300000: an elapsed 299999 returns true, while
        // 300000 returns false. A timeInMillis in the future gives a negative elapsed time and so
        // returns true.
        long elapsedTime = (new Date()).getTime() - timeInMillis;
        return !(elapsedTime >= min * 60 * 1000);
    }
    //-------------------------------------------------------------------------//

}
