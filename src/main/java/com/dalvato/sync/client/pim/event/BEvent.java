/*
 * Adapts one Android calendar event row to the sync engine's Event interface. It keeps the row's
 * columns in fields and converts the provider's RRULE text to a RepeatRule and back. Data arrives
 * through createAndLoad or load(Cursor), which take the id from column 0 and the rest from fixed
 * columns, or through load(IFields), which queries the event's own URI. The engine reads and
 * writes values by numeric field code through the getters, setters and add methods. commit then
 * writes the fields back: an object whose id is still -1 is inserted into calendar 1 and takes its
 * id and URI from the result, and any other is updated in place.
 */
package com.dalvato.sync.client.pim.event;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.pim.api.Event;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.engine.pim.api.RepeatRule;
import com.dalvato.sync.client.engine.pim.api.UnsupportedFieldException;
import com.dalvato.utils.BUtils;

/**
 * Fields are addressed by integer codes (107 summary, 104 note, 103 location, 106 start, 102 end,
 * 1100 repeat rule, 108 uid, 1101 all day, 1003 duration). Setters ignore codes they do not
 * handle, and getters return 0, false or null for them.
 */
public class BEvent implements Event {

    private static final String TAG = "BEvent - ";

    /**
     * Used only to reach the content resolver, in load(IFields), create and update.
     */
    private Context mContext;

    /**
     * -1 means the event is not yet stored; commit then inserts it and replaces this with the new
     * row's id.
     */
    private long mEventId;
    /**
     * Stays null until an id of 0 or more is known. load(Cursor) fills fields only while it is
     * null, and load(IFields) queries only when it is set.
     */
    private Uri mEventUri;

    private String mSummary;

    private String mNote;

    private String mLocation;

    /**
     * Milliseconds, the same unit the duration arithmetic in loadFields uses. A value of 0 or less
     * counts as unset in countValues, getFields and getContentvalues, as does mEnd.
     */
    private long mStart;

    private long mEnd;

    private boolean mAllDay;

    /**
     * Raw duration text from the provider, e.g. P3600S; it is used to derive mEnd when no end is
     * stored.
     */
    private String mDuration;

    /**
     * Held as the provider's RRULE text, not as a RepeatRule; getRepeat and setRepeat convert it
     * on each call.
     */
    private String mRepeatRule;

    private String mRevision;

    /**
     * Every rule key includes its '=', so searching for BYMONTH= never matches inside BYMONTHDAY=,
     * and BYDAY= never matches inside it either.
     */
    private static final String KEY_FREQ = "FREQ=";

    private static final String FREQ_DAILY = "DAILY";

    private static final String FREQ_WEEKLY = "WEEKLY";

    private static final String FREQ_MONTHLY = "MONTHLY";

    private static final String FREQ_YEARLY = "YEARLY";

    private static final String KEY_INTERVAL = "INTERVAL=";

    private static final String KEY_UNTIL = "UNTIL=";

    private static final String KEY_BYDAY = "BYDAY=";

    private static final String KEY_BYMONTHDAY = "BYMONTHDAY=";

    private static final String KEY_BYMONTH = "BYMONTH=";

    /**
     * Parallel to DAYS_OF_WEEK below: index i pairs a two-letter RRULE day with its flag. Each
     * flag is a distinct single bit (MO 32768, WE 8192), so several days OR into one int and split
     * back out.
     */
    private static final String[] DAYS_OF_WEEK_AS_STRING = {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};

    // Day-in-week flags, Monday to Sunday
    private static final int[] DAYS_OF_WEEK = {
        32768, 16384, 8192, 4096,
        2048, 1024, 65536
    };


    // Week-in-month flags, indexed by week number (1 to 5)
    private static final int[] POSITIONS = {
        0,
        1,
        2,
        4,
        8,
        16,
    };

    // Month-in-year flags, indexed by month number (1 to 12)
    private static final int[] MONTHS_IN_YEAR = {
        0,
        131072,
        262144,
        524288,
        1048576,
        2097152,
        4194304,
        8388608,
        16777216,
        33554432,
        67108864,
        134217728,
        268435456
    };

