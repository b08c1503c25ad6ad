/*
 * A base screen for the app: it sets a shared layout, makes sure today's log file exists under
 * Downloads/log, loads the warning sound, binds UpdateServerService when it is not already
 * running, and listens for local "serverState" broadcasts to color a status view. onDestroy undoes
 * the receiver and the binding. Subclasses call its protected helpers for navigation, login
 * (authenticateUser → ApiService.createSession → SessionLoginCallback → completeLogin →
 * openHomeActivity), server setup (checkServerAndSave → ping → ServerPingCallback), reservation
 * events in the device calendar, and an email-sharing dialog. State is shared through the storage
 * preferences, the Session singleton, emailList/emailAdapter, calendarId and serverVerified. Order
 * matters: calendarId is filled only by loadCalendars, and emailAdapter only by showEmailDialog,
 * so those must run before addReservationToCalendar and before a contact pick returns.
 */
package com.zalralix.ideait.galdatro.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.adapter.ContactListAdapter;
import app.galdatro.model.Session;
import app.galdatro.model.Token;

import com.zalralix.ideait.galdatro.R;
import com.zalralix.ideait.galdatro.helper.AlertDialogs;
import com.zalralix.ideait.galdatro.helper.ChoiceCallback;
import com.zalralix.ideait.galdatro.helper.SharedPrefsStore;
import com.zalralix.ideait.galdatro.helper.SoundPlayer;
import com.zalralix.ideait.galdatro.helper.client.ApiService;
import com.zalralix.ideait.galdatro.helper.client.ResultCallback;
import com.zalralix.ideait.galdatro.helper.security.AesCipher;
import com.zalralix.ideait.galdatro.helper.security.DeviceIdentifier;
import com.zalralix.ideait.galdatro.service.UpdateServerService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ELCBaseActivity extends AppCompatActivity {

    /**
     * Loaded in onCreate; playWarning plays it only while the "soundWarn" preference holds a
     * non-empty value.
     */
    protected SoundPlayer warningPlayer = new SoundPlayer();
    /**
     * Initial connection object; onCreate replaces it before calling bindService, and onDestroy
     * unbinds whichever instance the field holds at that time.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The cast works only for the service's own LocalBinder; any other binder throws,
                // the exception is printed, and serverService keeps its previous value.
                UpdateServerService.LocalBinder binder = (UpdateServerService.LocalBinder) service;
                serverService = binder.getService();
                serviceBound = true;
            } catch (Exception E) {
                E.printStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the service process goes away unexpectedly, so later null checks on
            // serverService skip calls into a dead service.
            serverService = null;
            serviceBound = false;
        }
    };
    /**
     * Null until the connection callback fires, and null for the whole activity life when onCreate
     * skipped binding because the service was already running.
     */
    UpdateServerService serverService;
    boolean serviceBound;
    /**
     * Package-visible so ServerPingCallback can write the server keys through the same store.
     */
    SharedPrefsStore storage = new SharedPrefsStore();
    /**
     * Written asynchronously by fetchServerAvailability and read by isDateNotToday; it stays false
     * until a successful response contains "true".
     */
    protected boolean serverVerified;
    /**
     * Private and only appended to or removed from here, so addresses stay in the list across
     * repeated openings of the email dialog in the same activity instance.
     */
    private ArrayList<String> emailList = new ArrayList<String>();
    /**
     * Null until showEmailDialog creates it; the contact-pick branch of onActivityResult relies on
     * it already existing.
     */
    private ContactListAdapter emailAdapter;
    /**
     * Zero until loadCalendars reads a primary calendar; addReservationToCalendar writes whatever
     * value it holds as the event's calendar id.
     */
    long calendarId = 0;
    /**
     * Registered in onCreate for the "serverState" action and unregistered in onDestroy.
     */
    private BroadcastReceiver serverStateReceiver  = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the exact text "OK" counts as success; every other value paints the status dot
            // red.
            String state = intent.getStringExtra("value");
            boolean success = state.equals("OK");
            try{
                if(success){
                    // If the current layout has no server_status view, findViewById returns null
                    // and the resulting exception is caught and printed.
                    findViewById(R.id.server_status).setBackground(getResources().getDrawable(R.drawable.roundgreen));
                }else {
                    findViewById(R.id.server_status).setBackground(getResources().getDrawable(R.drawable.roundred));
                }
            }catch (Exception E){
                E.printStackTrace();
            }
        }
    };

    protected static boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile("^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * The name uses a two-digit day, two-digit month and four-digit year separated by underscores,
     * so each calendar day gets its own file. createLogFile and writeLog both call this, so they
     * always agree on today's file.
     */
    private String logFileName(){
        Calendar now = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd_MM_yyyy");
        String formattedDate = df.format(now.getTime());
        String filenameLog = "log-" + formattedDate + ".txt";
        return filenameLog;
    }

    /**
     * The picked contact comes back through onActivityResult under request code 9988.
     */
    private void pickContact(){
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, 9988);
    }

    /**
     * mkdir creates only the last "log" level, so when it fails nothing is created; when the
     * directory already exists, today's file is still ensured.
     */
    protected void ensureLogDirectory(){
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()+"/log";
        File f = new File(path);
        if(!f.exists()){
            if(f.mkdir()){
                createLogFile(path);

            }
        }
        else{
            createLogFile(path);
        }
    }

    /**
     * Only the two storage flags are consulted; the network and SMS flags are accepted but have no
     * effect here.
     */
    protected void ensureLogDirectoryIfReady(
            Boolean isReadStorageAllowed,
            Boolean isWriteStorageAllowed,
            Boolean isNetWorkAllowed,
            Boolean isSendSmsAllowed) {
        if (isReadStorageAllowed && isWriteStorageAllowed) {
            ensureLogDirectory();
        }
    }

    /**
     * The username is encrypted before it is stored under "loggeduser"; if encryption or storing
     * throws, an error toast is shown and nothing is saved.
     */
    private void saveLoggedUser(String username,Context context){
        try
        {
            String encryptedUsername = AesCipher.encrypt(username);
            storage.putValue(encryptedUsername,context,"loggeduser");
        }catch (Exception E){
            Toast.makeText(context, R.string.error_creating_account, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Returns true whenever serverVerified is set, without looking at the date. Otherwise it
     * returns false only when the part before 'T' names today's day, month and year.
     */
    protected Boolean isDateNotToday(String dateSession){
        Boolean result = true;
        if(!this.serverVerified) {
            Calendar currentDate = Calendar.getInstance();
            Calendar cdate = Calendar.getInstance();
            // A value with no 'T' skips the comparison and keeps the result true.
            if (dateSession.contains("T")) {
                try {
                    String dateExip = dateSession.substring(0, dateSession.indexOf("T"));
                    SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd");
                    java.util.Date targetDate = form.parse(dateExip);
                    cdate.setTime(targetDate);
                } catch (Exception E) {
                    E.printStackTrace();
                }
                if (currentDate.get(Calendar.MONTH) == cdate.get(Calendar.MONTH) &&
                        currentDate.get(Calendar.DATE) == cdate.get(Calendar.DATE) &&
                        currentDate.get(Calendar.YEAR) == cdate.get(Calendar.YEAR)) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * The activity finishes right after handing the message to the chooser; when no app can handle
     * the intent it shows a toast and stays open.
     */
    private void sendEmailToAddresses(String message, String[] acceptedEmails) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, acceptedEmails);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            startActivity(Intent.createChooser(emailIntent,getString(R.string.email)));
            finish();
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(ELCBaseActivity.this,
                    getString(R.string.no_email_client_installed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Matches on the fully qualified class name of each running service reported by
     * ActivityManager.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    protected void showToast(Activity activity, String value){
        Toast.makeText(activity,value,Toast.LENGTH_LONG).show();
    }

    /**
     * The two parts sit in separate try blocks, so a layout lacking user_text still gets its
     * server_text updated. Views come from the activity argument, while strings and preferences
     * come from this instance.
     */
    protected void refreshHeaderTexts(ELCBaseActivity activity){
        try {
            String text = "<i><small>" + getResources().getString(R.string.user_title_string) + "</small></i> <b>" + Session.getInstance().getDisplayName() + "</b>";
            ((TextView) activity.findViewById(R.id.user_text)).setText(Html.fromHtml(text));
        }catch (Exception E){}
        try {
            // "connectedServerName" is written by ServerPingCallback after a successful ping.
            String serverAddress = new SharedPrefsStore().getValue(this,"connectedServerName");
            if(serverAddress != null && !serverAddress.isEmpty()) {
                String server = "<i><small>" + getResources().getString(R.string.server_connected) + "</small></i> <b>"+serverAddress+"</b>";
                ((TextView) activity.findViewById(R.id.server_text)).setText(Html.fromHtml(server));
            } else{
                ((TextView) activity.findViewById(R.id.server_text)).setText(getString(R.string.no_server_connected));
            }

        }catch (Exception E){}
    }

    protected void refreshLoginView(ELCLoginActivity activity){
        activity.refreshLoginView();
    }

    /**
     * Does nothing when the session has no service phone; otherwise it places the call directly
     * with ACTION_CALL rather than opening the dialer.
     */
    public void callPhoneNumber(){
        if (Session.getInstance().getServicePhone() != null) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + Session.getInstance().getServicePhone()));
            startActivity(callIntent);
        }

    }

    /**
     * Passing true keeps this screen on the back stack beneath the door screen.
     */
    protected void openDoorActivity(Boolean withNoExit){
        Intent intent = new Intent(this,ELCOpenDoorActivity.class);
        startActivity(intent);
        if(!withNoExit) {
            finish();
        }
    }

    /**
     * "connectedServer" is split on commas into entries, and each entry is expected in the shape
     * checkServerAndSave builds: name, newline, host:port. For "Main\nhostA:8443", the callback
     * receives {"hostA", "8443", "Main"} in that order. With no stored value, the no-server alert
     * is shown instead.
     */
    protected void showServerChooser(ChoiceCallback callback){
        String connectedServer = storage.getValue(getApplicationContext(), "connectedServer");
        if (connectedServer != null) {
            final String[] servers = connectedServer.split(",");
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(ELCBaseActivity.this);
            builderSingle.setTitle(getResources().getString(R.string.show_server_list));
            builderSingle.setItems(servers, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String line = servers[which];
                    int posLn = line.indexOf("\n");
                    String address = line.substring(posLn + 1);
                    String host = address.split(":")[0];
                    String port = address.split(":")[1];
                    String name = line.substring(0,posLn);
                    callback.onChoices(new String[] {host,port,name});
                }
            });
            builderSingle.show();
        } else {
            AlertDialogs.showNoServerAlert(this);
        }
    }

    /**
     * The extras are read by ELCLoginActivity; this screen finishes so back does not return to it.
     */
    protected void openLoginActivity(Boolean noUserDataPresent, Boolean resetServer){
        Intent intent = new Intent(this,ELCLoginActivity.class);
        if(noUserDataPresent){
            intent.putExtra("loginProblem","noPhoneNumber");
        }
        if(resetServer){
            intent.putExtra("showServerView",true);
        }
        startActivity(intent);
        finish();
    }
    /**
     * Unlike refreshHeaderTexts, the label is plain concatenated text without HTML styling.
     */
    protected void refreshServerLabel(ELCLoginActivity activity){
        String serverAddress = new SharedPrefsStore().getValue(this, "connectedServerName");
        if (serverAddress != null && !serverAddress.isEmpty()) {
            ((TextView) activity.findViewById(R.id.server_text)).setText(getString(R.string.server_connected) + serverAddress);
        } else {
            ((TextView) activity.findViewById(R.id.server_text)).setText(getString(R.string.no_server_connected));
        }
    }

    /**
     * The file is created empty only when it is missing, because opening a FileOutputStream on an
     * existing file without append would truncate that day's log.
     */
    protected void createLogFile(String path){
        String filenameLog = logFileName();
        String fullPath = path+"/"+filenameLog;
        File f = new File(fullPath);
        if(!f.exists()){
            File file = new File(path,filenameLog);
            OutputStream str =null;
            try {
                str = new FileOutputStream(file);
                str.close();
                str.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * CLEAR_TOP removes activities above an existing HomeActivity in the task instead of stacking
     * a new one, and this screen then finishes.
     */
    protected void openHomeActivity(){
        Intent intent = new Intent(this,HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Dates are parsed as day-month-year with a space before the time; a "/" in the start chooses
     * slashes and anything else chooses hyphens, and that same pattern is used for the end. Title
     * and description are built exactly as deleteReservationEvents later matches them.
     */
    protected void addReservationToCalendar(String siteTitle,String bookingTitle, String visibility,String visibilityValue, String datestart, String dateend){

            try {
                SimpleDateFormat simpleDateFormat;
                if(datestart.contains("/")) {
                     simpleDateFormat =  new SimpleDateFormat("dd/MM/yyyy HH:mm");
                }else{
                     simpleDateFormat =  new SimpleDateFormat("dd-MM-yyyy HH:mm");
                }
                java.util.Date startDate = simpleDateFormat.parse(datestart);
                Calendar startTime = Calendar.getInstance();
                startTime.setTime(startDate);
                long startMillis = startTime.getTimeInMillis();
                java.util.Date enDate = simpleDateFormat.parse(dateend);
                Calendar endTime = Calendar.getInstance();
                endTime.setTime(enDate);
                long endMillis = endTime.getTimeInMillis();
                ContentResolver cr = getContentResolver();
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.DTSTART, startMillis);
                values.put(CalendarContract.Events.DTEND, endMillis);
                values.put(CalendarContract.Events.TITLE, getString(R.string.galdatro_reservation)+" "+bookingTitle);
                // The description is the site title, a newline and the visibility, with ":" and
                // the value appended only when the value is non-empty.
                values.put(CalendarContract.Events.DESCRIPTION, visibilityValue.equals("")?(siteTitle + "\n" + visibility): (siteTitle +"\n" + visibility +":"+visibilityValue));
                values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                values.put(CalendarContract.Events.EVENT_TIMEZONE,  Calendar.getInstance().getTimeZone().getID());
                values.put(CalendarContract.Events.ORGANIZER, getString(R.string.app_name));

                // Missing WRITE_CALENDAR permission only yields the failure toast; no permission
                // request is made here.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                    // get the event ID that is the last element in the Uri
                    long eventID = Long.parseLong(uri.getLastPathSegment());
                    Log.i("Calendar", "Event Created, the event id is: " + eventID);
                    Toast.makeText(getApplicationContext(),eventID >0 ?getString(R.string.able_add_calendar):getString(R.string.unable_add_calendar),Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getApplicationContext(),getString(R.string.unable_add_calendar),Toast.LENGTH_LONG).show();
                }
            }catch(Exception E){
                Toast.makeText(getApplicationContext(),getString(R.string.unable_add_calendar),Toast.LENGTH_LONG).show();
            }

    }

    /**
     * Searches event instances between the start and end times for rows whose title and
     * description equal what addReservationToCalendar wrote, then deletes each matching event by
     * its id. One toast is shown per matched row, so no match shows nothing.
     */
    protected void deleteReservationEvents( String siteTitle,String bookingTitle, String visibility,String visibilityValue,String startDate,String endDate){
        String[] projection = new String[] {"event_id", "begin", "end", "description", "title"};
        try {
            SimpleDateFormat simpleDateFormat;
            if(startDate.contains("/")) {
                 simpleDateFormat =  new SimpleDateFormat("dd/MM/yyyy'T'HH:mm");
            }else if(startDate.indexOf("-") == 4){
                // a booking's own local "yyyy-MM-dd'T'HH:mm:ss", as the booking lists give it
                simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
            }else{
                simpleDateFormat =  new SimpleDateFormat("dd-MM-yyyy'T'HH:mm");
            }
            // parse reads only the prefix that matches the pattern, so trailing seconds in a
            // "yyyy-MM-dd'T'HH:mm:ss" value are ignored.
            java.util.Date startDt = simpleDateFormat.parse(startDate);
            Calendar startTime = Calendar.getInstance();
            startTime.setTime(startDt);
            long startMillis = startTime.getTimeInMillis();
            java.util.Date enDate = simpleDateFormat.parse(endDate);
            Calendar endTime = Calendar.getInstance();
            endTime.setTime(enDate);
            long endMillis = endTime.getTimeInMillis();
            // Both arguments must match the stored strings character for character, including the
            // newline in the description.
            String selection = "title = ?  AND description = ?  ";
            String[] args = new String[] {getString(R.string.galdatro_reservation)+" "+bookingTitle, visibilityValue.equals("")?(siteTitle + "\n" + visibility): (siteTitle + "\n" + visibility+":"+visibilityValue)};
            // The Instances URI takes the range start and then the range end as path segments, in
            // that order.
            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, startMillis);
            ContentUris.appendId(builder, endMillis);
            ContentResolver cr = getContentResolver();
            Cursor cursor = cr.query(builder.build(), projection, selection,args, null);
            while (cursor.moveToNext()) {
                 long eventId = cursor.getLong(0);
                if (eventId > 0){
                    Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                    int rows = getContentResolver().delete(deleteUri, null, null);
                    Toast.makeText(getApplicationContext(),rows > 0 ?getString(R.string.able_delete_calendar):getString(R.string.unable_delete_calendar),Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getApplicationContext(),getString(R.string.unable_delete_calendar),Toast.LENGTH_LONG).show();
                }
            }
            cursor.close();
        } catch(Exception e) {
            // Every failure, including parse errors and calendar permission denial, ends here with
            // only a verbose log entry.
            Log.v("dede","de");
        }

    }
    /**
     * Appends one line, "HH:mm:ss :message", to today's file. FileWriter in append mode creates
     * the file when missing but not the log directory, so writes fail silently until
     * ensureLogDirectory has run.
     */
    public void writeLog(String message) {
        try {
            Calendar now = Calendar.getInstance();

            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            String formattedDate = df.format(now.getTime());
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()+"/log/";
            String filenameLog = logFileName();
            String fullPath= path + filenameLog;
            FileWriter fw = new FileWriter(fullPath, true);
            BufferedWriter writer = new BufferedWriter(fw);
            writer.write(formattedDate+" :" + message);
            writer.newLine();
            writer.close();
        } catch (Exception e) {
            Log.v("dede","dede");
        }

    }

    /**
     * Lines come back newest first because the file is appended to in time order and the list is
     * reversed; a missing or unreadable file yields an empty list.
     */
    protected ArrayList<String> readLogLines(String filename) {
        ArrayList<String> res = new ArrayList<String>();
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/log";
        File file = new File(path, filename);
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                res.add(line);
            }
            br.close();
        } catch (Exception e) {

        }
        Collections.reverse(res);
        return res;
    }
    /**
     * Without READ_CALENDAR it asks for the permission with request code 111, and
     * onRequestPermissionsResult calls back here once it is granted. Of the primary calendars
     * returned, the last row's id is the one left in calendarId; an empty result leaves the
     * previous value.
     */
    protected void loadCalendars() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CALENDAR}, 111);
        } else {

            String[] projection = {
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.ACCOUNT_NAME,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.OWNER_ACCOUNT
            };
            ContentResolver contentResolver = getContentResolver();
            String selection = CalendarContract.Calendars.IS_PRIMARY+"=1";
            Cursor cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI, projection, selection, null, null);
            ArrayList<String> calendars = new ArrayList<>();
            while (cursor.moveToNext()) {
                 calendarId = cursor.getLong(0);
                String calendarDisplayName = cursor.getString(2);
                String calendarAccountName = cursor.getString(1);
                String calendarOwnerAccount = cursor.getString(3);
                calendars.add(String.format("Calendar ID: %s\nDisplay Name: %s\nAccount Name: %s\nOwner Name: %s", calendarId, calendarDisplayName, calendarAccountName, calendarOwnerAccount));
            }
            cursor.close();
            Log.v("dee","ded");
        }
    }

    /**
     * The identifier comes from the phone-number lookup of DeviceIdentifier.
     */
    protected String getDeviceIdentifier(){
        DeviceIdentifier deviceIdentifier = new DeviceIdentifier();
        String did = deviceIdentifier.getPhoneNumber(getApplicationContext());
        return did;
    }

    /**
     * Uses the device identifier as the stored username, skipping the server session call.
     */
    protected void loginWithDeviceId(){
        String did = getDeviceIdentifier();
        completeLogin(did);
    }
    /**
     * The service phone is saved as "telNumber" before the user is stored, and navigation comes
     * last because openHomeActivity finishes this screen.
     */
    protected void completeLogin(String username){
        if(Session.getInstance().getServicePhone()!= null) {
            storage.putValue(Session.getInstance().getServicePhone(), getApplicationContext(), "telNumber");
        }
        saveLoggedUser(username, getApplicationContext());
        openHomeActivity();
    }

    /**
     * Only user-related keys are removed; the server keys and "telNumber" stay.
     */
    protected void clearStoredPreferences(){
        storage.removeKey("loggeduser",getApplicationContext());
        storage.removeKey("emailloggeduser",getApplicationContext());
        storage.removeKey("pinName",getApplicationContext());
        storage.removeKey("hasImmuni",getApplicationContext());
        storage.removeKey("hasAnswer",getApplicationContext());
    }

    /**
     * The call is asynchronous, so serverVerified keeps its old value until a callback runs. Any
     * response containing "true" anywhere sets it, while other text or an error clears it.
     */
    protected void fetchServerAvailability(){
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                boolean auth = result.contains("true");
                if(auth) {
                    serverVerified = true;
                } else{
                    serverVerified = false;
                }
            }

            @Override
            public void onError(String error) {
                serverVerified = false;
            }
        };
        ApiService.getInstance().deleteBookingTodayEnabled(callback,this);
    }

    /**
     * Long.parseLong accepts an optional sign and decimal digits within long range: "12345" sets a
     * new token and returns true, "12a" or a twenty-digit string throws and returns false, leaving
     * the token unchanged.
     */
    protected Boolean trySetPhoneNumber(String number) {
        try{
            Long.parseLong(number);
            Session.getInstance().setToken(new Token(number));
            return true;
        }catch (Exception E){
            return false;
        }
    }

    /**
     * With a connection it starts a server session; without one it shows a dialog whose two
     * choices go back to login or retry this same method.
     */
    protected void authenticateUser(final String phone, final String email){
        if (hasInternetConnection()) {
            Session.getInstance().ignoreDisplayName(phone);
            // The constructor's slots are (activity, username, email), so the email lands in
            // username and the phone in email. The retry listeners swap them back when calling
            // this method again.
            SessionLoginCallback callback = new SessionLoginCallback(this, email, phone);
            String savedToken = storage.getValue(getApplicationContext(),"savedToken");
            ApiService.getInstance().createSession(email, phone, savedToken,callback,this);
        } else {
            showToast(this, getString(R.string.no_internet));
            AlertDialogs.showServerErrorDialog(new ChoiceCallback() {
                @Override
                public void onChoice(String text) {
                    openLoginActivity(false,false);
                }
                @Override
                public void onChoices(String[] strings) {
                    authenticateUser(phone,email);
                }
            }, this);
        }
    }

    /**
     * The progress dialog is shown first and dismissed on every path: right here when host or port
     * is empty, otherwise by ServerPingCallback. Only the https address is pinged, and both base
     * URLs travel to the callback. fullString is the "name\nhost:port" entry that
     * showServerChooser later parses.
     */
    protected void checkServerAndSave(String server, final String host, final String port, ELCLoginActivity loginActivity, Dialog dialog){
        final ProgressDialog progressDialogCheck = ProgressDialog.show(this, "", getResources().getString(R.string.check_server_ip));
        if(!host.isEmpty() && !port.isEmpty()) {
            final String fullAddress = host + ":" + port;
            final String https = "https://" + fullAddress + "/SharelocKeyWebAPIMobile/";
            final String connection = "http://" + fullAddress + "/SharelocKeyWebAPIMobile/";
            final String fullString = server+"\n"+fullAddress;
            ResultCallback callback = new ServerPingCallback(this,connection,https,progressDialogCheck,fullAddress,fullString,server,loginActivity,dialog);
            ApiService.getInstance().ping(https, callback,this);
        } else{
            progressDialogCheck.dismiss();
            AlertDialogs.showNoIpOrPortAlert(this);
        }
    }

    /**
     * Sound and vibration are gated by separate preferences, so either can run without the other.
     */
    protected void playWarning(int resource){
        if(storage.getValue(getApplicationContext(),"soundWarn") != null && !storage.getValue(getApplicationContext(),"soundWarn").isEmpty()) {
            warningPlayer.play(resource);
        }
        vibrateIfEnabled();
    }

    /**
     * Any exception from the check is reported as no connection.
     */
    protected Boolean hasInternetConnection() {
        try{
            return ApiService.getInstance().isNetworkAvailable(getApplicationContext());
        } catch(Exception ex){
            return false;
        }
    }


    /**
     * Ensures the log file before anything can call writeLog, binds the service only if it is not
     * already running, and registers the receiver that onDestroy later unregisters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elcbase);
        ensureLogDirectory();
        warningPlayer.load(this);
        if (!isServiceRunning(UpdateServerService.class)) {
            Intent serviceIntent = new Intent(this, UpdateServerService.class);
            try{
                // The field is replaced with a fresh connection just before binding; onDestroy
                // unbinds through this same instance.
                serviceConnection = null;
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        try {
                            UpdateServerService.LocalBinder binder = (UpdateServerService.LocalBinder) service;
                            serverService = binder.getService();
                            serviceBound = true;
                        } catch (Exception E) {
                            E.printStackTrace();
                        }

                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        serverService = null;
                        serviceBound = false;
                    }
                };
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            }catch (Exception E){
                E.printStackTrace();
            }
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(serverStateReceiver, new IntentFilter("serverState") );
        // First-run defaults store non-empty localized strings under the warning keys, because
        // playWarning and vibrateIfEnabled test only for a non-empty value. The "firstAppear"
        // marker stops this block from running again.
        if(storage.getValue(getApplicationContext(),"firstAppear") == null || storage.getValue(getApplicationContext(),"firstAppear").isEmpty()){
            storage.putValueAsync(getResources().getString(R.string.vibrate),"vibWarn",getApplicationContext());
            storage.putValueAsync(getResources().getString(R.string.sound),"soundWarn",getApplicationContext());
            storage.putValueAsync("firstAppear","firstAppear",getApplicationContext());
        }
        Window window = getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // finally change the color
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.dark_background));
    }

    /**
     * When bindService was skipped in onCreate, unbindService throws IllegalArgumentException,
     * which the catch absorbs along with other failures.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serverStateReceiver);
        try {
            if (serverService != null) {
                serverService.onUnbind(new Intent());
            }
            unbindService(serviceConnection);
        } catch (Exception E) {
            E.printStackTrace();
        }
    }
    /**
     * Only request code 111, the calendar read request from loadCalendars, is handled; a grant
     * reruns the calendar query.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 111: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadCalendars();
                }

            }
        }
    }

    /**
     * Rounds the current time up to the next multiple of five minutes while keeping seconds: a
     * time of 07 minutes has a remainder of 2, so 3 minutes are added to reach 10; 10 stays as it
     * is; 58 becomes the next hour's 00 through Calendar rollover.
     */
    protected Calendar getNextFiveMinuteSlot() {
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.MINUTE);
        int remainder = minutes % 5;
        if (remainder != 0) {
            int minutesToAdd = 5 - remainder;
            now.add(Calendar.MINUTE, minutesToAdd);
        }
        return now;
    }

    /**
     * Vibrates for 500 ms only when "vibWarn" is non-empty, using VibrationEffect on API 26 and
     * above and the older millisecond call below that.
     */
    protected void vibrateIfEnabled() {
        if (storage.getValue(getApplicationContext(), "vibWarn") != null && !storage.getValue(getApplicationContext(), "vibWarn").isEmpty()) {
            Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                vib.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vib.vibrate(500);
            }
        }
    }

    /**
     * A 25 ms tap that ignores the vibration preference.
     */
    protected void vibrateShort(){
        Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            vib.vibrate(VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vib.vibrate(25);
        }
    }

    /**
     * Creates a fresh adapter each time over the shared emailList. Enter or Done in the field and
     * the add button both validate before appending, tapping a row asks before removing it, and
     * Continue sends to every listed address.
     */
    protected void showEmailDialog(final String emailBody) {
        final Dialog dialog = new Dialog(ELCBaseActivity.this);
        dialog.setContentView(R.layout.activity_add_email_sharecontent);

        final EditText emailField = dialog.findViewById(R.id.email_text_view);
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!emailField.getText().toString().isEmpty() && isValidEmail(emailField.getText().toString())) {
                        emailList.add(emailField.getText().toString());
                        emailAdapter.setContacts(emailList);
                        emailAdapter.notifyDataSetChanged();
                        emailField.setText("");
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_email_insert), Toast.LENGTH_LONG).show();
                    }
                }
                // Returning false leaves the editor action to the default handling as well.
                return false;
            }
        });

        ListView mListView = (ListView) dialog.findViewById(R.id.emaillistview);
        emailAdapter = new ContactListAdapter(getApplicationContext(), emailList);

        /* enable click on each row */
        mListView.setAdapter(emailAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ELCBaseActivity.this);
                builder.setTitle(getString(R.string.title_attention));
                builder.setMessage(getString(R.string.delete_email));
                builder.setNegativeButton(getString(R.string.annulla_alert), null);
                builder.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // position is captured when the row was tapped and used after
                        // confirmation.
                        emailList.remove(position);
                        emailAdapter.notifyDataSetChanged();
                    }
                });
                builder.show();
            }
        });


        View buttonOpenBook = dialog.findViewById(R.id.buttonOpenBook);
        buttonOpenBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickContact();
            }
        });

        View buttonAddEmail = dialog.findViewById(R.id.buttonAddEmail);
        buttonAddEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!emailField.getText().toString().isEmpty() && isValidEmail(emailField.getText().toString())) {
                    emailList.add(emailField.getText().toString());
                    emailAdapter.setContacts(emailList);
                    emailAdapter.notifyDataSetChanged();
                    emailField.setText("");

                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_email_insert), Toast.LENGTH_LONG).show();
                }
            }
        });

        View buttonContinue = dialog.findViewById(R.id.buttonContinue);
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendEmailToAddresses(emailBody, emailList.toArray(new String[emailList.size()]));
            }
        });
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Starting from the window's current attributes means only the width changes to full
        // screen width.
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Only code 9988 from pickContact is handled. The picked contact's id is used to query its
     * email rows, and the address is added to emailList through the adapter created by
     * showEmailDialog.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        switch (reqCode) {
            case (9988):
                if (resultCode == Activity.RESULT_OK) {
                    Uri result = data.getData();
                    Cursor cur = getContentResolver().query(result, null, null, null, null);
                    String email = "";
                    if (cur.moveToFirst()) {
                        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));

                        Cursor cursor = this.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] {String.valueOf(id)}, null);

                        while (cursor.moveToNext()) {
                            // With several addresses, the loop keeps only the last one read.
                            email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        }
                        cursor.close();
                        if(!email.isEmpty()){
                            emailList.add(email);
                            emailAdapter.setContacts(emailList);
                            emailAdapter.notifyDataSetChanged();
                        }else{
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_email_found), Toast.LENGTH_LONG).show();
                        }
                    }
                    cur.close();
                }

                break;

        }
    }

    /**
     * "telNumber" is stored by completeLogin once the session has a service phone.
     */
    protected void openDoorIfConfigured(ELCOpenDoorActivity activity){
        if (storage.hasValue(getApplicationContext(), "telNumber")) {
            AlertDialogs.showNoInternetDialog(this,activity);
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the session token before leaving, so returning to a screen requires a new token.
        Session.getInstance().setToken((Token) null);
        super.onBackPressed();
    }

    @Override
    protected void onStop(){
        super.onStop();
        try {
            // When nothing was bound, serverService is null and the exception is caught and
            // printed.
            serverService.onUnbind(new Intent());
        } catch (Exception E) {
            E.printStackTrace();
        }
    }

    /**
     * "serverName" holds the host:port saved by ServerPingCallback, and both base URLs passed to
     * ApiService are built from it with https. With no stored name, only a toast is shown.
     */
    protected void connectToServer(){
        String serverName = storage.getValue(getApplicationContext(),"serverName");
        if (serverName != null) {
            String connectted = "https://"+serverName+"/SharelocKeyWebAPIMobile/";
            String connecttedhttp = "https://" + serverName + "/SharelocKeyWebAPIMobile/";
            ApiService.getInstance().initialize(connectted, connecttedhttp,getApplicationContext());
        } else{
            Toast.makeText(getApplicationContext(),"no server",Toast.LENGTH_LONG).show();
        }
    }
}
