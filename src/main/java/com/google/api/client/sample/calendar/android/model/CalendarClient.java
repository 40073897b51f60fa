/*
 * Wraps an HttpRequestFactory for the calendar Atom feeds, so setRequestFactory must be called
 * before either execute method. initializeParser gives a request an Atom parser built on the
 * shared namespace dictionary, so responses parse into the model classes. One method fetches a
 * feed filtered to an exact title by adding query parameters to the caller's URL. The other sends
 * a PATCH whose body holds only the differences between the patched and original entries,
 * addressed to the original's edit link.
 */
package com.google.api.client.sample.calendar.android.model;

import com.google.api.client.googleapis.xml.atom.AtomPatchRelativeToOriginalContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.xml.atom.AtomParser;
import com.google.api.client.xml.XmlNamespaceDictionary;
import com.google.api.client.xml.atom.Atom;

import java.io.IOException;

public class CalendarClient
{
  static final XmlNamespaceDictionary DICTIONARY = new XmlNamespaceDictionary()
      .set("", Atom.ATOM_NAMESPACE)
      .set("gCal", "http://schemas.google.com/gCal/2005")
      .set("gd", "http://schemas.google.com/g/2005");

  private HttpRequestFactory requestFactory;

  public void initializeParser(HttpRequest request)
  {
    AtomParser parser = new AtomParser();
    parser.namespaceDictionary = DICTIONARY;
    request.addParser(parser);
  }

  public void setRequestFactory(HttpRequestFactory requestFactory)
  {
    this.requestFactory = requestFactory;
  }

  /** the calendars of the feed at url whose title is exactly title. */
  public CalendarFeed executeGetTitledCalendarFeed(CalendarUrl url, String title) throws IOException
  {
    // These parameters are set on the passed URL object itself, so a reused CalendarUrl keeps the
    // title filter.
    url.set("title", title);
    url.set("title-exact", "true");
    return requestFactory.buildGetRequest(url).execute().parseAs(CalendarFeed.class);
  }

  /** sends to original's edit link the fields that patched changes, and returns the new entry. */
  public CalendarEntry executePatchCalendarRelativeToOriginal(CalendarEntry patched,
      CalendarEntry original) throws IOException
  {
    AtomPatchRelativeToOriginalContent content = new AtomPatchRelativeToOriginalContent();
    content.namespaceDictionary = DICTIONARY;
    content.originalEntry = original;
    content.patchedEntry = patched;
    return requestFactory.buildPatchRequest(new GenericUrl(original.getEditLink()), content)
        .execute().parseAs(CalendarEntry.class);
  }
}
