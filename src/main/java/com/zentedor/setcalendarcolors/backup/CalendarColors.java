/*
 * Root XML element for a backup, holding the list of calendar colors that Simple XML writes and
 * reads as child elements.
 */
package com.zentedor.setcalendarcolors.backup;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class CalendarColors {
    @ElementList
    private List<CalendarColor> colorCalendars;

    public CalendarColors() {
    }

    /**
     * Keeps the given list itself, not a copy.
     */
    public CalendarColors(ArrayList<CalendarColor> colorCalendars) {
        this.colorCalendars = colorCalendars;
    }

    public List<CalendarColor> getColorCalendars() {
        return colorCalendars;
    }


}
