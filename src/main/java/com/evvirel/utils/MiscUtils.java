/*
 * Static helpers that read Android resources through the shared AppSettings.context, so that
 * context must be set before any resource-based method runs. The getID methods look up a resource
 * id by name and type. formatVisibilityLabel measures the gap between now and a timestamp, passes
 * it to formatTimeStamp for the count and unit wording, and then adds an ago or in phrase.
 * getFormatedDistance chooses meters or kilometers, or feet or miles, according to
 * AppSettings.useMetric.
 */
package com.evvirel.utils;

import android.content.Context;
import android.net.Uri;

import com.evvirel.core.AppSettings;

import java.util.Calendar;
import java.util.TimeZone;

public class MiscUtils {

	/**
	 * getIdentifier returns 0 when no resource with that name and type exists, so callers get 0
	 * rather than an exception; the three lookups below behave the same way for string, id and
	 * layout resources.
	 */
	public static int getIDDrawable(String drawable) {
		Context context = AppSettings.context;
		return context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
	}

	public static int getIDString(String IDString) {
		Context context = AppSettings.context;
		return context.getResources().getIdentifier(IDString, "string", context.getPackageName());
	}

	public static int getID(String id) {
		Context context = AppSettings.context;
		return context.getResources().getIdentifier(id, "id", context.getPackageName());
	}

	public static int getIDLayout(String IDString) {
		Context context = AppSettings.context;
		return context.getResources().getIdentifier(IDString, "layout", context.getPackageName());
	}

	/** Whether url is on the same host as the sign-in page signInUrl. */
	public static boolean isSignInHost(String url, String signInUrl) {
		// Compares hosts only, so scheme, port and path may differ. If signInUrl has no host,
		// getHost returns null and this throws NullPointerException.
		return Uri.parse(signInUrl).getHost().equals(Uri.parse(url).getHost());
	}


    /**
     * Picks the largest unit the gap reaches, counting a month as exactly four weeks (2,419,200
     * seconds), and divides with truncation. The count is followed by the singular or plural
     * resource string, so 7,300 seconds gives 2 plus the friend_visibility_hour_more text.
     */
    private static String formatTimeStamp(long secondsToExpire) {
        int second = 1;
        int minute = second * 60;
        int hour = minute * 60;
        int day = hour * 24;
        int week = day * 7;
        int month = week * 4;

        StringBuilder str = new StringBuilder(200);
        // Gaps under 10 seconds produce only the friend_visibility_now text, with no number.
        if (secondsToExpire < 10) {
        	str.append(AppSettings.context.getResources().getString(
        			getIDString("friend_visibility_now")));
        	
        } else if (secondsToExpire < minute) {
            str.append(secondsToExpire);
            if (secondsToExpire != 1)
            	str.append(" " + AppSettings.context.getResources().getString(
            			getIDString("friend_visibility_second_more")));
            else
            	str.append(" " + AppSettings.context.getResources().getString(
            			getIDString("friend_visibility_second_one")));

        } else if (secondsToExpire < hour) {
            // Division truncates, so 119 seconds gives 1 with the singular minute string.
            str.append(secondsToExpire / minute);
            if (secondsToExpire / minute != 1)
            	str.append(" " + AppSettings.context.getResources().getString(
            			getIDString("friend_visibility_minute_more")));
            else
            	str.append(" " + AppSettings.context.getResources().getString(
            			getIDString("friend_visibility_minute_one")));

        } else if (secondsToExpire < day) {
            str.append(secondsToExpire / hour);
            if (secondsToExpire / hour != 1)
            	str.append(" " + AppSettings.context.getResources().getString(
            			getIDString("friend_visibility_hour_more")));
            else
            	str.append(" " + AppSettings.context.getResources().getString(
            			getIDString("friend_visibility_hour_one")));

        } else if (secondsToExpire < week) {
            str.append(secondsToExpire / day);
            if (secondsToExpire / day != 1)
            	str.append(" " + AppSettings.context.getResources().getString(
            			getIDString("friend_visibility_day_more")));
            else
            	str.append(" " + AppSettings.context.getResources().getString(
            			getIDString("friend_visibility_day_one")));

        } else if (secondsToExpire < month) {
            str.append(secondsToExpire / week);
            if (secondsToExpire / week != 1)
            	str.append(" " + AppSettings.context.getResources().getString(
            			getIDString("friend_visibility_week_more")));
            else
            	str.append(" " + AppSettings.context.getResources().getString(
            			getIDString("friend_visibility_week_one")));

        } else {
            // Covers four weeks or more; 5,184,000 seconds (60 days) gives 2 months.
            str.append(secondsToExpire / month);
            if (secondsToExpire / month != 1)
            	str.append(" " + AppSettings.context.getResources().getString(
            			getIDString("friend_visibility_month_more")));
            else
            	str.append(" " + AppSettings.context.getResources().getString(
            			getIDString("friend_visibility_month_one")));

        }

        return str.toString();
    }

