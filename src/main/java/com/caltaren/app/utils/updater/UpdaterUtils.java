/*
 * Two static helpers. One performs a blocking HTTP GET through the app's shared OkHttp client and
 * returns the whole body as bytes. The other reads the installed package's version name.
 */
package com.caltaren.app.utils.updater;

import android.content.Context;
import android.content.pm.PackageManager;

import com.caltaren.app.TVApp;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class UpdaterUtils {

    public static byte[] downLoadUrlData(String urlS)throws IOException
    {
        if(urlS == null)
            return null;

        Request r=new Request.Builder().url(urlS).get().build();
        // execute() blocks the calling thread, and on Android network calls on the main thread are
        // rejected. The body is returned whatever the status code.
        Response response = TVApp.sHttpClient.newCall(r).execute();
        return response.body().bytes();
    }
    public static String getAppVersion(Context context)
    {
        // Returned unchanged when the package lookup fails.
        String version = "0.0.0";
        try
        {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return version;
    }
}
