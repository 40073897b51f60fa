package com.google.api.client.sample.calendar.android.model;

import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

public class CalendarEntry
{
  @Key
  public String title;

  @Key("link")
  public List<Link> links;

  @Key("gCal:color")
  public Color color;

  /**
   * A deep copy, so that a patch computed against this entry holds the copy's changes.
   */
  @Override
  public CalendarEntry clone()
  {
    return Data.clone(this);
  }

  /** href of the link whose rel is "edit", or null. */
  public String getEditLink()
  {
    if (links != null) {
      for (Link link : links) {
        if ("edit".equals(link.rel)) {
          return link.href;
        }
      }
    }
    return null;
  }
}
