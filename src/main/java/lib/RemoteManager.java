/*
 * Keeps a server-sent "in review" flag in shared preferences, together with the day it was
 * fetched. inReview returns the stored flag at once and, when no answer is stored for today,
 * starts a background POST whose reply is written back on the main thread. The current call
 * therefore still sees the old value. Because the date is stored only with a usable answer, each
 * call keeps asking until one arrives.
 */
package lib;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import fentetix.com.masaike.UIApplication;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the app's server, at most once a day, whether this version is in store review.
 */
public class RemoteManager {
	private static RemoteManager _instance = null;

	public static RemoteManager sharedManager() {
		if (_instance == null) {
			_instance = new RemoteManager();
		}
		return _instance;
	}

	/**
	 * Gives the last answer kept (false until the server has answered), and asks again when
	 * today's answer is not in yet.
	 */
	public boolean inReview() {
		SharedPreferences sp = UIApplication.getSharedPreferences();
		// A fixed pattern and the US locale keep this string comparable with the stored one, day
		// by day.
		final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		if (!today.equals(sp.getString("lastCheckOnlineDate", null))) {
			checkOnline(today);
		}
		return sp.getBoolean("in_review", false);
	}

	private void checkOnline(final String today) {
		final UIApplication app = UIApplication.getApp();
		final String packageName = app.getPackageName();
		final String version = app.getVersion();

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					FormBody body = new FormBody.Builder().add("package_id", packageName).add("version", version).build();
					Request request = new Request.Builder().url("http://iap-server.example/iap/content/review.php").post(body).build();
					Response response = new OkHttpClient().newCall(request).execute();
					// Any failure yields null, which onPostExecute ignores.
					return response.body().string();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// toMap gives null for text that is not a JSON object, so a bad reply leaves both
				// preferences unchanged.
				Map map = result == null ? null : JsonHelper.toMap(result);
				if (map != null && map.containsKey("review")) {
					// The flag and today's date go into one commit. A reply of review 1 stores
					// true; any other integer stores false.
					UIApplication.getSharedPreferences().edit()
							.putBoolean("in_review", Integer.parseInt(map.get("review").toString()) == 1)
							.putString("lastCheckOnlineDate", today).commit();
				}
			}
		}.execute();
	}
}
