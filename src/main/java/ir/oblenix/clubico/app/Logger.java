/*
 * Static logging front end over android.util.Log that writes only when the debug flag is on. The
 * tag, default message and flag are copied from G into final fields when this class is first
 * loaded. The class must therefore not be touched before G.initializeApp, or those fields keep
 * null and false for the rest of the process.
 */
package ir.oblenix.clubico.app;

import android.util.Log;

public class Logger {
	
	public static final String DEFAULT_TAG				= G.DEBUG_TAG;
	public static final String DEFAULT_LOG_MESSAGE		= G.DEFAULT_LOG_MESSAGE;
	public static final boolean SHOW_LOG				= G.DEBUG;
	
	/**
	 * The Log overloads write at verbose level, the same as v.
	 */
	public static void Log() {
		if (SHOW_LOG)
			Log.v(DEFAULT_TAG, DEFAULT_LOG_MESSAGE);
	}
	
	public static void Log(String message) {
		if (SHOW_LOG)
			Log.v(DEFAULT_TAG, message);
	}
	
	public static void Log(String tag, String message) {
		if (SHOW_LOG)
			Log.v(tag, message);
	}
	
	/**
	 * Overloads without a tag use DEFAULT_TAG, and those without a message log
	 * DEFAULT_LOG_MESSAGE.
	 */
	public static void v() {
		if (SHOW_LOG)
			Log.v(DEFAULT_TAG, DEFAULT_LOG_MESSAGE);
	}
	
	public static void i() {
		if (SHOW_LOG)
			Log.i(DEFAULT_TAG, DEFAULT_LOG_MESSAGE);
	}
	
	public static void d() {
		if (SHOW_LOG)
			Log.d(DEFAULT_TAG, DEFAULT_LOG_MESSAGE);
	}
	
	public static void e() {
		if (SHOW_LOG)
			Log.e(DEFAULT_TAG, DEFAULT_LOG_MESSAGE);
	}
	
	public static void w() {
		if (SHOW_LOG)
			Log.w(DEFAULT_TAG, DEFAULT_LOG_MESSAGE);
	}
	
	public static void v(String message) {
		if (SHOW_LOG)
			Log.v(DEFAULT_TAG, message);
	}
	
	public static void i(String message) {
		if (SHOW_LOG)
			Log.i(DEFAULT_TAG, message);
	}
	
	public static void d(String message) {
		if (SHOW_LOG)
			Log.d(DEFAULT_TAG, message);
	}
	
	public static void e(String message) {
		if (SHOW_LOG)
			Log.e(DEFAULT_TAG, message);
	}
	
	public static void w(String message) {
		if (SHOW_LOG)
			Log.w(DEFAULT_TAG, message);
	}
	
	public static void v(String tag, String message) {
		if (SHOW_LOG)
			Log.v(tag, message);
	}
	
	public static void i(String tag, String message) {
		if (SHOW_LOG)
			Log.i(tag, message);
	}
	
	public static void d(String tag, String message) {
		if (SHOW_LOG)
			Log.d(tag, message);
	}
	
	public static void e(String tag, String message) {
		if (SHOW_LOG)
			Log.e(tag, message);
	}
	
	public static void w(String tag, String message) {
		if (SHOW_LOG)
			Log.w(tag, message);
	}
	
}
