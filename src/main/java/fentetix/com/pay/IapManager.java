/*
 * Reports and checks in-app purchase status for this device with a remote server, keyed by the
 * analytics device ID and the app's package name. Each call runs its HTTP POST on an AsyncTask
 * background thread and handles the JSON reply on the main thread. Both share the "iap_uploaded"
 * default preference, which stops later uploads once set.
 */
package fentetix.com.pay;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.tendcloud.tenddata.TCAgent;

import java.util.Map;

import lib.FileHelper;
import lib.JsonHelper;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class IapManager {

	public static void uploadIapInfo(final Context context, final String iapExtra) {

		// Only the key's presence is checked, so any stored value suppresses the upload.
		if (PreferenceManager.getDefaultSharedPreferences(context).contains("iap_uploaded")) {
			return;
		}

		final String deviceID = TCAgent.getDeviceId(context);
		final String packageName = context.getPackageName();

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					OkHttpClient client = new OkHttpClient();
					FormBody.Builder builder = new FormBody.Builder();
					builder.add("device_id", deviceID);
					builder.add("package_id", packageName);
					if (iapExtra != null) {
						builder.add("iap_extra", iapExtra);
					}
					// The sign is the lowercase MD5 of device ID, "///" and package name; iapExtra
					// is not part of it.
					builder.add("sign", FileHelper.md5(deviceID + "///" + packageName).toLowerCase());
					FormBody body = builder.build();
					Request request = new Request.Builder().url("http://iap-server.example/iap/content/upload.php").post(body).build();
					Response response = client.newCall(request).execute();
					return response.body().string();
				} catch (Throwable e) {
					// Any failure yields null, which onPostExecute ignores, so the flag stays
					// unset and a later call retries.
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {

				if (result == null) {
					return;
				}

				Map map = JsonHelper.toMap(result);
				if (map != null) {

					// The flag is written only when the reply has succ equal to 1.
					if (map.containsKey("succ") && Integer.parseInt(map.get("succ").toString()) == 1) {
						PreferenceManager.getDefaultSharedPreferences(context).edit().putString("iap_uploaded", "1").commit();
					}
				}
			}
		}.execute();
	}

	public static interface ValidateObserver {
		public void validateFinish(boolean paid);
	}

	public static void validateIap(final Context context, final ValidateObserver observer) {

		final String deviceID = TCAgent.getDeviceId(context);
		final String packageName = context.getPackageName();

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {

				try {
					OkHttpClient client = new OkHttpClient();
					FormBody.Builder builder = new FormBody.Builder();
					builder.add("device_id", deviceID);
					builder.add("package_id", packageName);
					FormBody body = builder.build();
					Request request = new Request.Builder().url("http://iap-server.example/iap/content/validate.php").post(body).build();
					Response response = client.newCall(request).execute();
					return response.body().string();

				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {

				if (result == null) {
					// A network failure and a reply without exist equal to 1 both report unpaid,
					// so the observer cannot tell them apart.
					observer.validateFinish(false);
				} else {
					Map map = JsonHelper.toMap(result);
					if (map != null && map.containsKey("exist") && Integer.parseInt(map.get("exist").toString()) == 1) {
						// A confirmed purchase also sets the upload flag, so later uploadIapInfo
						// calls return early.
						PreferenceManager.getDefaultSharedPreferences(context).edit().putString("iap_uploaded", "1").commit();
						observer.validateFinish(true);
					} else {
						observer.validateFinish(false);
					}
				}
			}
		}.execute();
	}
}
