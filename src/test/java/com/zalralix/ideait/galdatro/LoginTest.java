/*
 * Walks the app's start, server setup, login, logout and server status indicator in Robolectric
 * against a local test server. Starting the splash screen, granting the asked permissions and
 * idling the main looper leads to the login screen. From there a test either saves a server
 * through the dialog or the server screen, or asks for a pin by phone number or email and sends
 * it. Results are checked in the stored preferences, the alert messages, the activity started next
 * and the sessions in the server's Store. Many steps end on another thread, so the tests poll a
 * condition with waitFor rather than idling once.
 */
package com.zalralix.ideait.galdatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zalralix.ideait.galdatro.activity.ELCLoginActivity;
import com.zalralix.ideait.galdatro.activity.ELCSaveServerActivity;
import com.zalralix.ideait.galdatro.activity.ELCServerSettingsActivity;
import com.zalralix.ideait.galdatro.activity.ELCSettingsActivity;
import com.zalralix.ideait.galdatro.activity.ELCSplashActivity;
import com.zalralix.ideait.galdatro.activity.HomeActivity;
import com.zalralix.ideait.galdatro.helper.security.AesCipher;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import host.AppHost;

public class LoginTest extends AppTest {

    /** The app's start as far as the login screen. */
    private ELCLoginActivity openLogin() {
        // The permission grant and three seconds of looper time let the delayed work posted by the
        // splash run, so the next started activity is the login screen.
        start(ELCSplashActivity.class);
        AppHost.Start.grantAsked(app);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        return next(ELCLoginActivity.class);
    }

