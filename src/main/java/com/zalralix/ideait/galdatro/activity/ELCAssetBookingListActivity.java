package com.zalralix.ideait.galdatro.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ui.adapter.BookingListAdapter;
import app.ui.adapter.ContactListAdapter;
import app.ui.adapter.GateListAdapter;
import app.ui.adapter.StopListAdapter;
import app.galdatro.model.AssetBooking;
import app.galdatro.model.BookingDay;
import app.galdatro.model.CapacityInfo;
import app.galdatro.model.MeetingInvite;
import app.galdatro.model.Session;
import app.galdatro.model.Site;
import app.galdatro.model.TimeSlot;
import app.galdatro.model.Zone;

import com.jsibbold.zoomage.ZoomageView;
import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;
import com.zalralix.ideait.galdatro.helper.ChoiceCallback;
import com.zalralix.ideait.galdatro.helper.DateZoneConverter;
import com.zalralix.ideait.galdatro.helper.MinuteTimePickerDialog;
import com.zalralix.ideait.galdatro.helper.client.ApiService;
import com.zalralix.ideait.galdatro.helper.client.ResponseParser;
import com.zalralix.ideait.galdatro.helper.client.ResultCallback;
import com.stacktips.view.CalendarListener;
import com.stacktips.view.CustomCalendarView;
import com.stacktips.view.DayDecorator;
import com.stacktips.view.DayView;

import dialog.itemlist.core.ItemDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Each instance serves one asset type for its whole life: assetType and assetTypeName are fixed in
 * onCreate and the server calls below send one of them, so another type needs a new activity with
 * a different typeAsset extra.
 */
public class ELCAssetBookingListActivity extends ELCBaseActivity{
    ImageView assetImage;
    TextView assetTitle;
    /**
     * The raw typeAsset extra, such as "room", "car" or "site"; it is sent with most requests and
     * compared with these literals to choose dialogs, messages and the follow-up after a booking.
     */
    String assetType;
    /**
     * The booking that the delete, meeting and share actions work on; showBookingOperations sets
     * it from the picked row and shareAfterSubmit sets it from a fresh bookings list, leaving it
     * null when no id matches.
     */
    AssetBooking selectedBooking;
    CustomCalendarView calendarView;
    BookingListAdapter bookingAdapter;
    /**
     * All of the user's bookings of this type, replaced on each successful getUserBookings reply.
     * It starts as an empty list, so hasBookingOnDay and filterBookingsByDay can scan it before
     * the first reply arrives.
     */
    ArrayList<AssetBooking> bookings = new ArrayList<>();
    /**
     * The bookings whose start falls on the last tapped day, rebuilt by filterBookingsByDay on
     * every calendar tap; showBookingOperations lists exactly these.
     */
    ArrayList<AssetBooking> bookingsForDay = new ArrayList<>();
    /**
     * Starts as the current moment, becomes the tapped cell's date, and is moved to the first of
     * the month by loadMonthBookings when the month changes; the add button,
     * canBookOnSelectedDate, findBookingForDay and the free-form dialog's date buttons all read
     * it.
     */
    Date selectedDate;
    /**
     * canBook is false when the auto-assignment check answers "True". The zone button is then
     * disabled and submitReservation books through postUserBookingWithoutChoice by site instead of listing
     * free assets. A failed check leaves it true.
     */
    boolean canBook;
    Button siteInfoButton, zoneInfoButton;
    /**
     * sites feeds the booking dialogs and is loaded with the current bookingMode, siteInfos feeds
     * the information buttons on the main screen and is loaded with mode 1, and searchAssets holds
     * the free assets that showZonePlant lists.
     */
    ArrayList<Site> sites,siteInfos, searchAssets;
    /**
     * selectedSite and selectedZone are the booking target read by submitReservation and
     * postBooking; selectedSiteInfo and selectedZoneInfo only drive the information buttons and
     * the plan view, so changing one pair leaves the other untouched.
     */
    Site selectedSite, selectedSiteInfo;
    Zone selectedZone, selectedZoneInfo;
    Dialog dialog;
    /**
     * Per-day availability of the month shown, from getSiteGroupBookingsCalendar. Whether it is
     * null or empty chooses between the slot flow and the free-form flow in submitBooking and
     * loadZonesAndShow, and the date pattern in postBooking; it keeps its old content when a month
     * request fails.
     */
    ArrayList<BookingDay> dayBookings;
    /**
     * The dayBookings entry for selectedDate, set by findBookingForDay when the slot dialog opens;
     * the confirm button reads its booking date.
     */
    BookingDay selectedDay;
    /**
     * The slot the slot dialog will book, given a default when the dialog opens and changed by the
     * slot chooser; it is not cleared between dialogs, so it can still hold a slot from an earlier
     * day.
     */
    TimeSlot selectedSlot;
    /** The day's slots that the slot list offers (those passing the group check), in list order. */
    ArrayList<TimeSlot> availableSlots;
    String pendingNote;
    /**
     * Holds the rule date read by isDateBookable, the rolling flag that limits bookings to the
     * window from today up to maxDate, and the cap flag behind showCapacityWarning.
     */
    CapacityInfo calendarRules;
    /**
     * maxDate is 23:59 on the day one week after loadCalendarMonth last ran. It is the upper bound
     * of the rolling booking window in the decorators and in canBookOnSelectedDate.
     */
    Date maxDate;
    /**
     * Rows preselected in the chooser dialogs. The booking dialogs reset zoneIndex and siteIndex
     * to 0 when they open, and a site choice resets the matching zone index to 0 because the zone
     * list is rebuilt for the new site.
     */
    int siteInfoIndex, zoneInfoIndex, zoneIndex, siteIndex;
    String assetTypeName;
    /**
     * Zone names of selectedSite and of selectedSiteInfo, in the order of getZones, so a chooser
     * row index maps straight back to a zone.
     */
    List<String> zoneNames, zoneInfoNames;
    /**
     * Fills the free-form dialog's date buttons; it is also the first pattern submitReservation
     * tries, so the default labels convert without the fallback.
     */
    SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MM-yyyy");
    SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm");

    ListView emailList, stopsList;
    ContactListAdapter emailAdapter;
    StopListAdapter stopsAdapter;
    String shareText="";
    /**
     * Invite addresses shared by showEmailDialog, the contact picker and showMeetingDetailsDialog.
     * The list survives between dialogs; it is emptied only after a meeting post answered with OK,
     * or replaced by the addresses of an existing meeting in startMeeting.
     */
    ArrayList<String> emails=new ArrayList<>();
    /**
     * Intermediate route stops; showStopsDialog replaces it with a new empty list each time it
     * opens.
     */
    ArrayList<String> stops=new ArrayList<>();
    /**
     * The existing meeting loaded by startMeeting; when set, showMeetingDetailsDialog pre-fills
     * title and description from it, and a successful meeting post clears it.
     */
    MeetingInvite meetingInfo;
    /**
     * bookingMode is 0 or 1 and only isDateBookable writes it: 1 when the rule date has passed for
     * the checked day, 0 otherwise. It is sent with getSitesZones, getSitesList, getBookingsFreeAssets,
     * postUserBooking and postUserBookingWithoutChoice. Every isDateBookable call overwrites it, including
     * the calls made while calendar cells are decorated, so the last call before a request decides
     * the mode sent.
     */
    int bookingMode=0;

