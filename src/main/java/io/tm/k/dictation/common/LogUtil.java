/*
 * Writes debug-level logcat messages only while the public, mutable DEBUG_MODE flag is true, which
 * it is not by default. Overloads without a tag use a fixed default tag, and throwables are logged
 * as their stack-trace text.
 */
package io.tm.k.dictation.common;

import android.util.Log;

public final class LogUtil
{
	public static boolean DEBUG_MODE = false;
	
	private static String TAG = "DICTOC_KPOP";
	
	private LogUtil() { }
	
	public static void log(String message)
	{
		log(TAG, message);
	}
	
	public static void log(String tag, String message)
	{
		if(DEBUG_MODE)
		{
	    	// Log.d needs a non-null message, so a null message is logged as the text null.
	    	if(message == null)
	    	{
	    		message = "null";
	    	}
	    	Log.d(tag, message);
		}
	}
	
	public static void log(Throwable throwable)
	{
		log(TAG, throwable);
	}
	
	public static void log(String tag, Throwable throwable)
	{
		if(DEBUG_MODE)
		{
			Log.d(tag, Log.getStackTraceString(throwable));
		}
	}
	
	public static boolean isDebugMode()
	{
		return DEBUG_MODE;
	}
}
