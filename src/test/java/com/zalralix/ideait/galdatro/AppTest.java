package com.zalralix.ideait.galdatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowDialog;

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
        Robolectric.buildContentProvider(DeviceCalendar.class).create("com.android.calendar");
        Robolectric.buildContentProvider(DeviceCalendar.class).create("com.android.contacts");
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

    /** Runs the looper until no request of the app is still loading. */
    protected void waitForAnswers() {
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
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

    /**
     * Stand-in for the phone's calendar provider (CalendarContract: one primary calendar, its events and their
     * instances) and contacts provider (one contact, id 7, with one e-mail address).
     */
    public static class DeviceCalendar extends ContentProvider {
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table events (_id integer primary key, calendar_id, title, description, dtstart, dtend, eventTimezone, organizer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String table = uri.getPathSegments().get(0);
            if (table.equals("contacts")) {
                return db.rawQuery("select ? as _id", new String[]{uri.getLastPathSegment()});
            } else if (table.equals("data")) {
                return db.rawQuery("select 'marco.bianchi@example.com' as data1 where ? = '7'", args);
            } else if (table.equals("calendars")) {
                return db.rawQuery("select 1 as _id, 'phone' as account_name, 'Phone' as calendar_displayName, 'phone' as ownerAccount", null);
            }
            // instances/when/<begin>/<end>: the events that overlap the period
            String[] values = new String[args.length + 2];
            values[0] = uri.getPathSegments().get(3);
            values[1] = uri.getPathSegments().get(2);
            System.arraycopy(args, 0, values, 2, args.length);
            return db.rawQuery("select _id as event_id, dtstart as begin, dtend as end, description, title from events"
                    + " where dtstart <= cast(? as integer) and dtend >= cast(? as integer) and " + selection, values);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("events", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("events", "_id = ?", new String[]{uri.getLastPathSegment()});
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
