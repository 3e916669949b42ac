package com.velrelor.app.xwywuxtfc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Looper;

import com.velrelor.app.xwywuxtfc.commons.SharedPreManager;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import standin.ApiServer;
import standin.Host;

/** Joins the app to the stand-in server and does the host's part, as the start does. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    protected static final ApiServer server = Host.server();

    @Before
    public void grantStorage() {
        Host.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected static void waitFor(BooleanSupplier condition) {
        Host.waitFor(condition);
    }

    /** Waits until the loads queued on AsyncTask have run, without running the main looper. */
    protected static void drain() throws Exception {
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(10, TimeUnit.SECONDS);
    }

    /** Waits until every request the app sent is answered and each callback has run on the main thread. */
    protected static void answered() {
        OkHttpClient client = ReflectionHelpers.getStaticField(OkHttpUtils.class, "mClient");
        waitFor(() -> client.dispatcher().runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Registers a phone user through the stand-in's own code and register calls; returns its id. */
    protected static int registerUser(String phone, String password) throws IOException {
        post("User/phone_code", "phone=" + phone + "&k=1");
        post("User/register", "login_type=phone&login_name=" + phone + "&login_pass=" + password
                + "&code=" + server.state.codes.get(phone).code);
        return server.state.userByLogin(phone).id;
    }

    /** What the app's login stores for a logged-in user. */
    protected static void logIn(int uid) {
        new SharedPreManager(RuntimeEnvironment.getApplication()).saveInt(SharedPreManager.USER_KEY, uid);
        MainApplication.getInstance().mUserId = uid;
    }

    /** A form POST to the stand-in's API, as a client other than the app (a test's setup). */
    protected static String post(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + "/app.php/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
