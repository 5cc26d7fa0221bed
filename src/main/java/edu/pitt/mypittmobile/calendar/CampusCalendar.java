/*
 * Turns one event, given as a nested JSON array of calendar properties, into an insert request for
 * the device calendar app. processCalendarData acts only on arrays tagged "vevent" and passes them
 * to addEventToCalendar. That method walks the property list, keeping the last title, description,
 * location, start and end it sees, parses dates with one of two shared formatters, and then starts
 * the calendar's insert screen prefilled with those values.
 */
package edu.pitt.mypittmobile.calendar;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class CampusCalendar {
	
	public CampusCalendar() {}

	/**
	 * Element 0 is the component tag; arrays with any other tag are ignored and nothing is opened.
	 */
	public void processCalendarData (JSONArray calendarData, Context context) throws JSONException, ParseException {
		
		if (calendarData.get(0).equals("vevent")) {
			addEventToCalendar(calendarData,context);
		}		
	}
	
	/**
	 * Expects event[1] to be an array of properties, each shaped [name, params object, ?, value],
	 * so the value is read at index 3 and a "tzid" at index 1. A malformed entry throws
	 * JSONException, and an unparsable date throws ParseException, to the caller.
	 */
	public void addEventToCalendar (JSONArray event, Context context) throws JSONException, ParseException {
		
		String title = "";
		String description = "";
		String location = "";
		
		Boolean allDay = false;
		
		// Only the hyphenated forms match: "yyyy-MM-dd" for date-only values and the 'T' pattern
		// for date-time values, so a value without hyphens makes parse throw.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dateFormatWithTime = new SimpleDateFormat("yyyy-MM-dd'T'H:m:s");
		
		// These fixed instants are what gets sent when the event has no dtstart or dtend.
		Calendar beginTime = Calendar.getInstance();
		beginTime.set(2012, 0, 19, 7, 30);
		Calendar endTime = Calendar.getInstance();
		endTime.set(2012, 0, 19, 8, 30);
		
		JSONArray eventData = event.getJSONArray(1);
		
		for (int i = 0; i < eventData.length(); i++) {
			
			JSONArray eventDataItem = eventData.getJSONArray(i);
			
			if (eventDataItem.get(0).equals("summary")) {
				
				title = eventDataItem.getString(3);
				
			} else if (eventDataItem.get(0).equals("dtstart")) {
				
				// A "T" in the value marks a date-time; anything else is treated as a whole-day
				// date.
				if (eventDataItem.getString(3).contains("T")) {
					
					if (eventDataItem.getJSONObject(1).has("tzid")) {
						// The zone is set on the shared formatter and stays for later parses, so a
						// dtstart tzid also applies to a dtend without one. An unknown id falls
						// back to GMT, and with neither a tzid nor a trailing Z the device zone is used.
						dateFormatWithTime.setTimeZone(TimeZone.getTimeZone(eventDataItem.getJSONObject(1).getString("tzid")));
					} else if (eventDataItem.getString(3).endsWith("Z")) {
						// The pattern has no zone field, and parse(String) stops once the pattern
						// is used up, so a trailing Z is never read; setting UTC here is what
						// makes that Z take effect.
						dateFormatWithTime.setTimeZone(TimeZone.getTimeZone("UTC"));
					}
					
					beginTime.setTime(dateFormatWithTime.parse(eventDataItem.getString(3)));
				
				} else {
					
					// A date-only start or end marks the event all-day; the flag is never reset,
					// even if the other bound has a time.
					allDay = true;
				
					if (eventDataItem.getJSONObject(1).has("tzid")) {
						dateFormat.setTimeZone(TimeZone.getTimeZone(eventDataItem.getJSONObject(1).getString("tzid")));
					}
					
					beginTime.setTime(dateFormat.parse(eventDataItem.getString(3)));
				
				}
				
			} else if (eventDataItem.get(0).equals("dtend")) {
				
				if (eventDataItem.getString(3).contains("T")) {
					
					if (eventDataItem.getJSONObject(1).has("tzid")) {
						dateFormatWithTime.setTimeZone(TimeZone.getTimeZone(eventDataItem.getJSONObject(1).getString("tzid")));
					} else if (eventDataItem.getString(3).endsWith("Z")) {
						dateFormatWithTime.setTimeZone(TimeZone.getTimeZone("UTC"));
					}
					
					endTime.setTime(dateFormatWithTime.parse(eventDataItem.getString(3)));
				
				} else {
					allDay = true;
					if (eventDataItem.getJSONObject(1).has("tzid")) {
						dateFormat.setTimeZone(TimeZone.getTimeZone(eventDataItem.getJSONObject(1).getString("tzid")));
					}
					
					endTime.setTime(dateFormat.parse(eventDataItem.getString(3)));
				}
				
			} else if (eventDataItem.get(0).equals("description")) {
			
				description = eventDataItem.getString(3);
				
			} else if (eventDataItem.get(0).equals("location")) {
			
				location = eventDataItem.getString(3);
				
			} else if (eventDataItem.get(0).equals("rrule")) {
			
			}
			
		}
		
		// NEW_TASK is needed because the context may not be an Activity; the app stays open for
		// the user to confirm, and no event is written here.
		Intent intent = new Intent(Intent.ACTION_INSERT)
		        .setData(Events.CONTENT_URI)
		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
		.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
		.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
		.putExtra(Events.ALL_DAY, allDay)
		.putExtra(Events.TITLE, title)
		.putExtra(Events.DESCRIPTION, description)
		.putExtra(Events.EVENT_LOCATION, location)
		.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);

		context.startActivity(intent);
		
	}
}
