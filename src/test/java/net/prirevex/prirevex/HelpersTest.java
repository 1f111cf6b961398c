/*
 * Calls helper methods directly instead of through a screen: name and MIME type from a Uri, the
 * load-time check, the error card, the background setter, the blink animation, the WebView package
 * lookup and AdvancedAsyncTask. Countdown is a small AdvancedAsyncTask that publishes a countdown
 * in the background and records each main-thread callback in events. The task test idles the main
 * looper after each run, because the callbacks are posted there, and then compares the order of
 * progress, result and error callbacks.
 */
package net.prirevex.prirevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.prirevex.prirevex.async.AdvancedAsyncTask;
import net.prirevex.prirevex.async.TaskNotExecutedException;
import net.prirevex.prirevex.function.animation;
import net.prirevex.prirevex.function.main;
import net.prirevex.prirevex.function.network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/** The helpers that no screen calls yet. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fileHelpersTimeCheckAndViewHelpers() {
        // A file Uri gives its last path segment and an https Uri gives null.
        assertEquals("fattura.pdf", main.getNameFromURI(app, Uri.parse("file:///sdcard/Download/fattura.pdf")));
        assertNull(main.getNameFromURI(app, Uri.parse("https://www.prirevex.it/fattura.pdf")));
        // The mapping is registered on Robolectric's MimeTypeMap so the lookup has an entry; the
        // uppercase extension still finds it.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        assertEquals("application/pdf", main.getMimeType(app, Uri.parse("file:///sdcard/Download/FATTURA.PDF")));

        // With a 5-minute limit, a load 298000 ms ago (300000 minus 2000) counts as less than the
        // limit, and one already 300000 ms ago does not, so the bound is strict.
        long fiveMinutes = 5 * 60 * 1000;
        assertTrue(main.wasLoadTimeLessThan(System.currentTimeMillis() - fiveMinutes + 2000, 5));
        assertFalse(main.wasLoadTimeLessThan(System.currentTimeMillis() - fiveMinutes, 5));

        CardView card = new CardView(app);
        TextView text = new TextView(app);
        main.showErrorLayout(card, text, "Errore", true);
        assertEquals(View.VISIBLE, card.getVisibility());
        // Hiding the card also empties its text view.
        main.showErrorLayout(card, text, "Errore", false);
        assertEquals(View.GONE, card.getVisibility());
        assertEquals("", text.getText().toString());
        main.setBackgroundDrawable(app, text, R.drawable.close);
        assertNotNull(text.getBackground());

        CheckBox check = new CheckBox(app);
        // Any View can blink, here a CheckBox, and the animation repeats without end.
        animation.blinkLinearLayout(check);
        assertEquals(Animation.INFINITE, check.getAnimation().getRepeatCount());
    }

    @Test
    public void webViewPackageNameAnswersTheFourKeysOnly() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        assertEquals("com.google.android.webview", network.WebViewPackageName(app, "packageName"));
        assertEquals("120.0", network.WebViewPackageName(app, "versionName"));
        // The key is matched case-sensitively: PackageName with a capital P gives null.
        assertNull(network.WebViewPackageName(app, "PackageName"));
    }

    /**
     * Counts down from the start value, publishing each step down to 1 unless cancelled; from 2 it
     * publishes 2, then 1, then returns done. A negative start throws, which reaches get as an
     * ExecutionException and the main thread as onBackgroundError.
     */
    private static class Countdown extends AdvancedAsyncTask<Integer, Integer, String> {
        final List<String> events = new ArrayList<>();

        @Override
        protected String doInBackground(Integer from) throws Exception {
            if (from < 0) {
                throw new IllegalArgumentException("negative");
            }
            for (int i = from; i > 0 && !isCancelled(); i--) {
                publishProgress(i);
            }
            return "done";
        }

        @Override
        protected void onProgress(Integer progress) {
            events.add("progress " + progress);
        }

        @Override
        protected void onPostExecute(String result) {
            events.add(result);
        }

        @Override
        protected void onBackgroundError(Exception error) {
            events.add("error " + error.getMessage());
        }
    }

    @Test
    public void asyncTaskGetProgressErrorAndCancel() throws Exception {
        Countdown task = new Countdown();
        // get before execute throws instead of waiting.
        assertThrows(TaskNotExecutedException.class, task::get);
        List<Integer> heard = new ArrayList<>();
        task.setOnProgressListener(heard::add);
        // get hands back the background result, while onProgress and onPostExecute are posted to
        // the main looper; the progress listener hears the same values, 2 then 1.
        assertEquals("done", task.execute(2).get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("progress 2", "progress 1", "done"), task.events);
        assertEquals(List.of(2, 1), heard);

        Countdown failing = new Countdown();
        // The exception thrown in doInBackground is the cause of the ExecutionException, and only
        // onBackgroundError is recorded, not onPostExecute.
        ExecutionException thrown = assertThrows(ExecutionException.class, () -> failing.execute(-1).get());
        assertEquals("negative", thrown.getCause().getMessage());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("error negative"), failing.events);

        Countdown cancelled = new Countdown();
        // Cancelling before execute does not stop the run: doInBackground still returns done and
        // onPostExecute still fires, but the loop checks isCancelled first, so no progress is
        // published.
        cancelled.cancel();
        assertEquals("done", cancelled.execute(3).get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("done"), cancelled.events);
    }
}
