/*
 * Collects a new user's name, surname, email and phone plus a start and end date and time, then
 * sends them to ApiService.setUserAndVisit to create the user and a visit. The form starts in free
 * mode: both date buttons show today, the start time is taken from getNextFiveMinuteSlot and the
 * end time is one hour later, and the pickers keep the end from falling before the start. onCreate
 * ends with loadBookingCalendar; if that returns booked days, it sets days, selectedDay and
 * selectedSlot, disables the end buttons and turns the start buttons into day and slot dialogs.
 * submitForm reads either the button texts or selectedSlot, depending on that mode, requires start
 * before end, converts both through DateZoneConverter.localToUtc and calls createVisit. A picked
 * contact can prefill the email field through onActivityResult.
 */
package com.zalralix.ideait.galdatro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import app.galdatro.model.AccessInfo;
import app.galdatro.model.BookingDay;
import app.galdatro.model.Session;
import app.galdatro.model.TimeSlot;

import com.lamudi.phonefield.PhoneEditText;
import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.DateZoneConverter;
import com.zalralix.ideait.galdatro.helper.MinuteTimePickerDialog;
import com.zalralix.ideait.galdatro.helper.client.ApiService;
import com.zalralix.ideait.galdatro.helper.client.ResponseParser;
import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Form that enrols a new user and creates a visit for them. The date and time come either from the
 * booked days loaded by loadBookingCalendar or, when none are loaded, from free date and time pickers.
 */
public class ELCEnrolNewUserActivity extends ELCBaseActivity {

