/*
 * Drives the booking screens of the app end to end: the booking calendar, its booking, slot,
 * invite, route and share dialogs, the car booking detail and the scheduler. Each test starts from
 * the fresh BookingServer that AppTest gives it and logs Anna in. It acts through the shown views
 * and the pickDate, pickTime, choose and dialogWith helpers. It checks the outcome in the server's
 * Store, read under the Store's lock, and in the phone calendar through events(). After any step
 * that sends a request, settle() must run before the next dialog or toast is looked up, or the
 * answer has not been handled yet.
 */
package com.zalralix.ideait.galdatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.stacktips.view.DayView;
import com.zalralix.ideait.galdatro.activity.ELCAssetBookingListActivity;
import com.zalralix.ideait.galdatro.activity.ELCCarBookingDetailActivity;
import com.zalralix.ideait.galdatro.activity.ELCShowRoomScheduler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.galdatro.model.ProfileInfo;
import app.galdatro.model.Site;
import app.galdatro.model.Zone;
import backend.Store;
import host.AppHost;
import host.PhoneProviders;

/**
 * Booking through the booking calendar, its forms and dialogs, the car booking detail and the scheduler,
 * against the server stand-in and the phone's calendar and contacts.
 */
public class BookingTest extends AppTest {

    /**
     * Anna's login. The bookings the app makes for her are read back from the Store under user
     * "1", and book("1", ...) stores bookings of hers.
     */
    private static final String ANNA = "+393331112222";

    @Test
    public void calendarColoursDaysByBookingsAndAvailabilityAndShowsSiteInfo() throws Exception {
        // The 10th and 11th of the current month, so both days are in the month the calendar shows
        // first. The 12th is left without bookings as the free day.
        LocalDate tenth = LocalDate.now().withDayOfMonth(10);
        LocalDate eleventh = tenth.plusDays(1);
        synchronized (server.getStore()) {
            // the rule date lies ahead, so the days are judged by their slots alone
            server.getStore().sectionByName("Mensa").capTime = "23:59";
        }
        // Day 10 holds a booking of user "1", Anna's own, which the calendar shows with the orange
        // event circle. Day 11 has assets 131 and 331 both taken by user "2" and is expected in
        // red.
        book("1", "131", tenth + "T10:30:00", tenth + "T11:30:00");
        book("2", "131", eleventh + "T10:30:00", eleventh + "T12:30:00");
        book("2", "331", eleventh + "T10:30:00", eleventh + "T12:30:00");
        // openPhoneFunction is Home's button handler and gets null for its View argument. next()
        // then starts the calendar with the intent Home sent.
        loggedIn(ANNA).openPhoneFunction(null);
        ELCAssetBookingListActivity list = next(ELCAssetBookingListActivity.class);
        settle();
        // settle() first, so the month's bookings have arrived before the day backgrounds are
        // read.
        assertEquals(R.drawable.calendar_green_circle, colour(list, 12));
        assertEquals(R.drawable.calendar_orange_event_circle, colour(list, 10));
        assertEquals(R.drawable.calendar_red_circle, colour(list, 11));

        // rightButton moves to the next month. The bookings were made only in the current month,
        // so days 10 and 11 there are expected green again.
        list.findViewById(R.id.rightButton).performClick();
        settle();
        assertEquals(R.drawable.calendar_green_circle, colour(list, 10));
        assertEquals(R.drawable.calendar_green_circle, colour(list, 11));

        Button site = list.findViewById(R.id.buttonShowSiteInfo);
        Button zone = list.findViewById(R.id.buttonShowZoneInfo);
        // The site and zone buttons start on Head Office, Floor 1. After choosing the second site
        // row, both buttons change, and the zone button reads Ground Floor.
        assertEquals("Head Office", site.getText().toString());
        assertEquals("Floor 1", zone.getText().toString());
        site.performClick();
        choose(1);
        assertEquals("Lab Campus", site.getText().toString());
        assertEquals("Ground Floor", zone.getText().toString());
        // The plant button opens a screen that gets the zone now shown as the serialized "site"
        // extra.
        list.findViewById(R.id.button_show_plant_info).performClick();
        Intent plan = shadowOf(app).getNextStartedActivity();
        assertEquals("Ground Floor", ((Zone) plan.getSerializableExtra("site")).getName());
    }

