/*
 * Drives the home and profile screens in Robolectric against a local test server, and changes the
 * server's Store between user actions to steer what the app receives. The home tests check which
 * section buttons start the booking list and with which typeAsset extra. They also cover the
 * licence check on the transport button, the health question, and the default-operation choice
 * that sets the door screen and the home-screen widget. The profile tests open the profile from
 * home and check the account fields, date filtering, sharing and deleting bookings, and the group
 * and licence edit dialogs with and without permission. Every Store change is made inside
 * synchronized on the store, so it holds the same lock as the store's other users.
 */
package com.zalralix.ideait.galdatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalralix.ideait.galdatro.activity.ELCAssetBookingListActivity;
import com.zalralix.ideait.galdatro.activity.ELCMainActivity;
import com.zalralix.ideait.galdatro.activity.ELCNFCActivity;
import com.zalralix.ideait.galdatro.activity.ELCProfileActivity;
import com.zalralix.ideait.galdatro.activity.ELCQrcodeActivity;
import com.zalralix.ideait.galdatro.activity.ELCSettingsActivity;
import com.zalralix.ideait.galdatro.activity.HomeActivity;
import com.zalralix.ideait.galdatro.widget.QuickOpenWidget;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.time.LocalDate;

import backend.Store;

/**
 * Each test starts from the fixtures of AppTest, and its server, prefs and app fields come from
 * there too.
 */
public class HomeProfileTest extends AppTest {

    @Test
    public void homeOpensEnabledSectionsAndChecksTheLicenceForCars() throws Exception {
        // Disabling the section lets the test check its disabled look and click, and the licence
        // end date a year ahead makes the first car request pass the validity check.
        synchronized (server.getStore()) {
            server.getStore().sectionByName("Mensa").isEnabled = false;
            server.getStore().user("1").license.endDate = LocalDate.now().plusYears(1).toString();
        }
        HomeActivity home = home();
        View parking = home.findViewById(R.id.parkingButton);
        View mensa = home.findViewById(R.id.mensaButton);
        // A disabled section shows through a background tint, and an enabled one has none.
        assertNull(parking.getBackgroundTintList());
        assertNotNull(mensa.getBackgroundTintList());

        // A click on the disabled section must start no activity at all.
        mensa.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        parking.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ELCAssetBookingListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("parking", opened.getStringExtra("typeAsset"));

        View transport = home.findViewById(R.id.transportButton);
        transport.performClick();
        // Settling is needed because the transport button checks the licence with the server
        // before it starts the car booking list.
        settle();
        assertEquals("car", shadowOf(app).getNextStartedActivity().getStringExtra("typeAsset"));
        // With the licence still present but not enabled, the app shows the validity toast and
        // starts nothing.
        synchronized (server.getStore()) {
            server.getStore().user("1").license.enabled = false;
        }
        transport.performClick();
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(home.getString(R.string.ko_validity_driver_license), toast());
        // With no licence at all, the app shows a different message.
        synchronized (server.getStore()) {
            server.getStore().user("1").license = null;
        }
        transport.performClick();
        settle();
        assertEquals(home.getString(R.string.ko_no_data_driver_license), toast());
    }

    @Test
    public void withoutSectionsTheLockerButtonOpensOnlyTheLockerBooking() throws Exception {
        // Even with no sections in the store, the locker button still works.
        synchronized (server.getStore()) {
            server.getStore().sections.clear();
        }
        HomeActivity home = home();
        home.findViewById(R.id.lockerButton).performClick();
        assertEquals("locker", shadowOf(app).getNextStartedActivity().getStringExtra("typeAsset"));
        // The second poll is null, so the single click started exactly one activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void healthQuestionAnswerGoesToTheServer() throws Exception {
        // With hasImmuni "true" and hasAnswer "false", the health question is shown after login.
        prefs.putValue("true", app, "hasImmuni");
        prefs.putValue("false", app, "hasAnswer");
        HomeActivity home = loggedIn("+393331112222");
        settle();
        assertTrue(questionShown(home));
        Dialog question = shownDialog();
        ((RadioButton) question.findViewById(R.id.rd_nfc)).setChecked(true);
        // In this dialog, checking rd_nfc means the yes answer, since its label is
        // immuni_question_si, as questionShown checks.
        click(question, R.id.button_confirm);
        settle();
        synchronized (server.getStore()) {
            // The first stored answer carries user id "1" and the yes label as its response.
            Store.Answer answer = server.getStore().healthAnswers.get(0);
            assertEquals("1", answer.user);
            assertEquals(home.getString(R.string.immuni_question_si), answer.response);
        }
        // The stored hasAnswer turns "true", so the question is not asked again.
        assertEquals("true", prefs.getValue(app, "hasAnswer"));

        // With hasImmuni "false", a new home screen shows no question, even though hasAnswer was
        // reset.
        prefs.putValue("false", app, "hasImmuni");
        prefs.putValue("false", app, "hasAnswer");
        start(HomeActivity.class);
        settle();
        assertFalse(questionShown(home));
    }

