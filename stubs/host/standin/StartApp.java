// The start: launches the app's launcher activity under Robolectric, joined to the stand-in server,
// does the user's part (grants storage, taps Agree on the privacy dialog), then prints what the
// home screen holds and writes it to target/home.png. Run: see README.
package standin;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.velrelor.app.xwywuxtfc.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("stand-in server: " + Host.server().base());
        Host.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog privacy = ShadowDialog.getLatestDialog();
        System.out.println("privacy dialog shown; tapping Agree");
        ((AlertDialog) privacy).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        long end = System.currentTimeMillis() + 3000;
        Host.waitFor(() -> System.currentTimeMillis() > end);
        Host.screenshot(activity, "target/home.png");
        System.out.println("---- home screen texts ----");
        System.out.print(Host.texts(activity.getWindow().getDecorView(), new StringBuilder()));
        System.out.println("---- window drawn to target/home.png ----");
    }
}
