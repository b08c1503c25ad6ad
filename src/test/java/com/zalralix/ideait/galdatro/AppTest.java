package com.zalralix.ideait.galdatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zalralix.ideait.galdatro.activity.ELCSplashActivity;
import com.zalralix.ideait.galdatro.activity.HomeActivity;
import com.zalralix.ideait.galdatro.helper.SharedPrefsStore;
import com.zalralix.ideait.galdatro.helper.security.AesCipher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.BookingServer;
import host.AppHost;

/**
 * The app on its host (stubs/host) against a fresh server stand-in (stubs/server) for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected BookingServer server;
    protected SharedPrefsStore prefs = new SharedPrefsStore();

    @Before
    public void startHostAndServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.Start.playsMedia();
        AppHost.Start.asksPermissions();
        AppHost.Start.runsServices(app);
        server = BookingServer.start(0, "stubs/server/data.json");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper while the app's requests go to the server, until done holds. */
    protected void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("the app did not get there");
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app, type));
    }

    /** Starts the screen the app opened last, which must be of the given type. */
    protected <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /**
     * Logs in through the splash's automatic login with the credentials the login screen stores for a phone user
     * (the stand-in knows the pin), and returns the Home screen it opens.
     */
    protected HomeActivity loggedIn(String phone) throws Exception {
        storeServer();
        synchronized (server.getStore()) {
            server.getStore().userByLogin(phone).pin = "24680";
        }
        prefs.putValue(AesCipher.encrypt(phone), app, "loggeduser");
        prefs.putValue("24680", app, "pinName");
        start(ELCSplashActivity.class);
        AppHost.Start.grantAsked(app);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return next(HomeActivity.class);
    }

    /** The stand-in as the server dialog stores it. */
    protected void storeServer() {
        String address = "localhost:" + server.getPort();
        prefs.putValue(address, app, "serverName");
        prefs.putValue("Test", app, "connectedServerName");
        prefs.putValue("Test\n" + address, app, "connectedServer");
    }
}
