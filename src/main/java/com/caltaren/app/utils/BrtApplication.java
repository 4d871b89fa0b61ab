/*
 * Runs a TaskSetLocale on the shared application instance when the locale changes.
 */
package com.caltaren.app.utils;

import com.caltaren.app.AppCache;
import com.caltaren.app.task.TaskSetLocale;

public class BrtApplication extends AppCache
{
	public static void notifyLocaleSwitch(){
		new TaskSetLocale(sInstance).execute((Void[]) null);
	}
}