    /**
     *  The supported fields for events.
     */
    public static final int [] mSupportedFields = {
        108,
        107,
        104,
        103,
        106,
        102,
        1100
    };


    // Constructor
    public BEvent (Context a_Context, long a_Id) {
        this.mContext = a_Context;
        this.mEventId = a_Id;

        // A negative id, such as the -1 from createAndLoad, leaves the URI null so that
        // load(Cursor) can fill it from the row.
        if (mEventId >= 0) {
            mEventUri = eventUri(mEventId);
        }
    }

    /**
     * Create and load a particular event from a cursor
     */
    public static BEvent createAndLoad(Context a_Context, Cursor a_Cursor, IFields a_Fields) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG+"createAndLoad");
        }
        // -1 marks the event as new until load reads the real id from column 0.
        BEvent event = new BEvent(a_Context, -1);
        event.load(a_Cursor, true, a_Fields);
        return event;
    }

    /**
     * Load the event from a cursor with its id at the first position
     */
    public void load(Cursor a_Cursor, boolean a_ForHashCode, IFields a_Fields) {
        // Acts only on an object without a URI, so an event built with a real id is not
        // overwritten from the cursor; a null cursor is ignored.
        if (a_Cursor != null && mEventUri == null) {
            mEventId = a_Cursor.getLong(0);
            mEventUri = eventUri(mEventId);
            loadFields(a_Cursor, a_Fields);
        }
    }

    /**
     * Re-reads the row through its own URI. Without a URI, or when the query returns no row, the
     * fields keep their current values. Any cursor obtained is closed in both cases.
     */
    public void load(IFields a_Fields) {
        if (mEventUri != null) {
            Cursor cur = mContext.getContentResolver().query(mEventUri, CalendarTools.EVENTS_PROJECTION, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                loadFields(cur, a_Fields);
            }
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Reads columns by position: 1 summary, 2 location, 3 note, 4 start, 5 end, 6 all-day flag, 7
     * duration, 8 RRULE. Any cursor passed here must keep that order.
     */
    protected void loadFields(Cursor a_Cursor, IFields a_Fields) {
        mSummary = a_Cursor.getString(1);
        mNote = a_Cursor.getString(3);
        mLocation = a_Cursor.getString(2);

        mStart = a_Cursor.getLong(4);
        mEnd = a_Cursor.getLong(5);

        mAllDay = (a_Cursor.getInt(6) == 1);

        mDuration = a_Cursor.getString(7);
        mRepeatRule = a_Cursor.getString(8);

        // Empty note and location become null, so they count as absent and are left out of the
        // ContentValues written by commit.
        if (mNote != null && mNote.length() == 0) {
            mNote = null;
        }
        if (mLocation != null && mLocation.length() == 0) {
            mLocation = null;
        }

        // Compute the end from the duration when no end is stored
        try{
            // Runs only when end is 0 and a duration exists. The first character and the unit
            // letter are stripped and the middle is parsed: P3600S gives 3600 * 1000, so end =
            // start + 3,600,000, and P1D gives start + 86,400,000. Any other final letter keeps
            // mulfactor at 0, and end stays 0.
            if ((mEnd == 0) && (mDuration != null)) {
                int mulfactor = 0;

                if (mDuration.endsWith("S")) {
                    mulfactor = 1000;
                } else if (mDuration.endsWith("M")) {
                    mulfactor = 60 * 1000;
                } else if (mDuration.endsWith("H")) {
                    mulfactor = 3600 * 1000;
                } else if (mDuration.endsWith("D")) {
                    mulfactor = 3600 * 24 * 1000;
                }
                if (mulfactor > 0)  {
                    mEnd = mStart + (mulfactor * Integer.parseInt(mDuration.substring(1, mDuration.length()-1)));
                }
            }
        } catch (Exception e) {
            // A middle part that is not a plain integer (PT1H leaves T1) throws before end is
            // assigned. End then stays 0, and only a debug log records the failure.
            if (AppConfig.DEBUG) {
                Log.w("PHONEBACKUP", TAG+"loadFields() - error with duration", e);
            }
        }
    }

    /**
     * Appends the id as one path segment to the events URI; load(IFields) queries this URI.
     */
    public static Uri eventUri (long a_Id) {
        return Uri.withAppendedPath(CalendarTools.getEventsUri(), Long.toString(a_Id));
    }

    /**
     * Inverse of eventUri: reads the id back from the last path segment; a non-numeric segment
     * throws NumberFormatException.
     */
    public static long parseContactUri (Uri a_ContactUri) {
        return Long.parseLong(a_ContactUri.getLastPathSegment());
    }

    // Implementing methods of Event interface

    @Override
    public RepeatRule getRepeat() {
        // Parses the stored text on every call, so edits to the returned RepeatRule reach the
        // event only through setRepeat.
        return parseAndroidRRule(mRepeatRule);
    }

    /**
     * A null rule clears the recurrence. Otherwise the rule is turned into RRULE text, which is
     * null when its frequency is 0.
     */
    @Override
    public void setRepeat(RepeatRule a_Value) {
        if (a_Value == null) {
            mRepeatRule = null;
        }
        else {
            mRepeatRule = formatAndroidRRule(a_Value);
        }
    }

    /**
     * Each add method forwards to its setter at index 0, so adding replaces the single value
     * rather than appending another.
     */
    @Override
    public void addBinary(int a_Field, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length) {
        setBinary(a_Field, 0, a_Attributes, a_Value, a_Offset, a_Length);
    }

    @Override
    public void addBoolean(int a_Field, int a_Attributes, boolean a_Value) {
        setBoolean(a_Field, 0, a_Attributes, a_Value);
    }

    @Override
    public void addDate(int a_Field, int a_Attributes, long a_Value) {
        setDate(a_Field, 0, a_Attributes, a_Value);
    }

    @Override
    public void addInt(int a_Field, int a_Attributes, int a_Value) {
        setInt(a_Field, 0, a_Attributes, a_Value);
    }

    @Override
    public void addString(int a_Field, int a_Attributes, String a_Value) {
        setString(a_Field, 0, a_Attributes, a_Value);
    }

    @Override
    public void addStringArray(int a_Field, int a_Attributes, String[] a_Value) {
        // Event doesn't have any StringArray
        setStringArray(a_Field, 0, a_Attributes, a_Value);
    }

    /**
     * This operation is not supported by event objects.
     */
    @Override
    public void addToCategory(String a_Category) {
    }

    /**
     * Chooses insert or update by the id alone: -1 inserts, and any other value updates the row
     * with that id.
     */
    @Override
    public void commit(IFields a_Fields) throws PIMException{
        if (mEventId == -1) {
            create();
        } else {
            update(a_Fields);
        }

    }

    /**
     * Builds the columns to write. Null strings and non-positive times are left out, so those
     * columns are not set from this object. allDay is always written as 1 or 0.
     */
    private ContentValues getContentvalues() {
        ContentValues values = new ContentValues();
        if (mSummary != null) {
            values.put("title", mSummary);
        }
        if (mNote != null) {
            values.put("description", mNote);
        }
        if (mLocation != null) {
            values.put("eventLocation", mLocation);
        }
        if (mStart > 0) {
            values.put("dtstart", mStart);
        }
        if (mEnd > 0) {
            values.put("dtend", mEnd);
        }
        values.put("allDay", mAllDay ? 1 : 0);

        if (mDuration != null) {
            values.put("duration", mDuration);
        }
        if (mRepeatRule != null) {
            values.put("rrule", mRepeatRule);
        }
        return values;
    }

    /**
     * Inserts into calendar 1 and takes the new row's id and URI from the returned URI, so a later
     * commit updates instead of inserting again.
     */
    private void create() throws PIMException {
        ContentValues values = getContentvalues();
        // insert into the calendar with id 1
        values.put("calendar_id", 1);
        Uri uri = mContext.getContentResolver().insert(CalendarTools.getEventsUri(), values);

        // A null result from insert means no row was created; the failure is reported as
        // PIMException with code 1.
        if (uri == null) {
            throw new PIMException("impossible to create event", 1);
        } else {
            mEventId = Long.parseLong(uri.getLastPathSegment());
            mEventUri = uri;
        }
    }

    /**
     * Targets the row by mEventId rather than mEventUri. The returned row count is not checked.
     */
    private void update(IFields a_Fields) throws PIMException {
        mContext.getContentResolver().update(
                ContentUris.withAppendedId(CalendarTools.getEventsUri(), mEventId)
                , getContentvalues(), null, null);
    }


    /**
     * Returns 1 when the field holds a value and 0 otherwise, including for unknown codes. The uid
     * (108) always counts as present.
     */
    @Override
    public int countValues(int a_Field) {
        int value = 0;
        switch (a_Field) {
            case 108: // uid
                value = 1;
                break;
            case 107: // summary
                if (mSummary != null && mSummary.length() != 0) {
                    value = 1;
                }
                break;
            case 104: // note
                if (mNote != null && mNote.length() != 0) {
                    value = 1;
                }
                break;
            case 103: // location
                if (mLocation != null && mLocation.length() != 0) {
                    value = 1;
                }
                break;
            case 106: // start
                if (mStart > 0) {
                    value = 1;
                }
                break;
            case 102: // end
                if (mEnd > 0) {
                    value = 1;
                }
                break;
            case 1100: // repeat rule
                if (mRepeatRule != null && mRepeatRule.length() != 0) {
                    value = 1;
                }
                break;
            case 105: // revision
                if (mRevision != null && mRevision.length() != 0) {
                    value = 1;
                }
        }
        return value;
    }

    /**
     * Always 0: no field carries attributes in this class.
     */
    @Override
    public int getAttributes(int a_Field, int a_Index)
    throws UnsupportedFieldException {

        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP", TAG+"GetAttributes");
        }

        return 0;
    }

    @Override
    public byte[] getBinary(int a_Field, int a_Index) {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG+"GetBinary return NULL");
        }
        return null;
    }

    /**
     * Only the all-day code 1101 is answered; every other code gives false.
     */
    @Override
    public boolean getBoolean(int a_Field, int a_Index) {
        boolean bool = false;

        switch (a_Field) {
            case 1101: // all day
                bool = mAllDay;
                break;
        }

        return bool;
    }

    @Override
    public String[] getCategories() {
        return null;
    }

    /**
     * Returns start or end for codes 106 and 102, and 0 for any other code, which is the same
     * value that marks a time as unset.
     */
    @Override
    public long getDate(int a_Field, int a_Index) {
        long value = 0;

        switch (a_Field)
        {
            case 106: // start
                value = mStart;
                break;
            case 102: // end
                value = mEnd;
                break;
        }

        return value;
    }

    /**
     * Lists only codes whose value is set, in the order location, note, revision, start, end,
     * summary, repeat rule. The uid and all-day codes are never listed. The working array has
     * mSupportedFields.length-1 slots and is copied down to the number filled.
     */
    @Override
    public int[] getFields() {
        int [] fieldTemp = new int [mSupportedFields.length-1];
        int size = 0;

        if ((mLocation != null) && (mLocation.length() > 0)) {
            fieldTemp[size++] = 103;
        }

        if ((mNote != null) && (mNote.length() > 0)) {
            fieldTemp[size++] = 104;
        }

        if ((mRevision != null) && (mRevision.length() > 0)) {
            fieldTemp[size++] = 105;
        }

        if ((mStart > 0)) {
            fieldTemp[size++] = 106;
        }

        if ((mEnd > 0)) {
            fieldTemp[size++] = 102;
        }
        if ((mSummary != null) && (mSummary.length() > 0)) {
            fieldTemp[size++] = 107;
        }

        if ((mRepeatRule != null) && (mRepeatRule.length() > 0)) {
            fieldTemp[size++] = 1100;
        }

        // Shrink the array to the fields actually set
        if (size < mSupportedFields.length-1) {
            int[] subreturn = new int[size];
            for (int i = 0; i < subreturn.length; i++) {
                subreturn[i] = fieldTemp[i];
            }
            fieldTemp = subreturn;
        }

        return fieldTemp;
    }

    @Override
    public int getInt(int a_Field, int a_Index) {
        return 0;
    }

    @Override
    public PIMList getPIMList() {
        return null;
    }

    /**
     * Unknown codes give null. The uid 108 is the numeric id as text, which is -1 for an event not
     * yet stored.
     */
    @Override
    public String getString(int a_Field, int a_Index) {
        String value = null;

        switch (a_Field)
        {
            case 103: // location
                value = mLocation;
                break;
            case 104: // note
                value = mNote;
                break;
            case 107: // summary
                value = mSummary;
                break;
            case 1100: // repeat rule
                value = mRepeatRule;
                break;
            case 108: // uid
                value = Long.toString(mEventId);
                break;
            case 1003: // duration
                value = mDuration;
                break;
        }

        return value;
    }

    @Override
    public String[] getStringArray(int a_Field, int a_Index) {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG+"getStringArray return NULL");
        }
        return null;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public int maxCategories() {
        return 0;
    }

    @Override
    public void removeFromCategory(String a_Category) {
    }

    @Override
    public void removeValue(int a_Field, int a_Index) {
    }

    @Override
    public void setBinary(int a_Field, int a_Index, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length) {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG+"setBinary do NOTHING");
        }
    }

    @Override
    public void setBoolean(int a_Field, int a_Index, int a_Attributes, boolean a_Value) {
        switch (a_Field)
        {
            case 1101: // all day
                mAllDay = a_Value;
                break;
        }
    }

    @Override
    public void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value) {
        switch (a_Field)
        {
            case 106: // start
                mStart = a_Value;
                break;
            case 102: // end
                mEnd = a_Value;
                break;
        }

    }

    @Override
    public void setInt(int a_Field, int a_Index, int a_Attributes, int a_Value) {

    }

    /**
     * Summary, location and note are trimmed, so a_Value must not be null for them. The repeat
     * rule is stored as raw text without checking, and other codes are ignored.
     */
    @Override
    public void setString(int a_Field, int a_Index, int a_Attributes, String a_Value) {
        switch (a_Field)
        {
            case 107: // summary
                mSummary = a_Value.trim();
                break;
            case 103: // location
                mLocation = a_Value.trim();
                break;
            case 104: // note
                mNote = a_Value.trim();
                break;
            case 1100: // repeat rule
                mRepeatRule = a_Value;
                break;
        }

    }

    @Override
    public void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Value) {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG+"setStringArray do NOTHING");
        }
    }

    /**
     * Returns the same text as getString for code 108.
     */
    @Override
    public String getId() {
        return Long.toString(mEventId);
    }

    @Override
    public String getUid() {
        return null;
    }

    /**
     * Folds the content fields into one value, starting from -1. The id and revision are not
     * included, so equal content in two rows yields the same hash. Start and end enter through
     * Long.hashCode, and all-day as 1 or 0.
     */
    @Override
    public int hashCode(){
        int hashcode=-1;

        hashcode = BUtils.createHash(hashcode, mSummary);
        hashcode = BUtils.createHash(hashcode, mNote);
        hashcode = BUtils.createHash(hashcode, mLocation);
        hashcode = BUtils.combineHash(hashcode, (new Long(mStart)).hashCode());
        hashcode = BUtils.combineHash(hashcode, (new Long(mEnd)).hashCode());
        hashcode = BUtils.combineHash(hashcode, (mAllDay ? 1:0));
        hashcode = BUtils.createHash(hashcode, mDuration);
        hashcode = BUtils.createHash(hashcode, mRepeatRule);

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", "hashCode() - "+hashcode);
        }

        return hashcode;
    }



    /**
     * Reads iCalendar-style RRULE text into a RepeatRule. Each key's value runs from just after
     * the key to the next ';' or the end. Example: FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE gives
     * frequency 17, interval 2 and day flags 32768 | 8192 = 40960. A null string gives a
     * RepeatRule with nothing set.
     */
    public RepeatRule parseAndroidRRule(String mRepeatRule) {
        RepeatRule rrule = new RepeatRule();

        if(mRepeatRule != null) {
            int end = mRepeatRule.length();

            String freq = null;
            String until = null;
            String interval = null;
            String byDay[] = null;
            int idx;

            idx = mRepeatRule.indexOf(KEY_FREQ);
            if (idx >= 0) {
                // end is narrowed to the ';' after FREQ=; each later key resets end before its own
                // search.
                int nextstart = mRepeatRule.indexOf(";", idx);
                if(nextstart != -1) {
                    end = nextstart;
                }
                freq = mRepeatRule.substring((idx + KEY_FREQ.length()), end);
                // Frequency names are compared without regard to case; a name matching none of the
                // four sets no frequency.
                if (freq != null) {
                    // frequency (0): daily 16, weekly 17, monthly 18, yearly 19
                    if (freq.equalsIgnoreCase(FREQ_DAILY)) {
                        rrule.setInt(0, 16);
                    } else if (freq.equalsIgnoreCase(FREQ_WEEKLY)) {
                        rrule.setInt(0, 17);
                    } else if (freq.equalsIgnoreCase(FREQ_MONTHLY)) {
                        rrule.setInt(0, 18);

                    } else if (freq.equalsIgnoreCase(FREQ_YEARLY)) {
                        rrule.setInt(0, 19);
                    }
                }
            }

            end = mRepeatRule.length();
            idx = mRepeatRule.indexOf(KEY_UNTIL);
            if (idx >= 0) {
                end = mRepeatRule.indexOf(";", idx);
                if (end == -1) {
                    end =  mRepeatRule.length();
                }
                until = mRepeatRule.substring((idx + KEY_UNTIL.length()), end);
                if (until != null) {
                    // An 8-character value, a date with no time part, gets T000000Z (midnight UTC)
                    // appended before BUtils.UTCToDate converts it.
                    if (until.length() == 8) {
                        until += "T000000Z";
                    }
                    // end date
                    rrule.setDate(64, BUtils.UTCToDate(until).getTime());
                }
            }

            end = mRepeatRule.length();
            idx = mRepeatRule.indexOf(KEY_INTERVAL);
            if (idx >= 0) {
                end = mRepeatRule.indexOf(";", idx);
                if (end == -1) {
                    end =  mRepeatRule.length();
                }
                interval = mRepeatRule.substring((idx + KEY_INTERVAL.length()), end);
                // A non-numeric interval throws NumberFormatException out of this method.
                if (interval != null) {
                    // interval
                    rrule.setInt(128, Integer.parseInt(interval));
                }
            }
            else {
                // No INTERVAL key means every period. This matches formatAndroidRRule, which
                // writes INTERVAL only when it is above 1.
                rrule.setInt(128, 1);
            }

            // Frequency decides which BY keys are read: weekly reads BYDAY, monthly reads
            // BYMONTHDAY or else BYDAY, yearly reads BYMONTHDAY and BYMONTH, and daily reads none.
            switch (rrule.getInt(0)) {
                case 16: // daily
                    break;
                case 17: // weekly
                    end = mRepeatRule.length();
                    idx = mRepeatRule.indexOf(KEY_BYDAY);
                    if (idx >= 0) {
                        end = mRepeatRule.indexOf(";", idx);
                        if (end == -1) {
                            end =  mRepeatRule.length();
                        }
                        byDay =  mRepeatRule.substring((idx + KEY_BYDAY.length()), end).split(",");

                        int dayOfWeek = 0;
                        for (int i = 0; i < byDay.length; i++) {
                            // Unknown day names contribute 0, so a list of only unknown names sets
                            // no day field.
                            dayOfWeek |= dayFromString(byDay[i]);
                        }
                        if (dayOfWeek > 0) {
                            // day in week
                            rrule.setInt(2, dayOfWeek);
                        }
                    }
                    break;
                case 18: // monthly
                    end = mRepeatRule.length();
                    idx = mRepeatRule.indexOf(KEY_BYMONTHDAY);
                    // BYMONTHDAY wins over BYDAY for monthly rules; BYMONTHDAY=15 sets day in
                    // month to 15.
                    if (idx >= 0) {
                        end = mRepeatRule.indexOf(";", idx);
                        if (end == -1) {
                            end =  mRepeatRule.length();
                        }
                        String dayOfMonth =
                            mRepeatRule.substring((idx + KEY_BYMONTHDAY.length()), end);
                        if (dayOfMonth != null && dayOfMonth.length() > 0) {
                            // day in month
                            rrule.setInt(1,
                                    Integer.valueOf(dayOfMonth));
                        }
                    } else {
                        end = mRepeatRule.length();
                        idx = mRepeatRule.indexOf(KEY_BYDAY);
                        if (idx >= 0) {
                            end = mRepeatRule.indexOf(";", idx);
                            if (end == -1) {
                                end =  mRepeatRule.length();
                            }
                            byDay =  mRepeatRule.substring((idx + KEY_BYDAY.length()), end).split(",");

                            // An entry like 2TU sets week flag POSITIONS[2] = 2 and day flag
                            // 16384. For -1SU the number is not positive, so only the Sunday flag
                            // is set. Each entry overwrites both fields, so with several entries
                            // the last one stays.
                            for (int i = 0; i < byDay.length; i++) {
                                // week in month is the number before the two-letter day
                                String tmpDay = byDay[i];
                                int lenght = tmpDay.length();
                                if (lenght > 2) {
                                    // The prefix must parse as an integer or NumberFormatException
                                    // is thrown. Numbers from 6 up fall outside POSITIONS and set
                                    // no week.
                                    Integer temp = Integer.valueOf(tmpDay.substring(0, lenght-2));
                                    if (temp > 0 && temp < POSITIONS.length) {
                                        rrule.setInt(16, POSITIONS[temp]);
                                    }
                                }

                                // get day in week
                                String weekday = tmpDay.substring(lenght-2, lenght);
                                rrule.setInt(2, dayFromString(weekday));
                            }
                        }
                    }
                    break;
                case 19: // yearly
                    end = mRepeatRule.length();
                    idx = mRepeatRule.indexOf(KEY_BYMONTHDAY);
                    if (idx >= 0) {
                        end = mRepeatRule.indexOf(";", idx);
                        if (end == -1) {
                            end =  mRepeatRule.length();
                        }
                        String dayOfMonth =
                            mRepeatRule.substring((idx + KEY_BYMONTHDAY.length()), end);
                        if (dayOfMonth != null && dayOfMonth.length() > 0) {
                            rrule.setInt(1,
                                    Integer.valueOf(dayOfMonth));
                        }
                    }
                    // BYMONTH=3 maps to MONTHS_IN_YEAR[3] = 524288. The month indexes that table
                    // directly, so it must be 0 to 12, and 0 maps to no flag.
                    idx = mRepeatRule.indexOf(KEY_BYMONTH);
                    if (idx >= 0) {
                        end = mRepeatRule.indexOf(";", idx);
                        if (end == -1) {
                            end =  mRepeatRule.length();
                        }
                        String month =  mRepeatRule.substring((idx + KEY_BYMONTH.length()), end);
                        if (month != null && month.length() > 0) {
                            // month in year
                            rrule.setInt(8,
                                    MONTHS_IN_YEAR[Integer.valueOf(month)]);
                        }
                    }
                    break;
            }
        }
        return rrule;
    }


    /**
     * Looks up a two-letter day in the paired tables without regard to case, returning 0 for
     * anything unknown.
     */
    private int dayFromString(String a_Day) {
        for (int i = 0; i < DAYS_OF_WEEK_AS_STRING.length; i++) {
            if (a_Day.equalsIgnoreCase(DAYS_OF_WEEK_AS_STRING[i])) {
                return DAYS_OF_WEEK[i];
            }
        }
        return 0;
    }

    /**
     * Builds RRULE text from a RepeatRule in the order FREQ, UNTIL, INTERVAL, BYDAY, BYMONTHDAY,
     * BYMONTH, each one after a ';'. Example: frequency 18, week flag 2 and day flag 16384 give
     * FREQ=MONTHLY;BYDAY=2TU, which parseAndroidRRule reads back to the same values.
     */
    public String formatAndroidRRule(RepeatRule a_RRule) {
        String rrule = null;

        int frequency = a_RRule.getInt(0);
        long until = a_RRule.getDate(64);
        int interval = a_RRule.getInt(128);
        int dayInWeek = a_RRule.getInt(2);
        int dayInMonth = a_RRule.getInt(1);
        int weekInMonth = a_RRule.getInt(16);
        int monthInYear = a_RRule.getInt(8);

        //Frequency is mandatory
        if (frequency == 0) {
            return rrule;
        }

        StringBuilder result = new StringBuilder();
        result.append(KEY_FREQ);
        switch (frequency) {
            case 16:
                result.append(FREQ_DAILY);
                break;
            case 17:
                result.append(FREQ_WEEKLY);
                break;
            case 18:
                result.append(FREQ_MONTHLY);
                break;
            case 19:
                result.append(FREQ_YEARLY);
                break;
        }

        // 0 means no end date; any other time goes through BUtils.dateToUTC.
        if (until != 0) {
            result.append(';');
            result.append(KEY_UNTIL);
            result.append(BUtils.dateToUTC(until));
        }

        // An interval of 1 or less is omitted, and parsing restores 1 when the key is missing.
        if (interval > 1) {
            result.append(';');
            result.append(KEY_INTERVAL);
            result.append(interval);
        }

        if (dayInWeek != 0) {
            result.append(';');
            result.append(KEY_BYDAY);
            // The week number is written once, before the first day name, giving 2TU for week 2 on
            // Tuesday.
            if (weekInMonth != 0) {
                appendWeekInMonth(weekInMonth, result);
            }
            appendDayInWeek(dayInWeek, result);
        }

        if (dayInMonth != 0) {
            result.append(';');
            result.append(KEY_BYMONTHDAY);
            result.append(dayInMonth);
        }

        if (monthInYear != 0) {
            result.append(';');
            result.append(KEY_BYMONTH);
            appendMonthInYear(monthInYear, result);
        }

        rrule = result.toString();
        return rrule;
    }

    /**
     * Writes the index of the lowest set week flag. POSITIONS[i] is bit i-1, so flag 4 writes 3,
     * and any higher set bits are not written.
     */
    private void appendWeekInMonth(int a_WeekInMonth, StringBuilder a_Builder) {
        for (int i = 1; i < POSITIONS.length; i++) {
            if (!((POSITIONS[i] & a_WeekInMonth) == 0)) {
                a_Builder.append(i);
                break;
            }
        }
    }

    /**
     * Writes every set day flag as its two-letter name, Monday first and comma separated, so 40960
     * writes MO,WE.
     */
    private void appendDayInWeek(int a_DayInWeek, StringBuilder a_Builder) {
        boolean added = false;
        for (int i = 0; i < DAYS_OF_WEEK.length; i++) {
            if (!((DAYS_OF_WEEK[i] & a_DayInWeek) == 0)) {
                if (added) {
                    a_Builder.append(',');
                }
                a_Builder.append(DAYS_OF_WEEK_AS_STRING[i]);
                added = true;
            }
        }
    }

    /**
     * Like appendWeekInMonth, writes only the lowest set month, so 524288 writes 3.
     */
    private void appendMonthInYear(int a_MonthInYear, StringBuilder a_Builder) {
        for (int i = 1; i < MONTHS_IN_YEAR.length; i++) {
            if (!((MONTHS_IN_YEAR[i] & a_MonthInYear) == 0)) {
                a_Builder.append(i);
                break;
            }
        }
    }
}