    /** Whether the health question is open (it has the ids of the default operation dialog). */
    private static boolean questionShown(HomeActivity home) {
        // It matches the label as well as the id, so an open default-operation dialog with the
        // same ids is not counted, and isShowing leaves out closed dialogs.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.rd_nfc) != null
                && ((TextView) d.findViewById(R.id.rd_nfc)).getText().toString().equals(home.getString(R.string.immuni_question_si)));
    }

    @Test
    public void defaultOperationSetsTheDoorScreenAndTheWidget() throws Exception {
        // Setting hasAnswer skips the health question, so the first dialog after login is the
        // default-operation choice.
        prefs.putValue("true", app, "hasAnswer");
        HomeActivity home = loggedIn("+393331112222");
        settle();
        Dialog first = shownDialog();
        ((RadioButton) first.findViewById(R.id.rd_nfc)).setChecked(true);
        click(first, R.id.button_confirm);
        // selectedMode stores the label string of the chosen mode, not an id.
        assertEquals(home.getString(R.string.nfc_menu), prefs.getValue(app, "selectedMode"));
        ComponentName widget = new ComponentName(app, QuickOpenWidget.class);
        // Choosing a default enables the widget's component in the package manager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(widget));

        // the widget placed on the home screen opens the NFC screen as a widget launch
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(QuickOpenWidget.class, R.layout.widget_quick_open);
        Button button = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.widget_button);
        // The widget button's text follows selectedMode.
        assertEquals(home.getString(R.string.nfc_menu), button.getText().toString());
        button.performClick();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(ELCNFCActivity.class.getName(), launch.getComponent().getClassName());
        // The launch intent carries the logged-in user's full name in pushNotificationName.
        assertEquals("Anna Rossi", launch.getStringExtra("pushNotificationName"));

        // the door screen puts NFC first
        home.findViewById(R.id.sharelockeyButton).performClick();
        ELCMainActivity doors = next(ELCMainActivity.class);
        // btn5 on the door screen shows the label of the default mode.
        assertEquals(home.getString(R.string.nfc_menu), ((Button) doors.findViewById(R.id.btn5)).getText().toString());

        // Settings: QR code, then removing the default turns the widget off
        home.openSettings(null);
        ELCSettingsActivity settings = next(ELCSettingsActivity.class);
        settings.openDefaultButton(null);
        Dialog dialog = shownDialog();
        // The dialog opens with the stored mode already checked.
        assertTrue(((RadioButton) dialog.findViewById(R.id.rd_nfc)).isChecked());
        ((RadioButton) dialog.findViewById(R.id.rd_qrcode)).setChecked(true);
        click(dialog, R.id.button_confirm);
        assertEquals(home.getString(R.string.qrcode_menu), prefs.getValue(app, "selectedMode"));
        // The widget view is fetched again after the change, and its click now starts the QR code
        // screen.
        button = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.widget_button);
        button.performClick();
        assertEquals(ELCQrcodeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        settings.openDefaultButton(null);
        // Removing the default clears selectedMode and widgetLock, and disables the widget
        // component.
        click(shownDialog(), R.id.button_remove_operation);
        assertNull(prefs.getValue(app, "selectedMode"));
        assertFalse(prefs.hasValue(app, "widgetLock"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(widget));
    }

    private ELCProfileActivity profile(HomeActivity home) {
        // The profile is reached through the home button, and it settles so the profile's server
        // data has loaded before it is returned.
        home.findViewById(R.id.mysharelockButton).performClick();
        ELCProfileActivity profile = next(ELCProfileActivity.class);
        settle();
        return profile;
    }

    /** Taps the booking at that row, then the given button of the delete/share choice. */
    private static void tapBooking(ELCProfileActivity profile, int row, int button) {
        ListView list = profile.findViewById(R.id.listviewdata);
        // The row view is built by the adapter and clicked at the same position, which opens the
        // delete/share choice.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        press(ShadowAlertDialog.getLatestAlertDialog(), button);
    }

    private static int rows(ELCProfileActivity profile) {
        // The adapter's count reflects the current date filter.
        return ((ListView) profile.findViewById(R.id.listviewdata)).getAdapter().getCount();
    }

    @Test
    public void profileShowsTheAccountFiltersSharesAndDeletesBookingsWithTheirCalendarEvent() throws Exception {
        LocalDate today = LocalDate.now();
        LocalDate tomorrow = today.plusDays(1);
        // There are two bookings for user "1": today from 12:00 to 13:00 and tomorrow from 09:00
        // to 10:00.
        book("1", "101", today + "T12:00:00", today + "T13:00:00");
        book("1", "111", tomorrow + "T09:00:00", tomorrow + "T10:00:00");
        // the event the booking form puts in the phone's calendar for the second booking (addReservationToCalendar)
        ContentValues event = new ContentValues();
        // Title, description and UTC times match the second booking, so deleting that booking can
        // be seen to remove the event.
        event.put(CalendarContract.Events.TITLE, app.getString(R.string.galdatro_reservation) + " desk");
        event.put(CalendarContract.Events.DESCRIPTION, "Desk A1\nHead Office:Floor 1");
        event.put(CalendarContract.Events.DTSTART, Instant.parse(tomorrow + "T09:00:00Z").toEpochMilli());
        event.put(CalendarContract.Events.DTEND, Instant.parse(tomorrow + "T10:00:00Z").toEpochMilli());
        event.put(CalendarContract.Events.CALENDAR_ID, 1);
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        ELCProfileActivity profile = profile(home());
        assertEquals("Anna Rossi", text(profile, R.id.nameValue));
        assertEquals("+393331112222", text(profile, R.id.phoneValue));
        assertEquals("Administration", text(profile, R.id.group_value));
        assertEquals("AB1234567", text(profile, R.id.driver_value));
        // Before any filter is set, both bookings are listed.
        assertEquals(2, rows(profile));

        // Filtering on tomorrow leaves only the Desk A1 booking.
        pickDate(profile.findViewById(R.id.button_filter_reservation), tomorrow);
        assertEquals(1, rows(profile));
        ListView list = profile.findViewById(R.id.listviewdata);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.text)).getText().toString().startsWith("Desk A1"));

        // The negative choice leads to sharing, and the positive button of the next alert starts a
        // chooser that wraps the share intent.
        tapBooking(profile, 0, AlertDialog.BUTTON_NEGATIVE);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share intent is bound to one package.
        assertEquals("com.whatsapp", share.getPackage());
        // The share text joins site and floor with a space, whereas the calendar description uses
        // a colon.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Desk booked: Desk A1, Head Office Floor 1"));

        // today's booking may not be deleted while the server does not allow it
        pickDate(profile.findViewById(R.id.button_filter_reservation), today);
        // The positive choice deletes, but the server refuses today's booking while
        // deleteBookingToday is false.
        tapBooking(profile, 0, AlertDialog.BUTTON_POSITIVE);
        assertEquals(profile.getString(R.string.unable_delete_booking), toast());
        synchronized (server.getStore()) {
            // The refused delete left both bookings on the server.
            assertEquals(2, server.getStore().bookings.size());
            server.getStore().deleteBookingToday = true;
        }
        pickDate(profile.findViewById(R.id.button_filter_reservation), tomorrow);
        // After tomorrow's booking is deleted, the list shows one row, today's booking, which the
        // next tap deletes now that the server allows it.
        tapBooking(profile, 0, AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals(1, rows(profile));
        // The calendar event of the deleted booking is gone.
        assertEquals("", events());
        tapBooking(profile, 0, AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals(0, rows(profile));
        synchronized (server.getStore()) {
            assertTrue(server.getStore().bookings.isEmpty());
        }
    }

    @Test
    public void profileThatCouldNotLoadKeepsItsFilterAndButtonsQuiet() throws Exception {
        HomeActivity home = home();
        // Stopping the server before the profile opens makes its load fail.
        server.stop();
        ELCProfileActivity profile = profile(home);
        pickDate(profile.findViewById(R.id.button_filter_reservation), LocalDate.now());
        profile.findViewById(R.id.edit_group_button).performClick();
        profile.findViewById(R.id.edit_driver_button).performClick();
        profile.findViewById(R.id.addVisitButton).performClick();
        // The filter and buttons of a profile that failed to load must not crash or close the
        // screen.
        assertFalse(profile.isFinishing());
    }

    @Test
    public void groupIsChangedOnlyByUsersAllowedTo() throws Exception {
        HomeActivity home = home();
        ELCProfileActivity profile = profile(home);
        profile.findViewById(R.id.edit_group_button).performClick();
        settle();
        Dialog dialog = shownDialog();
        // buttonShowSite opens the group list, and choose(1) takes its second entry.
        click(dialog, R.id.buttonShowSite);
        choose(1);
        assertEquals("Engineering", ((Button) dialog.findViewById(R.id.buttonShowSite)).getText().toString());
        click(dialog, R.id.buttonContinue);
        settle();
        assertFalse(dialog.isShowing());
        assertEquals("Engineering", text(profile, R.id.group_value));
        synchronized (server.getStore()) {
            // The server stores the group by id, and "2" is Engineering.
            assertEquals("2", server.getStore().user("1").group);
            // Without editGroup, a newly opened profile shows the edit button tinted and answers a
            // click with a no-permission alert.
            server.getStore().user("1").editGroup = false;
        }

        profile = profile(home);
        assertNotNull(profile.findViewById(R.id.edit_group_button).getBackgroundTintList());
        profile.findViewById(R.id.edit_group_button).performClick();
        assertEquals(profile.getString(R.string.no_permission_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void emptyGroupListOpensNoGroupDialog() throws Exception {
        synchronized (server.getStore()) {
            // An empty group list gives a toast instead of the group dialog.
            server.getStore().groups.clear();
        }
        ELCProfileActivity profile = profile(home());
        profile.findViewById(R.id.edit_group_button).performClick();
        settle();
        assertEquals(profile.getString(R.string.unable_change_group), toast());
    }

    @Test
    public void driverLicenceIsEditedAndMarkedNotValid() throws Exception {
        HomeActivity home = home();
        ELCProfileActivity profile = profile(home);
        profile.findViewById(R.id.edit_driver_button).performClick();
        Dialog dialog = shownDialog();
        // The dialog is prefilled with the licence id and end date the server returned.
        assertEquals("AB1234567", ((EditText) dialog.findViewById(R.id.license_id_tv)).getText().toString());
        assertEquals("2031-12-31", ((TextView) dialog.findViewById(R.id.license_end_date_tv)).getText().toString());
        ((EditText) dialog.findViewById(R.id.license_id_tv)).setText("ZX9876543");
        pickDate(dialog.findViewById(R.id.license_end_date_tv), LocalDate.of(2030, 6, 30));
        click(dialog, R.id.buttonContinue);
        // After continuing, the negative button of the confirmation alert is the one that sends
        // the change.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        settle();
        assertEquals(profile.getString(R.string.data_ok), toast());
        assertEquals("ZX9876543", text(profile, R.id.driver_value));
        synchronized (server.getStore()) {
            assertEquals("2030-06-30", server.getStore().user("1").license.endDate);
        }

        profile.findViewById(R.id.edit_driver_button).performClick();
        // buttonSetValidity marks the licence as not enabled on the server.
        click(shownDialog(), R.id.buttonSetValidity);
        settle();
        synchronized (server.getStore()) {
            assertFalse(server.getStore().user("1").license.enabled);
            // With editLicense off, the next dialog shows the not-valid text and keeps the stored
            // end date.
            server.getStore().user("1").editLicense = false;
        }
        profile.findViewById(R.id.edit_driver_button).performClick();
        assertEquals(profile.getString(R.string.driver_license_ko_valid),
                ((TextView) shownDialog().findViewById(R.id.license_validity_tv)).getText().toString());
        assertEquals("2030-06-30", ((TextView) shownDialog().findViewById(R.id.license_end_date_tv)).getText().toString());

        profile = profile(home);
        // A newly opened profile without editLicense shows "--" for the licence, and a click on
        // edit gives a function-disabled toast.
        assertEquals("--", text(profile, R.id.driver_value));
        profile.findViewById(R.id.edit_driver_button).performClick();
        assertEquals(profile.getString(R.string.function_disabled), toast());
    }
}
