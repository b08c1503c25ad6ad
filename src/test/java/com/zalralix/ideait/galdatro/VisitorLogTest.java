package com.zalralix.ideait.galdatro;

import static com.zalralix.ideait.galdatro.HomeProfileTest.click;
import static com.zalralix.ideait.galdatro.HomeProfileTest.press;
import static com.zalralix.ideait.galdatro.HomeProfileTest.shownDialog;
import static com.zalralix.ideait.galdatro.HomeProfileTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jsibbold.zoomage.ZoomageView;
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
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.galdatro.model.Zone;
import backend.Store;

public class VisitorLogTest extends AppTest {

    /** Home after login, its first-run dialogs closed. */
    private HomeActivity home() throws Exception {
        HomeActivity home = loggedIn("+393331112222");
        waitForAnswers();
        while (ShadowDialog.getShownDialogs().stream().anyMatch(d -> !(d instanceof ProgressDialog) && d.isShowing())) {
            click(shownDialog(), R.id.button_close_reservation);
        }
        return home;
    }

    private ELCEnrolNewUserActivity enrol(ELCProfileActivity profile) {
        profile.findViewById(R.id.addVisitButton).performClick();
        ELCEnrolNewUserActivity enrol = next(ELCEnrolNewUserActivity.class);
        waitForAnswers();
        ((EditText) enrol.findViewById(R.id.name_text_view)).setText("Giulia");
        ((EditText) enrol.findViewById(R.id.surname_text_view)).setText("Neri");
        ((EditText) enrol.findViewById(R.id.email_text_view)).setText("giulia.neri@example.com");
        ((EditText) enrol.findViewById(R.id.loginPhoneText)).setText("+39 333 999 8888");
        return enrol;
    }

    /** Sets the time on the time picker the app opened and confirms it. */
    private static void pickTime(int hour, int minuteStep) {
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minuteStep);
        press(picker, TimePickerDialog.BUTTON_POSITIVE);
    }

    private static String utc(LocalDate day, int hour, int minute) {
        return Store.format(day.atTime(hour, minute).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime());
    }

    @Test
    public void superadminEnrolsAVisitorInFreePickersOrInTheDaySlots() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.mysharelockButton).performClick();
        ELCProfileActivity profile = next(ELCProfileActivity.class);
        waitForAnswers();

        ELCEnrolNewUserActivity enrol = enrol(profile);
        ((EditText) enrol.findViewById(R.id.name_text_view)).setText("");
        enrol.findViewById(R.id.buttonContinue).performClick();
        assertEquals(enrol.getString(R.string.complete_all_field), toast());
        ((EditText) enrol.findViewById(R.id.name_text_view)).setText("Giulia");

        // the minute wheel goes in 5-minute steps: step 6 is :30
        enrol.findViewById(R.id.buttonOraIn).performClick();
        pickTime(9, 6);
        assertEquals("09:30", ((Button) enrol.findViewById(R.id.buttonOraIn)).getText().toString());
        enrol.findViewById(R.id.buttonOraOut).performClick();
        pickTime(8, 0);
        enrol.findViewById(R.id.buttonContinue).performClick();
        assertEquals(enrol.getString(R.string.fine_maggiore_inizio), toast());
        enrol.findViewById(R.id.buttonOraOut).performClick();
        pickTime(11, 0);
        enrol.findViewById(R.id.buttonContinue).performClick();
        waitForAnswers();
        assertEquals(enrol.getString(R.string.visit_ok), toast());
        assertTrue(enrol.isFinishing());
        LocalDate today = LocalDate.now();
        synchronized (server.getStore()) {
            Store.Visit visit = server.getStore().visits.get(0);
            Store.User visitor = server.getStore().user(visit.visitor);
            assertEquals("Giulia Neri giulia.neri@example.com +393339998888",
                    visitor.name + " " + visitor.surname + " " + visitor.email + " " + visitor.phone);
            assertEquals("1", visit.host);
            assertEquals(utc(today, 9, 30), visit.in);
            assertEquals(utc(today, 11, 0), visit.out);
            server.getStore().sectionByName("Desk").timeSlots.add(Arrays.asList("09:00", "13:00"));
            server.getStore().sectionByName("Desk").timeSlots.add(Arrays.asList("14:00", "18:00"));
        }

        // when the server gives the day's slots, the visit takes one of them
        enrol = enrol(profile);
        assertFalse(enrol.findViewById(R.id.buttonOraOut).isEnabled());
        enrol.findViewById(R.id.buttonOraIn).performClick();
        AlertDialog slots = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, slots.getListView().getAdapter().getCount());
        slots.getListView().performItemClick(null, 1, 0);
        press(slots, AlertDialog.BUTTON_POSITIVE);
        enrol.findViewById(R.id.buttonContinue).performClick();
        waitForAnswers();
        synchronized (server.getStore()) {
            Store.Visit visit = server.getStore().visits.get(1);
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
        ListView lines = findList(dialog.getWindow().getDecorView());
        TextView row = (TextView) lines.getAdapter().getView(0, null, lines);
        assertTrue(row.getText().toString().endsWith(" :" + logs.getString(R.string.file_create_session)));
        lines.performItemClick(row, 0, 0);
        assertEquals(row.getText().toString(), toast());
        assertFalse(dialog.isShowing());

        other.performClick();
        assertEquals(logs.getString(R.string.no_log_founded), toast());
    }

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

    private static float scale(ZoomageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void zonePlanShowsTheZoneImageAndZoomsOnDoubleTap() throws Exception {
        home();
        Intent intent = new Intent(app, ELCZonePlantActivity.class);
        intent.putExtra("site", new Zone(new JSONObject("{\"id\":\"11\",\"name\":\"Floor 1\"}")));
        ELCZonePlantActivity plan = start(ELCZonePlantActivity.class, intent);
        waitForAnswers();
        assertEquals("Floor 1", ((TextView) plan.findViewById(R.id.zone_title_text)).getText().toString());
        ZoomageView image = plan.findViewById(R.id.zone_image);
        BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
        assertEquals(64, drawable.getBitmap().getWidth());
        assertEquals(40, drawable.getBitmap().getHeight());

        float before = scale(image);
        long t = SystemClock.uptimeMillis();
        for (long at : new long[]{t, t + 100}) {
            image.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 50, 50, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(at, at + 30, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(before * image.getDoubleTapToZoomScaleFactor(), scale(image), 0.01);
    }
}
