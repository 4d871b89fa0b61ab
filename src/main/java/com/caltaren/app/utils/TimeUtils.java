/*
 * Keeps the device clock and time zone in line with values from the media service. getWatchZoneStr
 * and setTimeZone compare the device's current UTC offset with the service zone list, whose
 * offsets are minutes east of UTC. setTimeZone then looks up a system zone id with that offset in
 * the bundled timezones resource, through loadTimeZones and addTimeZone, and sets it through
 * AlarmManager. setCurrentTime moves the clock when it is more than five minutes off, falling back
 * to runRootCommand.
 */
package com.caltaren.app.utils;

import android.app.AlarmManager;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.SystemClock;
import android.util.Log;

import com.caltaren.app.TVApp;
import com.caltaren.app.api.json.MediaService;
import com.caltaren.brtvbox.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

public class TimeUtils {
    private static final String TAG = TimeUtils.class.getSimpleName();

    /**
     * Returns the id of the first service zone that matches the device's offset now, or null if
     * none matches or there is no list. Example: at UTC+2 getTimezoneOffset() is -120, so
     * phoneOffset is 120 and matches a zone with utcOffset 120.
     */
    public static String getWatchZoneStr() {
        String zoneId = null;
        long serverOffset = 0;
        MediaService.MediaTimeZone[] mediaTimeZones = TVApp.getSettings().getMediaZoneInfo();
        if (mediaTimeZones != null) {
            long phoneOffset = -(new Date().getTimezoneOffset());
            for (MediaService.MediaTimeZone timeZone : mediaTimeZones) {
                serverOffset = timeZone.utcOffset;
                zoneId = timeZone.id;
                if (phoneOffset == serverOffset) {
                    return zoneId;
                }
            }
        }

        return null;
    }

    /**
     * Finds service zones whose id equals websiteTimeZoneId, ignoring case. It returns at once if
     * the device offset already matches; otherwise it sets the first bundled zone with the same
     * current offset. Any exception is printed and leaves the zone unchanged.
     */
    public static void setTimeZone(Context context, String websiteTimeZoneId){
        try {
            String timeZoneId = null;
            int timeZoneOffset = 0;
            List<HashMap<String, Object>> timeZoneArr = loadTimeZones(context);
            MediaService.MediaTimeZone[] mediaTimeZones = TVApp.getSettings().getMediaZoneInfo();
            for (MediaService.MediaTimeZone timeZone : mediaTimeZones) {
                if (timeZone.id.equalsIgnoreCase(websiteTimeZoneId)) {
                    if (new Date().getTimezoneOffset() == -timeZone.utcOffset)
                        return;
                    // Converts minutes to milliseconds, the unit addTimeZone stores; 330 becomes
                    // 19800000.
                    timeZoneOffset = timeZone.utcOffset * 60000;

                    for (HashMap<String, Object> extractedTz : timeZoneArr) {
                        if ((Integer) extractedTz.get("offset") == timeZoneOffset) {
                            timeZoneId = (String) extractedTz.get("id");
                            break;
                        }
                    }
                    if (timeZoneId != null) {
                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        am.setTimeZone(timeZoneId);
                        return;
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Reads each timezone element in file order, with offsets taken now so any daylight saving in
     * force counts. On a parse or read error it logs and returns the entries read so far.
     */
    private static List<HashMap<String, Object>> loadTimeZones(Context context) {
        ArrayList<HashMap<String, Object>> ret = new ArrayList<HashMap<String, Object>>();

        final long date = Calendar.getInstance().getTimeInMillis();
        XmlResourceParser xrp = context.getResources().getXml(R.xml.timezones);
        try {
            while (xrp.next() != XmlResourceParser.START_TAG)
                continue;
            xrp.next();
            while (xrp.getEventType() != XmlResourceParser.END_TAG) {
                while (xrp.getEventType() != XmlResourceParser.START_TAG) {
                    if (xrp.getEventType() == XmlResourceParser.END_DOCUMENT) {
                        return ret;
                    }
                    xrp.next();
                }
                if (xrp.getName().equals("timezone")) {
                    // The first attribute is taken as the id whatever its name, and nextText
                    // leaves the parser on the element's end tag.
                    String id = xrp.getAttributeValue(0);
                    String displayName = xrp.nextText();
                    addTimeZone(ret, id, displayName, date);
                }
                while (xrp.getEventType() != XmlResourceParser.END_TAG) {
                    xrp.next();
                }
                xrp.next();
            }
        } catch (XmlPullParserException xppe) {
            Log.e(TAG, "Ill-formatted timezones.xml file");
        } catch (IOException ioe) {
            Log.e(TAG, "Unable to read timezones.xml file");
        } finally {
            xrp.close();
        }

        return ret;
    }

    /**
     * Stores the id, the name, the offset in milliseconds at date, and a gmt label. Example:
     * 19800000 gives 19800000 / 3600000 = 5 hours and 19800000 / 60000 % 60 = 30 minutes, so
     * GMT+5:30. Minutes are padded to two digits, hours are not.
     */
    private static void addTimeZone(List<HashMap<String, Object>> ret,
                                    String id, String name, long date) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("name", name);
        int offset = TimeZone.getTimeZone(id).getOffset(date);
        int p = Math.abs(offset);
        StringBuilder name1 = new StringBuilder();
        name1.append("GMT");

        if (offset < 0) {
            name1.append('-');
        } else {
            name1.append('+');
        }

        name1.append(p / (60 * 60000));
        name1.append(':');

        int min = p / 60000;
        min %= 60;

        if (min < 10) {
            name1.append('0');
        }
        name1.append(min);

        map.put("gmt", name1.toString());
        map.put("offset", offset);

        ret.add(map);
    }

    /**
     * Works on a new thread so the su wait never blocks the caller. A gap of at most five minutes
     * changes nothing: 10:00:00 against 10:04:00 is 240000 ms, under 300000.
     */
    public static void setCurrentTime(final Date date) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Date currentTime = new Date();
                    // The system clock counts UTC milliseconds, as the date does, whatever the
                    // device's zone.
                    long serverTime = date.getTime();

                    long diff = Math.abs(serverTime - currentTime.getTime());

                    // Fall back to a root shell when the system API refuses to set the clock
                    if (diff > 5 * 60 * 1000 && !SystemClock.setCurrentTimeMillis(serverTime)) {
                        // date -s reads the time in the device's zone, as this text gives it.
                        runRootCommand("busybox date -s " + new SimpleDateFormat("yyyyMMddHHmm.ss").format(date));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * exitValue throws while the shell runs, which drives the 100 ms waits. Returns true once the
     * writes succeed, whether or not the shell ended or the command worked, and false if su cannot
     * start. The stream is closed and the process destroyed either way.
     */
    public static boolean runRootCommand(String command) {
        boolean result = false;
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            long startedTime = System.currentTimeMillis();
            // A local lock, since wait needs its monitor held.
            Object sync = new Object();
            // Wait up to 6 seconds for the shell to exit
            while (System.currentTimeMillis() - startedTime < 6000) {
                try {
                    process.exitValue();
                    break;
                } catch (Exception e) {
                    synchronized (sync) {
                        sync.wait(100);
                    }
                }
            }
            result = true;
        } catch (Exception ex) {

        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception ex) {
            }
        }
        return result;
    }
}
