// Stand-in for the device's side of Android when the app runs under Robolectric: it points the app
// at the stand-in API server, grants what a user grants, runs the app's services when the app
// starts or binds them (Robolectric only records those calls), and draws the window to a PNG.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Host {
    private static ApiServer server;
    private static final Map<String, Service> services = new HashMap<>();

    /** Starts the stand-in server once for this class loader and points the app's Urls at it. */
    public static synchronized ApiServer server() {
        if (server == null) {
            server = ApiServer.start(0);
            System.setProperty("velrelor.app_index", server.base() + "/app.php");
            System.setProperty("velrelor.net_img", server.base() + "/files/");
            System.setProperty("velrelor.net_img_index", server.base() + "/files/cms/");
            System.setProperty("velrelor.net_mp3", server.base() + "/files/");
        }
        return server;
    }

    /** The user's part of the permission dialog: grants them. */
    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The service the app started or bound, created once per test, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        Service s = services.get(cls.getName());
        if (s == null || s.getApplication() != RuntimeEnvironment.getApplication()) {
            s = Robolectric.setupService(cls);
            services.put(cls.getName(), s);
            Application app = RuntimeEnvironment.getApplication();
            // As on a device, an unbind does not call the client's onServiceDisconnected.
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
            // Per intent: the plain setter sets the binder of every bind, so a later service
            // (e.g. DownService, with no binder) would replace the MediaService's.
            Intent bind = new Intent(app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, cls), s.onBind(bind));
        }
        return (T) s;
    }

    /** Hands each intent the app passed to startService to its service's onStartCommand. */
    public static void deliverStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent it; (it = shadowOf(app).getNextStartedService()) != null; ) {
            ComponentName cn = it.getComponent();
            if (cn == null) {
                ResolveInfo r = app.getPackageManager().resolveService(it, 0);
                if (r == null) continue;
                cn = new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name);
            }
            Service s = service(Class.forName(cn.getClassName()).asSubclass(Service.class));
            s.onStartCommand(it, 0, 1);
        }
    }

    /** Runs the main looper and the app's started services until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try { deliverStartedServices(); } catch (ClassNotFoundException e) { throw new RuntimeException(e); }
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static StringBuilder texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }
}
