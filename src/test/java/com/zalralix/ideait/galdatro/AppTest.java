package com.zalralix.ideait.galdatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.zalralix.ideait.galdatro.activity.ELCSplashActivity;
import com.zalralix.ideait.galdatro.activity.HomeActivity;
import com.zalralix.ideait.galdatro.helper.SharedPrefsStore;
import com.zalralix.ideait.galdatro.helper.client.RequestQueueManager;
import com.zalralix.ideait.galdatro.helper.security.AesCipher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import backend.BookingServer;
import backend.Store;
import host.AppHost;
import host.PhoneProviders;

/**
 * The app on its host (stubs/host) against a fresh server stand-in (stubs/server) for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected BookingServer server;
    protected SharedPrefsStore prefs = new SharedPrefsStore();

    /** The app's requests queued and not yet finished (answered and handled). */
    private final Set<Request<?>> pending = ConcurrentHashMap.newKeySet();
    private final RequestQueue.RequestEventListener counter = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
            pending.add(request);
        } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
            pending.remove(request);
        }
    };

    @Before
    public void startHostAndServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.Start.playsMedia();
        AppHost.Start.asksPermissions();
        AppHost.Start.runsServices(app);
        server = BookingServer.start(0, "stubs/server/data.json");
        AppHost.Start.keepsCalendarAndContacts();
        RequestQueueManager.getInstance(app).getRequestQueue().addRequestEventListener(counter);
    }

    @After
    public void stopServer() {
        RequestQueueManager.getInstance(app).getRequestQueue().removeRequestEventListener(counter);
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

    /** Runs the main looper until every request the app made has been answered and handled. */
    protected void settle() {
        waitFor(pending::isEmpty);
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

    /** Home after Anna's login, its first-run dialogs (health question, default operation) closed. */
    protected HomeActivity home() throws Exception {
        HomeActivity home = loggedIn("+393331112222");
        settle();
        while (ShadowDialog.getShownDialogs().stream().anyMatch(d -> !(d instanceof ProgressDialog) && d.isShowing())) {
            click(shownDialog(), R.id.button_close_reservation);
        }
        return home;
    }

    /** The dialog the app opened last, other than the loading ones. */
    protected static Dialog shownDialog() {
        Dialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!(d instanceof ProgressDialog) && d.isShowing()) {
                last = d;
            }
        }
        assertNotNull("no dialog is open", last);
        return last;
    }

    /** Clicks the view of the dialog. */
    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /** Presses a button of an alert; the alert hands the press on through the main looper. */
    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of the open choice list, then OK. */
    protected static void choose(int row) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(row);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Taps the button, then sets the date on the date picker it opens and confirms it. */
    protected static void pickDate(View button, LocalDate day) {
        button.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        press(picker, DatePickerDialog.BUTTON_POSITIVE);
    }

    /** Taps the button, then sets the time on the 5-minute time picker it opens (its minute wheel counts steps). */
    protected static void pickTime(View button, int hour, int minute) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute / 5);
        press(picker, TimePickerDialog.BUTTON_POSITIVE);
    }

    /** The text of the screen's view. */
    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the last toast. */
    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The server's stored (UTC) form of a local time on that day. */
    protected static String utc(LocalDate day, int hour, int minute) {
        return Store.format(day.atTime(hour, minute).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime());
    }

    /** Stores a booking of the asset by the user, start and end in the stored form "yyyy-MM-dd'T'HH:mm:ss" (UTC). */
    protected void book(String user, String asset, String start, String end) {
        Store.Booking b = new Store.Booking();
        synchronized (server.getStore()) {
            b.id = server.getStore().nextId();
            b.user = user;
            b.asset = asset;
            b.start = start;
            b.end = end;
            server.getStore().bookings.add(b);
        }
    }

    /** The phone calendar's events, "title|description|start", separated by " / ". */
    protected static String events() {
        StringBuilder text = new StringBuilder();
        try (Cursor c = PhoneProviders.db.rawQuery("select title, description, dtstart from events", null)) {
            while (c.moveToNext()) {
                text.append(text.length() == 0 ? "" : " / ").append(c.getString(0)).append('|')
                        .append(c.getString(1)).append('|').append(c.getLong(2));
            }
        }
        return text.toString();
    }
}
