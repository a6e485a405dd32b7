package com.dalvato.tools;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * class to deal with Date and time
 */
public class DateTools {

    private static final String TAG = "DateTools - ";

    /**
     * very simple date manipulation tool (mainly nothing around the week)
     * 
     * parse a Date and return long value of that date, the time of day is
     * kept from the current time
     * 
     * @param a_Date
     *            : string must have this format (int)DDMMYYYY
     * @return Date in millis, 0 if the string is not valid
     */
    public static long toTimeInMillis(String a_Date) {
        long returnValue = 0L;
        // Any length other than 8 returns 0; non-digit input throws NumberFormatException.
        if (a_Date != null && a_Date.length() == 8) {
            Calendar calendar = Calendar.getInstance();

            String temp = a_Date.substring(0, 2);
            if (temp != null && temp.length() > 0) {
                int nbDay = Integer.parseInt(temp);

                temp = a_Date.substring(2, 4);
                if (temp != null && temp.length() > 0) {
                    // 0-11
                    int nbMonth = Integer.parseInt(temp) - 1;

                    temp = a_Date.substring(4);
                    if (temp != null && temp.length() > 0) {
                        int nbYear = Integer.parseInt(temp);
                        // The calendar is lenient, so an out-of-range day or month rolls over
                        // instead of failing; hour, minute, second and millisecond stay from the
                        // current time.
                        calendar.set(nbYear, nbMonth, nbDay);
                        returnValue = calendar.getTimeInMillis();
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * build a Date object from integer values taken by Date object of year
     * months day are the one taken by get method, the time of day is kept
     * from the current time
     * 
     * @param theYear
     *            4 digit year
     * @param theMonth
     *            2 digit month 0 to 11
     * @param theMday
     *            2 digit month day
     * @return a Date object for that date
     */
    public static Date toDate(int theYear, int theMonth, int theMday) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, theYear);
        // Month is 0-based and the calendar is lenient, so out-of-range values roll over; the time
        // of day comes from now.
        calendar.set(Calendar.MONTH, theMonth);
        calendar.set(Calendar.DAY_OF_MONTH, theMday);
        return calendar.getTime();
    }

    /**
     * parse a date string and return the Calendar value of that date, the
     * time of day is kept from the current time
     * 
     * @param a_Date
     *            : string must have this format (int)DDMMYYYY
     * @return Calendar object for that date, null if the string is not valid
     */
    public static Calendar toCalendar(String a_Date) {
        Calendar calendar = null;
        if (a_Date != null && a_Date.length() == 8) {
            calendar = Calendar.getInstance();
            String temp = a_Date.substring(0, 2);
            if (temp != null && temp.length() > 0) {
                int nbDay = Integer.parseInt(temp);

                temp = a_Date.substring(2, 4);
                if (temp != null && temp.length() > 0) {
                    // 0-11
                    int nbMonth = Integer.parseInt(temp) - 1;

                    temp = a_Date.substring(4);
                    if (temp != null && temp.length() > 0) {
                        int nbYear = Integer.parseInt(temp);
                        // Lenient setting: day 32 rolls into the following month.
                        calendar.set(nbYear, nbMonth, nbDay);
                    } else {
                        calendar = null;
                    }
                } else {
                    calendar = null;
                }
            } else {
                calendar = null;
            }
        }
        return calendar;
    }

    /**
     * Return the number of days between a_DateReference and a_Birthday.
     * 
     * @param a_DateReference
     * @param a_Birthday
     *            the birthday in DDMMYYYY format.
     * @return the number of days between a_DateReference and a_Birthday
     *         regardless the year, 500 if the birthday is not valid.
     */
    public static int getDiffDaysWith(long a_DateReference, String a_Birthday) {
        // 500 marks an invalid birthday.
        int diffDate = 500;

        // Compute remaining days for the birthdays:
        Calendar currentDate = new GregorianCalendar();
        Calendar BirthdayCalendar = new GregorianCalendar();

        currentDate.setTimeInMillis(a_DateReference);

        // Compute remaining days for the birthdays:
        BirthdayCalendar = toCalendar(a_Birthday);
        if (null == BirthdayCalendar) {
            // Value already set.
        } else {

            // WARNING : taking the year from currentDate.
            // Caution of the 31 decembre - 1ier janvier
            BirthdayCalendar.set(Calendar.YEAR, currentDate.get(Calendar.YEAR));
            diffDate = getRelativeDays2(currentDate, BirthdayCalendar);

        }
        return diffDate;

    }

    /**
     * Convert a date into a string in UTC format (YYYYMMDD'T'HHmmSS'Z') this
     * method use GMT timezone
     * 
     * @param a_Date
     * @return the date in a string in UTC format (YYYYMMDD'T'HHmmSS'Z')
     */
    public static String dateToUTC(Date a_Date) {
        return dateToUTC(a_Date, true);
    }

    /**
     * Convert a date into a string in UTC format (YYYYMMDD'T'HHmmSS'Z')
     * 
     * @param a_Date
     * @param a_GmtTimezone
     *            use the GMT timezone instead of the local one
     * @return the date in a string in UTC format (YYYYMMDD'T'HHmmSS'Z')
     */
    public static String dateToUTC(Date a_Date, boolean a_GmtTimezone) {
        Calendar cal = Calendar.getInstance();

        StringBuilder result = new StringBuilder(17);
        int[] fields = { Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY,
                Calendar.MINUTE, Calendar.SECOND };

        if (a_GmtTimezone) {
            // The zone must be set before setTime so that the fields are read in GMT.
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        cal.setTime(a_Date);

        // YYYY
        result.append(Integer.toString(cal.get(Calendar.YEAR)));
        for (int i = 0; i < fields.length; i++) {
            int field = cal.get(fields[i]);
            // month need a +1 shift
            if (i == 0) {
                field += 1;
            }
            String temp = Integer.toString(field);
            if (temp.length() == 1) {
                result.append("0");
            }
            result.append(temp);
            // The 'T' goes after the day, between the date and the time parts.
            if (i == 1) {
                result.append("T");
            }
        }
        result.append("Z");
        return result.toString();
    }

    /**
     * Convert a UTC date to date. Same as
     * UTCToDate(String a_sDate, boolean a_ForceGmtTime, boolean
     * a_ForceLocalTime) with no forced timezone
     * 
     * @param a_sDate
     *            the dates in UTC format
     * @return the UTC date
     */
    public static Date UTCToDate(String a_sDate) {
        return UTCToDate(a_sDate, false, false);
    }

    /**
     * Convert a UTC date to date. if a_ForceGmtTime is set the date is read
     * in GMT, else if the date is in UTC format with 'Z' it is read in GMT
     * unless a_ForceLocalTime is set, else it is read in the locale timezone
     * 
     * @param a_sDate
     *            the dates in UTC format
     * @param a_ForceGmtTime
     *            consider date in GMT +0
     * @param a_ForceLocalTime
     *            consider date in local
     * @return the UTC date
     */
    public static Date UTCToDate(String a_sDate, boolean a_ForceGmtTime,
            boolean a_ForceLocalTime) {
        int nbYear;
        int nbMonth;
        int nbDay;
        int nbHour = 0;
        int nbMin = 0;
        int nbSec = 0;
        Calendar calendar = null;

        if (a_sDate != null) {
            // Only the 16-character form with Z is read in GMT by default; 15 and 8 characters are
            // read in the local zone unless a_ForceGmtTime is set.
            if (a_ForceGmtTime
                    || (!a_ForceLocalTime && a_sDate.length() == 16)) {
                calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            } else {
                calendar = Calendar.getInstance();
            }

            // Each length selects a layout: 16 and 15 carry a time after the 'T' at index 8, and 8
            // is the date only. Any other length returns the current time unchanged; non-digit
            // fields throw NumberFormatException.
            switch (a_sDate.length()) {
            case 16: // UTC format + Z
            case 15:
                // extract time
                nbHour = Integer.valueOf(a_sDate.substring(9, 11)).intValue();
                nbMin = Integer.valueOf(a_sDate.substring(11, 13)).intValue();
                nbSec = Integer.valueOf(a_sDate.substring(13, 15)).intValue();
                calendar.set(Calendar.HOUR_OF_DAY, nbHour);
                calendar.set(Calendar.MINUTE, nbMin);
                calendar.set(Calendar.SECOND, nbSec);
                // pas de break: on veux executer le case suivant

            case 8: // UTC format
                // extract date
                nbYear = Integer.valueOf(a_sDate.substring(0, 4)).intValue();
                nbMonth = Integer.valueOf(a_sDate.substring(4, 6)).intValue() - 1;
                nbDay = Integer.valueOf(a_sDate.substring(6, 8)).intValue();

                // set the date and reset miliseconds
                calendar.set(Calendar.YEAR, nbYear);
                calendar.set(Calendar.MONTH, nbMonth);
                calendar.set(Calendar.DAY_OF_MONTH, nbDay);
                // For an 8-character date, hour, minute and second are kept from the current time;
                // only the milliseconds are cleared.
                calendar.set(Calendar.MILLISECOND, 0);
                break;

            default:

            }
        } else {
            // A null input returns the current time.
            calendar = Calendar.getInstance();
        }

        return calendar.getTime();
    }

    /**
     * return the number of seconds between today and a day of the current
     * year, both at 12:00 GMT, the GMT system have no daylight saving time
     * rules
     * 
     * @param a_Date
     *            string starting with DDMM, 8 characters long
     * @return the number of seconds between now and the date
     */
    public static long getRelativeSeconds(String a_Date) {
        Calendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        Calendar BirthdayCalendar = new GregorianCalendar(
                TimeZone.getTimeZone("GMT"));
        if (a_Date == null || a_Date.length() != 8)
            throw new IllegalArgumentException();

        int day = Integer.parseInt(a_Date.substring(0, 2));
        int month = Integer.parseInt(a_Date.substring(2, 4));

        // onlyDay moves today to 12:00:00 GMT, so the result does not depend on the current time
        // of day.
        now.setTimeInMillis(onlyDay(System.currentTimeMillis()));

        // Only DDMM is read; the year always comes from today, so a date earlier in the year gives
        // a negative result.
        BirthdayCalendar.set(now.get(Calendar.YEAR), month - 1, day, 12, 0, 0);

        // Both calendars sit at 12:00 GMT, so the raw difference is a whole number of days in ms.
        // Integer division truncates toward zero, so one second is pushed away from zero first:
        // one day ahead gives 86,400,000 + 1000 = 86,401,000 ms, which is 86401 s, and one day
        // behind gives -86401 s.
        long ldiff = BirthdayCalendar.getTimeInMillis()
                - now.getTimeInMillis();
        // the division will always give lower value (less than your exact ldiff
        // / 1000)
        // if ldiff is negative, 1000 will decrease result value to be closer to
        // 0
        // => adjust error
        if (ldiff >= 0) {
            ldiff += 1000;
        } else {
            ldiff -= 1000;
        }
        return ldiff / 1000L;
    }

    /**
     * return the number of days between now and a date compare noon dates
     * in GMT ( GMT : no daylight saving)
     * 
     * @param a_Date
     *            string starting with DDMM, 8 characters long
     * @return the number of days between now and the date
     */
    public static long getRelativeDays(String a_Date) {
        // Truncation toward zero: 86401 s gives 1 day, -86401 s gives -1, and anything within a
        // day either way gives 0.
        return getRelativeSeconds(a_Date) / (24 * 3600);
    }

    /**
     * @param a_Date
     * @return a_Date set day 12:0:0:0 UTC, return the ms #
     */
    private static long onlyDay(long a_Date) {
        // get UTC from the date set
        String strDateUtc = DateTools.dateToUTC(new Date(a_Date));
        // remove hours, keep 120000Z
        return DateTools.UTCToDate(strDateUtc.substring(0, 9) + "120000Z")
                .getTime();
    }

    /**
     * remove Hour Minute, seconds from the Date
     * 
     * @param a_Date
     * @return $a_Date set hour, minute, second to 0
     */
    public static long removeHHMMSS(long a_Date) {
        Calendar destination = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        Calendar source = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

        source.setTimeInMillis(a_Date);

        destination.set(source.get(Calendar.YEAR), source.get(Calendar.MONTH),
                source.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        destination.set(Calendar.MILLISECOND, 1);

        return destination.getTimeInMillis();
    }

    /**
     * return the number of seconds between now and a date, one second is
     * added before rounding down
     * 
     * @param a_Now
     *            ms time of the now #
     * @param a_StartTime
     *            ms time value of the date #
     * @return the number of seconds between now and a date
     */
    public static long getRelativeSeconds(long a_Now, long a_StartTime) {
        long ldiff = (a_Now - a_StartTime);
        // One second is added before integer division, so 0 ms counts as 1 s and 59,500 ms as 60
        // s; a difference between -1000 and 0 ms gives 0.
        return (ldiff + 1000) / 1000;
    }

    /**
     * return the number of unit MINUTE: 01-59 minute, 60-120 1h, ( 1h+1sec ->
     * 1h01)
     * 
     * @param a_Now
     *            ms time of the now #
     * @param a_Date
     *            ms time value of the date #
     * @return the number of minutes between now and another date
     */
    public static long getRelativeMinutes(long a_Now, long a_Date) {
        // With the extra second, 59,500 ms already counts as 1 minute, and exactly one hour
        // (3,600,000 ms, 3601 s) counts as 60 minutes.
        return getRelativeSeconds(a_Now, a_Date) / 60;
    }

    /**
     * return the number of specified unit between now and a date HOUR_OF_DAY
     * 1h:1h59, 2h:2h59
     * 
     * @param a_Now
     *            ms time of the now #
     * @param a_Date
     *            ms time value of the date #
     * @return the number of hours between now and another date
     */
    public static long getRelativeHours(long a_Now, long a_Date) {
        return getRelativeMinutes(a_Now, a_Date) / 60;
    }

    /**
     * build a relative description of a past time: 1 min ago, X min ago, One
     * hour ago, X hours ago, then by day, week or month
     * 
     * @param a_Context
     *            the context
     * @param a_StartTime
     *            ms time value of the date #
     * @return String time description : "Xmin ago", "Xhour ago"
     *         "Xmonth ago"
     */
    public static String getRelativeTime(Context a_Context, long a_StartTime) {
        // Add current date to avoid any change.
        String relativeTimeRessource = "";
        // Now is read once so the minute and day computations below use the same reference.
        long currentTime = System.currentTimeMillis();
        long minutes = getRelativeMinutes(currentTime, a_StartTime);
        // Under about 59 s elapsed, or a start time in the future, still reads as 1 minute ago.
        if (minutes <= 0) {
            // in the last 60 sec
            // Computing with second
            relativeTimeRessource = a_Context.getResources().getString(
                    R.string.dateutils_datetime_prefix)
                    + "1"
                    + a_Context.getResources().getString(R.string.time_min_ago);
        } else if (minutes <= 1) {
            relativeTimeRessource = minutes
                    + a_Context.getResources().getString(
                            R.string.time_min_ago);
        } else if (minutes <= 59) {
            relativeTimeRessource = minutes
                    + a_Context.getResources().getString(
                            R.string.time_min_ago);
        }
        // 1 hour ago [1:00 - 1:59]
        else if (minutes <= 119) {
            relativeTimeRessource = a_Context.getResources().getString(
                    R.string.time_one_hour_ago);
        } else if (minutes <= 23 * 60 + 59) { // less than 23h59min
            long x = minutes / 60;
            relativeTimeRessource = x
                    + a_Context.getResources().getString(
                            R.string.time_hours_ago);
        } else {
            // From 24 hours on, the day bucket code decides the text.
            int daysRes = getRelativeTimeByDay(currentTime, a_StartTime);
            relativeTimeRessource = getRelativeTimeByDayRessource(a_Context,
                    daysRes);
        }

        return relativeTimeRessource;
    }

    /**
     * compute the number of days between two dates, both set to 12:00
     * 
     * @param a_Now
     *            first date, modified
     * @param a_Date
     *            second date, modified
     * @return the number of days between the two dates
     */
    private static int getRelativeDays2(Calendar a_Now, Calendar a_Date) {

        // Compare if same year, month by month
        if (a_Date.get(Calendar.YEAR) != a_Now.get(Calendar.YEAR)
                || a_Date.get(Calendar.MONTH) != a_Now.get(Calendar.MONTH)
                || a_Date.get(Calendar.DAY_OF_MONTH) != a_Now
                        .get(Calendar.DAY_OF_MONTH)) {
            // Both dates move to 12:00:00.000 in their own zones, so the hours of the inputs do
            // not change the count; both arguments are modified.
            a_Now.set(a_Now.get(Calendar.YEAR), a_Now.get(Calendar.MONTH),
                    a_Now.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
            a_Date.set(a_Date.get(Calendar.YEAR), a_Date.get(Calendar.MONTH),
                    a_Date.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
            a_Now.set(Calendar.MILLISECOND, 0);
            a_Date.set(Calendar.MILLISECOND, 0);
            final long msInDays = 24L * 60 * 60 * 1000;

            // The result is a_Date minus a_Now in days, truncated toward zero.
            return (int) ((a_Date.getTimeInMillis() - a_Now.getTimeInMillis()) / msInDays);
        }
        // Same calendar day gives 0 without touching the arguments.
        return 0;
    }

    /**
     * compute the number of days ( 86400 sec) diff between interval
     * 
     * @param a_Time1
     *            ms time value of the date #
     * @param a_Time2
     *            ms time value of the date #
     * @return the day diff between a_Time1 and a_Time2
     */
    private static int getRelativeDays2(long a_Time1, long a_Time2) {
        Calendar currentDate = new GregorianCalendar();
        Calendar date = new GregorianCalendar();
        date.setTimeInMillis(a_Time2);
        currentDate.setTimeInMillis(a_Time1);
        return getRelativeDays2(currentDate, date);
    }

    public static int getRelativeTimeByDay(long a_LastTime) {
        long currentTime = System.currentTimeMillis();
        return getRelativeDays2(currentTime, a_LastTime);
    }

    public static int getRelativeTimeByDay(long a_Time1, long a_Time2) {
        int res = -1;
        // Negative means a_Time2 is before a_Time1. A later a_Time2 leaves res at -1.
        int daysRes = getRelativeDays2(a_Time1, a_Time2);
        if (daysRes == 0) {
            // DAY otherwise (today)
            res = DAY;
        } else {
            if (daysRes < 0) {
                daysRes = Math.abs(daysRes);
                // Examples: 3 days gives DAY + 3 = 3, 10 days gives WEEK + 1 = 11, 45 days gives
                // MONTH + 1 = 21, and 400 days gives YEAR + 1 = 41.
                if (daysRes < 7) {
                    // DAY + int => days (1..6)
                    res = DAY + daysRes;
                } else if (daysRes < 30) {
                    // WEEK + int => weeks (7..29 -> 1..4)
                    res = WEEK + (daysRes / 7);
                } else if (daysRes < 365) {
                    // MONTH + int => month (30..364)
                    res = MONTH + (daysRes / 30);
                } else {
                    // YEAR + int => Year ( 365+ )
                    res = YEAR + (daysRes / 365);
                }
            }
        }
        return res;
    }

    public static String getMonthString(Date a_Date) {
        // Format uses the default locale, day without padding then the abbreviated month.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
        return sdf.format(a_Date);
    }

    /**
     * return the number of full years between a date and now
     * 
     * @param a_in
     *            the date
     * @return the number of years between the date and now
     */
    public static int getRelativeTimeByYear(Calendar a_in) {
        Calendar Now = new GregorianCalendar(a_in.getTimeZone());
        if (AppConfig.VERBOSE) {
            Log.v("PHONEBACKUP", TAG + "getRelativeTimeByYear, in = "
                    + a_in.toString());
        }
        // Start from now

        Now.setTimeInMillis(System.currentTimeMillis());
        if (AppConfig.VERBOSE) {
            Log.v("PHONEBACKUP", TAG + "getRelativeTimeByYear, now = "
                    + Now.toString());
        }
        int yeardiff = Now.get(Calendar.YEAR) - a_in.get(Calendar.YEAR);

        Calendar diffCal = new GregorianCalendar(a_in.getTimeZone());
        if (AppConfig.VERBOSE) {
            Log.v("PHONEBACKUP", TAG + "getRelativeTimeByYear, years = "
                    + yeardiff);
        }

        // The anniversary in the current year, at midnight in the zone of a_in; if it is still
        // ahead of today's midnight, the last year is not complete yet.
        diffCal.set(Now.get(Calendar.YEAR), a_in.get(Calendar.MONTH),
                a_in.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        diffCal.set(Calendar.MILLISECOND, 0);

        Now.set(Calendar.HOUR_OF_DAY, 0);
        Now.set(Calendar.MINUTE, 0);
        Now.set(Calendar.SECOND, 0);
        Now.set(Calendar.MILLISECOND, 0);

        if (AppConfig.VERBOSE) {
            Log.v("PHONEBACKUP", TAG + "getRelativeTimeByYear, out = "
                    + diffCal.toString());
        }

        // Equal means the anniversary is today, which counts as a full year.
        if (diffCal.after(Now)) {
            yeardiff--;
        }

        return yeardiff;
    }

    // Static constant used to return the type of relative time and after get
    // resource according to this type.
    public static final int DAY = 0;
    /**
     * The gaps keep buckets apart: days stay 0..6 below WEEK, weeks reach at most 29 / 7 = 4 (14)
     * below MONTH, and months reach at most 364 / 30 = 12 (32) below YEAR.
     */
    public static final int WEEK = 10;
    public static final int MONTH = 20;
    public static final int YEAR = 40;

    /*
     * construct the corresponding ressource according to input res that is
     * the type of relative time (DAY, WEEK, MONTH) plus the number of units
     */
    public static String getRelativeTimeByDayRessource(Context a_Context,
            int a_ResId) {
        String strTimeBuild = "";

        // Decoding relies on the ranges set by getRelativeTimeByDay; 0 is today, 1 yesterday, and
        // other values under 10 are a day count.
        if (a_ResId < 10) {
            if (a_ResId == 0) {
                // Today
                strTimeBuild = a_Context.getResources().getString(
                        R.string.dateutils_today);
            } else if (a_ResId == 1) {
                // Yesterday
                strTimeBuild = a_Context.getResources().getString(
                        R.string.dateutils_yesterday);
            } else {
                // age in days
                strTimeBuild = Integer.toString(a_ResId)
                        + a_Context.getResources().getString(
                                R.string.dateutils_days_ago);
            }
        } else if (a_ResId < 20) {
            // Removing the offset leaves the unit count, for example 12 becomes 2 weeks.
            a_ResId -= 10;
            if (a_ResId == 1) {
                strTimeBuild = a_Context.getResources().getString(
                        R.string.dateutils_last_week);
            } else {
                strTimeBuild = Integer.toString(a_ResId)
                        + a_Context.getResources().getString(
                                R.string.dateutils_weeks_ago);
            }
        } else if (a_ResId < 40) {
            // 20-39 -> Last Month -> 2 Months Ago ..
            a_ResId -= 20;
            if (a_ResId == 1) {
                strTimeBuild = a_Context.getResources().getString(
                        R.string.dateutils_last_month);
            } else {
                strTimeBuild = Integer.toString(a_ResId)
                        + a_Context.getResources().getString(
                                R.string.dateutils_months_ago);
            }
        } else {
            // Year buckets (40 and above) give an empty string.
            strTimeBuild = "";
        }
        return strTimeBuild;
    }

    /**
     * Check if the input date is today date
     * 
     * @param date
     * @return true if the date is today
     */
    public static boolean isToday(long date) {
        return DateUtils.isToday(date);
    }

    /**
     * Check if the input date is yesterday date
     * 
     * @param date
     * @return true if the date is yesterday
     */
    public static boolean isYesterday(long date) {
        // Shifting the date one day forward and asking whether it falls today tests for yesterday
        // in the local zone.
        return DateUtils.isToday(date + DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Check if date is < 7 days
     * 
     * @param date
     * @return true if the date is within the last week
     */
    public static boolean isWeek(long date) {
        // One week after the date, moved to the start of that local hour-free day, must still be
        // ahead of now; milliseconds are not cleared.
        Date dateMax = new Date(date + DateUtils.WEEK_IN_MILLIS);
        dateMax.setHours(0);
        dateMax.setMinutes(0);
        dateMax.setSeconds(0);
        return dateMax.after(new Date());
    }

    /**
     * return the time a_Hour:a_Minute on the current day of the system date
     * 
     * @param a_Hour
     *            : the hour
     * @param a_Minute
     *            : the minute
     * @return the ms time of today at a_Hour:a_Minute:00
     */
    public static long tomorrow(int a_Hour, int a_Minute) {
        Calendar Now = new GregorianCalendar();
        Calendar Tomorrow = new GregorianCalendar();

        Now.setTimeInMillis(System.currentTimeMillis());
        // The result is on the current day, so it can already be in the past.
        Tomorrow.set(Now.get(Calendar.YEAR), Now.get(Calendar.MONTH),
                Now.get(Calendar.DAY_OF_MONTH), a_Hour, a_Minute, 0);
        Tomorrow.set(Calendar.MILLISECOND, 0);
        return Tomorrow.getTimeInMillis();
    }

    /**
     * create a duration string from seconds: seconds, one minute, minutes,
     * one hour or hours
     * 
     * @param a_Context
     *            : the context
     * @param a_DurationInSeconds
     *            : the duration in seconds
     * @return the text of the duration
     */
    public static String getDuration(Context a_Context, long a_DurationInSeconds) {
        String strDuration = "";
        long nbSecondsMin = 60;
        long nbSecondsHour = 60 * 60;

        // Thresholds: under 60 s in seconds, 60 to 119 s one minute, up to 3599 s whole minutes
        // (150 s gives 2), 3600 to 7199 s one hour, then whole hours (7300 s gives 2).
        if (a_DurationInSeconds < nbSecondsMin) {
            strDuration = a_DurationInSeconds
                    + a_Context.getResources().getString(R.string.time_seconds);
        } else if (a_DurationInSeconds < 2 * nbSecondsMin) {
            strDuration = a_Context.getResources().getString(
                    R.string.time_one_minute);
        } else if (a_DurationInSeconds < nbSecondsHour) {
            strDuration = (a_DurationInSeconds / nbSecondsMin)
                    + a_Context.getResources().getString(
                            R.string.time_minutes);
        } else if (a_DurationInSeconds < 2 * nbSecondsHour) {
            strDuration = a_Context.getResources().getString(
                    R.string.time_one_hour);
        } else {
            strDuration = (a_DurationInSeconds / nbSecondsHour)
                    + a_Context.getResources().getString(R.string.time_hours);
        }
        return strDuration;
    }

    /**
     * Format a date as a relative time for today, else with yesterday or the
     * week day for the last week, else as a date only.
     * 
     * @param context
     * @param date
     * @return the formatted date
     */
    public static String formatTodayYesterdayDateTime(Context context, long date) {
        String relativeDateTimeString;

        if (isToday(date)) {
            // A zero minimum resolution lets the span go down to seconds.
            relativeDateTimeString = DateUtils.getRelativeTimeSpanString(
                    date,
                    new Date().getTime(),
                    0,
                    DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        } else if (isYesterday(date)) {
            String yesterday = context.getText(R.string.dateutils_yesterday).toString();
            relativeDateTimeString = StringTools.capitalize(yesterday + " - "
                    + DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH) + " - "
                    + DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_TIME));
        } else if (isWeek(date)) {
            String dayWeek = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_WEEKDAY);
            relativeDateTimeString = StringTools.capitalize(dayWeek + " - "
                    + DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH) + " - "
                    + DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_TIME));
        } else {
            relativeDateTimeString = StringTools.capitalize(DateUtils.formatDateTime(
                    context,
                    date,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_ABBREV_MONTH));
        }
        return relativeDateTimeString;

    }

    /**
     * Gets the age of a given date.
     * 
     * @param birthdate
     *            The birthdate, which he reference
     * @return The string representing the age.
     */
    public static String getAgeStr(Context context, Date birthdate) {
        Calendar mBirthdayCalendar = Calendar.getInstance();
        mBirthdayCalendar.setTime(birthdate);
        int years = Calendar.getInstance().get(Calendar.YEAR)
                - mBirthdayCalendar.get(Calendar.YEAR);
        int days = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
                - mBirthdayCalendar.get(Calendar.DAY_OF_YEAR);
        if ((days) < 0) {
            years--;
        }
        // Any value of 1 or less, including 0, gives the one-year text.
        return years <= 1 ? context.getResources().getString(R.string.time_one_year)
                : years + context.getResources().getString(R.string.time_years);
    }

    /**
     * Test if the date is valid or not.
     * 
     * @param year
     *            Year of the date to check.
     * @param month
     *            Month of the date to check.
     * @param day
     *            Day of the date to check.
     * @return True if the date is valid, false otherwise.
     */
    public static boolean isValid(String year, String month, String day) {
        boolean isValid = false;

        SimpleDateFormat dateFormat;
        try {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Strict parsing rejects a month of 13 or a day past the end of the month instead of
            // rolling it over.
            dateFormat.setLenient(false);
            dateFormat.parse(year + "-" + month + "-" + day);
            isValid = true;
        } catch (ParseException e) {
        }

        return isValid;
    }

    /**
     * 
     * @return The number of the day of the month.
     */
    public static int getCurrentDayOfMonth() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 
     * @return The number of the day of the week.
     */
    public static int getCurrentDayOfWeek() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Method to parse a HTTP date with the Date(String) constructor
     * 
     * @param a_HttpDate
     *            Http date to parse
     * @return the date in a Date format
     */
    public static Date HTTPToDate(String a_HttpDate) {
        return (new Date(a_HttpDate));
    }

}
