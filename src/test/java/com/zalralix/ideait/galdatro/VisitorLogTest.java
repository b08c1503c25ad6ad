/*
 * Tests visitor enrolment, the log calendar and the zone plan, against the test server's store.
 * enrol opens the enrolment screen from the profile and fills valid visitor details. The first
 * test trips both validation toasts, enrols with picked times, then adds two time slots to the
 * Desk section. It checks that a second enrolment offers those slots instead of a free end time.
 * The log test finds today's calendar cell and another enabled cell and checks the day dialog and
 * the empty-day toast. The zone test checks the plan image's size.
 */
package com.zalralix.ideait.galdatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.stacktips.view.DayView;
import com.zalralix.ideait.galdatro.activity.ELCEnrolNewUserActivity;
import com.zalralix.ideait.galdatro.activity.ELCLogListActivity;
import com.zalralix.ideait.galdatro.activity.ELCProfileActivity;
import com.zalralix.ideait.galdatro.activity.ELCSettingsActivity;
import com.zalralix.ideait.galdatro.activity.ELCZonePlantActivity;
import com.zalralix.ideait.galdatro.activity.HomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;

import app.galdatro.model.Zone;
import backend.Store;

public class VisitorLogTest extends AppTest {

    /**
     * Leaves every required field valid; callers blank a field or pick times afterwards.
     */
    private ELCEnrolNewUserActivity enrol(ELCProfileActivity profile) {
        profile.findViewById(R.id.addVisitButton).performClick();
        ELCEnrolNewUserActivity enrol = next(ELCEnrolNewUserActivity.class);
        settle();
        ((EditText) enrol.findViewById(R.id.name_text_view)).setText("Giulia");
        ((EditText) enrol.findViewById(R.id.surname_text_view)).setText("Neri");
        ((EditText) enrol.findViewById(R.id.email_text_view)).setText("giulia.neri@example.com");
        ((EditText) enrol.findViewById(R.id.loginPhoneText)).setText("+39 333 999 8888");
        return enrol;
    }