	/**
	 * Its default country is the current locale's country. submitForm requires getPhoneNumber to
	 * be non-empty, and the same value goes into AccessInfo.
	 */
	private PhoneEditText phoneNumber;
    /**
     * All three fields must be non-empty before submitForm posts anything. emailField can also be
     * filled from a picked contact.
     */
    EditText nameField,surnameField,emailField;
	/**
	 * The button texts are the form's values. Dates are dd-MM-yyyy, and times are HH:mm in free
	 * mode or "start-end" slot labels once the booking calendar is loaded.
	 */
	Button dateInButton,dateOutButton,timeInButton,timeOutButton;
    /**
     * Stays null until the booking calendar from loadBookingCalendar arrives. Once it is non-empty, all
     * four date and time buttons switch from free pickers to the day and slot dialogs.
     */
    ArrayList<BookingDay> days;
    /**
     * The booked day whose slots the time dialog lists. It is set to today's entry when the
     * calendar loads and replaced on each tap in showDayDialog.
     */
    BookingDay selectedDay;
    /**
     * In calendar mode submitForm takes its start and end times from this slot, not from the time
     * button texts. It defaults to the first slot of selectedDay.
     */
    TimeSlot selectedSlot;
    /**
     * Used only to write today's date on both date buttons at startup. It is the same date pattern
     * that submitForm parses.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_elcenrol_new_user);

		// PHONEEDITTEXT SETUP
		this.phoneNumber = (PhoneEditText) findViewById(R.id.loginPhoneText);
		this.phoneNumber.setHint(R.string.login_phone_number_placeholder);
        // Country code of the current locale, for example "IT" for an Italian locale, so a number
        // typed without a prefix is read for that country.
        String locale = getApplicationContext().getResources().getConfiguration().locale.getCountry();
		this.phoneNumber.setDefaultCountry(locale);

        // The picked contact comes back to onActivityResult under CONTACT_PICKER_REQUEST.
        findViewById(R.id.buttonOpenBook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickContact();
            }
        });

        this.emailField = (EditText) findViewById(R.id.email_text_view);
        this.surnameField = (EditText) findViewById(R.id.surname_text_view);
        this.nameField = (EditText) findViewById(R.id.name_text_view);

        findViewById(R.id.buttonContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });

        this.dateInButton = (Button) findViewById(R.id.buttonDataIn);
        this.dateOutButton = (Button) findViewById(R.id.buttonDataOut);

        dateInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar mode. The dialog lists booked days from today's entry onward, which
                // assumes days.get(0) is the first day of the month.
                if (days != null && days.size() > 0){

                    ArrayList<String> dates = new ArrayList<>();
                    // The list starts at today's day of month minus one. On the 14th it starts at
                    // days.get(13); showDayDialog adds the same offset back to map a tap to its
                    // entry.
                    for (int i=(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)-1); i < days.size(); i++){
                        dates.add(days.get(i).getBookingDate());
                    }
                    // The dialog writes selectedDay, selectedSlot and all four buttons on each
                    // tap. This callback ignores both OK and Cancel.
                    showDayDialog(dates, getResources().getString(R.string.select_incoming_date), new ResultCallback() {
                        @Override
                        public void onSuccess(String value) {
                        }
                        @Override
                        public void onError(String message) {
                        }
                    });

                }else {
                    // Show datepicker and fill the data in field
                    Calendar mcurrentDate = Calendar.getInstance();
                    int mYear = mcurrentDate.get(Calendar.YEAR);
                    int mMonth = mcurrentDate.get(Calendar.MONTH);
                    int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

                    // Free mode. The picked date goes on the start button, and the end date is
                    // moved up to it if the end was earlier.
                    DatePickerDialog mDatePicker = new DatePickerDialog(ELCEnrolNewUserActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int selectedyear, int selectedmonth, int selectedday) {
                            // DatePicker months count from zero, so March arrives as 2 and is
                            // written as 3.
                            selectedmonth = selectedmonth + 1;

                            // Day and month are not zero-padded; day 5 of month 3 becomes "5-3-"
                            // plus the year. SimpleDateFormat still parses this against
                            // dd-MM-yyyy.
                            dateInButton.setText(selectedday + "-" + selectedmonth + "-" + selectedyear);
                            String startDatePick = dateOutButton.getText().toString();
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                            try {
                                // If the current end date is before the new start, the end is set
                                // to the start, so end is never earlier than start. A parse
                                // failure is printed and leaves the end unchanged.
                                if (sdf.parse(startDatePick).before(sdf.parse(selectedday + "-" + selectedmonth + "-" + selectedyear))) {
                                    dateOutButton.setText(selectedday + "-" + selectedmonth + "-" + selectedyear);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, mYear, mMonth, mDay);
                    // The minimum is set one second before now, so past days are blocked while
                    // today stays selectable.
                    mDatePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    mDatePicker.show();
                }
            }
        });

        // Both date buttons start at today in dd-MM-yyyy.
        String dateString = dateFormat.format(new Date());
        dateInButton.setText(dateString);

        dateOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In calendar mode loadBookingCalendar disables this button, and this branch does
                // nothing.
                if (days != null && days.size() > 0){
                }else {
                    // Show datepicker and fill the data in field
                    Calendar mcurrentDate = Calendar.getInstance();

                    int mYear = mcurrentDate.get(Calendar.YEAR);
                    int mMonth = mcurrentDate.get(Calendar.MONTH);
                    int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

                    // Free mode sets only the end date with no check against the start here.
                    // submitForm later rejects an end that is not after the start.
                    DatePickerDialog mDatePicker = new DatePickerDialog(ELCEnrolNewUserActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int selectedyear, int selectedmonth, int selectedday) {
                            selectedmonth = selectedmonth + 1;

                            dateOutButton.setText(selectedday + "-" + selectedmonth + "-" + selectedyear);
                        }
                    }, mYear, mMonth, mDay);
                    mDatePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    mDatePicker.show();
                }
            }
        });

        dateOutButton.setText(dateString);

        timeInButton = (Button) findViewById(R.id.buttonOraIn);
        timeOutButton = (Button) findViewById(R.id.buttonOraOut);
        timeInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar mode lists the slots of selectedDay.
                if (days != null && days.size() > 0){

                    ArrayList<String> slots = new ArrayList<>();
                    // selectedDay is set together with days in loadBookingCalendar, so it is present
                    // whenever this branch runs. Labels read "start-end", in the same order as
                    // getTimeSlots().
                    for (int i=0; i < selectedDay.getTimeSlots().size(); i++){
                        slots.add(selectedDay.getTimeSlots().get(i).getStartTime()+"-"+selectedDay.getTimeSlots().get(i).getEndTime());
                    }
                    showSlotDialog(slots, getResources().getString(R.string.select_incoming_fascia),new ResultCallback() {
                        @Override
                        public void onSuccess(String value) {
                        }
                        @Override
                        public void onError(String message) {
                        }
                    });

                }else {
                    Calendar mcurrentTime = Calendar.getInstance();
                    int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                    int minute = mcurrentTime.get(Calendar.MINUTE);
                    MinuteTimePickerDialog mTimePicker;
                    // Free mode opens the picker at the current time in 24-hour form.
                    mTimePicker = new MinuteTimePickerDialog(ELCEnrolNewUserActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            String dateStart = "";

                            // Pads hour and minute to two digits so the text matches HH:mm; 9 and
                            // 5 become "09:05".
                            if (selectedHour < 10) {
                                if (selectedMinute < 10) {
                                    timeInButton.setText("0" + selectedHour + ":0" + selectedMinute);
                                    dateStart = "0" + selectedHour + ":0" + selectedMinute;
                                } else {
                                    timeInButton.setText("0" + selectedHour + ":" + selectedMinute);
                                    dateStart = "0" + selectedHour + ":" + selectedMinute;
                                }
                            } else {
                                if (selectedMinute < 10) {
                                    timeInButton.setText(selectedHour + ":0" + selectedMinute);
                                    dateStart = selectedHour + ":0" + selectedMinute;
                                } else {
                                    timeInButton.setText(selectedHour + ":" + selectedMinute);
                                    dateStart = selectedHour + ":" + selectedMinute;
                                }
                            }


                            // Both texts are parsed as HH:mm on the same base day, so only the
                            // time of day is compared. A start later than the end pushes the end
                            // up to the start.
                            String dateStop = timeOutButton.getText().toString();

                            SimpleDateFormat sdf_start = new SimpleDateFormat("HH:mm");
                            try {
                                if (sdf_start.parse(dateStart).after(sdf_start.parse(dateStop))) {
                                    timeOutButton.setText(dateStart);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, hour, minute, true); //Yes 24 hour time
                    mTimePicker.show();

                }
            }
        });
        timeOutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (days != null && days.size() > 0){
                }else {
                    // Free mode. The picker opens one hour after the current start time.
                    String timeStart = timeInButton.getText().toString();
                    final String finalTimeStart = timeStart;
                    final Calendar mcurrentTime = Calendar.getInstance();

                    try {
                        SimpleDateFormat sdf_start = new SimpleDateFormat("HH:mm");
                        // If the start text does not parse, the exception is swallowed and
                        // mcurrentTime keeps the current clock time.
                        mcurrentTime.setTime(sdf_start.parse(timeStart));
                    } catch (Exception e) {
                    }

                    // With a start of 09:30, hour is 10 and minute is 30, so the picker opens at
                    // 10:30. The listener also uses these values as its threshold.
                    final int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY) + 1;
                    final int minute = mcurrentTime.get(Calendar.MINUTE);
                    MinuteTimePickerDialog mTimePicker;
                    mTimePicker = new MinuteTimePickerDialog(ELCEnrolNewUserActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                            // an end hour earlier than the proposed one falls back to the start time
                            if (selectedHour < hour) {
                                // This check is only reached when selectedHour < hour. With a
                                // start of 09:30, picking 09:59 sets the end to "09:30", and
                                // submitForm then refuses equal times.
                                if (selectedHour < hour || selectedMinute <= minute) {
                                    timeOutButton.setText(finalTimeStart);
                                    return;
                                }
                            }

                            // Otherwise the picked time is padded to HH:mm, as for the start.
                            if (selectedHour < 10) {
                                if (selectedMinute < 10) {
                                    timeOutButton.setText("0" + selectedHour + ":0" + selectedMinute);
                                } else {
                                    timeOutButton.setText("0" + selectedHour + ":" + selectedMinute);
                                }
                            } else {
                                if (selectedMinute < 10) {
                                    timeOutButton.setText(selectedHour + ":0" + selectedMinute);
                                } else {
                                    timeOutButton.setText(selectedHour + ":" + selectedMinute);
                                }
                            }
                        }
                    }, hour, minute, true); //Yes 24 hour time
                    mTimePicker.show();
                }
            }
        });
        // The default start is the Calendar returned by getNextFiveMinuteSlot, padded to HH:mm.
        Calendar start = getNextFiveMinuteSlot();
        if (start.get(Calendar.HOUR_OF_DAY) < 10) {
            if (start.get(Calendar.MINUTE) >= 10) {
                this.timeInButton.setText("0" + start.get(Calendar.HOUR_OF_DAY) + ":" + start.get(Calendar.MINUTE));
            } else {
                this.timeInButton.setText("0" + start.get(Calendar.HOUR_OF_DAY) + ":0" + start.get(Calendar.MINUTE));
            }
        } else {
            if (start.get(Calendar.MINUTE) >= 10) {
                this.timeInButton.setText(start.get(Calendar.HOUR_OF_DAY) + ":" + start.get(Calendar.MINUTE));
            } else {
                this.timeInButton.setText(start.get(Calendar.HOUR_OF_DAY) + ":0" + start.get(Calendar.MINUTE));
            }
        }
        // The default end has the same minute one hour later; 09:05 gives "10:05".
        if (start.get(Calendar.HOUR_OF_DAY) + 1 < 10) {
            if (start.get(Calendar.MINUTE) < 10) {
                this.timeOutButton.setText("0" + (start.get(Calendar.HOUR_OF_DAY) + 1) + ":0" + start.get(Calendar.MINUTE));
            } else {
                this.timeOutButton.setText("0" + (start.get(Calendar.HOUR_OF_DAY) + 1) + ":" + start.get(Calendar.MINUTE));
            }
        } else {
            if (start.get(Calendar.MINUTE) < 10) {
                this.timeOutButton.setText((start.get(Calendar.HOUR_OF_DAY) + 1) + ":0" + start.get(Calendar.MINUTE));
            } else {
                this.timeOutButton.setText((start.get(Calendar.HOUR_OF_DAY) + 1) + ":" + start.get(Calendar.MINUTE));
            }
        }

        // Runs last so that a loaded calendar overwrites the free-mode defaults set above.
        loadBookingCalendar();
	}

	/**
	 * Has the View-parameter signature that Android uses for android:onClick handlers declared in
	 * a layout.
	 */
	public void closeView(View v) {
		this.finish();
	}
	
