package com.google.api.client.sample.calendar.android.model;

import com.google.api.client.googleapis.GoogleUrl;

public class CalendarUrl extends GoogleUrl
{
  /**
   * Root of the calendar feeds; the system property calendar.feeds.root points it elsewhere.
   */
  public static final String ROOT_URL = "https://www.google.com/calendar/feeds";

  public CalendarUrl(String url)
  {
    super(url);
  }

  public static CalendarUrl forAllCalendarsFeed()
  {
    return new CalendarUrl(System.getProperty("calendar.feeds.root", ROOT_URL) + "/default/allcalendars/full");
  }
}
