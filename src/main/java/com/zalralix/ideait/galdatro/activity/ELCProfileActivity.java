/*
 * Profile screen showing the user's data and bookings, with actions to filter, share or delete
 * bookings, change group and edit the driver license. onCreate reads the enabled sections from the
 * intent and then calls loadProfile, which fetches the account, fills the header and builds
 * bookings from the lists of enabled sections; visibleBookings is the copy the adapter shows and
 * the date filter replaces. Group changes run through openChangeGroup, showChangeGroupDialog,
 * GroupButtonListener and showSelectionDialog, sharing groups, groupNames and selectedGroup.
 * License scans return through onActivityResult, which reopens the license dialog with the scanned
 * values; successful server changes call loadProfile again.
 */
package com.zalralix.ideait.galdatro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.adapter.ProfileListAdapter;
import app.galdatro.model.AssetBooking;
import app.galdatro.model.DriverLicense;
import app.galdatro.model.NamedItem;
import app.galdatro.model.Section;
import app.galdatro.model.Session;
import app.galdatro.model.UserProfile;

import com.github.nikartm.button.FitButton;
import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;
import com.zalralix.ideait.galdatro.helper.ChoiceCallback;
import com.zalralix.ideait.galdatro.helper.client.ApiService;
import com.zalralix.ideait.galdatro.helper.client.ResponseParser;
import com.zalralix.ideait.galdatro.helper.client.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ELCProfileActivity extends ELCBaseActivity {
    /**
     * Null until the first successful load; the entry points that read it return early while it is
     * null.
     */
    UserProfile profile;
    /**
     * Rows currently shown; BookingClickListener indexes it by list position, so it must stay the
     * same list the adapter holds.
     */
    ArrayList<AssetBooking> visibleBookings;
    /**
     * Same order as groupNames, so a row index from the selection dialog picks the matching item
     * here.
     */
    ArrayList<NamedItem> groups;
  ArrayList<String> groupNames;
    /**
     * Group sent to the server by the dialog's Continue button; set to the first group on each
     * fetch and updated by the selection dialog.
     */
    NamedItem selectedGroup;
    /**
     * Every booking of the enabled sections, unfiltered; the date filter reads from this and never
     * changes it.
     */
    ArrayList<AssetBooking> bookings;
    /**
     * Drives which booking lists loadProfile collects; only sections that are enabled and carry
     * one of the known names contribute.
     */
    ArrayList<Section> sections;
    ListView listView;
    ProfileListAdapter bookingAdapter;

    /**
     * Values returned by the license scan, held until openChangeDriverLicense copies them into the
     * dialog.
     */
    String licenseEndDate;
    String licenseId;
    String licenseType;
    /**
     * Last day chosen in the filter; it only presets the picker and survives a profile reload.
     */
    Date filterDate;
  /**
   * Kept in a field so the share target callback, which runs later, can read the text built for
   * the booking.
   */
  String shareText = "";
  /**
   * Set only by a successful scan result; openChangeDriverLicense clears it on use, so the scanned
   * values fill the dialog once.
   */
  boolean licenseReturned = false;

  /**
   * Fetches the current user's account and rebuilds the whole screen from it; called at start and
   * after every successful change so the view matches the server.
   */
  final void loadProfile() {
        ApiService.getInstance().getAccountInformations(Session.getInstance().getUserId(), new ResultCallback() {
          @Override
          public void onSuccess(String response) {
            // Replaces the profile, so any unsaved change to the previous object is discarded.
            profile = new ResponseParser().parseSummary(response);
            TextView userName = (TextView)findViewById(R.id.nameValue);
            userName.setText(profile.getFirstName() + " " + profile.getLastName());
            TextView userPhone = (TextView)findViewById(R.id.phoneValue);
            userPhone.setText(profile.getPhoneNumber());
            TextView gorup = (TextView)findViewById(R.id.group_value);
            gorup.setText(profile.getGroupName());
            // Rebuilt on each load in the order of sections; for example sections Room (enabled)
            // then Parking (disabled) collect only the room bookings, and a section name listed
            // twice adds its bookings twice.
            bookings = new ArrayList<>();
            for(int i =0;i < sections.size();i++)
            {
              Section s = sections.get(i);
              // Names are matched exactly and case-sensitively; a section with any other name
              // contributes nothing.
              if(s.getSectionName().equals("Parking") && s.isEnabled())
              {
                bookings.addAll(profile.getParkingBookings());
              }
              if(s.getSectionName().equals("Room") && s.isEnabled())
              {
                bookings.addAll(profile.getRoomBookings());
              }
              if(s.getSectionName().equals("Desk") && s.isEnabled())
              {
                bookings.addAll(profile.getDeskBookings());
              }
              if(s.getSectionName().equals("Locker") && s.isEnabled())
              {
                bookings.addAll(profile.getLockerBookings());
              }
                if(s.getSectionName().equals("Access") && s.isEnabled())
                {
                    bookings.addAll(profile.getSiteBookings());
                }
                if(s.getSectionName().equals("Mensa") && s.isEnabled())
                {
                    bookings.addAll(profile.getMensaBookings());
                }
                if(s.getSectionName().equals("Transport") && s.isEnabled())
                {
                    bookings.addAll(profile.getCarBookings());
                }
                if(s.getSectionName().equals("SpecialArea") && s.isEnabled())
                {
                    bookings.addAll(profile.getSpecialAreaBookings());
                }
              // The RoomDesk section supplies the guest bookings.
              if(s.getSectionName().equals("RoomDesk") && s.isEnabled())
              {
                bookings.addAll(profile.getGuestBookings());
              }
            }
            // A shallow copy, so the filter can later swap visibleBookings without altering
            // bookings; the new adapter also drops any filter applied before the reload.
            visibleBookings = (ArrayList<AssetBooking>) bookings.clone();
            bookingAdapter = new ProfileListAdapter(getApplicationContext(), visibleBookings);
            listView.setAdapter(bookingAdapter);
            bookingAdapter.notifyDataSetChanged();
            // The role must equal "Superadmin" exactly; the same test gates openInviteUser.
            if(profile.getRole().equals("Superadmin"))
              ((FitButton)findViewById(R.id.addVisitButton)).a(0);
            else
              ((FitButton)findViewById(R.id.addVisitButton)).a(R.color.disableButtonColor);

              if(profile.isGroupEditable())
                  ((FitButton)findViewById(R.id.edit_group_button)).a(0);
                else
                  ((FitButton)findViewById(R.id.edit_group_button)).a(R.color.disableButtonColor);

              // With an editable license the ID and both buttons are set up and the flag drawable
              // follows the license's enabled state; otherwise the value shows "--".
              if(profile.isDriverLicenseEditable())
              {
                  ((TextView)findViewById(R.id.driver_value)).setText(profile.getDriverLicense().getLicenseId());
                  ((FitButton)findViewById(R.id.edit_driver_button)).a(0);
                  ((FitButton)findViewById(R.id.flag_driver_button)).a(0);
                  if(profile.getDriverLicense().isEnabled())
                    ((FitButton)findViewById(R.id.flag_driver_button)).a(getResources().getDrawable(R.drawable.roundgreen));
                  else
                    ((FitButton)findViewById(R.id.flag_driver_button)).a(getResources().getDrawable(R.drawable.roundred));
              }

              else
              {
                  ((TextView)findViewById(R.id.driver_value)).setText("--");
                  ((FitButton)findViewById(R.id.edit_driver_button)).a(R.color.disableButtonColor);
                  ((FitButton)findViewById(R.id.flag_driver_button)).a(R.color.disableButtonColor);
              }



            // Called on both success and error, so it runs after every load attempt whatever the
            // result.
            fetchServerAvailability();
          }

          @Override
          public void onError(String error) {
              fetchServerAvailability();
              Log.v("de","de");
          }
        }, this);
    }

    /**
     * Shows the group change dialog.
     */
    private void showChangeGroupDialog() {
        // Built anew on each call; the Continue button sends whatever selectedGroup holds when
        // pressed.
        final Dialog dialog = new Dialog(ELCProfileActivity.this);
        dialog.setContentView(R.layout.group_list_dialog);
        Button cancelButton = (Button) dialog.findViewById(R.id.button_close_reservation);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button groupButton = (Button) dialog.findViewById(R.id.buttonShowSite);

        // The listener keeps the button so the chosen group's name can be shown on it after
        // selection.
        groupButton.setOnClickListener(new GroupButtonListener(ELCProfileActivity.this, groupButton));

        Button bookButton = (Button) dialog.findViewById(R.id.buttonContinue);

        bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedGroup holds the first group, or the one chosen in showSelectionDialog.
                ApiService.getInstance().setGroupForUser(Session.getInstance().getUserId(), ELCProfileActivity.this.selectedGroup.getItemId(), new ResultCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // Success means the response contains "OK" anywhere; the dialog then
                        // closes and the profile reloads to show the new group, otherwise it stays
                        // open with a toast.
                        if (response.contains("OK")) {
                            dialog.dismiss();
                            loadProfile();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.unable_change_group), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                    }
                }, ELCProfileActivity.this);
            }
        });
        // Copies the window's current attributes and widens them to the full screen width, applied
        // once the dialog is shown.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Builds a shareable text for one booking and asks the user where to send it; any exception,
     * such as a date without a "T", is only printed and no dialog appears.
     */
    void shareBooking(AssetBooking r) {
        try {
            // Splits at the first "T", so a value like yyyy-MM-ddTHH:mm gives the yyyy-MM-dd part
            // before it and the HH:mm part after it.
            String onlyDateStart = r.getStartDate().substring(0, r.getStartDate().indexOf("T"));
            String onlyTimeStart = r.getStartDate().substring(r.getStartDate().indexOf("T") + 1);
            String onlyTimeEnd = r.getEndDate().substring(r.getEndDate().indexOf("T") + 1);
            String onlyDateEnd = r.getEndDate().substring(0, r.getStartDate().indexOf("T"));
            // The asset type picks the string template; each template except the site one is
            // filled with gate, site and zone, start and end.
            if (r.getAssetType().equals("room")) {
        shareText = String.format(getResources().getString(R.string.bookingAssettRoomSms), r.getGateDescription(), r.getSite() + " " + r.getZone(), onlyDateStart + " " + onlyTimeStart, onlyDateEnd + " " + onlyTimeEnd);
      } else if (r.getAssetType().equals("parking")) {
        shareText = String.format(getResources().getString(R.string.bookingAssettParkingSms), r.getGateDescription(), r.getSite() + " " + r.getZone(), onlyDateStart + " " + onlyTimeStart, onlyDateEnd + " " + onlyTimeEnd);
            } else if (r.getAssetType().equals("desk")) {
        shareText = String.format(getResources().getString(R.string.bookingAssettDeskSms), r.getGateDescription(), r.getSite() + " " + r.getZone(), onlyDateStart + " " + onlyTimeStart, onlyDateEnd + " " + onlyTimeEnd);
            } else if (r.getAssetType().equals("locker")) {
        shareText = String.format(getResources().getString(R.string.bookingAssettLockerSms), r.getGateDescription(), r.getSite() + " " + r.getZone(), onlyDateStart + " " + onlyTimeStart, onlyDateEnd + " " + onlyTimeEnd);
            } else if (r.getAssetType().equals("car")){
        shareText = String.format(getResources().getString(R.string.bookingAssettSharingSms), r.getGateDescription(), r.getSite() + " " + r.getZone(), onlyDateStart + " " + onlyTimeStart, onlyDateEnd + " " + onlyTimeEnd);
            } else if (r.getAssetType().equals("mensa")){
        shareText = String.format(getResources().getString(R.string.bookingAssettCanteenSms), r.getGateDescription(), r.getSite() + " " + r.getZone(), onlyDateStart + " " + onlyTimeStart, onlyDateEnd + " " + onlyTimeEnd);
            } else if (r.getAssetType().equals("site")){
        // Site bookings use a template with only the site, start and end.
        shareText = String.format(getResources().getString(R.string.bookingAssettAccessSms), r.getSite() + " ", onlyDateStart + " " + onlyTimeStart, onlyDateEnd + " " + onlyTimeEnd);
            } else if (r.getAssetType().equals("specialArea")){
        shareText = String.format(getResources().getString(R.string.bookingAssettSpecialSms), r.getGateDescription(), r.getSite() + " " + r.getZone(), onlyDateStart + " " + onlyTimeStart, onlyDateEnd + " " + onlyTimeEnd);
            }
      else if (r.getAssetType().equals("guestReservation")) {
        shareText = String.format(getResources().getString(R.string.bookingAssettGuestReservationSms), r.getGateDescription(), r.getSite() + " " + r.getZone(), onlyDateStart + " " + onlyTimeStart, onlyDateEnd + " " + onlyTimeEnd);
      }

            // Three targets are offered: WhatsApp, Telegram and email; the label of the pressed
            // one is matched in onChoices.
            AlertDialogs.showThreeButtonDialog(new ChoiceCallback() {
                @Override
                public void onChoice(String value) {

                }

                @Override
                public void onChoices(String[] values) {
          if(values[0].equals(getResources().getString(R.string.whatsapp)))
          {
            // The package name limits the send intent to that app.
            shareViaApp("com.whatsapp",shareText);
          } else if(values[0].equals(getResources().getString(R.string.telegram)))
          {
            shareViaApp("org.telegram.messenger",shareText);
          }
          else if (values[0].equals(getResources().getString(R.string.email)))
          {
            // Email goes through a dialog of the activity rather than a send intent.
            showEmailDialog(shareText);
                    }
                }
            }, this, getResources().getString(R.string.share), getResources().getString(R.string.share_on_social), getResources().getString(R.string.whatsapp), getResources().getString(R.string.telegram), getResources().getString(R.string.email));
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

  /**
   * Lists the group names with the first one pre-checked, matching the default selectedGroup set
   * in openChangeGroup.
   */
  void showSelectionDialog(List<String> groups, final ResultCallback callback) {
        final CharSequence[] charSequenceItems = groups.toArray(new CharSequence[groups.size()]);
        final int checkedItemZeroIndex = 0;

    AlertDialog.Builder builder = new AlertDialog.Builder(ELCProfileActivity.this);
      builder.setTitle(getResources().getString(R.string.select_group));
      builder.setSingleChoiceItems(charSequenceItems, checkedItemZeroIndex, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The tapped index is applied to groups, which only works because groupNames was built
            // from groups in the same order; the value changes at tap time and stays if Cancel is
            // pressed.
            selectedGroup = ELCProfileActivity.this.groups.get(which);
          }
        });
    builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
              // OK passes an empty response; GroupChangeCallback then labels the button with
              // selectedGroup.
              callback.onSuccess("");
          }
        });
    builder.setNegativeButton(getResources().getString(R.string.annulla_alert), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
              // Cancel reports an error with an empty message, which GroupChangeCallback ignores.
              callback.onError("");
    }
        });
    AlertDialog dialog = builder.create();
      dialog.show();
    }


    /**
     * Sends plain text to one app by package; the chooser title is the text itself.
     */
    public void shareViaApp(String packageName, String text){
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.setPackage(packageName);
        share.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(share, text));
    }

  @Override
  public void onActivityResult(final int requestCode, int resultCode, Intent data) {
    // 4444 is the request code used when the license scan activity is started from the license
    // dialog.
    super.onActivityResult(requestCode,resultCode,data);
    // Result of the driver license scan
    if (requestCode == 4444) {
      if (resultCode == Activity.RESULT_OK) {
          Log.v("dede","dede");
          // The flag is set before reopening the dialog, so openChangeDriverLicense fills the
          // fields with these extras instead of the stored license.
          licenseReturned = true;
          // The scan activity returns its values under the extras "endDate", "id" and "type".
          licenseEndDate = data.getStringExtra("endDate");
          licenseId = data.getStringExtra("id");
          licenseType = data.getStringExtra("type");
          this.openChangeDriverLicense(null);
      }
    }
  }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the views are looked up below.
        setContentView(R.layout.activity_elcprofile);
        loadCalendars();
        listView = (ListView) findViewById(R.id.listviewdata);
        // One listener serves all rows; it reads visibleBookings at tap time.
        listView.setOnItemClickListener(new BookingClickListener(this));
        ((Button) findViewById(R.id.button_filter_reservation)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the last filtered day, or on today before any filter.
                Calendar now = Calendar.getInstance();
                if (filterDate != null) {
                    now.setTime(filterDate);
                }
                DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // DatePicker months are 0-based; the date is built as zero-padded
                        // yyyy-MM-dd, so month index 2 and day 9 give "-03-09" after the year.
                        month += 1;
                        String date = year+"-";
                        if (month < 10)
                            date += "0";
                        date += month + "-";
                        if (day < 10)
                            date += "0";
                        date += day;
                        // Nothing to filter while the profile has not loaded.
                        if (bookings == null)
                            return;
                        ArrayList<AssetBooking> thisFilter = new ArrayList<>();
                        for (int i = 0; i < bookings.size(); i++) {
                            AssetBooking booking = bookings.get(i);
                            // A booking is kept when its start date text contains that day
                            // anywhere, so one day shows every booking starting on it.
                            if (booking.getStartDate().contains(date)) {
                                thisFilter.add(booking);
                            }
                        }
                        // visibleBookings is replaced together with the adapter data so list
                        // positions still match in BookingClickListener.
                        visibleBookings = thisFilter;
                        bookingAdapter.setReservations(visibleBookings);
                        bookingAdapter.notifyDataSetChanged();
                        // Converts back to the 0-based month to store the chosen day for the next
                        // opening.
                        filterDate = new GregorianCalendar(year, month-1, day).getTime();
                    }
                };
                DatePickerDialog pickerDialog = new DatePickerDialog(ELCProfileActivity.this,
                      myDateListener, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                      // Days before today cannot be chosen; one second is subtracted from the
                      // current time.
                      pickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

                pickerDialog.show();
            }
        });

        // Must be read before loadProfile, whose callback iterates sections.
        sections = (ArrayList<Section>) getIntent().getSerializableExtra("section");
        loadProfile();

  }

    /**
     * Only shows an attention message with the coming-soon text.
     */
    public void openBacheca(View v)
    {
      AlertDialogs.showMessageDialog(new ChoiceCallback() {
        @Override
        public void onChoice(String value) {

        }

        @Override
        public void onChoices(String[] values) {

        }
      }, ELCProfileActivity.this, getResources().getString(R.string.title_attention), getResources().getString(R.string.coming_soon));
    }

    /**
     * License dialog, available only when the profile allows editing. It shows scanned values, the
     * stored license, or empty fields. Nothing opens while the profile has not loaded.
     */
    public void openChangeDriverLicense(View v)
    {
        if(profile == null)
            return;
        if(profile.isDriverLicenseEditable()) {
            // The cancel, send, validity and scan buttons all share this one dialog instance.
            final Dialog dialog = new Dialog(ELCProfileActivity.this);
            dialog.setContentView(R.layout.driver_license_dialog);
            Button cancelButton = (Button) dialog.findViewById(R.id.button_close_reservation);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Scanned values take priority and are used once; the flag is cleared here.
            if (licenseReturned) {
                licenseReturned = false;
                ((EditText) dialog.findViewById(R.id.license_id_tv)).setText(licenseId);
                ((TextView) dialog.findViewById(R.id.license_end_date_tv)).setText(licenseEndDate);
                ((EditText) dialog.findViewById(R.id.license_type_tv)).setText(licenseType);
            } else {
                // With no stored license the fields keep the layout's initial content.
                if(profile.getDriverLicense() != null) {
                    ((EditText) dialog.findViewById(R.id.license_id_tv)).setText(profile.getDriverLicense().getLicenseId());
                    ((TextView) dialog.findViewById(R.id.license_end_date_tv)).setText(profile.getDriverLicense().getEndDate());
                    ((EditText) dialog.findViewById(R.id.license_type_tv)).setText(profile.getDriverLicense().getLicenseType());
                    if(profile.getDriverLicense().isEnabled())
                        ((TextView) dialog.findViewById(R.id.license_validity_tv)).setText(getString(R.string.driver_license_ok_valid));
                    else
                        ((TextView) dialog.findViewById(R.id.license_validity_tv)).setText(getString(R.string.driver_license_ko_valid));
                }
            }
            // The end-date picker opens on today.
            final Calendar myCalendar = Calendar.getInstance();


            DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    Calendar myCalendar = Calendar.getInstance();
                    // The chosen day is written as yyyy-MM-dd into the end-date field, replacing
                    // what was there.
                    myCalendar.set(year, month, day);
                    String myFormat = "yyyy-MM-dd";
                    SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                    ((TextView) dialog.findViewById(R.id.license_end_date_tv)).setText(sdf.format(myCalendar.getTime()));
                }
            };
            final DatePickerDialog pickerDialog = new DatePickerDialog(ELCProfileActivity.this,
                    myDateListener, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
            ((TextView) dialog.findViewById(R.id.license_end_date_tv)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickerDialog.show();
                }
            });

            Button sendButton = (Button) dialog.findViewById(R.id.buttonContinue);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Creates an empty license when none exists so the confirmation step has an
                    // object to fill.
                    if (profile.getDriverLicense() == null) {
                        profile.setDriverLicense(new DriverLicense());
                    }
                    String dateText = ((TextView) dialog.findViewById(R.id.license_end_date_tv)).getText().toString();
                    String idText = ((EditText) dialog.findViewById(R.id.license_id_tv)).getText().toString();
                    String typeText = ((EditText) dialog.findViewById(R.id.license_type_tv)).getText().toString();
                    // All three fields are required; with any one empty only a toast is shown and
                    // nothing is sent.
                    if (dateText.isEmpty() || idText.isEmpty() || typeText.isEmpty()) {
                        Toast.makeText(getApplicationContext(), getString(R.string.complete_all_field), Toast.LENGTH_LONG).show();
                    } else {
                        // A confirmation message about overwriting the license is shown; the save
                        // runs in its onChoices.
                        AlertDialogs.showMessageDialog(new ChoiceCallback() {
                            @Override
                            public void onChoice(String value) {

                            }

                            @Override
                            public void onChoices(String[] values) {
                                // Field values are read again at confirmation time and written
                                // into the profile's license before it is posted.
                                profile.getDriverLicense().setEndDate(((TextView) dialog.findViewById(R.id.license_end_date_tv)).getText().toString());
                                profile.getDriverLicense().setLicenseId(((EditText) dialog.findViewById(R.id.license_id_tv)).getText().toString());
                                profile.getDriverLicense().setLicenseType(((EditText) dialog.findViewById(R.id.license_type_tv)).getText().toString());
                                ApiService.getInstance().postDriverLicenseDetail(Session.getInstance().getUserId(), profile.getDriverLicense(), new ResultCallback() {
                                    @Override
                                    public void onSuccess(String response) {
                                        Log.v("dede", "dede");
                                        // Any response containing "KO" counts as a failure;
                                        // otherwise a success toast is shown, the dialog closes
                                        // and the profile reloads.
                                        if (response.contains("KO_INSERT_OR_MODIFY_VALUE") || response.contains("KO")) {
                                            Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), getString(R.string.data_ok), Toast.LENGTH_LONG).show();
                                            dialog.dismiss();
                                            loadProfile();
                                        }
                                    }

                                    @Override
                                    public void onError(String error) {
                                        // On a request error only a log line is written; the
                                        // dialog stays open.
                                        Log.v("dede", "dede");
                                    }
                                }, ELCProfileActivity.this);
                            }
                        }, ELCProfileActivity.this, getResources().getString(R.string.title_attention), getString(R.string.driver_license_override));
                    }
                }
            });
            Button validateButton = (Button) dialog.findViewById(R.id.buttonSetValidity);
            validateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the stored license's ID to be disabled; success closes the dialog and
                    // reloads the profile.
                    ApiService.getInstance().postDriverLicenseDisabled(Session.getInstance().getUserId(), profile.getDriverLicense().getLicenseId(), new ResultCallback() {
                        @Override
                        public void onSuccess(String response) {
                            // As with the save, any response containing "KO" is treated as a
                            // failure.
                            if (response.contains("KO_DISABLE") || response.contains("KO")) {
                                Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.data_ok), Toast.LENGTH_LONG).show();
                                dialog.dismiss();
                                loadProfile();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        }
                    }, ELCProfileActivity.this);

                }
            });
            FitButton scandButton = (FitButton) dialog.findViewById(R.id.edit_license_button);
            scandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the scan starts; onActivityResult reopens it with
                    // the scanned values.
                    dialog.dismiss();
                    Intent myIntent = new Intent(ELCProfileActivity.this, ELCOCRActivity.class);
                    startActivityForResult(myIntent, 4444);
                }
            });
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.show();
            dialog.getWindow().setAttributes(lp);
        } else
        {
            // When editing is not allowed only a function-disabled toast is shown.
            Toast.makeText(getApplicationContext(), getString(R.string.function_disabled), Toast.LENGTH_LONG).show();
        }
    }
  /**
   * Fetches the groups each time. selectedGroup defaults to the first one; with an empty list the
   * dialog does not open, as there is no group to choose. Nothing opens while the profile has not
   * loaded.
   */
  public void openChangeGroup(View v)
  {
      if(profile == null)
          return;
      if(profile.isGroupEditable()) {
          // Groups are fetched from the server on every open, so the dialog always lists the
          // current set.
          ApiService.getInstance().getGroupsList(Session.getInstance().getUserId(), new ResultCallback() {
              @Override
              public void onSuccess(String response) {
                  groups = new ResponseParser().parseGroups(response);
                  groupNames = new ArrayList<>();
                  // groupNames is filled in the same order as groups; showSelectionDialog relies
                  // on that to map a row back to a group.
                  if(groups.size() > 0)
                  {
                      for(NamedItem group : groups)
                      {
                        groupNames.add(group.getItemName());
                      }
                      selectedGroup = groups.get(0);
                  }
                  // An empty list shows the unable-to-change toast instead of the dialog.
                  if(groups.isEmpty())
                      Toast.makeText(getApplicationContext(), getString(R.string.unable_change_group), Toast.LENGTH_LONG).show();
                  else
                      showChangeGroupDialog();
              }

              @Override
              public void onError(String error) {
                  // A failed fetch leaves the previous groups, groupNames and selectedGroup
                  // unchanged.
                  Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
              }
          }, ELCProfileActivity.this);
      }else
      {
          // Users without group editing see a no-permission message.
          AlertDialogs.showMessageDialog(new ChoiceCallback() {
              @Override
              public void onChoice(String value) {

              }

              @Override
              public void onChoices(String[] values) {

              }
          }, ELCProfileActivity.this, getResources().getString(R.string.title_attention), getResources().getString(R.string.no_permission_found));
      }
  }
  /**
   * Only shows an attention message with the coming-soon text.
   */
  public void openCredit(View v)
  {
    AlertDialogs.showMessageDialog(new ChoiceCallback() {
      @Override
      public void onChoice(String value) {

      }

      @Override
      public void onChoices(String[] values) {

      }
    }, ELCProfileActivity.this, getResources().getString(R.string.title_attention), getResources().getString(R.string.coming_soon));
  }
    /**
     * Opens user enrolment for the Superadmin role; others get a no-permission message.
     */
    public void openInviteUser(View v)
  {
    if(profile == null)
      return;
    if(profile.getRole().equals("Superadmin"))
    {
      startActivity(new Intent(ELCProfileActivity.this, ELCEnrolNewUserActivity.class));
    }
    else
    {
      AlertDialogs.showMessageDialog(new ChoiceCallback() {
        @Override
        public void onChoice(String value) {

        }

        @Override
        public void onChoices(String[] values) {

        }
      }, ELCProfileActivity.this, getResources().getString(R.string.title_attention), getResources().getString(R.string.no_permission_found));
    }
  }

}
