/*
 * Tests the first start from the splash screen. Until permissions are answered, no screen opens.
 * Three seconds of main-looper time later, the login screen is open whether permissions were
 * granted or denied. With permissions granted, the server-address dialog is also showing and the
 * login screen reports that no server is connected.
 */
package com.zalralix.ideait.galdatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.zalralix.ideait.galdatro.activity.ELCLoginActivity;
import com.zalralix.ideait.galdatro.activity.ELCSplashActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import host.AppHost;

public class StartTest extends AppTest {

    @Test
    public void firstStartAsksPermissionsThenOpensLoginWithServerDialog() {
        start(ELCSplashActivity.class);
        // Nothing may start before the permission answer.
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
        AppHost.Start.grantAsked(app);
        // Advances the paused main looper's clock three seconds so delayed posts run.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);

        ELCLoginActivity login = next(ELCLoginActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.address_et) != null);
        assertEquals(login.getString(R.string.no_server_connected), text(login, R.id.server_text));
    }

    @Test
    public void firstStartWithPermissionsDeniedStillOpensLogin() {
        start(ELCSplashActivity.class);
        AppHost.Start.denyAsked();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        next(ELCLoginActivity.class);
    }
}