    private static String message() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // It returns "" when there is no alert or it has closed, so waitFor conditions can compare
        // strings without null checks.
        return alert == null || !alert.isShowing() ? "" : String.valueOf(shadowOf(alert).getMessage());
    }

    /** The OK button of the app's alerts. */
    private static void ok() {
        // In the app's alerts the OK button is the negative button, and idling runs what its click
        // posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The dialog and the save-server screen use the same field and button ids, so this one helper
     * fills either.
     */
    private static void fill(View form, String name, String address, String port) {
        ((EditText) form.findViewById(R.id.nome_et)).setText(name);
        ((EditText) form.findViewById(R.id.address_et)).setText(address);
        ((EditText) form.findViewById(R.id.port_et)).setText(port);
        form.findViewById(R.id.buttonConnect).performClick();
    }

    /** Types the login in the form of the server's login mode and asks for the pin. */
    private ELCLoginActivity askPin(String login) {
        // Storing the server first means the login opens without the server dialog, and waiting
        // for hasImmuni ensures the server has answered before the login is typed.
        storeServer();
        ELCLoginActivity screen = openLogin();
        waitFor(() -> prefs.getValue(app, "hasImmuni") != null);
        // A login containing "@" goes into the email field and its button, and any other login
        // goes into the phone fields.
        boolean email = login.contains("@");
        ((EditText) screen.findViewById(email ? R.id.emailPhoneText : R.id.loginPhoneText)).setText(login);
        screen.findViewById(email ? R.id.buttonEmailLogin : R.id.buttonLogin).performClick();
        return screen;
    }

    private String pinOf(String login) {
        synchronized (server.getStore()) {
            return server.getStore().userByLogin(login).pin;
        }
    }

    private String sessionOs(String userId) {
        synchronized (server.getStore()) {
            // It gives the os of the user's first session, or null once no session is left, which
            // lets tests wait for a logout.
            return server.getStore().sessions.stream().filter(s -> s.user.equals(userId)).map(s -> s.os).findFirst().orElse(null);
        }
    }

    private static int statusOf(Activity screen) {
        // The status dot is told apart by the resource id its background was created from, either
        // roundgreen or roundred.
        return shadowOf(screen.findViewById(R.id.server_status).getBackground()).getCreatedFromResId();
    }

    @Test
    public void serverAddedInLoginDialogIsStoredShownAndGivesTheLoginMode() {
        synchronized (server.getStore()) {
            // The "email" registration mode should make the login screen show the email layout.
            server.getStore().regMode = "email";
        }
        ELCLoginActivity login = openLogin();
        Dialog dialog = ShadowDialog.getLatestDialog();
        fill(dialog.getWindow().getDecorView(), "Test", "localhost", "" + server.getPort());
        waitFor(() -> message().equals(login.getString(R.string.server_saved)));
        ok();
        waitFor(() -> prefs.getValue(app, "hasImmuni") != null);

        assertFalse(dialog.isShowing());
        // serverName holds host:port, connectedServer holds name and address joined by a newline,
        // and connectedServerName holds the name alone.
        assertEquals("localhost:" + server.getPort(), prefs.getValue(app, "serverName"));
        assertEquals("Test\nlocalhost:" + server.getPort(), prefs.getValue(app, "connectedServer"));
        assertEquals("Test", prefs.getValue(app, "connectedServerName"));
        assertEquals(login.getString(R.string.server_connected) + "Test", text(login, R.id.server_text));
        assertEquals(View.VISIBLE, login.findViewById(R.id.insert_email_layout_login).getVisibility());
        assertEquals("true", prefs.getValue(app, "hasImmuni"));
        settle();
        // After settling, no progress dialog may be left open.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void loginPressedAfterTheServerDialogIsClosedWithBackAsksThePhonePin() {
        ELCLoginActivity login = openLogin();
        Dialog dialog = ShadowDialog.getLatestDialog();
        fill(dialog.getWindow().getDecorView(), "Test", "localhost", "" + server.getPort());
        waitFor(() -> message().equals(login.getString(R.string.server_saved)));
        // Cancelling both the alert and the server dialog acts like back, and a login typed with
        // spaces still reaches the server.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        dialog.cancel();
        ((EditText) login.findViewById(R.id.loginPhoneText)).setText("+39 333 111 2222");
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(() -> message().equals(login.getString(R.string.send_email_success)));
    }

    @Test
    public void serverDialogAlertsOnMissingPortAndOnUnreachableServer() throws Exception {
        ELCLoginActivity login = openLogin();
        Dialog dialog = ShadowDialog.getLatestDialog();
        fill(dialog.getWindow().getDecorView(), "Test", "localhost", "");
        // An empty port is rejected at once with an alert, before any connection is tried.
        assertEquals(login.getString(R.string.settings_no_ip_or_port_alert_title), message());
        ok();

        int closedPort;
        // The socket binds a free port and closes, so nothing listens there and the server check
        // fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        fill(dialog.getWindow().getDecorView(), "Test", "localhost", "" + closedPort);
        waitFor(() -> message().equals(login.getString(R.string.server_not_reachable)));
        // An unreachable server is not stored.
        assertNull(prefs.getValue(app, "serverName"));
    }

    @Test
    public void serverAddedOnServerScreenIsStoredAndRestartsTheApp() {
        ELCLoginActivity login = openLogin();
        ShadowDialog.getLatestDialog().dismiss();
        // Pressing login with no stored server gives location_insert, and its OK opens the
        // save-server screen.
        login.loginAction(login.findViewById(R.id.buttonLogin));
        assertEquals(login.getString(R.string.location_insert), message());
        ok();

        ELCSaveServerActivity screen = next(ELCSaveServerActivity.class);
        fill(screen.getWindow().getDecorView(), "Test", "localhost", "" + server.getPort());
        // Saving on the server screen restarts the app at the splash screen.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        next(ELCSplashActivity.class);
        assertEquals("localhost:" + server.getPort(), prefs.getValue(app, "serverName"));
        assertEquals("Test", prefs.getValue(app, "connectedServerName"));
    }

    @Test
    public void serverPickedFromSavedListInServerSettingsIsCheckedAndRestartsTheApp() throws Exception {
        HomeActivity home = loggedIn("+393331112222");
        // Saved servers form a comma-separated list of newline-joined name and address entries, so
        // "Old" goes first and is marked as the connected one.
        prefs.putValue("Old\nlocalhost:1," + prefs.getValue(app, "connectedServer"), app, "connectedServer");
        prefs.putValue("Old", app, "connectedServerName");
        home.openSettings(null);
        next(ELCSettingsActivity.class).showServerSettings(null);
        ELCServerSettingsActivity settings = next(ELCServerSettingsActivity.class);
        assertEquals(settings.getString(R.string.connected_server_title_string, "Old"), text(settings, R.id.connected_server));

        settings.showServerListOnScreen(null);
        // Item 1 is the second entry, the test server, and picking it asks for confirmation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(settings.getString(R.string.change_server_attempt, "Test"), message());
        ok();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        next(ELCSplashActivity.class);
        assertEquals("Test", prefs.getValue(app, "connectedServerName"));
        // Switching server clears the stored login and pin.
        assertNull(prefs.getValue(app, "loggeduser"));
        assertNull(prefs.getValue(app, "pinName"));
    }

    @Test
    public void phoneLoginWithHandedBackPinOpensHomeAndStoresTheLogin() throws Exception {
        ELCLoginActivity login = askPin("+39 333 111 2222");
        waitFor(() -> message().equals(login.getString(R.string.send_email_success)));
        ok();
        String pin = pinOf("+393331112222");
        // The server hands the pin back in its reply, and the login screen puts it in the pin
        // field.
        assertEquals(pin, text(login, R.id.pin_text_field));
        login.findViewById(R.id.saveSendPinCode).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        HomeActivity home = next(HomeActivity.class);
        assertTrue(text(home, R.id.user_text).contains("Anna Rossi"));
        // The login is stored encrypted with AesCipher, and telNumber comes from the server's
        // reply.
        assertEquals("+393331112222", AesCipher.decrypt(prefs.getValue(app, "loggeduser")));
        assertEquals(pin, prefs.getValue(app, "pinName"));
        assertEquals("+390200000000", prefs.getValue(app, "telNumber"));
        // The phone login records "a" as the session os, while the email login below records
        // "android".
        assertEquals("a", sessionOs("1"));
    }

    @Test
    public void unknownUserAndWrongPinKeepTheUserOnLoginWithTheirMessages() {
        ELCLoginActivity login = askPin("+39 333 999 9999");
        // An unknown number gives user_not_exits, and backButtonAction returns to the number
        // entry.
        waitFor(() -> message().equals(login.getString(R.string.user_not_exits)));
        ok();
        login.backButtonAction(null);

        ((EditText) login.findViewById(R.id.loginPhoneText)).setText("+39 333 111 2222");
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(() -> message().equals(login.getString(R.string.send_email_success)));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ((EditText) login.findViewById(R.id.pin_code_login_text_field)).setText("wrong");
        login.findViewById(R.id.saveSendPinCode).performClick();
        waitFor(() -> message().equals(login.getString(R.string.send_sms_failed)));
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertNull(prefs.getValue(app, "pinName"));
        assertNull(sessionOs("1"));

        // the PIN panel stays for the pin typed again
        ok();
        ((EditText) login.findViewById(R.id.pin_code_login_text_field)).setText(pinOf("+393331112222"));
        // checkedPerformClick fails unless the button is shown and enabled, which proves the pin
        // panel can still be used.
        shadowOf((View) login.findViewById(R.id.saveSendPinCode)).checkedPerformClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        next(HomeActivity.class);
    }

    @Test
    public void emailLoginOpensHomeAndStoresTheEmail() throws Exception {
        synchronized (server.getStore()) {
            server.getStore().regMode = "email";
        }
        ELCLoginActivity login = askPin("marco.bianchi@example.com");
        waitFor(() -> message().equals(login.getString(R.string.send_email_success)));
        ok();
        // The pin field is already filled from the server's reply, so a click is enough.
        login.findViewById(R.id.saveSendPinCode).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        HomeActivity home = next(HomeActivity.class);
        assertTrue(text(home, R.id.user_text).contains("Marco Bianchi"));
        assertEquals("marco.bianchi@example.com", prefs.getValue(app, "emailloggeduser"));
        assertEquals("marco.bianchi@example.com", AesCipher.decrypt(prefs.getValue(app, "loggeduser")));
        assertEquals(pinOf("marco.bianchi@example.com"), prefs.getValue(app, "pinName"));
        assertEquals("android", sessionOs("2"));
    }

    @Test
    public void laterStartOfEmailUserLogsInWithoutLoginScreen() throws Exception {
        storeServer();
        synchronized (server.getStore()) {
            // The server's pin is set equal to the stored pinName, so the splash can log in by
            // itself.
            server.getStore().userByLogin("marco.bianchi@example.com").pin = "13579";
        }
        prefs.putValue(AesCipher.encrypt("marco.bianchi@example.com"), app, "loggeduser");
        prefs.putValue("marco.bianchi@example.com", app, "emailloggeduser");
        prefs.putValue("13579", app, "pinName");
        // The stored savedToken is sent to the server as the session's deviceToken.
        prefs.putValue("token-1", app, "savedToken");
        start(ELCSplashActivity.class);
        AppHost.Start.grantAsked(app);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        HomeActivity home = next(HomeActivity.class);
        assertTrue(text(home, R.id.user_text).contains("Marco Bianchi"));
        assertEquals("android", sessionOs("2"));
        synchronized (server.getStore()) {
            assertEquals("token-1", server.getStore().sessions.get(0).deviceToken);
        }
        // With no Google server the token request fails and the stored token stays.
        assertEquals("token-1", prefs.getValue(app, "savedToken"));
    }

    @Test
    public void laterStartWithNoNetworkOffersRetryThatLogsIn() throws Exception {
        storeServer();
        synchronized (server.getStore()) {
            server.getStore().userByLogin("+393331112222").pin = "24680";
        }
        prefs.putValue(AesCipher.encrypt("+393331112222"), app, "loggeduser");
        prefs.putValue("24680", app, "pinName");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored before the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ELCSplashActivity splash = start(ELCSplashActivity.class);
        AppHost.Start.grantAsked(app);

        // Without a network the splash shows a retry alert together with a no-internet toast.
        assertEquals(splash.getString(R.string.server_error_retry), message());
        assertEquals(splash.getString(R.string.no_internet), toast());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The network is restored first, so the OK retry reaches the server and opens home.
        ok();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(text(next(HomeActivity.class), R.id.user_text).contains("Anna Rossi"));
    }

    @Test
    public void logoutFromSettingsClearsLoginEndsSessionAndRestarts() throws Exception {
        HomeActivity home = loggedIn("+393331112222");
        assertEquals("a", sessionOs("1"));
        home.openSettings(null);
        ELCSettingsActivity settings = next(ELCSettingsActivity.class);
        // Logout from settings asks for confirmation, and its OK ends the server session.
        settings.logoutFunction(null);
        assertEquals(settings.getString(R.string.logout_alert_text), message());
        ok();
        waitFor(() -> sessionOs("1") == null);

        next(ELCSplashActivity.class);
        assertLoggedOut();
    }

    @Test
    public void logoutFromHomeClearsLoginAndRestarts() throws Exception {
        HomeActivity home = loggedIn("+393331112222");
        // Logout from home asks nothing, finishes the home screen and restarts at the splash
        // screen.
        home.logoutFunction(null);

        next(ELCSplashActivity.class);
        assertTrue(home.isFinishing());
        assertLoggedOut();
    }

    /**
     * A logout must clear the stored login, pin and phone number.
     */
    private void assertLoggedOut() {
        assertNull(prefs.getValue(app, "loggeduser"));
        assertNull(prefs.getValue(app, "pinName"));
        assertNull(prefs.getValue(app, "telNumber"));
    }

    @Test
    public void serverStatusTurnsGreenWhileServerAnswersAndRedWhenItStops() throws Exception {
        HomeActivity home = loggedIn("+393331112222");
        home.openSettings(null);
        ELCSettingsActivity settings = next(ELCSettingsActivity.class);
        // The phone stops the screen under the one on top.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(home);

        // Thirty seconds of looper time let the periodic server check run, and after the server
        // stops the next check turns the dot red.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        waitFor(() -> statusOf(settings) == R.drawable.roundgreen);
        server.stop();
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        waitFor(() -> statusOf(settings) == R.drawable.roundred);
    }

    @Test
    public void closedScreenNoLongerShowsTheServerState() throws Exception {
        HomeActivity home = loggedIn("+393331112222");
        // Once the home screen is destroyed, the periodic check must no longer set its status dot
        // green.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home);
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        settle();
        assertNotEquals(R.drawable.roundgreen, statusOf(home));
    }
}