    /**
     * upd must be in seconds since the epoch. Past times get the friend_visibility_ago text after
     * the amount, later or equal times get friend_visibility_in before it, and the bare now text
     * gets neither.
     */
    public static String formatVisibilityLabel(long upd) {
    	
        Calendar aGMTCalendar = Calendar.getInstance(TimeZone
                .getTimeZone("GMT"));
        String s;

        // Epoch milliseconds do not depend on the calendar's time zone; dividing by 1000 truncates
        // to whole seconds.
        long currentTS = (aGMTCalendar.getTime().getTime()) / 1000;
        if (currentTS > upd) {
            long secondsToExpire = currentTS - upd;
            String timeSet = formatTimeStamp(secondsToExpire);

            // formatTimeStamp returns only a string, so the now case is detected by text equality
            // with the friend_visibility_now resource.
            if (timeSet.equals(AppSettings.context.getResources()
                    .getString(getIDString("friend_visibility_now")))) {
                s = timeSet;
            } else {
                s = timeSet
                        + " "
                        + AppSettings.context.getResources().getString(
                        getIDString("friend_visibility_ago"));
            }


        } else {
            // Equal times land here with a gap of 0, which formats as the now text.
            long secondsToExpire = upd - currentTS;
            String timeSet = formatTimeStamp(secondsToExpire);

            if (timeSet.equals(AppSettings.context.getResources()
                    .getString(getIDString("friend_visibility_now")))) {
                s = timeSet;
            } else
                s = AppSettings.context.getResources().getString(
                        getIDString("friend_visibility_in"))
                        + " " + timeSet;

        }
       
        return s;
    }
    
    /**
     * distance is treated as meters, as the 1000-per-kilometer division and the 3.2808399
     * feet-per-meter factor below show.
     */
    public static String getFormatedDistance(int distance){
		String label;
		// Zero gives an empty string instead of a 0 label.
		if(distance == 0) {
			return "";
		}
		
		StringBuilder sDistance = new StringBuilder(50);
		// The distance format string receives a number and a unit label. The number is sometimes
		// an int and sometimes the String "1", so its first placeholder must accept both, as %s
		// does.
		String form = AppSettings.context.getResources().getString(getIDString("distance"));
    
          
			if(AppSettings.useMetric){
				// Kilometers are truncated: 999 m stays in meters, 1,999 m shows 1 km with the
				// singular label, and 2,500 m shows 2 km.
				int i = distance / 1000;
    		  
				if ( i==0) {
					if(distance > 1){
						label = AppSettings.context.getResources().getString(getIDString("meter_more"));
                    
						sDistance.append(String.format(form, distance, label));
					}else{
						label = AppSettings.context.getResources().getString(getIDString("meter_one"));
						sDistance.append(String.format(form, "1", label));
					}
                    
				} else if (i==1) {
					label = AppSettings.context.getResources().getString(getIDString("km_one"));
					sDistance.append(String.format(form, "1", label));
                  
				} else {
					label = AppSettings.context.getResources().getString(getIDString("km_more"));
					sDistance.append(String.format(form, i, label));
                   
				}
        	    
			}else{
				// Converts to feet, then truncates to whole miles: 1,000 m is 3,280.8 ft, so i is
				// 0 and 3280 feet is shown; 2,000 m is 6,561.7 ft, which gives 1 mile.
				double f = distance * 3.2808399;
				int i = ((int) f) / 5280;
        	    
				if ( i==0) {
					if(f == 1){
						label = AppSettings.context.getResources().getString(getIDString("feet_one"));
        	             
						sDistance.append(String.format(form, "1", label));
					}else{
						label = AppSettings.context.getResources().getString(getIDString("feet_more"));
						sDistance.append(String.format(form, (int) f, label));
					}
        	              
				} else if (i==1) {
					label = AppSettings.context.getResources().getString(getIDString("mile_one"));
					sDistance.append(String.format(form, "1", label));
        	                 
				} else {
					label = AppSettings.context.getResources().getString(getIDString("mile_more"));
					sDistance.append(String.format(form, i, label));
        	                  
				}
			}
        	
        	
        	return sDistance.toString();
		}
	

}
