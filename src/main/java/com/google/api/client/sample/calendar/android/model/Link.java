/*
 * Maps an Atom link element's rel and href attributes to fields.
 */
package com.google.api.client.sample.calendar.android.model;

import com.google.api.client.util.Key;

public class Link
{
  @Key("@rel")
  public String rel;

  @Key("@href")
  public String href;
}