    @Test
    public void superadminEnrolsAVisitorInFreePickersOrInTheDaySlots() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.mysharelockButton).performClick();
        ELCProfileActivity profile = next(ELCProfileActivity.class);
        settle();

        ELCEnrolNewUserActivity enrol = enrol(profile);
        ((EditText) enrol.findViewById(R.id.name_text_view)).setText("");
        // The name was blanked just above, so Continue must stop with complete_all_field.
        enrol.findViewById(R.id.buttonContinue).performClick();
        assertEquals(enrol.getString(R.string.complete_all_field), toast());
        ((EditText) enrol.findViewById(R.id.name_text_view)).setText("Giulia");

        // The picked time shows zero-padded, as 09:30.
        pickTime(enrol.findViewById(R.id.buttonOraIn), 9, 30);
        assertEquals("09:30", text(enrol, R.id.buttonOraIn));
        // 08:00 ends before the 09:30 start, so Continue must give fine_maggiore_inizio; 11:00
        // below makes the range valid.
        pickTime(enrol.findViewById(R.id.buttonOraOut), 8, 0);
        enrol.findViewById(R.id.buttonContinue).performClick();
        assertEquals(enrol.getString(R.string.fine_maggiore_inizio), toast());
        pickTime(enrol.findViewById(R.id.buttonOraOut), 11, 0);
        enrol.findViewById(R.id.buttonContinue).performClick();
        settle();
        assertEquals(enrol.getString(R.string.visit_ok), toast());
        assertTrue(enrol.isFinishing());
        LocalDate today = LocalDate.now();
        // The store is read and changed while holding its monitor.
        synchronized (server.getStore()) {
            Store.Visit visit = server.getStore().visits.get(0);
            Store.User visitor = server.getStore().user(visit.visitor);
            // The phone typed as "+39 333 999 8888" is stored without spaces.
            assertEquals("Giulia Neri giulia.neri@example.com +393339998888",
                    visitor.name + " " + visitor.surname + " " + visitor.email + " " + visitor.phone);
            assertEquals("1", visit.host);
            assertEquals(utc(today, 9, 30), visit.in);
            assertEquals(utc(today, 11, 0), visit.out);
            // The two Desk slots, 09:00–13:00 and 14:00–18:00, are what the next enrolment must
            // offer.
            server.getStore().sectionByName("Desk").timeSlots.add(Arrays.asList("09:00", "13:00"));
            server.getStore().sectionByName("Desk").timeSlots.add(Arrays.asList("14:00", "18:00"));
        }

        // when the server gives the day's slots, the visit takes one of them
        enrol = enrol(profile);
        // With slots, the end time is not picked by hand; the start button opens a two-entry list
        // instead.
        assertFalse(enrol.findViewById(R.id.buttonOraOut).isEnabled());
        enrol.findViewById(R.id.buttonOraIn).performClick();
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        // Index 1 is the second slot, so the visit must run 14:00 to 18:00.
        choose(1);
        enrol.findViewById(R.id.buttonContinue).performClick();
        settle();
        synchronized (server.getStore()) {
            Store.Visit visit = server.getStore().visits.get(1);
            // Slot times are stored as local ISO date-time text, compared without the utc
            // conversion used for picked times.
            assertEquals(today + "T14:00:00", visit.in);
            assertEquals(today + "T18:00:00", visit.out);
        }
    }

    @Test
    public void logListShowsTheLinesOfADayWithALog() throws Exception {
        HomeActivity home = home();
        home.openSettings(null);
        ELCSettingsActivity settings = next(ELCSettingsActivity.class);
        settings.openOperationList(null);
        ELCLogListActivity logs = next(ELCLogListActivity.class);
        android.view.View calendar = logs.findViewById(R.id.calendar_view);
        DayView today = null;
        DayView other = null;
        // The calendar has 42 cells tagged day1 to day42. Only enabled cells count, so a
        // neighbouring month's cell with the same day number is not taken for today; other ends as
        // the last enabled cell of another day.
        for (int i = 1; i <= 42; i++) {
            DayView cell = calendar.findViewWithTag("day" + i);
            Calendar date = Calendar.getInstance();
            date.setTime(cell.getDate());
            if (cell.isEnabled() && date.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
                today = cell;
            } else if (cell.isEnabled()) {
                other = cell;
            }
        }

        // the login of this test wrote today's log
        today.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's list is found by walking its view tree.
        ListView lines = findList(dialog.getWindow().getDecorView());
        TextView row = (TextView) lines.getAdapter().getView(0, null, lines);
        assertTrue(row.getText().toString().endsWith(" :" + logs.getString(R.string.file_create_session)));
        // Clicking a row must toast its text and close the dialog.
        lines.performItemClick(row, 0, 0);
        assertEquals(row.getText().toString(), toast());
        assertFalse(dialog.isShowing());

        // A day with no log gives no_log_founded and no dialog.
        other.performClick();
        assertEquals(logs.getString(R.string.no_log_founded), toast());
    }

    /**
     * Depth-first search in child order; returns the first ListView reached, or null when the tree
     * holds none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void zonePlanShowsTheZoneImage() throws Exception {
        home();
        // The zone is passed in the "site" extra, built from JSON with id 11 and name Floor 1.
        Intent intent = new Intent(app, ELCZonePlantActivity.class);
        intent.putExtra("site", new Zone(new JSONObject("{\"id\":\"11\",\"name\":\"Floor 1\"}")));
        ELCZonePlantActivity plan = start(ELCZonePlantActivity.class, intent);
        settle();
        assertEquals("Floor 1", text(plan, R.id.zone_title_text));
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) plan.findViewById(R.id.zone_image)).getDrawable();
        // The cast above fails unless the image is a bitmap drawable; its size must be 64 by 40.
        assertEquals(64, drawable.getBitmap().getWidth());
        assertEquals(40, drawable.getBitmap().getHeight());
    }
}
