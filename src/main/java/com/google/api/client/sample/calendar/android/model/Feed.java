package com.google.api.client.sample.calendar.android.model;

/**
 * Base of the Atom feeds read from the calendar data service.
 */
public class Feed
{
}
