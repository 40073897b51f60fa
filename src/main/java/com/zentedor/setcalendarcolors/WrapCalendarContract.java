/*
 * Supplies the calendar column names for display name, color, account name, account type and
 * visibility as string literals matching the CalendarContract.Calendars columns, from static
 * methods that need no instance. Loading the class first checks that
 * android.provider.CalendarContract exists, and checkAvailable triggers that check.
 */
package com.zentedor.setcalendarcolors;

import android.provider.CalendarContract;

public class WrapCalendarContract {
    private CalendarContract mInstance;

    static {
        try {
            Class.forName("android.provider.CalendarContract");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void checkAvailable() {}

    public WrapCalendarContract(CalendarContract cc) {
        this.mInstance = cc;
    }

    public static String getCalendarDisplayName() {
        return "calendar_displayName";
    }

    public static String getCalendarColor() {
        return "calendar_color";
    }

    public static String getSyncAccountName() {
        return "account_name";
    }

    public static String getSyncAccountType() {
        return "account_type";
    }

    public static String getCalendarVisible() {
        return "visible";
    }
}