	/* PICK A CONTACT AND PRELOAD FORM */
    private static final int CONTACT_PICKER_REQUEST = 8899;

    /**
     * onActivityResult must match CONTACT_PICKER_REQUEST for the result to be handled.
     */
    private void pickContact() {
        // Intent.ACTION_PICK Initiates the Intent and
        // starts the built in Contacts application in
        // 'Pick' mode.
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // Sets the results to be returned to
        // the current activity
        startActivityForResult(pickContactIntent, CONTACT_PICKER_REQUEST);
    }

    /**
     * If any of the four fields is empty, only the complete_all_field toast is shown. Otherwise
     * start and end are built as "dd-MM-yyyy HH:mm" strings.
     */
    private void submitForm() {
        // Simple form check and post
        if (!this.emailField.getText().toString().isEmpty() &&
        !this.phoneNumber.getPhoneNumber().toString().isEmpty() &&
        !this.surnameField.getText().toString().isEmpty() &&
        !this.nameField.getText().toString().isEmpty()) {

            String dateIn = "";
            String dateOut = "";
            // Calendar mode. Slashes in the date are turned into dashes so the pattern parses. A
            // slot of 09:00 to 10:00 gives "<date> 09:00" and "<date> 10:00".
            if (days != null && days.size() > 0){
                String date = this.dateInButton.getText().toString().replace("/","-");
                String start = selectedSlot.getStartTime();
                String end = selectedSlot.getEndTime();
                dateIn = date + " " + start;
                dateOut = date + " " + end;
            }else {

                // Free mode joins each date button with its time button, separated by one space.
                dateIn = this.dateInButton.getText().toString()+" "+this.timeInButton.getText().toString();
                dateOut = this.dateOutButton.getText().toString()+" "+this.timeOutButton.getText().toString();

            }

            
            final SimpleDateFormat sdf_start = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            try {
                // Only a start strictly before the end is posted; equal times show the
                // fine_maggiore_inizio toast. Text that does not parse lands in the catch and
                // shows error_parse_generic.
                if (sdf_start.parse(dateIn).before(sdf_start.parse(dateOut))) {
                    // Send the fields to server
                    final String conversionIn = DateZoneConverter.localToUtc(dateIn, "dd-MM-yyyy HH:mm");
                    final String conversionOut = DateZoneConverter.localToUtc(dateOut, "dd-MM-yyyy HH:mm");

                    this.createVisit(conversionIn, conversionOut);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.fine_maggiore_inizio), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_parse_generic), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.complete_all_field), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The labels must be in the same order as selectedDay.getTimeSlots(), because a tapped
     * position is used directly as the slot index. Item 0 is shown checked, but selectedSlot
     * changes only when an item is tapped.
     */
    private void showSlotDialog(final List<String> slots,String title,final ResultCallback callback){
        final CharSequence[] list = slots.toArray(new CharSequence[slots.size()]);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setSingleChoiceItems(list, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Each tap takes effect at once, and Cancel does not undo it.
                selectedSlot = selectedDay.getTimeSlots().get(i);
                // Both time buttons show the same label; submitForm reads selectedSlot rather than
                // these texts.
                timeInButton.setText(selectedSlot.getStartTime()+"-"+selectedSlot.getEndTime());
                timeOutButton.setText(selectedSlot.getStartTime()+"-"+selectedSlot.getEndTime());

            }
        });

        builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Passes an empty string; the callers in onCreate ignore both outcomes.
                callback.onSuccess("");
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.annulla_alert), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callback.onError("");
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds AccessInfo from the four fields, the Session user id and the UTC strings, then posts
     * it. The reply body is checked for marker substrings.
     */
    private void createVisit(String dateIn, String dateOut){
        final AccessInfo accessInfo = new AccessInfo(nameField.getText().toString(), surnameField.getText().toString(), emailField.getText().toString(), phoneNumber.getPhoneNumber(), Session.getInstance().getUserId(), dateIn, dateOut);
        ApiService.getInstance().setUserAndVisit(accessInfo, new ResultCallback() {
            @Override
            public void onSuccess(String value) {
                // ko_user_create is tested before ko_visit_create. The activity closes only when
                // neither marker appears.
                if (value.contains("ko_user_create")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.user_ko), Toast.LENGTH_LONG).show();
                } else if (value.contains("ko_visit_create")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.visit_ko), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.visit_ok), Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onError(String message) {
                // On a request failure the form stays open with its values, so the user can submit
                // again.
                Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
            }
        }, ELCEnrolNewUserActivity.this);
    }
	
	// Called once after the system has called the activity to pick a contact
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {

	    // Any other request code is ignored.
	    switch (reqCode) {

	    case (CONTACT_PICKER_REQUEST):

	        if (resultCode == Activity.RESULT_OK) {

	        	Uri contactData = data.getData();

	            // look up the picked contact's e-mail addresses, the last one found is used
	            Cursor c = getContentResolver().query(contactData, null, null, null, null);
                // The first row's _ID is the key for the Email table query below.
                if (c.moveToFirst()) {
                    String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

                    String emailAddress = "";

                    // The contact id is passed as a selection argument for the "?" placeholder,
                    // not joined into the query text.
                    Cursor cursorEmail = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{String.valueOf(id)}, null);
                    while (cursorEmail.moveToNext()) {
                        emailAddress = cursorEmail.getString(cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    }
                    cursorEmail.close();
                    // Still empty means no email row was found. The no_email_found toast is shown
                    // and the field is left unchanged.
                    if (!emailAddress.isEmpty()){
                        this.emailField.setText(emailAddress);
                    }else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_email_found), Toast.LENGTH_LONG).show();
                    }

                }
                // The outer cursor is closed whether or not it had a row.
                c.close();
	        }
	        break;
	    default:
	    	break;
	    }
	}

    /**
     * The days parameter hides the field of the same name, so the handler below uses
     * ELCEnrolNewUserActivity.this.days to reach the full month list.
     */
    private void showDayDialog(final List<String> days, String title, final ResultCallback callback){
        final CharSequence[] list = days.toArray(new CharSequence[days.size()]);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setSingleChoiceItems(list, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // the list starts at today, so the choice is offset by the current day of month
                int index = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1;
                // On the 14th the index starts at 13, so tapping the third item (i = 2) selects
                // days.get(15), matching the list built in onCreate.
                index = index + i;
                selectedDay = ELCEnrolNewUserActivity.this.days.get(index);
                // Choosing a day resets the slot to that day's first slot.
                selectedSlot = selectedDay.getTimeSlots().get(0);
                dateInButton.setText(selectedDay.getBookingDate());
                dateOutButton.setText(selectedDay.getBookingDate());
                timeInButton.setText(selectedSlot.getStartTime() + "-" + selectedSlot.getEndTime());
                timeOutButton.setText(selectedSlot.getStartTime() + "-" + selectedSlot.getEndTime());
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callback.onSuccess("");
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.annulla_alert), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callback.onError("");
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for the current month's bookings, using the first of the month as M-dd-yyyy with an
     * unpadded month; March gives "3-01-" plus the year.
     */
    private void loadBookingCalendar() {
        String month = String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1);
        String day = "01";
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        String date = month + "-" + day + "-" + year;
        final String finalDate = date;

        ApiService.getInstance().getSiteGroupBookingsCalendar(Session.getInstance().getUserId(), "-1", "desk", finalDate, new ResultCallback() {
            @Override
            public void onSuccess(String value) {
                ResponseParser parser = new ResponseParser();
                // A null or empty result leaves every button in free mode.
                days = parser.parseEvents(value);
                if (days != null && days.size() > 0) {
                    int curDate = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    // Picks today's entry at day of month minus one, which assumes the list is
                    // indexed from the first of the month.
                    selectedDay = days.get(curDate - 1);
                    selectedSlot = selectedDay.getTimeSlots().get(0);
                    // The end buttons are disabled because the end now comes from selectedSlot.
                    timeOutButton.setEnabled(false);
                    timeOutButton.setBackground(getResources().getDrawable(R.drawable.buttonshapedisable));
                    dateOutButton.setEnabled(false);
                    dateOutButton.setBackground(getResources().getDrawable(R.drawable.buttonshapedisable));
                    dateInButton.setText(selectedDay.getBookingDate());
                    dateOutButton.setText(selectedDay.getBookingDate());
                    timeInButton.setText(selectedSlot.getStartTime() + "-" + selectedSlot.getEndTime());
                    timeOutButton.setText(selectedSlot.getStartTime() + "-" + selectedSlot.getEndTime());
                }
            }

            @Override
            public void onError(String message) {
            }
        }, ELCEnrolNewUserActivity.this);
    }
}
