package com.velrelor.app.xwywuxtfc;

import android.Manifest;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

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
}
