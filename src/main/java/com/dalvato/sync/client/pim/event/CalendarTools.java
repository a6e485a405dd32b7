package com.dalvato.sync.client.pim.event;

import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Access to the events of the calendar provider.
 */
public class CalendarTools {

    /** Event columns in the order BEvent reads them */
    public static final String[] EVENTS_PROJECTION = {
        "_id", "title", "eventLocation", "description", "dtstart", "dtend", "allDay", "duration", "rrule"
    };

    public static Uri getEventsUri() {
        return CalendarContract.Events.CONTENT_URI;
    }
}
