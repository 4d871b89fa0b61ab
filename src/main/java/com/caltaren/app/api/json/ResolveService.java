/*
 * Talks to the resolve service, whose fixed URL does not depend on BASE_SERVICE_PATH. Init sends
 * the OS build ID and app version. On a good reply it copies any non-empty end_point value, plus a
 * slash, into BASE_SERVICE_PATH and sets changed when the value differs. Media request URLs take
 * their base from that field, so Init has to run before them. checkInternetConnection separately
 * probes the API and a public site, to tell a server outage apart from having no connectivity.
 */
package com.caltaren.app.api.json;

import android.os.Build;
import android.os.SystemClock;

import com.caltaren.app.TVApp;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ResolveService extends JsonService {

	private static final int VPN_CHECK_HEAD_REQUEST_TRY_COUNT = 3;
	private static final int VPN_CHECK_HEAD_REQUEST_TIMEOUT = 4000, VPN_CHECK_HEAD_REQUEST_MAX_TRY_COUNT_TIME = 8000;
	private static final float VPN_CHECK_HEAD_REQUEST_TIMEOUT_GROW_FACTOR = 1;

	public static class Init extends BaseResolveServiceRequestObject<KeyValue[]> {

		public static final int STATE_OK = 0, STATE_SERVER_ERROR = 1, STATE_INTERNET_ERROR = 2;

		/**
		 * Exact body the two API probes must return; the equals comparison means any difference
		 * fails the probe.
		 */
		public static final String API_RESP = "-*- - ---    *-- -*--    - *- -*- ** * ---*    *-- *- ***    --** -** * *** -**-    -* *    ***- -** **- - --**-- ";

		public List<KeyValue> deviceInfo;
		/**
		 * Reset on each successful send and set when an end_point differed from BASE_SERVICE_PATH;
		 * a failed send leaves the previous value. Being transient, it is left out of default
		 * serialization.
		 */
		public transient boolean changed;

		@Override
		public boolean sendRequest() {
			boolean ok = sendRequest(KeyValue[].class);
			if (response == null)
				ok = false;
			if (ok) {
				changed = false;
				// Every entry is scanned, so with several non-empty end_point values the last one
				// wins, and changed stays true if any of them differed. For example, "svc" is
				// stored as "svc/", while an empty value is ignored.
				for (int i = 0; i < response.length; i++) {
					if ("end_point".equals(response[i].key)) {
						String value = response[i].value;
						if (value != null && value.length() > 0) {
							value = value + "/";
							if (!BASE_SERVICE_PATH.equals(value))
								changed = true;
							BASE_SERVICE_PATH = value;
						}
					}
				}
			}
			return ok;
		}

		public static Init create() {
			// Reported as the app version when the package lookup throws.
			String versionName = "0.0.0";
			try {
				versionName = TVApp.getInstance().getPackageManager()
						.getPackageInfo(TVApp.getInstance().getPackageName(), 0).versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}

			Init init = new Init();
			init.deviceInfo = new ArrayList<KeyValue>(20);

			KeyValue item = new KeyValue();
			item.key = "android.sys_version";
			item.value = Build.ID;

			init.deviceInfo.add(item);

			item = new KeyValue();
			item.key = "android.app_version";
			item.value = versionName;
			init.deviceInfo.add(item);

			return init;
		}

		protected boolean needRepeat() {
			return false;
		}

		// Returns STATE_OK if an API host answers, STATE_SERVER_ERROR if only the internet is reachable,
		// otherwise STATE_INTERNET_ERROR.
		public int checkInternetConnection() {

			boolean b1Ok, b2Ok, b3Ok;
			long time = SystemClock.elapsedRealtime();
			int countError = 0, timeout = VPN_CHECK_HEAD_REQUEST_TIMEOUT;

			b1Ok = b2Ok = b3Ok = false;

			// The clone carries its own 4000 ms timeouts, leaving the shared client's settings
			// untouched.
			OkHttpClient client = TVApp.sHttpClient.clone();
			client.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
			client.setWriteTimeout(timeout, TimeUnit.MILLISECONDS);
			client.setReadTimeout(timeout, TimeUnit.MILLISECONDS);

			// Runs at most three rounds and starts none after 8000 ms from entry. The deadline is
			// checked only between rounds, so a slow round can run past it. The loop stops as soon
			// as any probe has succeeded.
			while (SystemClock.elapsedRealtime() - time < VPN_CHECK_HEAD_REQUEST_MAX_TRY_COUNT_TIME
					&& countError < VPN_CHECK_HEAD_REQUEST_TRY_COUNT && !(b1Ok || b2Ok || b3Ok)) {

				try {
					Request request = new Request.Builder().url("http://media-service.example/").get().build();
					Response response = client.newCall(request).execute();
					// The service root must answer 200 with a body exactly equal to API_RESP.
					if (response.code() == 200 && response.body().string().equals(API_RESP))
						b1Ok = true;
					else
						b1Ok = false;
				} catch (Exception e) {
					e.printStackTrace();

				}
				if (!b1Ok) {
					try {
						// The same check against a literal address, tried only when the first
						// probe failed, so reaching the API by address alone still gives STATE_OK.
						Request request = new Request.Builder().url("http://203.0.113.10/").get().build();
						Response response = client.newCall(request).execute();
						if (response.code() == 200 && response.body().string().equals(API_RESP))
							b2Ok = true;
						else
							b2Ok = false;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (!(b1Ok || b2Ok)) {
					try {
						// Last resort: a HEAD to a public site, where 200 or 302 proves only
						// general connectivity and so leads to STATE_SERVER_ERROR.
						Request request = new Request.Builder().url("http://google.com/").head().build();
						Response response = client.newCall(request).execute();
						if (response.code() == 200 || response.code() == 302)
							b3Ok = true;
						else
							b3Ok = false;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				timeout *= VPN_CHECK_HEAD_REQUEST_TIMEOUT_GROW_FACTOR;
				countError++;
			}
			return (b1Ok || b2Ok) ? STATE_OK : (b3Ok ? STATE_SERVER_ERROR : STATE_INTERNET_ERROR);
		}

	}

	public static abstract class BaseResolveServiceRequestObject<T> extends BaseRequestObject<T> {
		/**
		 * A fixed address, so the resolve call itself does not move when Init changes
		 * BASE_SERVICE_PATH.
		 */
		public static final String RESIOLVE_SERVICE_URL = "http://resolver.example/JsonResolveService.svc/json/";

		@Override
		public String getUrl() {
			// Same naming rule as the media base class: Init resolves to RESIOLVE_SERVICE_URL +
			// "Init".
			String name = getClass().getSimpleName();
			if (name.contains("$"))
				name = name.substring(name.indexOf("$") + 1);
			return RESIOLVE_SERVICE_URL + name;
		}

	}

}
