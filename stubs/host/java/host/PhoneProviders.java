package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for the phone's calendar provider (CalendarContract: one primary calendar, its events and their
 * instances) and contacts provider (ContactsContract: contacts and their data rows, filled by the test through
 * insert), registered by the host (AppHost) under both authorities.
 */
public class PhoneProviders extends ContentProvider {

    /** The phone's data, new for each test (both registrations share it); a test reads what the app left there. */
    public static SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table events (_id integer primary key, calendar_id, title, description, dtstart, dtend, eventTimezone, organizer)");
        db.execSQL("create table contacts (_id integer primary key, display_name)");
        db.execSQL("create table data (_id integer primary key, contact_id integer, mimetype, data1)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String table = uri.getPathSegments().get(0);
        if (table.equals("contacts")) {
            return db.rawQuery("select * from contacts where _id = ?", new String[]{uri.getLastPathSegment()});
        } else if (table.equals("data")) {
            // data/emails: the e-mail rows
            String[] values = new String[args.length + 1];
            values[0] = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
            System.arraycopy(args, 0, values, 1, args.length);
            return db.rawQuery("select * from data where mimetype = ? and " + selection, values);
        } else if (table.equals("calendars")) {
            return db.rawQuery("select 1 as _id, 'phone' as account_name, 'Phone' as calendar_displayName, 'phone' as ownerAccount", null);
        }
        // instances/when/<begin>/<end>: the events that overlap the period
        String[] values = new String[args.length + 2];
        values[0] = uri.getPathSegments().get(3);
        values[1] = uri.getPathSegments().get(2);
        System.arraycopy(args, 0, values, 2, args.length);
        return db.rawQuery("select _id as event_id, dtstart as begin, dtend as end, description, title from events"
                + " where dtstart <= cast(? as integer) and dtend >= cast(? as integer) and " + selection, values);
    }

    /** events, contacts or data, as the uri's first segment says. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("events", "_id = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
