package com.caltaren.app.utils;

import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * <p>Custom logger util for logging framework that provides mass enabling/disabling features.</p>
 */
public final class Logger
{

	///////////////////////////////////////////////////////////////////////////////
	//					CUSTOMIZABLE			 								  	 //
	///////////////////////////////////////////////////////////////////////////////

	/* Set to false to stop this class from showing any tracing output in console
    or to true to display this output */
	public static final boolean __ENABLE_TRACING = true;

	/* Set to false to disable all log output */
	public static final boolean __ENABLE_LOG = false;

	/* Only messages with exactly this log level are printed */
	public static final int __LOG_LEVEL = 0;

	/* The default tag for all log statements */
	public static final String __TAG = "DEV";

	/* The tag for timing output */
	public static final String __TIME_TAG = "TIME";

	/* End of customizable fields. */


	public static void print(String message, String tag, int logLevel, Throwable tr)
	{
		// A message prints only if logging is on and its level equals __LOG_LEVEL exactly; lower
		// or higher levels are dropped.
		if (__ENABLE_LOG && logLevel == __LOG_LEVEL)
		{
			switch (logLevel)
			{
			case Log.VERBOSE :
				if (null != tr)
				{
					Log.v(tag, message, tr);
				}
				else
				{
					Log.v(tag, message);
				}
				break;
			case Log.DEBUG :
				if (null != tr)
				{
					Log.d(tag, message, tr);
				}
				else
				{
					Log.d(tag, message);
				}
				break;
			case Log.INFO :
				if (null != tr)
				{
					Log.i(tag, message, tr);
				}
				else
				{
					Log.i(tag, message);
				}
				break;
			case Log.WARN :
				if (null != tr)
				{
					Log.w(tag, message, tr);
				}
				else
				{
					Log.w(tag, message);
				}
				break;
			case Log.ERROR :
				if (null != tr)
				{
					Log.e(tag, message, tr);
				}
				else
				{
					Log.e(tag, message);
				}
				break;
			case Log.ASSERT :
				if (null != tr)
				{
					Log.wtf(tag, message, tr);
				}
				else
				{
					Log.wtf(tag, message);
				}
				break;
			}
		}
	}

	/* V -------------------------------------------------------------------------------------- */
	public static void v(String message)
	{
		print(message, __TAG, Log.VERBOSE, null);
	}

	/**
	 * Logs an empty message; the no-argument i, w, e and wtf pass null instead.
	 */
	public static void v()
	{
		print("", __TAG, Log.VERBOSE, null);
	}

	/* D ---------------------------------------------------------------------------------------- */
	public static void d(String message)
	{
		print(message, __TAG, Log.DEBUG, null);
	}

	public static void d()
	{
		print("", __TAG, Log.DEBUG, null);
	}

	/* I ----------------------------------------------------------------------------------------*/
	public static void i(String message)
	{
		print(message, __TAG, Log.INFO, null);
	}

	public static void i()
	{
		print(null, __TAG, Log.INFO, null);
	}

	/* W -----------------------------------------------------------------------------------------*/
	public static void w(String message)
	{
		print(message, __TAG, Log.WARN, null);
	}

	public static void w()
	{
		print(null, __TAG, Log.WARN, null);
	}

	/* E ----------------------------------------------------------------------------------------*/
	public static void e(String message)
	{
		print(message, __TAG, Log.ERROR, null);
	}

	public static void e()
	{
		print(null, __TAG, Log.ERROR, null);
	}

	/* WTF ----------------------------------------------------------------------------------------*/
	public static void wtf()
	{
		print(null, __TAG, Log.ASSERT, null);
	}

	public static void wtf(String message)
	{
		print(message, __TAG, Log.ASSERT, null);
	}

	/* Exceptions --------------------------------------------------------------------------------*/
	public static void throwRuntime(String msg)
	{
	}

	public static void throwRuntime()
	{
	}

	/**
	 * Prints the stack trace only when tracing is on; a null exception is ignored.
	 */
	public static void throwRuntime(Throwable exception)
	{
		if (__ENABLE_TRACING && exception != null)
		{
			exception.printStackTrace();
		}
	}

	public static void trace()
	{
		if (!__ENABLE_TRACING) return;

		// Requires both tracing and logging to be on.
		if (__ENABLE_LOG && Log.ASSERT <= __LOG_LEVEL)
		{
			Log.wtf(__TAG, new RuntimeException("Stack trace"));
		}
	}

	public static void printObject(Object obj)
	{
		if (obj != null)
		{
			if (obj instanceof Intent)
			{
				String inSecureString = "";
				try
				{
					// toInsecureString is looked up by reflection. If the lookup or call fails,
					// the stack trace is printed and the string stays empty.
					final Method m = Intent.class.getDeclaredMethod("toInsecureString");
					inSecureString = (String) m.invoke(obj) + ((Intent) obj).getExtras();
				}
				catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/* TIME -----------------------------------------------------------------------------------------*/
	/**
	 * Logs the milliseconds elapsed since time, a System.currentTimeMillis() value taken at the
	 * start of the measured work. Prints only with tracing and logging both on and __LOG_LEVEL
	 * set to Log.DEBUG, the one level print then passes.
	 */
	public static void logTime(long time)
	{
		if (!__ENABLE_TRACING) return;

		print("elapsed: " + (System.currentTimeMillis() - time) + " ms", __TIME_TAG, Log.DEBUG, null);
	}


}
