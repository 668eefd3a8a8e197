/*
 * Static helpers: a null-or-empty check, a timestamp to the millisecond in local time, and a
 * line-by-line comparison of two texts split on CRLF.
 */
package com.velvano.natdiagnotor.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Utility {

	public static boolean isNullOrEmpty(String input) {
		return input == null || input.length() == 0;
	}

	public static String getTimeStamp() {
		long time = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss,SSS");
		return format.format(cal.getTime());
	}

    public static String stringMatch(String str1, String str2) {
    	StringBuffer buf1 = new StringBuffer();
    	StringBuffer buf2 = new StringBuffer();
    	String[] str1Lines = str1.split("\r\n");
    	String[] str2Lines = str2.split("\r\n");
    	// Returns null when str1 has more lines than str2, because indexing str2 with str1's line
    	// count would otherwise go out of bounds.
    	if(str1Lines.length > str2Lines.length){
    		return null;
    	}

    	// Starts at index 1, so the first line is never compared. Via: lines are copied as they
    	// are, and other lines that differ get a **** prefix in both outputs. For example,
    	// "A\r\nB\r\nC" against "A\r\nX\r\nC" gives "****B" and "****X", while the C lines stay
    	// unmarked.
    	for (int i = 1; i < str1Lines.length; i++) {
    		if (str1Lines[i].startsWith("Via:")) {
    			buf1.append(str1Lines[i] + "\r\n");
    			buf2.append(str2Lines[i] + "\r\n");
    		} else {
    			if (!str1Lines[i].equals(str2Lines[i])) {
    				buf1.append("****" + str1Lines[i] + "\r\n");
    				buf2.append("****" + str2Lines[i] + "\r\n");
    			} else {
    				buf2.append(str2Lines[i] + "\r\n");
    				buf1.append(str1Lines[i] + "\r\n");
    			}
    		}
    	}

    	// Returns null only when str1 has at most one line. Otherwise a report is returned even if
    	// every line matched.
    	if (buf1.length() == 0)
    		return null;

    	return "Proposed package is \r\n" + buf1.toString() + "\r\n" + "Real package is \r\n" + buf2.toString();
    }

}
