/*
 * Carries one color as the string mapped from the "@value" key.
 */
package com.google.api.client.sample.calendar.android.model;

import com.google.api.client.util.Key;

public class Color
{
  @Key("@value")
  public String value;
  
}
