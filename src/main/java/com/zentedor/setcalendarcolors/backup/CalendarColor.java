/*
 * Plain data holder that Simple XML writes and reads as one element, with the calendar's name,
 * account, account type and integer color stored as attributes.
 */
package com.zentedor.setcalendarcolors.backup;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Version;

public class CalendarColor {
    @Attribute
    private String name;
    @Attribute
    private String account;
    @Attribute
    private String accountType;
    @Attribute
    private int color;
    /**
     * Simple XML fills this field from the revision found when reading. Objects written by this
     * class carry revision 2.0.
     */
    @Version(revision = 2.0)
    private double version;

    /**
     * Simple XML uses this no-argument constructor when reading, then fills the annotated fields
     * by reflection.
     */
    public CalendarColor() {
    }

    public CalendarColor(String name, String account, String accountType, int color) {
        this.name = name;
        this.account = account;
        this.accountType = accountType;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public String getAccount() {
        return account;
    }

    public String getAccountType() {
        return accountType;
    }

    public int getColor() {
        return color;
    }

    public double getVersion() {
        return version;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }
}
