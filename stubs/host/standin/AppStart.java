// The README's start command: starts the app under Robolectric (the host) as a launcher would, from
// the launcher activity the manifest declares, with the carrier site stand-in up; prints
// the texts of the screen it shows and saves its screenshot to target/start.png.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        CarrierSite.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + launcherClass.getSimpleName() + " (" + context.getApplicationContext().getClass().getSimpleName() + ") ==");
        System.out.print(Phone.texts(activity.getWindow().getDecorView()));
        System.out.println("== screenshot: " + Phone.screenshot(activity, "start"));
    }
}
