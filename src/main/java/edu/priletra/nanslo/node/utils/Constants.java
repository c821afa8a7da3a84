/*
 * Holds the default date-time pattern and builds a new formatter on each call, because
 * SimpleDateFormat is not thread-safe.
 */
package edu.priletra.nanslo.node.utils;

import java.text.SimpleDateFormat;

public class Constants {

    public final static String DEFAULT_DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";
		
    public static SimpleDateFormat getDateFormatter() {
    	return new SimpleDateFormat(DEFAULT_DATE_TIME_FORMAT);
    }
}