    @Test
    public void freeChoiceBookingIsMadeAndRefusedForPastReversedOrTakenPeriods() throws Exception {
        // One form is tried three times. It must be refused twice before it is sent.
        ELCAssetBookingListActivity list = open("desk");
        list.findViewById(R.id.button_add_reservation).performClick();
        settle();
        Dialog form = dialogWith(R.id.buttonContinue);
        LocalDate tomorrow = LocalDate.now().plusDays(1);

        // Yesterday from 10:00 to 11:00 lies wholly in the past. It is refused with an alert, not
        // a toast.
        pickDate(form.findViewById(R.id.buttonDataIn), LocalDate.now().minusDays(1));
        pickDate(form.findViewById(R.id.buttonDataOut), LocalDate.now().minusDays(1));
        pickTime(form.findViewById(R.id.buttonOraIn), 10, 0);
        pickTime(form.findViewById(R.id.buttonOraOut), 11, 0);
        form.findViewById(R.id.buttonContinue).performClick();
        assertEquals(list.getString(R.string.no_past_reservation), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // The start is tomorrow and the end is today, so the end comes before the start and a
        // toast refuses it.
        pickDate(form.findViewById(R.id.buttonDataIn), tomorrow);
        pickDate(form.findViewById(R.id.buttonDataOut), LocalDate.now());
        pickTime(form.findViewById(R.id.buttonOraIn), 10, 0);
        pickTime(form.findViewById(R.id.buttonOraOut), 11, 0);
        form.findViewById(R.id.buttonContinue).performClick();
        assertEquals(list.getString(R.string.fine_maggiore_inizio), toast());

        // Only the end date changes. The 10:00 and 11:00 picked just before are still in the form,
        // so tomorrow 10:00 to 11:00 is now valid.
        pickDate(form.findViewById(R.id.buttonDataOut), tomorrow);
        form.findViewById(R.id.buttonContinue).performClick();
        settle();
        // The plan dialog shows the zone's image and the free assets in order: Desk A1 is asset
        // 111 and Desk A2 is asset 112.
        Dialog plan = dialogWith(R.id.search_list);
        assertNotNull(((ImageView) plan.findViewById(R.id.zone_image)).getDrawable());
        ListView free = plan.findViewById(R.id.search_list);
        assertEquals("Desk A1", ((Site) free.getAdapter().getItem(0)).getName());
        assertEquals("Desk A2", ((Site) free.getAdapter().getItem(1)).getName());
        // User "2" takes Desk A1 on the server after the list was loaded. The list is now out of
        // date, so confirming row 0 makes the server refuse with asset_already_booked.
        book("2", "111", utc(tomorrow, 10, 0), utc(tomorrow, 11, 0));
        shadowOf(free).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(list.getString(R.string.asset_already_booked), toast());

        // Continue again loads the list afresh. Only Desk A2 is left in it.
        form.findViewById(R.id.buttonContinue).performClick();
        settle();
        free = dialogWith(R.id.search_list).findViewById(R.id.search_list);
        assertEquals(1, free.getAdapter().getCount());
        shadowOf(free).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        synchronized (server.getStore()) {
            // The Store keeps times in UTC, so the local 10:00 is compared through utc().
            Store.Booking booking = server.getStore().bookingsOf("1", "desk").get(0);
            assertEquals("112", booking.asset);
            assertEquals(utc(tomorrow, 10, 0), booking.start);
            assertEquals(utc(tomorrow, 11, 0), booking.end);
        }
        // The calendar event gets the galdatro_reservation text plus the type as title,
        // "name\nsite:zone" as description, and the local start in epoch millis.
        assertEquals(list.getString(R.string.galdatro_reservation) + " desk|Desk A2\nHead Office:Floor 1|" + millis(tomorrow, 10, 0), events());
        // The event is stored in the device's default time zone.
        assertEquals(TimeZone.getDefault().getID(), DatabaseUtils.stringForQuery(PhoneProviders.db, "select eventTimezone from events", null));
        assertFalse(form.isShowing());
    }

    @Test
    public void slotBookingBooksTheSlotChosenAmongTheOffered() throws Exception {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // User "1" already holds the 10:30 to 11:30 slot tomorrow, so only the 11:30 to 12:30 slot
        // is expected to be offered.
        book("1", "131", tomorrow + "T10:30:00", tomorrow + "T11:30:00");
        ELCAssetBookingListActivity list = open("mensa");
        tapDay(list, tomorrow);
        // Tapping the day opens an alert. Its positive button leads to the slot form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // In the slot form, buttonDataOut is the slot picker. The chosen slot's text is written
        // onto it.
        Dialog form = dialogWith(R.id.buttonDataOut);
        Button slot = form.findViewById(R.id.buttonDataOut);
        slot.performClick();
        // the first slot is held already, so the list offers the second one alone
        assertArrayEquals(new CharSequence[]{"11:30-12:30"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        choose(0);
        assertEquals("11:30-12:30", slot.getText().toString());
        form.findViewById(R.id.buttonContinue).performClick();
        settle();
        shadowOf((ListView) dialogWith(R.id.search_list).findViewById(R.id.search_list)).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        synchronized (server.getStore()) {
            // Index 1, because index 0 is the booking made above. The slot's start is stored as
            // written, with no UTC shift.
            assertEquals(tomorrow + "T11:30:00", server.getStore().bookingsOf("1", "mensa").get(1).start);
        }
    }

    @Test
    public void autoAssignedBookingGetsItsAssetFromTheServer() throws Exception {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        synchronized (server.getStore()) {
            // Group "1" gets desk as an auto-assigned type, so the server, not Anna, picks the
            // asset.
            server.getStore().group("1").autoAssign.add("desk");
        }
        ELCAssetBookingListActivity list = open("desk");
        list.findViewById(R.id.button_add_reservation).performClick();
        settle();
        Dialog form = dialogWith(R.id.buttonContinue);
        // With auto-assignment, the zone button is disabled. Continue then books directly, with no
        // plan dialog.
        assertFalse(form.findViewById(R.id.buttonShowZone).isEnabled());
        pickDate(form.findViewById(R.id.buttonDataIn), tomorrow);
        pickTime(form.findViewById(R.id.buttonOraIn), 10, 0);
        pickTime(form.findViewById(R.id.buttonOraOut), 11, 0);
        form.findViewById(R.id.buttonContinue).performClick();
        settle();
        synchronized (server.getStore()) {
            Store.Booking booking = server.getStore().bookingsOf("1", "desk").get(0);
            // The server assigned asset 111, which is Desk A1.
            assertEquals("111", booking.asset);
            assertEquals(utc(tomorrow, 10, 0), booking.start);
        }
        assertEquals(list.getString(R.string.galdatro_reservation) + " desk|Desk A1\nHead Office:Floor 1|" + millis(tomorrow, 10, 0), events());
        assertFalse(form.isShowing());
        // The share offer follows the booking. Its positive button starts a chooser that wraps the
        // share intent in EXTRA_INTENT.
        press((AlertDialog) shownDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Desk A1"));
    }

    @Test
    public void newDeskBookingOffersToShareItself() throws Exception {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        ELCAssetBookingListActivity list = open("desk");
        bookFirstFree(list, tomorrow, 10, 11);
        AlertDialog offer = (AlertDialog) shownDialog();
        assertEquals(list.getString(R.string.share_on_social), shadowOf(offer).getMessage());
        press(offer, AlertDialog.BUTTON_POSITIVE);
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share goes to the com.whatsapp package. Its text comes from the bookingAssettDeskSms
        // string with name, "site zone", and local start and end as "yyyy-MM-dd HH:mm:ss".
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals(list.getString(R.string.bookingAssettDeskSms, "Desk A1", "Head Office Floor 1", tomorrow + " 10:00:00", tomorrow + " 11:00:00"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void dayBookingsAreSharedAndDeletedWithTheirCalendarEvent() throws Exception {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        ELCAssetBookingListActivity list = open("desk");
        bookFirstFree(list, tomorrow, 10, 11);
        assertFalse(events().isEmpty());

        // A booking row reads: name, site-zone, start, end, one per line, with each date and time
        // joined by "-".
        openDayBooking(list, tomorrow, "Desk A1\nHead Office-Floor 1\n" + tomorrow + "-10:00:00\n" + tomorrow + "-11:00:00");
        // On a desk booking, negative then positive shares it. On a second opening, positive
        // deletes it.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Desk A1"));

        openDayBooking(list, tomorrow, "Desk A1\nHead Office-Floor 1\n" + tomorrow + "-10:00:00\n" + tomorrow + "-11:00:00");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        synchronized (server.getStore()) {
            // Deleting removes the booking on the server and its phone calendar event, then shows
            // the able_delete_calendar toast.
            assertTrue(server.getStore().bookings.isEmpty());
        }
        assertEquals("", events());
        assertEquals(list.getString(R.string.able_delete_calendar), toast());
    }

    @Test
    public void roomBookingInvitesTypedAndPickedAddressesToItsMeeting() throws Exception {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        ELCAssetBookingListActivity list = open("room");
        bookFirstFree(list, tomorrow, 10, 11);
        Dialog invite = dialogWith(R.id.email_text_view);
        EditText address = invite.findViewById(R.id.email_text_view);
        // An address with no top-level part is refused with no_email_insert. The full address that
        // follows is accepted.
        address.setText("luca.verdi@example");
        invite.findViewById(R.id.buttonAddEmail).performClick();
        assertEquals(list.getString(R.string.no_email_insert), toast());
        address.setText("luca.verdi@example.com");
        invite.findViewById(R.id.buttonAddEmail).performClick();
        // the contacts were refused once, so Android would show a reason before asking again
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        // With the rationale flag set, the contacts request passes through the rationale path
        // before grantAsked grants it and the contact picker opens.
        invite.findViewById(R.id.buttonOpenBook).performClick();
        AppHost.Start.grantAsked(app);
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        // The picked contact's uri comes back as the result. Its e-mail is added to the one typed,
        // so two addresses are expected.
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact("Marco Bianchi", "marco.bianchi@example.com")));
        assertEquals(2, ((ListView) invite.findViewById(R.id.emaillistview)).getAdapter().getCount());
        invite.findViewById(R.id.buttonContinue).performClick();
        Dialog details = dialogWith(R.id.title_text_view);
        ((EditText) details.findViewById(R.id.title_text_view)).setText("Planning");
        ((EditText) details.findViewById(R.id.description_text_view)).setText("Next quarter");
        details.findViewById(R.id.buttonAddTAD).performClick();
        settle();
        assertEquals(list.getString(R.string.meeting_completed), toast());
        synchronized (server.getStore()) {
            Store.Meeting meeting = server.getStore().bookings.get(0).meeting;
            // The meeting keeps the title, the description and the addresses in the order they
            // were added.
            assertEquals("Planning|Next quarter|[luca.verdi@example.com, marco.bianchi@example.com]",
                    meeting.title + "|" + meeting.description + "|" + meeting.emails);
        }

        openDayBooking(list, tomorrow, "Meeting Room Blue\nHead Office-Floor 1\n" + tomorrow + "-10:00:00\n" + tomorrow + "-11:00:00");
        // On a room booking, the negative button reopens the meeting. settle() is needed because
        // its addresses and title are fetched from the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        invite = dialogWith(R.id.emaillistview);
        assertEquals(2, ((ListView) invite.findViewById(R.id.emaillistview)).getAdapter().getCount());
        invite.findViewById(R.id.buttonContinue).performClick();
        assertEquals("Planning", ((EditText) dialogWith(R.id.title_text_view).findViewById(R.id.title_text_view)).getText().toString());
    }

    @Test
    public void carBookingTakesItsRouteAndItsDetailRecordsKmRefuelAndNotes() throws Exception {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        ELCAssetBookingListActivity list = open("car");
        bookFirstFree(list, tomorrow, 10, 11);
        Dialog route = dialogWith(R.id.stopslistview);
        ((EditText) route.findViewById(R.id.start_text_view)).setText("Milano");
        ((EditText) route.findViewById(R.id.stop_text_view)).setText("Torino");
        ((EditText) route.findViewById(R.id.intermediate_text_view)).setText("Novara");
        // buttonOpenBook in the route dialog adds the intermediate stop. Novara then sits between
        // Milano and Torino.
        route.findViewById(R.id.buttonOpenBook).performClick();
        route.findViewById(R.id.buttonStopsContinue).performClick();
        settle();
        assertEquals(list.getString(R.string.post_stops_ok), toast());

        openDayBooking(list, tomorrow, "Company Car 1\nHead Office-Garage\n" + tomorrow + "-10:00:00\n" + tomorrow + "-11:00:00");
        // On a car booking, the negative button opens the car booking detail for it.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        ELCCarBookingDetailActivity detail = next(ELCCarBookingDetailActivity.class);
        // The detail asks for location access. Granting it starts the location updates checked at
        // the end of the next test.
        AppHost.Start.grantAsked(app);
        settle();
        assertEquals("Company Car 1\nAB123CD", text(detail, R.id.plateAndModelLabel));
        assertEquals("Milano\nTorino", text(detail, R.id.startAndStopLabel));
        assertEquals(tomorrow + " 10:00:00\n" + tomorrow + " 11:00:00", text(detail, R.id.dateLabel));

        // a fix on the equator: latitude 0
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(8.62);
        shadowOf((LocationManager) detail.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        ListView stops = detail.findViewById(R.id.stopsIdListView);
        // Row 1 is Novara, the middle stop. Its km dialog reuses start_text_view for the km value.
        shadowOf(stops).performItemClick(1);
        Dialog km = dialogWith(R.id.stop_name_tv);
        ((EditText) km.findViewById(R.id.start_text_view)).setText("120");
        km.findViewById(R.id.buttonStopsContinue).performClick();
        settle();
        // The row shows name and km, and the stop takes the position of the latest fix.
        assertEquals("Novara\n120", stops.getAdapter().getItem(1));

        detail.openRefuelAlertView(null);
        Dialog refuel = dialogWith(R.id.liter_text_view);
        ((EditText) refuel.findViewById(R.id.liter_text_view)).setText("30.5");
        ((EditText) refuel.findViewById(R.id.km_text_view)).setText("150");
        refuel.findViewById(R.id.buttonStopsContinue).performClick();
        settle();
        // The utility chooser's buttons give the three kinds. Negative gives notification,
        // positive gives fault, neutral gives service, matching the expected order below.
        int[] kinds = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int kind : kinds) {
            detail.openUtilityView(null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(kind).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog note = dialogWith(R.id.utilityET1);
            ((EditText) note.findViewById(R.id.utilityET1)).setText("Tyres");
            ((EditText) note.findViewById(R.id.utilityET2)).setText("160");
            ((EditText) note.findViewById(R.id.utilityET3)).setText("Front left");
            note.findViewById(R.id.buttonStopsContinue).performClick();
            settle();
        }
        synchronized (server.getStore()) {
            Store.Booking booking = server.getStore().bookings.get(0);
            StringBuilder seen = new StringBuilder();
            for (Store.Stop stop : booking.stops) {
                seen.append(stop.name).append(' ').append(stop.km).append(' ').append(stop.lat).append(' ').append(stop.lon).append(", ");
            }
            seen.append(booking.refuels.get(0).liter).append(' ').append(booking.refuels.get(0).km);
            for (Store.CarNote note : booking.notes) {
                seen.append(", ").append(note.kind).append(' ').append(note.km).append(' ').append(note.type).append(' ').append(note.note);
            }
            // Only Novara has km and position. For a notification, the first field becomes the
            // note and the third is dropped; for fault and service, the first is the type and the
            // third is the note.
            assertEquals("Milano null null null, Novara 120 0.0 8.62, Torino null null null, 30.5 150.0, "
                    + "notification 160 null Tyres, fault 160 Tyres Front left, service 160 Tyres Front left", seen.toString());
        }
    }

    @Test
    public void carBookingDetailTakesADecimalCommaKeepsRefusedReportsAndStopsLocatingWhenLeft() throws Exception {
        home();
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // Asset 211 is booked straight into the Store, and its id goes to the detail as
        // "bookingId". This bypasses the booking calendar.
        book("1", "211", utc(tomorrow, 10, 0), utc(tomorrow, 11, 0));
        Store.Stop start = new Store.Stop();
        start.id = "1";
        start.name = "Milano";
        String id;
        synchronized (server.getStore()) {
            server.getStore().bookings.get(0).stops.add(start);
            id = server.getStore().bookings.get(0).id;
        }
        // The ActivityController is kept so that pause, stop and destroy can be driven at the end.
        ActivityController<ELCCarBookingDetailActivity> screen = Robolectric.buildActivity(ELCCarBookingDetailActivity.class,
                new Intent(app, ELCCarBookingDetailActivity.class).putExtra("bookingId", id)).setup();
        ELCCarBookingDetailActivity detail = screen.get();
        AppHost.Start.grantAsked(app);
        settle();
        detail.openRefuelAlertView(null);
        Dialog refuel = dialogWith(R.id.liter_text_view);
        ((EditText) refuel.findViewById(R.id.liter_text_view)).setText("30,5");
        ((EditText) refuel.findViewById(R.id.km_text_view)).setText("150");
        refuel.findViewById(R.id.buttonStopsContinue).performClick();
        settle();
        assertEquals(detail.getString(R.string.refuel_sent_ok), toast());

        // the booking gone from the server: it refuses each report
        synchronized (server.getStore()) {
            assertEquals(30.5, server.getStore().bookings.get(0).refuels.get(0).liter, 0);
            // Once the bookings are cleared, the server refuses every report for this booking id.
            server.getStore().bookings.clear();
        }
        for (int kind : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL}) {
            detail.openUtilityView(null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(kind).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog note = dialogWith(R.id.utilityET1);
            ((EditText) note.findViewById(R.id.utilityET1)).setText("Tyres");
            ((EditText) note.findViewById(R.id.utilityET2)).setText("160");
            note.findViewById(R.id.buttonStopsContinue).performClick();
            settle();
            assertEquals(detail.getString(R.string.server_error), toast());
            // A refused report shows server_error and leaves its dialog open, so the typed values
            // are not lost.
            assertTrue(note.isShowing());
        }

        LocationManager locations = (LocationManager) detail.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        screen.pause().stop().destroy();
        // Destroying the screen must unregister each location listener it had registered.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void cancellingTheRouteDeletesTheCarBookingAndItsCalendarEvent() throws Exception {
        ELCAssetBookingListActivity list = open("car");
        bookFirstFree(list, LocalDate.now().plusDays(1), 10, 11);
        assertFalse(events().isEmpty());
        // cancelReservation in the route dialog, once confirmed, deletes the new car booking and
        // its calendar event.
        dialogWith(R.id.stopslistview).findViewById(R.id.cancelReservation).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        synchronized (server.getStore()) {
            assertTrue(server.getStore().bookings.isEmpty());
        }
        assertEquals("", events());
    }

    @Test
    public void schedulerFiltersByTheChosenAssetAndBooksIt() throws Exception {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        loggedIn(ANNA);
        ArrayList<ProfileInfo> schedules = new ArrayList<>();
        // schedule() maps asset, zone, site and surname into ProfileInfo fields. Desk A1 is in
        // Head Office, Floor 1; Desk L1 is in Lab Campus, Ground Floor.
        schedules.add(schedule("Desk A1", "Floor 1", "Head Office", "Rossi"));
        schedules.add(schedule("Desk L1", "Ground Floor", "Lab Campus", "Verdi"));
        ELCShowRoomScheduler scheduler = start(ELCShowRoomScheduler.class, new Intent(app, ELCShowRoomScheduler.class)
                .putExtra("typeAsset", "desk").putExtra("scheduleList", schedules));
        settle();
        ListView list = scheduler.findViewById(R.id.schedule_list);
        Button asset = scheduler.findViewById(R.id.buttonShowAsset);
        assertEquals("Desk A1", asset.getText().toString());
        // With the first site selected, both schedule rows are still listed.
        assertEquals(2, list.getAdapter().getCount());

        scheduler.findViewById(R.id.buttonShowSite).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Picking row 1 and then pressing cancel must keep Head Office. The form below still names
        // Desk A1.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        scheduler.findViewById(R.id.button_add_reservation).performClick();
        Dialog form = dialogWith(R.id.name_site_zone_label);
        // The form label reads "asset\nsite-zone".
        assertEquals("Desk A1\nHead Office-Floor 1", ((TextView) form.findViewById(R.id.name_site_zone_label)).getText().toString());
        form.findViewById(R.id.button_close_reservation).performClick();

        scheduler.findViewById(R.id.buttonShowSite).performClick();
        // Confirming the second site moves zone and asset to it. The list then keeps only Verdi's
        // row, the one for Desk L1.
        choose(1);
        settle();
        assertEquals("Ground Floor", ((Button) scheduler.findViewById(R.id.buttonShowZone)).getText().toString());
        assertEquals("Desk L1", asset.getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Verdi", ((ProfileInfo) list.getAdapter().getItem(0)).getSurname());

        scheduler.findViewById(R.id.button_add_reservation).performClick();
        form = dialogWith(R.id.name_site_zone_label);
        assertEquals("Desk L1\nLab Campus-Ground Floor", ((TextView) form.findViewById(R.id.name_site_zone_label)).getText().toString());
        sendSchedulerForm(form, tomorrow);
        synchronized (server.getStore()) {
            Store.Booking booking = server.getStore().bookingsOf("1", "desk").get(0);
            // Desk L1 is asset 311.
            assertEquals("311", booking.asset);
            assertEquals(utc(tomorrow, 10, 0), booking.start);
        }
        assertEquals(scheduler.getString(R.string.galdatro_reservation) + " desk|Desk L1\nLab Campus:Ground Floor|" + millis(tomorrow, 10, 0), events());
        // After a desk booking, the scheduler finishes itself.
        assertTrue(scheduler.isFinishing());
    }

    @Test
    public void schedulerAnswersItsButtonsWhenTheSitesFailedToLoad() throws Exception {
        loggedIn(ANNA);
        // The server stops before the scheduler opens, so the sites never load. Its requests fail,
        // and settle() still returns.
        server.stop();
        ELCShowRoomScheduler scheduler = openScheduler("desk");
        scheduler.findViewById(R.id.buttonShowSite).performClick();
        assertEquals(scheduler.getString(R.string.no_sites_found), toast());
        scheduler.findViewById(R.id.buttonShowAsset).performClick();
        assertEquals(scheduler.getString(R.string.no_selected), toast());
    }

    @Test
    public void schedulerSelectsNoAssetInAZoneThatHasNone() throws Exception {
        loggedIn(ANNA);
        ELCShowRoomScheduler scheduler = openScheduler("desk");
        synchronized (server.getStore()) {
            // Asset 311 is removed after the scheduler loaded but before Lab Campus is chosen. The
            // zone's asset list fetched then comes back empty.
            server.getStore().assets.removeIf(asset -> asset.id.equals("311"));
        }
        scheduler.findViewById(R.id.buttonShowSite).performClick();
        choose(1);
        settle();
        // With no asset in the zone, the asset button shows the select_server text, and adding a
        // booking is refused with no_selected.
        assertEquals(scheduler.getString(R.string.select_server), ((Button) scheduler.findViewById(R.id.buttonShowAsset)).getText().toString());
        scheduler.findViewById(R.id.button_add_reservation).performClick();
        assertEquals(scheduler.getString(R.string.no_selected), toast());
    }

    @Test
    public void schedulerClosesItsFormOnceARoomIsBooked() throws Exception {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        loggedIn(ANNA);
        openScheduler("room").findViewById(R.id.button_add_reservation).performClick();
        Dialog form = dialogWith(R.id.name_site_zone_label);
        // For a room, the scheduler closes only its form once the booking is stored.
        sendSchedulerForm(form, tomorrow);
        synchronized (server.getStore()) {
            assertEquals(1, server.getStore().bookingsOf("1", "room").size());
        }
        assertFalse(form.isShowing());
    }

    /** Fills the scheduler's form for that day from 10:00 to 11:00 and sends it. */
    private void sendSchedulerForm(Dialog form, LocalDate day) {
        // Both dates are set here, unlike bookFirstFree, which sets only the start date.
        pickDate(form.findViewById(R.id.buttonDataIn), day);
        pickDate(form.findViewById(R.id.buttonDataOut), day);
        pickTime(form.findViewById(R.id.buttonOraIn), 10, 0);
        pickTime(form.findViewById(R.id.buttonOraOut), 11, 0);
        form.findViewById(R.id.buttonContinue).performClick();
        settle();
    }

    /** Opens the scheduler of that type with no schedules, once it has loaded. */
    private ELCShowRoomScheduler openScheduler(String type) {
        ELCShowRoomScheduler scheduler = start(ELCShowRoomScheduler.class, new Intent(app, ELCShowRoomScheduler.class)
                .putExtra("typeAsset", type).putExtra("scheduleList", new ArrayList<ProfileInfo>()));
        settle();
        return scheduler;
    }

    /** A schedule row as the scheduler's caller hands it over: asset in role, zone in email, site in phone. */
    private static ProfileInfo schedule(String asset, String zone, String site, String surname) throws Exception {
        ProfileInfo row = new ProfileInfo();
        // Each field is set by name through reflection. Name and department get "" rather than
        // null.
        String[][] values = {{"role", asset}, {"email", zone}, {"phone", site}, {"surname", surname}, {"name", ""}, {"department", ""}};
        for (String[] value : values) {
            Field field = ProfileInfo.class.getDeclaredField(value[0]);
            field.setAccessible(true);
            field.set(row, value[1]);
        }
        return row;
    }

    /** Adds a contact with one e-mail address to the phone's contacts; its uri is what the contact picker hands back. */
    private Uri contact(String name, String email) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        Uri contact = app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
        values = new ContentValues();
        // The e-mail data row is tied to the new contact by CONTACT_ID. MIMETYPE marks it as an
        // e-mail row.
        values.put(Email.CONTACT_ID, ContentUris.parseId(contact));
        values.put(Email.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        values.put(Email.ADDRESS, email);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        return contact;
    }

    /** Taps the day, asks for its bookings and taps the only one, which must read as given. */
    private void openDayBooking(ELCAssetBookingListActivity list, LocalDate day, String row) {
        tapDay(list, day);
        // The day alert's negative button asks for that day's bookings. They must come back as the
        // single row given.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog bookings = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{row}, shadowOf(bookings).getItems());
        shadowOf(bookings).clickOnItem(0);
        // idle() lets the tap reach the booking's own alert before the caller presses one of its
        // buttons.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Books the first free asset for that day and hours through the booking form and its plan. */
    private void bookFirstFree(ELCAssetBookingListActivity list, LocalDate day, int from, int to) {
        // Only the start date is picked. The hours are whole hours, from and to, and row 0 of the
        // plan is the first free asset.
        list.findViewById(R.id.button_add_reservation).performClick();
        settle();
        Dialog form = dialogWith(R.id.buttonContinue);
        pickDate(form.findViewById(R.id.buttonDataIn), day);
        pickTime(form.findViewById(R.id.buttonOraIn), from, 0);
        pickTime(form.findViewById(R.id.buttonOraOut), to, 0);
        form.findViewById(R.id.buttonContinue).performClick();
        settle();
        shadowOf((ListView) dialogWith(R.id.search_list).findViewById(R.id.search_list)).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After this, the type's follow-up dialog is open. For a desk that is the share offer, for
        // a room the invite, and for a car the route.
        settle();
    }

    /** Logs Anna in and opens the booking calendar of that type as Home's button does, once it has loaded. */
    private ELCAssetBookingListActivity open(String type) throws Exception {
        loggedIn(ANNA);
        // The intent carries only "typeAsset", as Home's button sends it.
        ELCAssetBookingListActivity list = start(ELCAssetBookingListActivity.class,
                new Intent(app, ELCAssetBookingListActivity.class).putExtra("typeAsset", type));
        settle();
        return list;
    }

    /** Taps a day on the calendar, moving to the next month when the day is not shown. */
    private void tapDay(ELCAssetBookingListActivity list, LocalDate day) {
        View calendar = list.findViewById(R.id.calendar_view);
        // The month grid holds 42 cells tagged day1 to day42. Only enabled cells are compared,
        // each against local midnight of the day.
        for (int i = 1; i <= 42; i++) {
            DayView cell = calendar.findViewWithTag("day" + i);
            if (cell.isEnabled() && cell.getDate().getTime() == millis(day, 0, 0)) {
                cell.performClick();
                settle();
                return;
            }
        }
        // If the day is not in the month shown, the calendar moves on one month and tries again.
        // For example, tomorrow on the last day of a month is found on the second pass.
        list.findViewById(R.id.rightButton).performClick();
        settle();
        tapDay(list, day);
    }

    /** The last open dialog that holds that view. */
    private static Dialog dialogWith(int view) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The search runs from the newest dialog back and skips closed ones. So when the form and
        // the plan are both open, the later dialog holding the view wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(view) != null) {
                return shown.get(i);
            }
        }
        throw new AssertionError("no such dialog is open");
    }

    private static long millis(LocalDate day, int hour, int minute) {
        // This is the epoch millis of that local time in the device's zone. With hour and minute
        // 0, it matches a DayView's date for that day.
        return ZonedDateTime.of(day, LocalTime.of(hour, minute), ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The drawable a day of the month shown has as background, 0 for none. */
    private static int colour(ELCAssetBookingListActivity list, int dayOfMonth) {
        View calendar = list.findViewById(R.id.calendar_view);
        // Cells are matched by day of month, and only enabled ones count. So a day of a
        // neighbouring month shown in the grid is not taken.
        for (int i = 1; i <= 42; i++) {
            DayView cell = calendar.findViewWithTag("day" + i);
            Calendar date = Calendar.getInstance();
            date.setTime(cell.getDate());
            if (cell.isEnabled() && date.get(Calendar.DAY_OF_MONTH) == dayOfMonth) {
                // The background's resource id is the drawable it was created from. It is compared
                // with the R.drawable circles above.
                return cell.getBackground() == null ? 0 : shadowOf(cell.getBackground()).getCreatedFromResId();
            }
        }
        return 0;
    }
}
