/*
 * Holds the calendars parsed from a feed's repeated "entry" elements on top of the Feed fields,
 * starting as an empty list.
 */
package com.google.api.client.sample.calendar.android.model;

import com.google.api.client.util.Key;
import com.google.common.collect.Lists;

import java.util.List;

public class CalendarFeed extends Feed
{
  @Key("entry")
  public List<CalendarEntry> calendars = Lists.newArrayList();
}