    /**
     * The typeAsset extra picks the header and assetTypeName, which is sent to getCapAndRolling.
     * Loading then runs as a chain: auto-assignment, bookings, calendar rules, month availability,
     * information sites. Each step starts the next one from its callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elcasset_booking_list);
        AppInit.init(getApplicationContext());
        assetImage = (ImageView) findViewById(R.id.image_asset_list);
        assetTitle = (TextView) findViewById(R.id.text_asset_list);
        assetType = getIntent().getExtras().getString("typeAsset");
        // Each branch sets the header image, the title and the name sent to getCapAndRolling. The
        // server name is not always the extra capitalised: "car" gives "Transport", "site" gives
        // "Access" and "guestReservation" gives "RoomDesk". Any other extra leaves assetTypeName
        // null.
        if (assetType.equals("room")) {
            assetImage.setImageDrawable(getResources().getDrawable(R.drawable.meetingicon));
            assetTitle.setText(getResources().getString(R.string.room_reservazion));
            assetTypeName = "Room";
        } else if (assetType.equals("parking")) {
            assetImage.setImageDrawable(getResources().getDrawable(R.drawable.parkingi));
            assetTitle.setText(getResources().getString(R.string.park_reservazion));
            assetTypeName = "Parking";
        } else if (assetType.equals("desk")) {
            assetImage.setImageDrawable(getResources().getDrawable(R.drawable.deskicon));
            assetTitle.setText(getResources().getString(R.string.desk_reservazion));
            assetTypeName = "Desk";
        } else if (assetType.equals("locker")) {
            assetImage.setImageDrawable(getResources().getDrawable(R.drawable.lockericon));
            assetTitle.setText(getResources().getString(R.string.locker_reservazion));
            assetTypeName = "Locker";
        } else if (assetType.equals("car")) {
            assetImage.setImageDrawable(getResources().getDrawable(R.drawable.route));
            assetTitle.setText(getResources().getString(R.string.car_reservazion));
            assetTypeName = "Transport";
        } else if (assetType.equals("mensa")) {
            assetImage.setImageDrawable(getResources().getDrawable(R.drawable.phoneicon));
            assetTitle.setText(getResources().getString(R.string.canteen_reservazion));
            assetTypeName = "Mensa";
        } else if (assetType.equals("site")) {
            assetImage.setImageDrawable(getResources().getDrawable(R.drawable.visitoricon));
            assetTitle.setText(getResources().getString(R.string.access_reservazion));
            assetTypeName = "Access";
        } else if (assetType.equals("specialArea")) {
            assetImage.setImageDrawable(getResources().getDrawable(R.drawable.lab));
            assetTitle.setText(getResources().getString(R.string.special_reservazion));
            assetTypeName = "SpecialArea";
        } else if (assetType.equals("guestReservation")) {
            assetImage.setImageDrawable(getResources().getDrawable(R.drawable.guest_meeting_icon));
            assetTitle.setText(getResources().getString(R.string.guestReservation_reservazion));
            assetTypeName = "RoomDesk";
        }

        // Until the user taps a cell, the add button books for the current moment.
        selectedDate = new Date();

        calendarView = findViewById(R.id.calendar_view);
        //show/hide overflow days of a month
        calendarView.setShowOverflowDate(false);

        //handling custom calendar events
        calendarView.setCalendarListener(new CalendarListener() {
            @Override
            public void onDateSelected(Date clickedDate) {
                selectedDate = clickedDate;
                // Builds a zero-padded year-month-day key, so month 3 and day 5 give the suffix
                // "-03-05". It has the shape of the date part of the "yyyy-MM-dd'T'HH:mm:ss" start
                // dates, which lets filterBookingsByDay find it as a substring.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(clickedDate);
                int month = calendar.get(Calendar.MONTH) + 1;
                String time = calendar.get(Calendar.YEAR) + "-";
                if (month <= 9)
                    time += "0" + month;
                else
                    time += month;

                if (calendar.get(Calendar.DAY_OF_MONTH) <= 9)
                    time += "-0" + calendar.get(Calendar.DAY_OF_MONTH);
                else
                    time += "-" + calendar.get(Calendar.DAY_OF_MONTH);

                // bookingsForDay has to be rebuilt before the dialog opens, because its list
                // option checks whether that list is empty.
                filterBookingsByDay(time);
                String opTime = time + " " + "00:00";

                // Offers adding a booking or listing the day's bookings; the third button gets an
                // empty label.
                AlertDialogs.showThreeButtonDialog(new ChoiceCallback() {
                    @Override
                    public void onChoice(String choice) {

                    }

                    @Override
                    public void onChoices(String[] choices) {
                        // The dialog returns the button label, so it is compared with the same
                        // string resources that built it. Adding goes through checkReservationAllowed, which
                        // first asks the server whether booking on selectedDate is allowed.
                        if (choices[0].equals(getResources().getString(R.string.add_book_room))) {
                            checkReservationAllowed();
                        } else if (choices[0].equals(getResources().getString(R.string.book_room))) {
                            // The list opens only when the tapped day has bookings; otherwise a
                            // toast says there are none.
                            if (bookingsForDay.size() > 0)
                                showBookingOperations();
                            else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_book_for_date), Toast.LENGTH_LONG).show();

                            }
                        }
                    }
                }, ELCAssetBookingListActivity.this, getString(R.string.booking_operation_title), getString(R.string.select_operation_room), getString(R.string.add_book_room), getString(R.string.book_room), "");
            }

            @Override
            public void onMonthChanged(Date firstDayOfNewMonth) {
                // Paging months reruns the rules request for the new month, which then reloads
                // that month's availability and the information sites and redraws the calendar on
                // that month.
                loadCalendarMonth(firstDayOfNewMonth);
            }
        });
        // Starts the load chain; canBook is set before loadBookings runs, so the dialogs opened
        // later see its final value.
        loadBookingPermission();

        findViewById(R.id.button_add_reservation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Books for selectedDate, which is the last tapped cell, the first day of the last
                // month paged to, or the current moment at start.
                checkReservationAllowed();
            }
        });

        siteInfoButton = (Button) findViewById(R.id.buttonShowSiteInfo);
        zoneInfoButton = (Button) findViewById(R.id.buttonShowZoneInfo);
        siteInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loadSites fills siteInfos during start-up, so this request runs only when that
                // failed or found no site; the else branch reuses the list already loaded.
                if (siteInfos ==null || siteInfos.isEmpty()) {
                    // Information lists are always requested with mode 1, independent of
                    // bookingMode.
                    ApiService.getInstance().getSitesZones(Session.getInstance().getUserId(), assetType, 1, new ResultCallback() {
                        @Override
                        public void onSuccess(String xmlResponse) {
                            Log.v("ded", "ded");
                            siteInfos = new ResponseParser().parseFilteredGates(xmlResponse);
                            if (siteInfos != null && siteInfos.size() > 0) {
                                // The first site is selected before the chooser opens, so pressing
                                // OK without tapping a row keeps site 0.
                                selectedSiteInfo = siteInfos.get(0);
                                List<String> siteNames = new ArrayList<String>();
                                for (Site site : siteInfos) {
                                    siteNames.add(site.getName());
                                }

                                showSiteInfoChooser(siteNames, new ResultCallback() {
                                    @Override
                                    public void onSuccess(String xmlSuccess) {
                                        siteInfoButton.setText(selectedSiteInfo.getName());
                                        // After OK the zone list is rebuilt for the chosen site
                                        // and its first zone is selected; the chosen site needs at
                                        // least one zone, or get(0) throws.
                                        zoneInfoNames = new ArrayList<String>();
                                        selectedZoneInfo = selectedSiteInfo.getZones().get(0);
                                        for (Zone zone : selectedSiteInfo.getZones()) {
                                            zoneInfoNames.add(zone.getName());
                                        }
                                        zoneInfoButton.setText(selectedZoneInfo.getName());
                                        siteInfoIndex = 0;

                                    }

                                    @Override
                                    public void onError(String xmlError) {

                                    }
                                });
                            } else {
                                // A null or empty site list only shows a toast; the information
                                // buttons keep their previous labels.
                                Toast.makeText(getApplicationContext(), getString(R.string.no_sites_found), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(String xmlError) {
                            Toast.makeText(getApplicationContext(), getString(R.string.server_error_retry), Toast.LENGTH_LONG).show();
                        }
                    }, ELCAssetBookingListActivity.this);
                }else{
                    List<String> siteNames = new ArrayList<String>();
                    for (Site site : siteInfos) {
                        siteNames.add(site.getName());
                    }

                    showSiteInfoChooser(siteNames, new ResultCallback() {
                        @Override
                        public void onSuccess(String xmlSuccess) {
                            siteInfoButton.setText(selectedSiteInfo.getName());
                            zoneInfoNames = new ArrayList<String>();
                            selectedZoneInfo = selectedSiteInfo.getZones().get(0);
                            for (Zone zone : selectedSiteInfo.getZones()) {
                                zoneInfoNames.add(zone.getName());
                            }
                            zoneInfoButton.setText(selectedZoneInfo.getName());
                            siteInfoIndex = 0;
                        }

                        @Override
                        public void onError(String xmlError) {

                        }
                    });
                }
            }
        });

        zoneInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zone chooser needs zoneInfoNames, which exist only after loadSites or the
                // site chooser has picked a site.
                if (zoneInfoNames !=null && !zoneInfoNames.isEmpty()) {
                    showZoneInfoChooser(zoneInfoNames, new ResultCallback() {
                        @Override
                        public void onSuccess(String xmlSuccess) {
                            zoneInfoButton.setText(selectedZoneInfo.getName());
                        }

                        @Override
                        public void onError(String xmlError) {

                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.select_site), Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.button_show_plant_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the Zone through putExtra requires it to be Serializable or Parcelable;
                // the plan screen receives it under the key "site".
                if(selectedZoneInfo!=null) {
                    Intent intent = new Intent(ELCAssetBookingListActivity.this, ELCZonePlantActivity.class);
                    intent.putExtra("site", selectedZoneInfo);
                    startActivity(intent);
                }else {
                    Toast.makeText(getApplicationContext(), getString(R.string.select_zone), Toast.LENGTH_LONG).show();
                }
            }
        });

        loadCalendars();
    }

    /**
     * Fetches the calendar rules for assetTypeName from a start date up to the end of the rolling
     * week, stores them in calendarRules and continues with loadMonthBookings. A failed request
     * keeps the previous calendarRules (null before the first success) and still continues with
     * the same month.
     */
    private void loadCalendarMonth(Date date) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        // Without a month argument the window starts at selectedDate's day, as a "yyyy-MM-dd
        // 00:00" string.
        String startDate = formatter.format(selectedDate) + " 00:00";
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            // With a month argument the window starts on that month's first day; formatter has no
            // time fields, so the hour and minute set here do not reach the string, which then
            // carries no time part.
            Calendar monthStart = Calendar.getInstance();
            monthStart.setTime(date);
            monthStart.set(Calendar.DAY_OF_MONTH, 1);
            monthStart.set(Calendar.HOUR_OF_DAY, 0);
            monthStart.set(Calendar.MINUTE, 1);
            startDate = formatter.format(monthStart.getTime());
        }
        // Because the end is counted from now, paging to another month leaves the window end and
        // maxDate where they were; the seconds and milliseconds of now stay in maxDate, so it
        // reads 23:59 plus the current seconds.
        calendar.add(Calendar.WEEK_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        maxDate = calendar.getTime();
        String endDate = formatter.format(maxDate) + " 23:59";

        // assetTypeName, not assetType, is the type this request sends; both dates are local
        // strings.
        ApiService.getInstance().getCapAndRolling(Session.getInstance().getUserId(), startDate, endDate, assetTypeName, new ResultCallback() {
            @Override
            public void onSuccess(String xmlResponse) {
                ResponseParser parser = new ResponseParser();

                calendarRules = parser.parseLicense(xmlResponse);

                // The returned flag is dropped; the call only sets bookingMode for the current
                // moment.
                isDateBookable(new Date());
                loadMonthBookings(date);
            }

            @Override
            public void onError(String xmlError) {
                loadMonthBookings(date);
            }
        }, ELCAssetBookingListActivity.this);
    }

    /**
     * Loads the month's per-day availability into dayBookings, installs the matching day decorator
     * and redraws, then continues with loadSites whether or not the request succeeded.
     */
    private void loadMonthBookings(Date date){

        String monthDay ="";

        if(date!=null){
            Calendar calendarioFind = Calendar.getInstance();
            calendarioFind.setTime(date);
            // Calendar.MONTH is zero-based and the month is not padded, so a March date gives
            // "3-01-" followed by the year; only month and year reach the server.
            monthDay = (calendarioFind.get(Calendar.MONTH)+1) +"-"+ "01" +"-"+ calendarioFind.get(Calendar.YEAR);
            calendarioFind.set(calendarioFind.get(Calendar.YEAR), calendarioFind.get(Calendar.MONTH), 1);
            // Moves selectedDate to the first of the new month, keeping the time of day of date,
            // so the add button targets a day of the month on screen.
            selectedDate = calendarioFind.getTime();
        }else{
            if(selectedDate != null){
                // With no new month, the calendar's own month is first pointed at selectedDate, so
                // the key matches the day last chosen.
                calendarView.getCurrentCalendar().setTime(selectedDate);
            }
            monthDay = (calendarView.getCurrentCalendar().get(Calendar.MONTH)+1) +"-"+ "01" +"-"+calendarView.getCurrentCalendar().get(Calendar.YEAR);
        }

        ApiService.getInstance().getSiteGroupBookingsCalendar(Session.getInstance().getUserId(),"-1",assetType, monthDay, new ResultCallback() {
            @Override
            public void onSuccess(String xmlResponse) {
                // The parsed month replaces dayBookings; after a failed request the previous
                // month's entries stay in place.
                dayBookings = new ResponseParser().parseEvents(xmlResponse);
                List<DayDecorator> decorators = new ArrayList<>();
                // The decorator is chosen by whether the rule moment counts as passed for now:
                // SlotDayDecorator when it does, BookingDayDecorator otherwise. Both read
                // dayBookings, calendarRules and maxDate when each cell is drawn, so later changes
                // show on the next refresh.
                boolean isBookable = isDateBookable(new Date());
                if(isBookable)
                    decorators.add(new SlotDayDecorator());
                else
                    decorators.add(new BookingDayDecorator());
                calendarView.setDecorators(decorators);
                Calendar calendarTmp = Calendar.getInstance();
                calendarTmp.setTime(selectedDate);
                // The redraw is queued on the UI thread; runOnUiThread runs it at once when the
                // callback is already there.
                runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     calendarView.refreshCalendar(calendarTmp);
                 }
                 });

                // loadSites is called on both branches, so a failed month request still loads the
                // information sites.
                loadSites();
            }

            @Override
            public void onError(String xmlError) {
                loadSites();
            }
        }, ELCAssetBookingListActivity.this);
    }

    /**
     * Reloads the user's bookings, redraws on the current month and reruns the rules request for
     * selectedDate's day. It is the refresh used after every post and delete; the date argument is
     * not read. A failed request skips the rules request and goes straight to loadMonthBookings.
     */
    void loadBookings(Date date) {
        ApiService.getInstance().getUserBookings(Session.getInstance().getUserId(), assetType, new ResultCallback() {
            @Override
            public void onSuccess(String xmlResponse) {
                // The new list replaces bookings, so hasBookingOnDay sees a booking just made on
                // the next redraw.
                bookings = new ResponseParser().parseBookings(xmlResponse, assetType);
                bookingAdapter = new BookingListAdapter(getApplicationContext(), bookings);
                bookingAdapter.notifyDataSetChanged();

                List<DayDecorator> decorators = new ArrayList<>();
                boolean isBookable = isDateBookable(new Date());

                if (isBookable)
                    decorators.add(new SlotDayDecorator());
                else
                    decorators.add(new BookingDayDecorator());
                calendarView.setDecorators(decorators);
                Calendar now = Calendar.getInstance();
                Calendar calendarTmp = Calendar.getInstance();
                calendarTmp.setTime(selectedDate);

                // Redraws on the current month; loadMonthBookings redraws again later on
                // selectedDate's month.
                calendarView.refreshCalendar(now);

                loadCalendarMonth(null);
            }

            @Override
            public void onError(String xmlError) {
                loadMonthBookings(null);

            }
        }, ELCAssetBookingListActivity.this);
    }

    private void loadSites() {
        // Fills the main screen's information buttons with the user's own site when one is
        // flagged, else the first site, and with that site's first zone. Both outcomes end in
        // fetchServerAvailability.
        ApiService.getInstance().getSitesZones(Session.getInstance().getUserId(), assetType, 1, new ResultCallback() {
            @Override
            public void onSuccess(String xmlResponse) {
                Log.v("ded", "ded");
                siteInfos = new ResponseParser().parseFilteredGates(xmlResponse);
                if (siteInfos != null && siteInfos.size() > 0) {
                    selectedSiteInfo = pickSite(true);
                    List<String> siteNames = new ArrayList<String>();
                    for (Site site : siteInfos) {
                        siteNames.add(site.getName());
                    }

                    siteInfoButton.setText(selectedSiteInfo.getName());
                    zoneInfoNames = new ArrayList<String>();
                    // The chosen site needs at least one zone, or get(0) throws before
                    // fetchServerAvailability is reached.
                    selectedZoneInfo = selectedSiteInfo.getZones().get(0);
                    for (Zone zone : selectedSiteInfo.getZones()) {
                        zoneInfoNames.add(zone.getName());
                    }
                    zoneInfoButton.setText(selectedZoneInfo.getName());

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_sites_found), Toast.LENGTH_LONG).show();
                }

                fetchServerAvailability();
            }

            @Override
            public void onError(String xmlError) {
                fetchServerAvailability();
                Toast.makeText(getApplicationContext(), getString(R.string.server_error_retry), Toast.LENGTH_LONG).show();
            }
        }, ELCAssetBookingListActivity.this);
    }

    /**
     * Returns the first site whose isUserSite flag is set, else the first site; showSite true
     * reads siteInfos and false reads sites. For flags false, true, true it returns the second
     * site. The list must be non-empty, which both callers check before calling.
     */
    private Site pickSite(boolean showSite){
        Site defaultSite = null;
        boolean siteChoosed =false;
        if(!showSite){
            defaultSite =sites.get(0);
            for(int i=0; i<sites.size() && !siteChoosed; i++){
                if(sites.get(i).isUserSite()){
                    defaultSite =sites.get(i);
                    siteChoosed = true;
                }
            }
            return defaultSite;
        }else{
            defaultSite =siteInfos.get(0);
            for(int i=0; i<siteInfos.size() && !siteChoosed; i++){
                if(siteInfos.get(i).isUserSite()){
                    defaultSite =siteInfos.get(i);
                    siteChoosed = true;
                }
            }
            return defaultSite;

        }
    }

    /**
     * Keeps the bookings whose start string contains value; a booking that started on an earlier
     * day and runs into this one is not included. With no bookings loaded the result is empty.
     */
    private void filterBookingsByDay(String value) {
        bookingsForDay = new ArrayList<AssetBooking>();
        for (int i = 0; i < bookings.size(); i++) {
            AssetBooking item = bookings.get(i);
            if (item.getStartDate().contains(value)) {
                bookingsForDay.add(item);
            }
        }
    }

    /**
     * Returns true when the rule moment in calendarRules counts as passed for date, setting
     * bookingMode to 1 then and to 0 in every other case. Only three days can answer true: the
     * rule's day, the next day and the first of the following month. A date whose hour is 0, such
     * as a midnight calendar cell, is measured against the current moment instead of its own time.
     */
    private boolean isDateBookable(Date date) {
        boolean creation =false;
        // Without rules, or without a rule date, every date answers false and mode 0 is kept.
        if (calendarRules != null && calendarRules.getDate() != null) {
            Calendar calendarRule = Calendar.getInstance();
            Calendar calendarReference = Calendar.getInstance();
            calendarRule.setTime(calendarRules.getDate());
            calendarReference.setTime(date);
            // Same calendar day as the rule: true once the rule moment is before date, e.g. a rule
            // at 18:30 and a date at 19:00 that day.
            if(calendarRule.get(Calendar.DAY_OF_YEAR) == calendarReference.get(Calendar.DAY_OF_YEAR) && calendarRule.get(Calendar.YEAR) == calendarReference.get(Calendar.YEAR)){
                if(calendarReference.get(Calendar.HOUR_OF_DAY)!=0)
                {
                    if(calendarRules.getDate().before(date)){
                        creation =true;
                        bookingMode=1;
                        return creation;
                    }
                }else{
                    if(calendarRules.getDate().before(new Date())){
                        creation =true;
                        bookingMode=1;
                        return creation;
                    }
                }
            }else{
                // Next day, compared by day of month only. With an hour set only the time of day
                // counts: for a rule at 18:30, a date at 19:00 or 18:45 passes, while 18:30 or
                // 17:00 does not.
                if(calendarReference.get(Calendar.DAY_OF_MONTH) == (calendarRule.get(Calendar.DAY_OF_MONTH)+1)){
                    if(calendarReference.get(Calendar.HOUR_OF_DAY)!=0){
                        if(calendarRule.get(Calendar.HOUR_OF_DAY)<=calendarReference.get(Calendar.HOUR_OF_DAY))
                        {
                            if(calendarRule.get(Calendar.HOUR_OF_DAY)<calendarReference.get(Calendar.HOUR_OF_DAY) || calendarRule.get(Calendar.MINUTE)<calendarReference.get(Calendar.MINUTE)) {
                                creation = true;
                                bookingMode=1;
                                return creation;
                            }
                        }
                    }else{
                        if (calendarRules.getDate().before(new Date())) {
                            creation = true;
                            bookingMode=1;
                            return creation;
                        }
                    }
                }
                else
                {
                    // The reference date is the first day of the month following the rule date
                    if(calendarReference.get(Calendar.MONTH) == (calendarRule.get(Calendar.MONTH)+1)%12){
                        // Any rule day of the previous month qualifies, which covers a rule on the
                        // 31st, whose next day can never equal day of month plus one; the modulo
                        // maps a December rule to January.
                        if(calendarReference.get(Calendar.DAY_OF_MONTH)==1) {
                            if(calendarReference.get(Calendar.HOUR_OF_DAY)!=0) {
                                if (calendarRules.getDate().before(date)) {
                                    creation = true;
                                    bookingMode=1;
                                    return creation;
                                }
                            }else {
                                if (calendarRules.getDate().before(new Date())) {
                                    creation = true;
                                    bookingMode=1;
                                    return creation;
                                }
                            }
                        }
                    }

                }
            }
        }
        // Reached by every path that did not return true, so a failed check resets the mode sent
        // with the next request.
        bookingMode=0;
        return false;
    }

    /**
     * Opens the free-asset dialog: the zone plan image loads in the background while the list
     * shows searchAssets at once. submitReservation passes its start and end strings as site and
     * zone, and both go unchanged to BookingItemClickListener together with the adapter and this
     * dialog.
     */
    final void showZonePlant(String site, String zone) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.alert_show_asset_list);
        // selectedZone must be set, because the image request is keyed by its id.
        ApiService.getInstance().getZoneImage(selectedZone.getId(), new ResultCallback() {
            @Override
            public void onSuccess(String xmlResponse) {
                ResponseParser parser = new ResponseParser();

                String encodedImage = parser.parseResult(xmlResponse);
                if (encodedImage != null && !encodedImage.isEmpty()) {
                    // If the decoded bytes are not an image, decodeByteArray returns null and the
                    // view is given no bitmap.
                    byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);

                    Bitmap imagemap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                    ZoomageView image = (ZoomageView) dialog.findViewById(R.id.zone_image);
                    image.setImageBitmap(imagemap);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_plant_load), Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onError(String xmlError) {
                Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
            }
        }, ELCAssetBookingListActivity.this);

        ((Button) dialog.findViewById(R.id.button_close_reservation)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        SearchView searchView = (SearchView) dialog.findViewById(R.id.search_view);

        ListView list = (ListView) dialog.findViewById(R.id.search_list);
        // The adapter gets a shallow copy, so changes to its list leave searchAssets as fetched.
        ArrayList<Site> clone = (ArrayList<Site>) searchAssets.clone();
        GateListAdapter adapter = new GateListAdapter(getApplicationContext(), clone);
        list.setAdapter(adapter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on each keystroke; returning false keeps the SearchView's default
                // handling.
                adapter.filter(newText);
                return false;
            }
        });

        list.setOnItemClickListener(new BookingItemClickListener(this, adapter, site, zone, dialog));

        // Full-width window; the attributes are applied after show(), as in the other dialogs
        // here.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Colours a cell from dayBookings: gray outside the rolling window when the rules are rolling,
     * red when the day is not all available or every slot fails the group check, orange when some
     * fail, green when none fail. The event variants mark days on which hasBookingOnDay finds one
     * of the user's bookings. Cells without a matching entry keep their default look.
     */
    private class BookingDayDecorator implements DayDecorator {

        public BookingDayDecorator() {
        }

        @Override
        public void decorate(DayView cell) {
            if (dayBookings != null && dayBookings.size() > 0) {

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(cell.getDate());

                // Midnight of today; truncateToDay also drops the milliseconds that
                // Calendar.getInstance kept, and if its parse fails the untruncated time is used.
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);

                Date todayTime = null;
                try {
                    todayTime = truncateToDay(today.getTime());
                } catch (Exception ex) {
                    todayTime = today.getTime();
                }
                for (BookingDay item : dayBookings) {
                    Calendar calDayBook = Calendar.getInstance();
                    calDayBook.setTime(item.getDate());

                    // In rolling mode a cell counts only if it is after today's midnight and
                    // before maxDate, so a cell dated exactly at today's midnight turns gray. The
                    // test does not depend on the entry, so for such a cell every entry takes the
                    // continue.
                    if (calendarRules != null && calendarRules.getRolling()) {
                        if (!(calendar.getTime().after(todayTime) && calendar.getTime().before(maxDate))) {
                            Drawable myCustomDrawable = getResources().getDrawable(R.drawable.calendar_gray_circle);
                            cell.setBackground(myCustomDrawable);
                            continue;
                        }
                    }
                    if (calDayBook.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH) &&
                            calDayBook.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
                            calDayBook.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
                        Drawable myCustomDrawable = null;
                        // An all-available day whose only slot spans 00:00 to 23:59 is still shown
                        // red, with the event variant when the user has a booking there.
                        if (!item.isAllAvailable())
                            myCustomDrawable = getResources().getDrawable(R.drawable.calendar_red_circle);
                        else {
                            //Check slots time
                            if (item.getTimeSlots().size() == 1 && item.getTimeSlots().get(0).getStartTime().equals("00:00") && item.getTimeSlots().get(0).getEndTime().equals("23:59")) {
                                if (!hasBookingOnDay(item.getDate())) {
                                    myCustomDrawable = getResources().getDrawable(R.drawable.calendar_red_circle);
                                } else {
                                    myCustomDrawable = getResources().getDrawable(R.drawable.calendar_red_event_circle);
                                }
                            } else {
                                int errorCount = 0;
                                // Counts slots failing the group check; the errorCount bound stops
                                // the loop only once every slot has failed. For three slots with
                                // one failing, the day is orange.
                                for (int i = 0; i < item.getTimeSlots().size() && errorCount < item.getTimeSlots().size(); i++) {
                                    if (!item.getTimeSlots().get(i).isGroupOk())
                                        errorCount++;
                                }

                                if (errorCount == 0) {
                                    if (!hasBookingOnDay(item.getDate())) {
                                        myCustomDrawable = getResources().getDrawable(R.drawable.calendar_green_circle);
                                    } else {
                                        myCustomDrawable = getResources().getDrawable(R.drawable.calendar_green_event_circle);
                                    }
                                } else if (errorCount < item.getTimeSlots().size()) {
                                    if (!hasBookingOnDay(item.getDate())) {
                                        myCustomDrawable = getResources().getDrawable(R.drawable.calendar_orange_circle);
                                    } else {
                                        myCustomDrawable = getResources().getDrawable(R.drawable.calendar_orange_event_circle);
                                    }
                                } else {
                                    if (!hasBookingOnDay(item.getDate())) {
                                        myCustomDrawable = getResources().getDrawable(R.drawable.calendar_red_circle);
                                    } else {
                                        myCustomDrawable = getResources().getDrawable(R.drawable.calendar_red_event_circle);
                                    }
                                }
                            }
                        }
                        cell.setBackground(myCustomDrawable);
                    }
                }
            }
        }

    }

    /**
     * Same colours as BookingDayDecorator, except that an all-available day whose date passes
     * isDateBookable is green whatever its slots. Today's midnight here keeps the milliseconds of
     * now, as it is not passed through truncateToDay.
     */
    private class SlotDayDecorator implements DayDecorator {

        public SlotDayDecorator() {
        }

        @Override
        public void decorate(DayView cell) {
            if (dayBookings != null && dayBookings.size() > 0) {

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(cell.getDate());

                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                Date todayTime = today.getTime();
                for (BookingDay item : dayBookings) {
                    Calendar calDayBook = Calendar.getInstance();
                    calDayBook.setTime(item.getDate());

                    if (calendarRules != null && calendarRules.getRolling()) {
                        if (!(calendar.getTime().after(todayTime) && calendar.getTime().before(maxDate))) {
                            Drawable myCustomDrawable = getResources().getDrawable(R.drawable.calendar_gray_circle);
                            cell.setBackground(myCustomDrawable);
                            continue;
                        }
                    }
                    if (calDayBook.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH) &&
                            calDayBook.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
                            calDayBook.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
                        Drawable myCustomDrawable = null;
                        // For a cell dated at hour 0, isDateBookable compares the rule moment with
                        // the current time, so once it has passed the rule day, the next day and
                        // the first of the next month show green when all available.
                        if (!item.isAllAvailable()) {
                            myCustomDrawable = getResources().getDrawable(R.drawable.calendar_red_circle);
                        } else {
                            //Check slots time
                            if (isDateBookable(item.getDate())) {
                                if(hasBookingOnDay(item.getDate())) {
                                    myCustomDrawable = getResources().getDrawable(R.drawable.calendar_green_event_circle);
                                }else {
                                    myCustomDrawable = getResources().getDrawable(R.drawable.calendar_green_circle);
                                }

                            } else {
                                if (item.getTimeSlots().size() == 1 && item.getTimeSlots().get(0).getStartTime().equals("00:00") && item.getTimeSlots().get(0).getEndTime().equals("23:59")) {
                                    if (hasBookingOnDay(item.getDate()))
                                        myCustomDrawable = getResources().getDrawable(R.drawable.calendar_red_event_circle);
                                    else
                                        myCustomDrawable = getResources().getDrawable(R.drawable.calendar_red_circle);
                                } else {
                                    int errorCount = 0;
                                    for (int i = 0; i < item.getTimeSlots().size() && errorCount < item.getTimeSlots().size(); i++) {
                                        if (!item.getTimeSlots().get(i).isGroupOk())
                                            errorCount++;
                                    }

                                    if (errorCount == 0) {
                                        if (hasBookingOnDay(item.getDate()))
                                            myCustomDrawable = getResources().getDrawable(R.drawable.calendar_green_event_circle);
                                        else
                                            myCustomDrawable = getResources().getDrawable(R.drawable.calendar_green_circle);

                                    } else if (errorCount < item.getTimeSlots().size()) {
                                        if (hasBookingOnDay(item.getDate()))
                                            myCustomDrawable = getResources().getDrawable(R.drawable.calendar_orange_event_circle);
                                        else
                                            myCustomDrawable = getResources().getDrawable(R.drawable.calendar_orange_circle);
                                    } else {
                                        if (hasBookingOnDay(item.getDate()))
                                            myCustomDrawable = getResources().getDrawable(R.drawable.calendar_red_event_circle);
                                        else
                                            myCustomDrawable = getResources().getDrawable(R.drawable.calendar_red_circle);
                                    }
                                }
                            }
                        }
                        cell.setBackground(myCustomDrawable);
                    }
                }
            }
        }

    }

    /**
     * Returns whether any of the user's bookings starts on the calendar day of day. Start strings
     * are parsed as "yyyy-MM-dd'T'HH:mm:ss"; an entry that does not parse is skipped by the empty
     * catch, and the loop stops at the first match.
     */
    boolean hasBookingOnDay(Date day) {
        boolean check = false;
        int i = 0;
        while (i < bookings.size() && !check) {
            try {
                AssetBooking item = bookings.get(i);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date startDate = simpleDateFormat.parse(item.getStartDate());
                Calendar calItem = Calendar.getInstance();
                calItem.setTime(startDate);
                Calendar calDay = Calendar.getInstance();
                calDay.setTime(day);

                if (calItem.get(Calendar.DAY_OF_MONTH) == calDay.get(Calendar.DAY_OF_MONTH) &&
                        calItem.get(Calendar.MONTH) == calDay.get(Calendar.MONTH) &&
                        calItem.get(Calendar.YEAR) == calDay.get(Calendar.YEAR)) {
                    check = true;
                }
            } catch (Exception ex) {

            }
            i++;
        }
        return check;
    }

    /**
     * Formats and parses with a date-only pattern, which yields local midnight of the same day.
     */
    public Date truncateToDay(final Date input) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        return format.parse(format.format(input));
    }

    /**
     * The match is case-sensitive and anywhere in the reply, so "True" turns asset choice off
     * while "true" does not; both outcomes, and a failed request, continue with
     * loadBookings(null).
     */
    private void loadBookingPermission(){
        ApiService.getInstance().getAssetChoiceEnabledForUser(Session.getInstance().getUserId(),assetType,new ResultCallback(){
            @Override
            public void onSuccess(String xmlResponse){
                if(xmlResponse.contains("True")){
                    canBook = false;
                } else{
                    canBook = true;
                }
                loadBookings(null);
            }
            @Override
            public void onError(String xmlError){
                canBook = true;
                loadBookings(null);
            }
        },ELCAssetBookingListActivity.this);
    }

    /**
     * Requests the bookable sites for assetType. With month availability loaded the slot dialog
     * opens, otherwise the free-form one; an empty site list or a failed request only shows a
     * toast.
     */
    private void loadZonesAndShow(){
        ApiService.getInstance().getSitesZones(Session.getInstance().getUserId(), assetType, bookingMode, new ResultCallback() {
            @Override
            public void onSuccess(String xmlResponse) {
                Log.v("ded", "ded");
                sites = new ResponseParser().parseFilteredGates(xmlResponse);
                if (sites != null && sites.size() > 0) {
                    if(dayBookings!= null &&  dayBookings.size()>0)
                        showTimeSlotDialog();
                    else
                        showBookingDialog();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_sites_found), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String xmlError) {
                Toast.makeText(getApplicationContext(), getString(R.string.server_error_retry), Toast.LENGTH_LONG).show();
            }
        }, ELCAssetBookingListActivity.this);
    }

    /**
     * Builds the free-form booking dialog: site and zone start at the first site and its first
     * zone, both dates at selectedDate, the start time from getNextFiveMinuteSlot and the end time
     * one hour later. Confirm parses the four labels with "dd-MM-yyyy HH:mm" and calls
     * submitReservation only if the start is before the end.
     */
    private void showBookingDialog() {
        zoneIndex=0;
        siteIndex=0;
        dialog = new Dialog(ELCAssetBookingListActivity.this);
        dialog.setContentView(R.layout.activity_elcsave_booking);
        ((Button) dialog.findViewById(R.id.button_close_reservation)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        List<String> siteNames = new ArrayList<String>();
        for (Site site : sites) {
            siteNames.add(site.getName());
        }
        // Takes site 0 rather than the user's site that pickSite would choose; loadZonesAndShow
        // has checked that sites is non-empty, but that first site must also have a zone.
        selectedSite =sites.get(0);
        selectedZone = selectedSite.getZones().get(0);
        zoneNames = new ArrayList<String>();
        for (Zone zone : selectedSite.getZones()) {
            zoneNames.add(zone.getName());
        }
        dialog.findViewById(R.id.button_show_plant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ELCAssetBookingListActivity.this, ELCZonePlantActivity.class);
                intent.putExtra("site", selectedZone);
                startActivity(intent);
            }
        });

        final Button siteBtn = (Button) dialog.findViewById(R.id.buttonShowSite);

        final Button zoneBtn = (Button) dialog.findViewById(R.id.buttonShowZone);
        // Both handlers get this activity and the buttons they relabel; the site handler also gets
        // the names in the order of sites.
        zoneBtn.setOnClickListener(new ZoneTextListener(this, zoneBtn));
        siteBtn.setOnClickListener(new ZoneLoadListener(this, siteNames, siteBtn, zoneBtn));

        siteBtn.setText(sites.get(0).getName());
        zoneBtn.setText(sites.get(0).getZones().get(0).getName());
        if(!canBook){
            zoneBtn.setEnabled(false);
            zoneBtn.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.buttonshapedisable));
        }
        final Button buttonDataIn = (Button) dialog.findViewById(R.id.buttonDataIn);
        final Button buttonDataOut = (Button) dialog.findViewById(R.id.buttonDataOut);

        buttonDataIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // Labels are not padded, so day 5 of month 3 reads "5-3-" and the year;
                        // SimpleDateFormat accepts fewer digits than the pattern when parsing, so
                        // "dd-MM-yyyy" still reads it.
                        buttonDataIn.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                        String data = buttonDataOut.getText().toString();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                        try {
                            Date initialDate = dateFormat.parse(data);
                            Date currentDate = dateFormat.parse("" + dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                            // If the end date is before the new start date, the end date moves to
                            // the start date, so the end never precedes the start by day.
                            if (initialDate.before(currentDate)) {
                                buttonDataOut.setText("" + dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                };
                DatePickerDialog dpd = new DatePickerDialog(ELCAssetBookingListActivity.this, listener, c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                // Days before today are disabled; the one-second margin keeps today itself
                // selectable.
                dpd.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                dpd.show();
            }
        });
        buttonDataIn.setText(dateFormat.format(selectedDate));

        buttonDataOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            final Calendar c = Calendar.getInstance();
            DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    // The end date is not checked against the start here; the confirm button
                    // rejects an end that is not after the start.
                    buttonDataOut.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                }
            };
            DatePickerDialog dpd = new DatePickerDialog(ELCAssetBookingListActivity.this, listener, c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            dpd.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
            dpd.show();
        }});

        buttonDataOut.setText(dateFormat.format(selectedDate));

        final Button timeButtonIn = (Button) dialog.findViewById(R.id.buttonOraIn);
        final Button timeButtonOut = (Button) dialog.findViewById(R.id.buttonOraOut);

        timeButtonIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                MinuteTimePickerDialog mTimePicker = new MinuteTimePickerDialog(ELCAssetBookingListActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Pads hour and minute to two digits, e.g. 9 and 5 give "09:05", so the
                        // label parses as "HH:mm".
                        if (selectedHour < 10) {
                            if (selectedMinute >= 10) {
                                timeButtonIn.setText("0" + selectedHour + ":" + selectedMinute);
                            } else {
                                timeButtonIn.setText("0" + selectedHour + ":0" + selectedMinute);
                            }
                        } else {
                            if (selectedMinute >= 10) {
                                timeButtonIn.setText(selectedHour + ":" + selectedMinute);
                            } else {
                                timeButtonIn.setText(selectedHour + ":0" + selectedMinute);
                            }
                        }

                        String data = timeButtonIn.getText().toString();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                        try {
                            // A start after the end pulls the end up to the start; confirm still
                            // refuses the equal times until the end is changed.
                            Date initialTime = dateFormat.parse(data);
                            if (initialTime.after(dateFormat.parse(timeButtonOut.getText().toString())))
                                timeButtonOut.setText(data);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }, hour, minute, true);
                mTimePicker.show();
            }
        });

        timeButtonOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String startData = timeButtonIn.getText().toString();
                Calendar mcurrentTime = Calendar.getInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                try {
                    Date initialTime = dateFormat.parse(startData);
                    mcurrentTime.setTime(initialTime);
                } catch (Exception ex) {

                }

                // The picker opens one hour after the start label; if the label does not parse,
                // mcurrentTime stays at now and it opens one hour after now.
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY) + 1;
                int minute = mcurrentTime.get(Calendar.MINUTE);
                MinuteTimePickerDialog tp = new MinuteTimePickerDialog(ELCAssetBookingListActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // An end time not after the start time falls back to the start time
                        if (selectedHour < hour && selectedHour < (hour - 1) || (selectedHour == (hour - 1) && selectedMinute <= minute)) {
                            // With a start of 10:30, hour is 11 and minute 30: 09:59 and 10:30
                            // fall back to the start, 10:31 and 11:00 are kept.
                            timeButtonOut.setText(startData);
                            return;
                        }

                        if (selectedHour < 10) {
                            if (selectedMinute < 10) {
                                timeButtonOut.setText("0" + selectedHour + ":" + "0" + selectedMinute);
                            } else {
                                timeButtonOut.setText("0" + selectedHour + ":" + selectedMinute);
                            }
                        } else {
                            if (selectedMinute < 10) {
                                timeButtonOut.setText(selectedHour + ":" + "0" + selectedMinute);
                            } else {
                                timeButtonOut.setText(selectedHour + ":" + selectedMinute);
                            }
                        }

                    }
                }, hour, minute, true);
                tp.show();
            }
        });

        // Both default times come from this one Calendar, so start and end share the same minute.
        Calendar currentTime = getNextFiveMinuteSlot();
        if (currentTime.get(Calendar.HOUR_OF_DAY) < 10) {
            if (currentTime.get(Calendar.MINUTE) >= 10) {
                timeButtonIn.setText("0" + currentTime.get(Calendar.HOUR_OF_DAY) + ":" + currentTime.get(Calendar.MINUTE));
            } else {
                timeButtonIn.setText("0" + currentTime.get(Calendar.HOUR_OF_DAY) + ":0" + currentTime.get(Calendar.MINUTE));
            }
        } else {
            if (currentTime.get(Calendar.MINUTE) >= 10) {
                timeButtonIn.setText(currentTime.get(Calendar.HOUR_OF_DAY) + ":" + currentTime.get(Calendar.MINUTE));
            } else {
                timeButtonIn.setText(currentTime.get(Calendar.HOUR_OF_DAY) + ":0" + currentTime.get(Calendar.MINUTE));
            }
        }


        // The end is the start hour plus one with the same minute; from hour 23 the label reads
        // "24:" and the minute, which the default lenient SimpleDateFormat reads as 00 of the next
        // day.
        if ((currentTime.get(Calendar.HOUR_OF_DAY) + 1) < 10) {
            if (currentTime.get(Calendar.MINUTE) >= 10) {
                timeButtonOut.setText("0" + (currentTime.get(Calendar.HOUR_OF_DAY) + 1) + ":" + currentTime.get(Calendar.MINUTE));
            } else {
                timeButtonOut.setText("0" + (currentTime.get(Calendar.HOUR_OF_DAY) + 1) + ":0" + currentTime.get(Calendar.MINUTE));
            }
        } else {
            if (currentTime.get(Calendar.MINUTE) >= 10) {
                timeButtonOut.setText((currentTime.get(Calendar.HOUR_OF_DAY) + 1) + ":" + currentTime.get(Calendar.MINUTE));
            } else {
                timeButtonOut.setText((currentTime.get(Calendar.HOUR_OF_DAY) + 1) + ":0" + currentTime.get(Calendar.MINUTE));
            }
        }

        final Button confirmBookButton = (Button) dialog.findViewById(R.id.buttonContinue);
        confirmBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Joins the labels into "dd-MM-yyyy HH:mm" strings; the same strings go to
                // submitReservation, which converts them to UTC.
                String timeIn = buttonDataIn.getText().toString() + " " + timeButtonIn.getText().toString();
                String timeOut = buttonDataOut.getText().toString() + " " + timeButtonOut.getText().toString();

                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                try {
                    Date start = formatter.parse(timeIn);
                    Date stop = formatter.parse(timeOut);
                    // Equal start and end are refused with the end-before-start message.
                    if (start.before(stop)) {
                        submitReservation(timeIn, timeOut);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.fine_maggiore_inizio), Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                } catch (Exception ex) {
                    // A label that does not parse shows a generic parse error and nothing is sent.
                    Toast.makeText(getApplicationContext(), getString(R.string.error_parse_generic), Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Builds the slot booking dialog for selectedDate: the site defaults to the user's site, the
     * zone to that site's first zone, the date is fixed to the matching dayBookings entry and the
     * slot list shows only slots passing the group check. Access bookings ("site") skip the zone
     * and post directly; other types go through submitReservation.
     */
    private void showTimeSlotDialog() {
        zoneIndex=0;
        siteIndex =0;
        dialog = new Dialog(ELCAssetBookingListActivity.this);
        dialog.setContentView(R.layout.activity_elcsave_booking_time_slot);
        ((Button) dialog.findViewById(R.id.button_close_reservation)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        List<String> siteNames = new ArrayList<String>();
        for (Site site : sites) {
            siteNames.add(site.getName());
        }
        // Unlike the free-form dialog, the default here is the site flagged as the user's when one
        // exists.
        selectedSite = pickSite(false);

        final Button plantBtn = (Button) dialog.findViewById(R.id.button_show_plant);
        plantBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ELCAssetBookingListActivity.this, ELCZonePlantActivity.class);
                intent.putExtra("site", selectedZone);
                startActivity(intent);
            }
        });

        final Button siteBtn = (Button) dialog.findViewById(R.id.buttonShowSite);

        final Button zoneBtn = (Button) dialog.findViewById(R.id.buttonShowZone);
        zoneBtn.setOnClickListener(new ZoneSelectListener(this, zoneBtn));


        // Access bookings have no zone, so the zone and plan buttons are disabled and selectedZone
        // keeps whatever value it had before.
        if (assetType.equals("site")) {
            zoneBtn.setEnabled(false);
            plantBtn.setEnabled(false);
            zoneBtn.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.buttonshapedisable));

        } else {
            zoneBtn.setEnabled(true);
            plantBtn.setEnabled(true);
            selectedZone = selectedSite.getZones().get(0);
            zoneNames = new ArrayList<String>();
            for (Zone zone : selectedSite.getZones()) {
                zoneNames.add(zone.getName());
            }
        }
        // The site handler gets the names in the order of sites and both buttons to relabel.
        siteBtn.setOnClickListener(new SiteLoadListener(this, siteNames, siteBtn, zoneBtn));


        siteBtn.setText(selectedSite.getName());
        if (!assetType.equals("site"))
            zoneBtn.setText(selectedSite.getZones().get(0).getName());
        if (!canBook) {
            zoneBtn.setEnabled(false);
            zoneBtn.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.buttonshapedisable));
        }
        final Button buttonDataIn =  dialog.findViewById(R.id.buttonDataIn);
        // selectedDate's day must have an entry in dayBookings, because getBookingDate is read
        // right after and findBookingForDay returns null otherwise.
        selectedDay = findBookingForDay();
        final Button buttonDataOut = (Button) dialog.findViewById(R.id.buttonDataOut);
        buttonDataIn.setText(selectedDay.getBookingDate());

        ArrayList<String> slotLabels = new ArrayList<String>();
        availableSlots = new ArrayList<>();
        // Slots failing the group check are left out of both the labels and availableSlots, which
        // are filled in the same order.
        for (TimeSlot item : selectedDay.getTimeSlots()) {
            if (item.isGroupOk()){
                slotLabels.add(item.getStartTime() + "-" + item.getEndTime());
                availableSlots.add(item);
            }
        }
        // Default slot: the first usable one; if none is usable and bookingMode is 1, the day's
        // first slot even though it failed the check; otherwise selectedSlot and the slot label
        // keep their previous state.
        if (availableSlots.size() > 0) {
            selectedSlot = availableSlots.get(0);
            buttonDataOut.setText(selectedSlot.getStartTime() + "-" + selectedSlot.getEndTime());
        } else if (bookingMode == 1 && selectedDay.getTimeSlots().size() > 0) {
            selectedSlot = selectedDay.getTimeSlots().get(0);
            buttonDataOut.setText(selectedSlot.getStartTime() + "-" + selectedSlot.getEndTime());
        }

        buttonDataOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // containsZone false makes the chooser set selectedSlot instead of a zone.
                showZoneChooser(slotLabels, false, getResources().getString(R.string.select_incoming_fascia), new ResultCallback() {
                    @Override
                    public void onSuccess(String xmlSuccess) {
                        buttonDataOut.setText(selectedSlot.getStartTime() + "-" + selectedSlot.getEndTime());
                    }

                    @Override
                    public void onError(String xmlError) {

                    }
                });
            }
        });

        final Button confirmBookButton = (Button) dialog.findViewById(R.id.buttonContinue);
        confirmBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The booking date is joined with the slot times; confirm parses the result with
                // "dd/MM/yyyy HH:mm", so the booking date has to be in that day/month/year shape.
                String timeIn = selectedDay.getBookingDate() + " " + selectedSlot.getStartTime();
                String timeOut = selectedDay.getBookingDate() + " " + selectedSlot.getEndTime();
                if (assetType.equals("site")) {
                    // Access bookings post at once with the site's name and id and "-1", skipping
                    // the free-asset search, the start-before-end check and isValidPeriod.
                    postBooking(selectedSite.getName(), selectedSite.getId(), "-1", timeIn, timeOut);
                } else {

                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    try {
                        Date start = formatter.parse(timeIn);
                        Date stop = formatter.parse(timeOut);
                        if (start.before(stop)) {
                            submitReservation(timeIn, timeOut);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.fine_maggiore_inizio), Toast.LENGTH_LONG).show();
                                }
                            });

                        }
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), getString(R.string.error_parse_generic), Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }
                }


            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Returns the first dayBookings entry on the same day, month and year as selectedDate, or null
     * when there is none.
     */
    private BookingDay findBookingForDay(){
        BookingDay result=null;
        Calendar calendarReference = Calendar.getInstance();
        calendarReference.setTime(selectedDate);
        int i=0;
        while(i < dayBookings.size() && result==null){
            BookingDay item=dayBookings.get(i);
            Calendar calendarRule = Calendar.getInstance();
            calendarRule.setTime(item.getDate());
            if(calendarRule.get(Calendar.DAY_OF_MONTH) == calendarReference.get(Calendar.DAY_OF_MONTH) && calendarRule.get(Calendar.MONTH) == calendarReference.get(Calendar.MONTH) && calendarRule.get(Calendar.YEAR) == calendarReference.get(Calendar.YEAR)) {
                result= item;
            }
            i++;
        }
        return result;
    }

    /**
     * Single-choice site dialog: a tap sets selectedSite and siteIndex and resets zoneIndex at
     * once, before OK; cancel calls onError but leaves the tapped choice in place. OK calls
     * onSuccess with an empty string.
     */
    void showSiteChooser(List<String> siteNames, ResultCallback callback) {
        CharSequence[] nameList = siteNames.toArray(new CharSequence[siteNames.size()]);

        // Create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(ELCAssetBookingListActivity.this);
        builder.setTitle(getResources().getString(R.string.select_site));
        builder.setSingleChoiceItems(nameList, siteIndex,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Row indexes follow the order of sites, the order in which the caller built
                // siteNames.
                selectedSite = sites.get(which);
                siteIndex = which;
                zoneIndex=0;
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onSuccess("");
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.annulla_alert), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onError("");
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shared by the zone and slot choosers. containsZone true maps a tapped row to a zone of
     * selectedSite and sets zoneIndex; false maps it into availableSlots. The row highlighted at
     * open is zoneIndex in both cases, and as in the site chooser a tap takes effect before OK.
     */
    void showZoneChooser(List<String> zoneNames, boolean containsZone, String title, ResultCallback callback) {
        CharSequence[] nameList = zoneNames.toArray(new CharSequence[zoneNames.size()]);

        // Create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(ELCAssetBookingListActivity.this);
        builder.setTitle(title);
        builder.setSingleChoiceItems(nameList, zoneIndex,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (containsZone) {
                    // selectedSite has to be the site whose zone names were listed, or the row
                    // picks a zone of another site.
                    selectedZone = selectedSite.getZones().get(which);
                    zoneIndex = which;
                } else {
                    // The slot list shows only availableSlots, so the row indexes those
                    selectedSlot = availableSlots.get(which);
                }
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onSuccess("");
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.annulla_alert), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onError("");
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends plain text to the app with the given package, wrapped in a chooser whose title is the
     * text itself.
     */
    public void shareTextToApp(String packageName, String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.setPackage(packageName);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(shareIntent,text));
    }

    /**
     * Same pattern as showSiteChooser for the information site: a tap changes selectedSiteInfo and
     * siteInfoIndex and resets zoneInfoIndex. The negative button has an empty label.
     */
    private void showSiteInfoChooser(List<String> siteNames, ResultCallback callback) {
        CharSequence[] nameList = siteNames.toArray(new CharSequence[siteNames.size()]);

        // Create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(ELCAssetBookingListActivity.this);
        builder.setTitle(getResources().getString(R.string.select_site));
        builder.setSingleChoiceItems(nameList, siteInfoIndex,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedSiteInfo= siteInfos.get(which);
                siteInfoIndex = which;
                zoneInfoIndex=0;
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onSuccess("");
            }
        });

        builder.setNegativeButton("", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onError("");
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Zone chooser for the information site; the row index maps to selectedSiteInfo's zones in
     * order, with the same empty negative label.
     */
    private void showZoneInfoChooser(List<String> zoneNames, ResultCallback callback) {
        CharSequence[] nameList = zoneNames.toArray(new CharSequence[zoneNames.size()]);

        // Create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(ELCAssetBookingListActivity.this);
        builder.setTitle(getResources().getString(R.string.select_zone));
        builder.setSingleChoiceItems(nameList, zoneInfoIndex,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedZoneInfo = selectedSiteInfo.getZones().get(which);
                zoneInfoIndex=which;
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onSuccess("");
            }
        });

        builder.setNegativeButton("", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onError("");
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Posts a booking. The arguments reach postUserBooking as zone first, then site. Local times
     * are converted to UTC with the pattern of the dialog that produced them: "dd/MM/yyyy HH:mm"
     * from the slot dialog (dayBookings non-empty), "dd-MM-yyyy HH:mm" otherwise. The first
     * argument is used as the label of the device calendar event.
     */
    void postBooking(String type, String site, String zone, String startDate, String endDate) {
        String localFormat = "dd-MM-yyyy HH:mm";
        if (dayBookings!= null &&  dayBookings.size()>0)
            localFormat = "dd/MM/yyyy HH:mm";

        String startUtc = DateZoneConverter.localToUtc(startDate, localFormat);
        String endUtc = DateZoneConverter.localToUtc(endDate, localFormat);

        // Sent with the bookingMode as last set before this call.
        ApiService.getInstance().postUserBooking(zone, site, startUtc, endUtc, assetType, Session.getInstance().getUserId(),bookingMode, new ResultCallback() {
            @Override
            public void onSuccess(String xmlResponse) {
                Log.v("de", "de");
                writeLog("Post reservation: " + xmlResponse + " " );
                try {

                    ResponseParser parser = new ResponseParser();
                    String id = parser.parseResult(xmlResponse);
                    // A reply whose parsed result is a whole number is taken as the new booking
                    // id; anything else throws NumberFormatException and lands in the catch, which
                    // maps the reply to a message.
                    int bookingId = Integer.parseInt(id);
                    // The device calendar event gets the zone name only when a zone is selected,
                    // and it uses the local start and end strings rather than the UTC ones.
                    if(selectedZone!=null)
                        addReservationToCalendar(type, assetType, selectedSite.getName(), selectedZone.getName(), startDate, endDate);
                    else
                        addReservationToCalendar(type, assetType, selectedSite.getName(), "", startDate, endDate);

                    // Closes the booking dialog held in the dialog field before a follow-up dialog
                    // takes that field over.
                    dialog.dismiss();

                    // Refreshes bookings, rules and month so the new booking shows on the
                    // calendar.
                    loadBookings(null);
                    // The follow-up depends on the type: an invite dialog for rooms, a stops
                    // dialog for cars, and for the rest a sound and the share offer.
                    if(assetType.equals("room"))
                        showEmailDialog(bookingId);
                    else if(assetType.equals("car")){
                        showStopsDialog(bookingId, type,assetType, selectedSite.getName(), selectedZone.getName(), startDate, endDate);
                    } else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                playWarning(3);
                            }
                        });
                        shareAfterSubmit(id);
                    }
                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reply codes are tested in order and the first one found wins, so a
                            // reply containing both "KO_THRESHOLD" and "FULL" shows the threshold
                            // message. An unknown reply gets the generic server error without a
                            // sound.
                            if (xmlResponse.contains("KO_VISIT")) {
                                playWarning(4);
                                Toast.makeText(getApplicationContext(), getString(R.string.no_visit_found), Toast.LENGTH_LONG).show();
                            } else if (xmlResponse.contains("KO_THRESHOLD")) {
                                playWarning(4);
                                Toast.makeText(getApplicationContext(), getString(R.string.ko_threshold), Toast.LENGTH_LONG).show();
                            } else if (xmlResponse.contains("KO_SITEGROUP")) {
                                playWarning(4);
                                Toast.makeText(getApplicationContext(), getString(R.string.ko_sitegroup), Toast.LENGTH_LONG).show();
                            } else if (xmlResponse.contains("KO_TIMEPROFILE")) {
                                playWarning(4);
                                Toast.makeText(getApplicationContext(), getString(R.string.ko_timeprofile), Toast.LENGTH_LONG).show();
                            } else if (xmlResponse.contains("FULL")) {
                                playWarning(4);
                                Toast.makeText(getApplicationContext(), getString(R.string.asset_already_booked), Toast.LENGTH_LONG).show();
                            } else if (xmlResponse.contains("KO_USER_DISABLED")) {
                                playWarning(4);
                                Toast.makeText(getApplicationContext(), getString(R.string.user_disable), Toast.LENGTH_LONG).show();
                            } else if (xmlResponse.contains("NO_DOUBLE_VERIFICATION")) {
                                playWarning(4);
                                Toast.makeText(getApplicationContext(), getString(R.string.user_not_verified), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    });


                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(String xmlError) {
                // The warning sound is posted to the UI thread while the toast is shown directly.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playWarning(4);
                    }
                });

                Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
            }
        }, this);
    }

    /**
     * Builds shareText from selectedBooking and offers it to two apps by package name or by
     * e-mail. Each "yyyy-MM-dd'T'HH:mm:ss" value is split at its "T" into a date part and a time
     * part. The first five types are matched on assetType and the rest on the booking's own asset
     * type; when none matches, shareText keeps its last value. Any exception, such as a null
     * selectedBooking, is printed and no dialog appears.
     */
    private void shareBookingDetails(){
        try{
            String startDate = selectedBooking.getStartDate().substring(0, selectedBooking.getStartDate().indexOf("T"));

            String startTime = selectedBooking.getStartDate().substring(selectedBooking.getStartDate().indexOf("T") + 1);

            String endTime = selectedBooking.getEndDate().substring(selectedBooking.getEndDate().indexOf("T") + 1);

            String endDate = selectedBooking.getEndDate().substring(0, selectedBooking.getStartDate().indexOf("T"));
            if(assetType.equals("room"))
                shareText = String.format(getResources().getString(R.string.bookingAssettRoomSms), selectedBooking.getGateDescription(),selectedBooking.getSite() + " " +selectedBooking.getZone(), startDate + " " + startTime, endDate + " " + endTime);
            else if(assetType.equals("parking"))
                shareText = String.format(getResources().getString(R.string.bookingAssettParkingSms), selectedBooking.getGateDescription(),selectedBooking.getSite() + " " +selectedBooking.getZone(), startDate + " " + startTime, endDate + " " + endTime);
            else if(assetType.equals("desk"))
                shareText = String.format(getResources().getString(R.string.bookingAssettDeskSms), selectedBooking.getGateDescription(),selectedBooking.getSite() + " " +selectedBooking.getZone(), startDate + " " + startTime, endDate + " " + endTime);
            else if(assetType.equals("locker"))
                shareText = String.format(getResources().getString(R.string.bookingAssettLockerSms), selectedBooking.getGateDescription(),selectedBooking.getSite() + " " +selectedBooking.getZone(), startDate + " " + startTime, endDate + " " + endTime);
            else if(assetType.equals("car"))
                shareText = String.format(getResources().getString(R.string.bookingAssettSharingSms), selectedBooking.getGateDescription(),selectedBooking.getSite() + " " +selectedBooking.getZone(), startDate + " " + startTime, endDate + " " + endTime);
            else if(selectedBooking.getAssetType().equals("mensa"))
                shareText = String.format(getResources().getString(R.string.bookingAssettCanteenSms), selectedBooking.getGateDescription(),selectedBooking.getSite() + " " +selectedBooking.getZone(), startDate + " " + startTime, endDate + " " + endTime);
            else if(selectedBooking.getAssetType().equals("site"))
                shareText = String.format(getResources().getString(R.string.bookingAssettAccessSms), selectedBooking.getSite() + " ", startDate + " " + startTime, endDate + " " + endTime);
            else if(selectedBooking.getAssetType().equals("guestReservation"))
                shareText = String.format(getResources().getString(R.string.bookingAssettGuestReservationSms), selectedBooking.getGateDescription(),selectedBooking.getSite() + " " +selectedBooking.getZone(), startDate + " " + startTime, endDate + " " + endTime);



            // The returned label is compared with the same resources that built the buttons; every
            // option uses shareText as just built.
            AlertDialogs.showThreeButtonDialog(new ChoiceCallback() {
                @Override
                public void onChoice(String choice) {

                }

                @Override
                public void onChoices(String[] choices) {
                    // Each app option targets one fixed package name through shareTextToApp.
                    if (choices[0].equals(getResources().getString(R.string.whatsapp))) {
                        shareTextToApp("com.whatsapp",shareText);
                    } else if (choices[0].equals(getResources().getString(R.string.telegram))) {
                        shareTextToApp("org.telegram.messenger",shareText);
                    }else if (choices[0].equals(getResources().getString(R.string.email))) {
                        showEmailDialog(shareText);
                    }
                }
            }, ELCAssetBookingListActivity.this, getResources().getString(R.string.share), getResources().getString(R.string.share_on_social), getResources().getString(R.string.whatsapp), getResources().getString(R.string.telegram), getResources().getString(R.string.email));
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Offers to share the booking just made, as the user's bookings list it once it is read again
     * (local "date'T'time" dates, site and zone names).
     */
    private void shareAfterSubmit(String bookingId) {
        ApiService.getInstance().getUserBookings(Session.getInstance().getUserId(), assetType, new ResultCallback() {
            @Override
            public void onSuccess(String xmlResponse) {
                selectedBooking = null;
                // If several bookings carry the id the last one wins; with none, selectedBooking
                // stays null and shareBookingDetails ends in its catch without a dialog.
                for (AssetBooking booking : new ResponseParser().parseBookings(xmlResponse, assetType)) {
                    if (bookingId.equals(booking.getBookingId()))
                        selectedBooking = booking;
                }
                shareBookingDetails();
            }

            @Override
            public void onError(String xmlError) {
            }
        }, ELCAssetBookingListActivity.this);
    }

    /**
     * Lists bookingsForDay as four-line texts and, on a pick, offers actions by type: rooms get
     * delete, meeting or share, cars get delete, detail or share, and other types get delete or
     * share.
     */
    private void showBookingOperations() {
        ArrayList<String> descriptions = new ArrayList<>();
        for (int i = 0; i < bookingsForDay.size(); i++) {
            AssetBooking gate = bookingsForDay.get(i);
            String startDate = gate.getStartDate().substring(0, gate.getStartDate().indexOf("T"));
            String startTime = gate.getStartDate().substring(gate.getStartDate().indexOf("T") + 1);

            String endTime = gate.getEndDate().substring(gate.getEndDate().indexOf("T") + 1);
            String endDate = gate.getEndDate().substring(0, gate.getStartDate().indexOf("T"));

            // Lines are gate, site-zone, start and end, each date and time joined with "-"; the
            // pick below is matched on the first three lines.
            descriptions.add(gate.getGateDescription() + "\n" + gate.getSite() + "-" + gate.getZone() + "\n" + startDate + "-" + startTime + "\n" + endDate + "-" + endTime);
        }


        ItemDialog.create(this, descriptions, new ItemDialog.ItemListener() {
            @Override
            public void onItemSelected(String item) {
                selectedBooking = null;
                int i = 0;
                // Matching on text means two bookings with the same gate, site, zone and start
                // resolve to the first one in the list.
                while (selectedBooking == null && i < bookingsForDay.size()) {
                    AssetBooking gate = bookingsForDay.get(i);
                    String startDateCopy = gate.getStartDate().substring(0, gate.getStartDate().indexOf("T"));
                    String startTimeCopy = gate.getStartDate().substring(gate.getStartDate().indexOf("T") + 1);
                    if (item.contains(gate.getGateDescription() + "\n" + gate.getSite() + "-" + gate.getZone() + "\n" + startDateCopy + "-" + startTimeCopy)) {
                        selectedBooking = gate;
                    }
                    i++;
                }
                if(assetType.equals("room")){
                    ChoiceCallback choiceCallback = new ChoiceCallback() {
                        @Override
                        public void onChoice(String choice) {

                        }

                        @Override
                        public void onChoices(String[] choices) {
                            if (choices[0].equals(getResources().getString(R.string.delete))) {
                                // The delete is sent only when isDateNotToday accepts the start;
                                // otherwise a toast says the booking cannot be deleted.
                                if(isDateNotToday(selectedBooking.getStartDate())){
                                    ApiService.getInstance().deleteUserBooking(selectedBooking.getBookingId(), new ResultCallback() {
                                        @Override
                                        public void onSuccess(String xmlString) {
                                            // After the server confirms, device calendar events
                                            // with the same fields are removed and everything
                                            // reloads.
                                            deleteReservationEvents(selectedBooking.getGateDescription(), selectedBooking.getAssetType(), selectedBooking.getSite(), selectedBooking.getZone(), selectedBooking.getStartDate(), selectedBooking.getEndDate());
                                            loadBookings(null);
                                        }

                                        @Override
                                        public void onError(String errorXml) {
                                            Log.v("dede", "dede");
                                            Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                        }
                                    }, ELCAssetBookingListActivity.this);
                                }else{
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_delete_booking), Toast.LENGTH_LONG).show();
                                }
                            } else if(choices[0].equals(getResources().getString(R.string.meeting))){
                                // false with -1 loads the existing meeting of selectedBooking; the
                                // id argument is not used on that path.
                                startMeeting(false, -1);
                            } else {
                                 // Any other label, here the share button, shares the booking.
                                 shareBookingDetails();
                            }

                        }
                    };
                    AlertDialogs.showThreeButtonDialog(choiceCallback, ELCAssetBookingListActivity.this, getResources().getString(R.string.title_attention), getResources().getString(R.string.book_add_meeting_delete), getResources().getString(R.string.delete), getResources().getString(R.string.meeting), getResources().getString(R.string.share));
                }else if(assetType.equals("car")){
                    AlertDialogs.showThreeButtonDialog(new ChoiceCallback() {
                        @Override
                        public void onChoice(String choice) {

                        }

                        @Override
                        public void onChoices(String[] choices) {
                            if (choices[0].equals(getResources().getString(R.string.delete))) {
                                if(isDateNotToday(selectedBooking.getStartDate())){
                                    ApiService.getInstance().deleteUserBooking(selectedBooking.getBookingId(), new ResultCallback() {
                                        @Override
                                        public void onSuccess(String xmlString) {
                                            deleteReservationEvents(selectedBooking.getGateDescription(), selectedBooking.getAssetType(), selectedBooking.getSite(), selectedBooking.getZone(), selectedBooking.getStartDate(), selectedBooking.getEndDate());
                                            loadBookings(null);
                                        }

                                        @Override
                                        public void onError(String errorXml) {
                                            Log.v("dede", "dede");
                                            Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                        }
                                    }, ELCAssetBookingListActivity.this);
                                }else{
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_delete_booking), Toast.LENGTH_LONG).show();
                                }
                            } else if(choices[0].equals(getResources().getString(R.string.book_detail))){
                                // The detail screen gets only the booking id string.
                                openCarBookingDetail(selectedBooking.getBookingId());
                            } else {
                                shareBookingDetails();
                            }
                        }
                    }, ELCAssetBookingListActivity.this, getResources().getString(R.string.title_attention), getResources().getString(R.string.book_delete_start), getResources().getString(R.string.delete), getResources().getString(R.string.book_detail), getResources().getString(R.string.share));
                }else{
                    // For other types the third button has an empty label, and only delete and
                    // share act.
                    AlertDialogs.showThreeButtonDialog(new ChoiceCallback() {
                         @Override
                         public void onChoice(String choice) {

                         }

                         @Override
                         public void onChoices(String[] choices) {
                             if (choices[0].equals(getResources().getString(R.string.delete))) {
                                 if(isDateNotToday(selectedBooking.getStartDate())){
                                     ApiService.getInstance().deleteUserBooking(selectedBooking.getBookingId(), new ResultCallback() {
                                         @Override
                                         public void onSuccess(String xmlString) {
                                             deleteReservationEvents(selectedBooking.getGateDescription(), selectedBooking.getAssetType(), selectedBooking.getSite(), selectedBooking.getZone(), selectedBooking.getStartDate(), selectedBooking.getEndDate());
                                             loadBookings(null);
                                         }

                                         @Override
                                         public void onError(String errorXml) {
                                             Log.v("dede", "dede");
                                             Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                         }
                                     }, ELCAssetBookingListActivity.this);
                                 }else{
                                     Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_delete_booking), Toast.LENGTH_LONG).show();
                                 }
                             } else if(choices[0].equals(getResources().getString(R.string.share))){
                                 shareBookingDetails();
                             }
                         }
                     }, ELCAssetBookingListActivity.this, getResources().getString(R.string.title_attention), getResources().getString(R.string.book_delete_share), getResources().getString(R.string.delete), getResources().getString(R.string.share), "");
                }

            }
        }).show();
    }

    /**
     * Opens the car booking detail screen with the id under "bookingId".
     */
    private void openCarBookingDetail(String bookingId) {
        Intent intent = new Intent(ELCAssetBookingListActivity.this, ELCCarBookingDetailActivity.class);
        intent.putExtra("bookingId", bookingId);
        startActivity(intent);
    }

    /**
     * With create true it asks for confirmation and then opens the invite dialog for bookingId.
     * With false it loads the meeting of selectedBooking: a reply containing "KO" means there is
     * none, otherwise its addresses replace emails and meetingInfo pre-fills the details dialog
     * that follows the invite dialog.
     */
    private void startMeeting(boolean create, final int bookingId) {
        if (create) {
            AlertDialogs.showConfirmDialog(new ChoiceCallback() {
                @Override
                public void onChoice(String choice) {

                }

                @Override
                public void onChoices(String[] choices) {
                    showEmailDialog(bookingId);
                }
            }, ELCAssetBookingListActivity.this, getResources().getString(R.string.title_attention), getResources().getString(R.string.create_meeting));
        } else {
            ApiService.getInstance().getBookingMeetingInformations(selectedBooking.getBookingId(), new ResultCallback() {
                @Override
                public void onSuccess(String xmlResponse) {
                    if (!xmlResponse.contains("KO")) {
                        meetingInfo = new ResponseParser().parseUser(xmlResponse);
                        // emails is replaced, not merged, so addresses typed for an earlier invite
                        // are dropped here.
                        emails = meetingInfo.getEmailAddresses();
                        showEmailDialog(Integer.parseInt(selectedBooking.getBookingId()));
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_meeting_organized), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(String xmlError) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                }
            }, ELCAssetBookingListActivity.this);
        }
    }

    /**
     * Only request 234, from requestContactsPermission, is handled: a grant opens the picker and a
     * refusal does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 234:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openContactPicker();
                }
                return;
        }
    }

    /**
     * Asks the server whether the user may book on selectedDate, sent as a zero-padded
     * "dd-MM-yyyy" string, so day 5 of month 3 gives "05-03-" and the year. A reply containing
     * lowercase "true" goes on to submitBooking, and a failed request goes on too; only a reply
     * without it blocks, with a toast.
     */
    private void checkReservationAllowed() {
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTime(selectedDate);

        String startDate = "";
        if(currentTime.get(Calendar.DAY_OF_MONTH)<10)
            startDate=startDate+"0" + currentTime.get(Calendar.DAY_OF_MONTH) + "-";
        else
            startDate=startDate + (currentTime.get(Calendar.DAY_OF_MONTH)) + "-";

        if(currentTime.get(Calendar.MONTH)+1<10)
            startDate=startDate+"0" + (currentTime.get(Calendar.MONTH)+1) + "-";
        else
            startDate=startDate + (currentTime.get(Calendar.MONTH)+1) + "-";

        startDate=startDate + currentTime.get(Calendar.YEAR);

        ApiService.getInstance().canUserMakeReservation(Session.getInstance().getUserId(),assetType, startDate,new ResultCallback(){
            @Override
            public void onSuccess(String xmlResponse){
                if(xmlResponse.contains("true")) {
                    submitBooking();
                } else{
                    Toast.makeText(getApplicationContext(), getString(R.string.unable_make_booking), Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onError(String xmlError){
                submitBooking();
            }
        },ELCAssetBookingListActivity.this);

    }

    /**
     * Opens the contact picker at once when READ_CONTACTS is granted. Otherwise it requests the
     * permission with code 234, also after a refusal, so onRequestPermissionsResult can open the
     * picker.
     */
    private void requestContactsPermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        234);
            } else {
                // Refused before: asked again, so the picker can still open once it is granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 234);
            }
        } else
            openContactPicker();
    }

    /**
     * Request code 123 is the one onActivityResult checks.
     */
    private void openContactPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, 123);
    }

    /**
     * Reads the e-mail addresses of the picked contact and adds the last one returned to the
     * invite list; a contact without e-mail shows a toast. emailAdapter exists by then, because
     * the picker is opened only from the invite dialog.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (reqCode == 123 && resultCode == RESULT_OK) {

            Uri contactData = data.getData();
            Cursor c = getContentResolver().query(contactData, null,
                    null, null, null);
            // Only the first row of the picked contact is read; a cursor with no rows adds nothing
            // and shows no message.
            if (c.moveToFirst()) {

                String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

                // Looks up the e-mail rows by the contact's _ID.
                Cursor emailCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                String email = "";
                while (emailCursor.moveToNext()) {
                    email = emailCursor.getString(
                            emailCursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Email.DATA1));
                }
                emailCursor.close();
                // An empty result means no e-mail row was found for the contact.
                if (!email.isEmpty()) {
                    emails.add(email);
                    emailAdapter.setContacts(emails);
                    emailAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_email_found), Toast.LENGTH_LONG).show();
                }
            }
            c.close();
        }
    }

    /**
     * canBookOnSelectedDate decides whether a booking may start on selectedDate. Its isDateBookable call
     * also sets bookingMode for that date, right before the site requests that send it. If the
     * month has availability data the slot flow runs; otherwise the free-form flow runs.
     */
    private void submitBooking() {
        if (canBookOnSelectedDate()) {
            if(dayBookings!= null &&  dayBookings.size()>0)
                loadBookingsOrShow();
            else
                loadZonesAndShow();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.unable_make_reservation), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Invite dialog for bookingId: addresses are added by typing, then Enter, Done or the add
     * button, or from contacts; a tapped row is removed after a confirmation, and Continue opens
     * showMeetingDetailsDialog. It works on the shared emails list, so addresses remain from an
     * earlier invite until a meeting post succeeds.
     */
    private void showEmailDialog(final int bookingId){
        dialog = new Dialog(ELCAssetBookingListActivity.this);
        dialog.setContentView(R.layout.activity_add_email_booking);

        final EditText searchView = (EditText)dialog.findViewById(R.id.email_text_view);
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter from a hardware key or the Done action adds the address; returning false
                // lets the input method handle the event as usual.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {

                    // Same check as the add button: non-empty and accepted by isValidEmail.
                    if(!searchView.getText().toString().isEmpty() && ELCBaseActivity.isValidEmail(searchView.getText().toString())) {
                        emails.add(searchView.getText().toString());
                        emailAdapter.setContacts(emails);
                        emailAdapter.notifyDataSetChanged();
                        searchView.setText("");
                    }else{
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_email_insert), Toast.LENGTH_LONG).show();
                    }
                }
                return false;
            }
        });


        emailList =  (ListView) dialog.findViewById(R.id.emaillistview);

        // The adapter exists from here on, which onActivityResult relies on when it adds a picked
        // address.
        emailAdapter = new ContactListAdapter(getApplicationContext(), emails);
        emailList.setAdapter(emailAdapter);

        emailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        ELCAssetBookingListActivity.this);

                // Setting Dialog Title
                alertDialog.setTitle(getString(R.string.title_attention));

                // Setting Dialog Message
                alertDialog.setMessage(getString(R.string.delete_email));

                alertDialog.setNegativeButton(getString(R.string.annulla_alert), null);

                alertDialog.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        // Removes by the position captured when the row was tapped.
                        emails.remove(position);
                        emailAdapter.notifyDataSetChanged();
                    }
                });

                // Showing Alert Message
                alertDialog.show();
            }
        });

        dialog.findViewById(R.id.buttonOpenBook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestContactsPermission();
            }
        });

        dialog.findViewById(R.id.buttonAddEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!searchView.getText().toString().isEmpty() && ELCBaseActivity.isValidEmail(searchView.getText().toString())) {
                    emails.add(searchView.getText().toString());
                    emailAdapter.setContacts(emails);
                    emailAdapter.notifyDataSetChanged();
                    searchView.setText("");
                }else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_email_insert), Toast.LENGTH_LONG).show();
                }
            }
        });

        dialog.findViewById(R.id.buttonContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, because showMeetingDetailsDialog puts its own dialog into the
                // same field.
                dialog.dismiss();
                showMeetingDetailsDialog(bookingId);
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Route dialog for a new car booking. It cannot be cancelled, so the user leaves it by sending
     * the route or by cancelling the reservation. The booking details passed in are handed to
     * DeleteBookingListener for the cancel button.
     */
    private void showStopsDialog(final int bookingId,String siteName, String typeName, String site, String zone, String startDate, String endDate){
        dialog = new Dialog(ELCAssetBookingListActivity.this);
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.activity_add_stops_booking);

        EditText startText = (EditText) dialog.findViewById(R.id.start_text_view);

        EditText stopText = (EditText) dialog.findViewById(R.id.stop_text_view);

        final EditText intermediateText = (EditText) dialog.findViewById(R.id.intermediate_text_view);

        intermediateText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    // Empty text is ignored, so no blank stop is added.
                    if (!intermediateText.getText().toString().isEmpty()) {
                        stops.add(intermediateText.getText().toString());
                        stopsAdapter.setNames(stops);
                        stopsAdapter.notifyDataSetChanged();
                        intermediateText.setText("");
                    }

                }
                return false;
            }
        });


        dialog.findViewById(R.id.buttonOpenBook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!intermediateText.getText().toString().isEmpty()) {
                    stops.add(intermediateText.getText().toString());
                    stopsAdapter.setNames(stops);
                    stopsAdapter.notifyDataSetChanged();
                    intermediateText.setText("");
                }
            }
        });

        // The cancel button gets the dates, id, names, site and zone of this booking.
        dialog.findViewById(R.id.cancelReservation).setOnClickListener(new DeleteBookingListener(this, startDate, bookingId, endDate, siteName, typeName, site, zone));
         dialog.findViewById(R.id.buttonStopsContinue).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                // Start and end are required; intermediate stops are optional and sent as the
                // current stops list.
                if (!startText.getText().toString().isEmpty() && !stopText.getText().toString().isEmpty()) {
                    ApiService.getInstance().updateBookingRouteFromSemplify(String.valueOf(bookingId), startText.getText().toString(), stopText.getText().toString(), stops,new ResultCallback() {
                        @Override
                        public void onSuccess(String xmlResponse) {
                            // Only a reply containing "OK" closes the dialog; otherwise it stays
                            // open for another try.
                            if (xmlResponse.contains("OK")) {
                                dialog.dismiss();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.post_stops_ok), Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.post_stops_ko), Toast.LENGTH_LONG).show();
                            }

                        }

                        @Override
                        public void onError(String xmlError) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        }
                    }, ELCAssetBookingListActivity.this);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.post_stops_info_to_server_alert), Toast.LENGTH_LONG).show();
                }
            }
        });

        stopsList =  (ListView) dialog.findViewById(R.id.stopslistview);
        // A fresh list each time; the listeners above read stops and stopsAdapter when clicked, so
        // they already see these new objects.
        stops = new ArrayList<String>();
        stopsAdapter = new StopListAdapter(getApplicationContext(), stops, null);
        stopsList.setAdapter(stopsAdapter);
        stopsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        ELCAssetBookingListActivity.this);

                // Setting Dialog Title
                alertDialog.setTitle(getString(R.string.title_attention));

                // Setting Dialog Message
                alertDialog.setMessage(getString(R.string.delete_stop));

                alertDialog.setNegativeButton(getString(R.string.annulla_alert), null);

                alertDialog.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        stops.remove(position);
                        stopsAdapter.notifyDataSetChanged();
                    }
                });

                // Showing Alert Message
                alertDialog.show();

            }
        });


        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Access bookings ("site") load every site through getSitesList and always use the slot dialog.
     * All other types take the loadZonesAndShow path.
     */
    private void loadBookingsOrShow() {
        if(assetType.equals("site")){
            // Access sites come from getSitesList with bookingMode and are parsed with
            // parseAllGates, not with the filtered parser used for other types.
            ApiService.getInstance().getSitesList(Session.getInstance().getUserId(), bookingMode,new ResultCallback() {
                @Override
                public void onSuccess(String xmlResponse) {
                    Log.v("ded", "ded");

                    sites = new ResponseParser().parseAllGates(xmlResponse);
                    if (sites != null && sites.size() > 0) {

                        showTimeSlotDialog();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_sites_found), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(String xmlError) {
                    Log.v("de", "de");
                }
            }, ELCAssetBookingListActivity.this);
        }else{
            loadZonesAndShow();
        }
    }

    /**
     * Asks for a meeting title and description and posts them with the invite addresses for
     * bookingId. A reply containing "OK" clears emails and meetingInfo so the next invite starts
     * empty; the dialog closes on any reply, and a failed request only logs.
     */
    private void showMeetingDetailsDialog(final int bookingId) {
        dialog = new Dialog(ELCAssetBookingListActivity.this);
        dialog.setContentView(R.layout.activity_add_title_description_booking);

        final EditText titleText = (EditText) dialog.findViewById(R.id.title_text_view);

        final EditText descriptionText = (EditText) dialog.findViewById(R.id.description_text_view);
        dialog.findViewById(R.id.buttonAddTAD).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are required before anything is sent.
                if (!titleText.getText().toString().isEmpty() && !descriptionText.getText().toString().isEmpty()) {
                    ApiService.getInstance().postBookingMeetingInformations(String.valueOf(bookingId), titleText.getText().toString(), descriptionText.getText().toString(), emails, new ResultCallback() {
                        @Override
                        public void onSuccess(String xmlResponse) {
                            dialog.dismiss();
                            if (xmlResponse.contains("OK")) {
                                emails = new ArrayList<>();
                                meetingInfo = null;
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.meeting_completed), Toast.LENGTH_LONG).show();

                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(String xmlError) {
                            Log.v("de", "dee");
                        }
                    }, ELCAssetBookingListActivity.this);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.complete_all_field), Toast.LENGTH_LONG).show();
                }

            }
        });
        // Pre-filled when editing a meeting loaded by startMeeting.
        if (meetingInfo != null) {
            titleText.setText(meetingInfo.getTitle());
            descriptionText.setText(meetingInfo.getDescription());
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Converts the local strings to UTC and, if isValidPeriod accepts them, either searches free
     * assets for the selected site and zone when canBook is true or posts a booking by site alone
     * when it is false.
     */
    private void submitReservation(String timeIn, String timeOut){
        String startUtc = DateZoneConverter.localToUtc(timeIn, "dd-MM-yyyy HH:mm");
        String endUtc = DateZoneConverter.localToUtc(timeOut, "dd-MM-yyyy HH:mm");
        // The free-form dialog produces "dd-MM-yyyy" strings and the slot dialog "dd/MM/yyyy"
        // ones; an empty result from the first pattern switches to the second, so strings from
        // either dialog convert.
        if(startUtc.isEmpty())
            startUtc = DateZoneConverter.localToUtc(timeIn, "dd/MM/yyyy HH:mm");
        if(endUtc.isEmpty())
            endUtc = DateZoneConverter.localToUtc(timeOut, "dd/MM/yyyy HH:mm");
        final String startUtcFinal = startUtc;
        final String endUtcFinal = endUtc;
        // A false result shows the no-past-reservation message and sends nothing.
        if(isValidPeriod(timeIn, timeOut)) {
            if(canBook) {
                // Sends the ids of selectedSite and selectedZone as chosen in the dialog that
                // called here.
                ApiService.getInstance().getBookingsFreeAssets(selectedSite.getId(), selectedZone.getId(), startUtc, endUtc, assetType, Session.getInstance().getUserId(), bookingMode,new ResultCallback() {
                    @Override
                    public void onSuccess(String xmlResponse) {
                        searchAssets = new ResponseParser().parseGates(xmlResponse);
                        if (searchAssets != null && searchAssets.size() > 0) {
                            // A non-empty list opens the asset dialog with the local start and end
                            // strings.
                            showZonePlant(timeIn, timeOut);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            playWarning(4);
                                        }
                                    });
                                    // Codes are tested in order as in postBooking;
                                    // "ASSET_TYPE_ERROR" shares the already-booked message, and an
                                    // unknown reply means no free asset.
                                    if (xmlResponse.contains("KO_VISIT")) {
                                        playWarning(4);
                                        Toast.makeText(getApplicationContext(), getString(R.string.no_visit_found), Toast.LENGTH_LONG).show();
                                    } else if (xmlResponse.contains("KO_THRESHOLD")) {
                                        playWarning(4);
                                        Toast.makeText(getApplicationContext(), getString(R.string.ko_threshold), Toast.LENGTH_LONG).show();
                                    } else if (xmlResponse.contains("KO_SITEGROUP")) {
                                        playWarning(4);
                                        Toast.makeText(getApplicationContext(), getString(R.string.ko_sitegroup), Toast.LENGTH_LONG).show();
                                    } else if (xmlResponse.contains("KO_TIMEPROFILE")) {
                                        playWarning(4);
                                        Toast.makeText(getApplicationContext(), getString(R.string.ko_timeprofile), Toast.LENGTH_LONG).show();
                                    } else if (xmlResponse.contains("FULL")) {
                                        playWarning(4);
                                        Toast.makeText(getApplicationContext(), getString(R.string.asset_already_booked), Toast.LENGTH_LONG).show();
                                    } else if (xmlResponse.contains("KO_USER_DISABLED")) {
                                        playWarning(4);
                                        Toast.makeText(getApplicationContext(), getString(R.string.user_disable), Toast.LENGTH_LONG).show();
                                    } else if (xmlResponse.contains("NO_DOUBLE_VERIFICATION")) {
                                        playWarning(4);
                                        Toast.makeText(getApplicationContext(), getString(R.string.user_not_verified), Toast.LENGTH_LONG).show();
                                    } else if (xmlResponse.contains("ASSET_TYPE_ERROR")) {
                                        playWarning(4);
                                        Toast.makeText(getApplicationContext(), getString(R.string.asset_already_booked), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.no_free_asset), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String xmlError) {
                        Log.v("dee", "ded");
                        Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                    }
                }, ELCAssetBookingListActivity.this);
            }else {
                // Only the site id is sent; the zone name for the calendar event and the
                // follow-ups comes from the parsed reply.
                ApiService.getInstance().postUserBookingWithoutChoice(selectedSite.getId(), startUtc, endUtc, assetType, Session.getInstance().getUserId(), bookingMode, new ResultCallback() {
                    @Override
                    public void onSuccess(String xmlResponse) {
                                Log.v("de", "de");
                                writeLog("Post reservation: " + xmlResponse + " ");
                                try {
                                    // parseBooking gets the UTC times and the site name; a result
                                    // with a booking id counts as booked.
                                    AssetBooking item = new ResponseParser().parseBooking(xmlResponse, startUtcFinal, endUtcFinal, selectedSite.getName(), assetType);
                                    if (item != null && item.getBookingId() != null) {
                                        // The device calendar event uses the local times while the
                                        // server got UTC.
                                        addReservationToCalendar(item.getGateDescription(), assetType, selectedSite.getName(), item.getZone(), timeIn, timeOut);

                                        dialog.dismiss();
                                        loadBookings(null);
                                        if(assetType.equals("room")) {
                                            showEmailDialog(Integer.valueOf(item.getBookingId()));
                                        } else if(assetType.equals("car")){
                                            showStopsDialog(Integer.valueOf(item.getBookingId()),item.getGateDescription(), assetType, selectedSite.getName(), item.getZone(), timeIn, timeOut);
                                        } else{
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playWarning(3);
                                                }
                                            });

                                            shareAfterSubmit(item.getBookingId());

                                        }
                                    }else {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Same order as postBooking, plus
                                                // "KO_NO_RESERVATION" and "KO_NO_ZONE", which both
                                                // show the no-reservation message; the catch below
                                                // does not test those two and falls back to the
                                                // generic error for them.
                                                if(xmlResponse.contains("KO_VISIT")){
                                                    playWarning(4);
                                                    Toast.makeText(getApplicationContext(), getString(R.string.no_visit_found), Toast.LENGTH_LONG).show();
                                                }else if(xmlResponse.contains("KO_THRESHOLD")){
                                                    playWarning(4);
                                                    Toast.makeText(getApplicationContext(), getString(R.string.ko_threshold), Toast.LENGTH_LONG).show();
                                                }else if(xmlResponse.contains("KO_SITEGROUP")){
                                                    playWarning(4);
                                                    Toast.makeText(getApplicationContext(), getString(R.string.ko_sitegroup), Toast.LENGTH_LONG).show();
                                                }else if(xmlResponse.contains("KO_TIMEPROFILE")){
                                                    playWarning(4);
                                                    Toast.makeText(getApplicationContext(), getString(R.string.ko_timeprofile), Toast.LENGTH_LONG).show();
                                                }else if(xmlResponse.contains("FULL")){
                                                    playWarning(4);
                                                    Toast.makeText(getApplicationContext(), getString(R.string.asset_already_booked), Toast.LENGTH_LONG).show();
                                                }else if(xmlResponse.contains("KO_USER_DISABLED")){
                                                    playWarning(4);
                                                    Toast.makeText(getApplicationContext(), getString(R.string.user_disable), Toast.LENGTH_LONG).show();
                                                }else if(xmlResponse.contains("NO_DOUBLE_VERIFICATION")){
                                                    playWarning(4);
                                                    Toast.makeText(getApplicationContext(), getString(R.string.user_not_verified), Toast.LENGTH_LONG).show();
                                                } else if(xmlResponse.contains("KO_NO_RESERVATION")){
                                                    playWarning(4);
                                                    Toast.makeText(getApplicationContext(), getString(R.string.no_reservation), Toast.LENGTH_LONG).show();
                                                } else if(xmlResponse.contains("KO_NO_ZONE")){
                                                    playWarning(4);
                                                    Toast.makeText(getApplicationContext(), getString(R.string.no_reservation), Toast.LENGTH_LONG).show();
                                                } else{
                                                    Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });

                                    }
                                } catch (Exception ex) {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(xmlResponse.contains("KO_VISIT")){
                                                playWarning(4);
                                                Toast.makeText(getApplicationContext(), getString(R.string.no_visit_found), Toast.LENGTH_LONG).show();
                                            }else if(xmlResponse.contains("KO_THRESHOLD")){
                                                playWarning(4);
                                                Toast.makeText(getApplicationContext(), getString(R.string.ko_threshold), Toast.LENGTH_LONG).show();
                                            }else if(xmlResponse.contains("KO_SITEGROUP")){
                                                playWarning(4);
                                                Toast.makeText(getApplicationContext(), getString(R.string.ko_sitegroup), Toast.LENGTH_LONG).show();
                                            }else if(xmlResponse.contains("KO_TIMEPROFILE")){
                                                playWarning(4);
                                                Toast.makeText(getApplicationContext(), getString(R.string.ko_timeprofile), Toast.LENGTH_LONG).show();
                                            }else if(xmlResponse.contains("FULL")){
                                                playWarning(4);
                                                Toast.makeText(getApplicationContext(), getString(R.string.asset_already_booked), Toast.LENGTH_LONG).show();
                                            }else if(xmlResponse.contains("KO_USER_DISABLED")){
                                                playWarning(4);
                                                Toast.makeText(getApplicationContext(), getString(R.string.user_disable), Toast.LENGTH_LONG).show();
                                            }else if(xmlResponse.contains("NO_DOUBLE_VERIFICATION")){
                                                playWarning(4);
                                                Toast.makeText(getApplicationContext(), getString(R.string.user_not_verified), Toast.LENGTH_LONG).show();
                                            }else{
                                                Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });

                                    ex.printStackTrace();
                                }
                            }

                    @Override
                    public void onError(String xmlError) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                playWarning(4);
                            }
                        });

                        Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
                    }
                }, ELCAssetBookingListActivity.this);
            }

        } else{
            AlertDialogs.showMessageDialog(new ChoiceCallback() {
                @Override
                public void onChoice(String choice) {

                }

                @Override
                public void onChoices(String[] choices) {

                }
            }, ELCAssetBookingListActivity.this, getString(R.string.title_attention), getString(R.string.no_past_reservation));

        }

    }

    /**
     * Decides whether a booking may start on selectedDate, showing the cap warning whenever it
     * answers true. A date whose rule moment has passed is accepted at once. In rolling mode the
     * date must lie after today's midnight and before maxDate and is then checked against the
     * day's availability when the month has data; outside the window a toast is shown. Without
     * rolling only the availability check applies.
     */
    private boolean canBookOnSelectedDate(){
        boolean isBookable=isDateBookable(selectedDate);
        if(isBookable){
            showCapacityWarning();
            return true;
        }else {
            if (calendarRules != null && calendarRules.getRolling()) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                Date today = calendar.getTime();
                // With maxDate one week from now at 23:59, a date eight days ahead is refused
                // here.
                if (selectedDate.after(today) && selectedDate.before(maxDate)) {
                    if (dayBookings != null && dayBookings.size() > 0) {

                        return hasConflictingBooking();
                    } else {
                        showCapacityWarning();
                        return true;
                    }
                }
                Toast.makeText(getApplicationContext(), getString(R.string.unable_make_reservation), Toast.LENGTH_LONG).show();
                return false;

            } else if (dayBookings != null && dayBookings.size() > 0) {
                return hasConflictingBooking();
            } else {
                showCapacityWarning();
                return true;
            }
        }
    }

    /**
     * Returns true when the booking may go ahead. A past day answers false. The day's dayBookings
     * entry answers false if it is not all available, if its only slot spans 00:00 to 23:59, or if
     * every slot fails the group check; a day with no entry, or whose entries all leave a usable
     * slot, gives true after the cap warning.
     */
    private boolean hasConflictingBooking() {
        // isPastDay comes from the calendar view library's utilities.
        if (!com.stacktips.view.utils.CalendarUtils.isPastDay(selectedDate)) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(selectedDate);
            for (BookingDay curr : dayBookings) {
                Calendar calCurr = Calendar.getInstance();
                calCurr.setTime(curr.getDate());
                if (calCurr.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH) &&
                        calCurr.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
                        calCurr.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
                    if (curr.isAllAvailable()) {
                        if (curr.getTimeSlots().size() == 1 && curr.getTimeSlots().get(0).getStartTime().equals("00:00") && curr.getTimeSlots().get(0).getEndTime().equals("23:59")) {
                            return false;
                        }
                        int errorCount = 0;
                        for (int j = 0; j < curr.getTimeSlots().size() && errorCount < curr.getTimeSlots().size(); j++) {
                            if (!curr.getTimeSlots().get(j).isGroupOk())
                                errorCount++;
                        }
                        // A day with at least one usable slot does not block the booking
                        if (errorCount != curr.getTimeSlots().size()) {
                            continue;
                        }
                    }
                    return false;
                }
            }

            showCapacityWarning();
            return true;
        } else {
            return false;
        }

    }

    /**
     * Only informs: the toast appears when the rules carry a cap flag, and the booking continues
     * either way.
     */
    private void showCapacityWarning(){
        if(calendarRules!=null && calendarRules.getHasCap()){
            Toast.makeText(getApplicationContext(), getString(R.string.cap_superato), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Returns false only when the whole period is over, that is the start is before now and the
     * end not after now. A start in the future, or strings that do not parse, give true. With now
     * at 10:00, 09:00 to 09:30 is false while 09:00 to 11:00 and 11:00 to 12:00 are true. A "-" in
     * the start string selects the dashed pattern.
     */
    private boolean isValidPeriod(String startDate, String endDate){
        String dateFormat= "dd/MM/yyyy HH:mm";
        if(startDate.contains("-"))
            dateFormat= "dd-MM-yyyy HH:mm";
        Date now = new Date();
        SimpleDateFormat df = new SimpleDateFormat(dateFormat);
        try{
            Date startDateTmp = df.parse(startDate);
            Date endDateTmp = df.parse(endDate);
            if(startDateTmp.before(now)){
                if(now.before(endDateTmp)){
                    return true;
                }else{
                    return false;
                }
            }
        }catch (Exception ex){

        }

        return true;
    }

}
