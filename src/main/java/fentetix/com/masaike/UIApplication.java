/*
 * Makes this Application subclass reachable through a static singleton set in onCreate, along with
 * a main-looper Handler and the default SharedPreferences. The static helpers read these fields,
 * so before onCreate runs they return null or drop work, logging an error. onCreate also makes
 * sure the app folder on external storage is a directory and that the external cache directory
 * exists. Other helpers report the installed version name and whether a given package is
 * installed.
 */
package fentetix.com.masaike;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.util.List;

public class UIApplication extends Application
{
	public static final String Weixin_AppId = "YOUR_WEIXIN_APP_ID";
	/**
	 * Built once, when the class loads, from the external storage root plus "masaike/".
	 */
	public static String mAppPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/masaike/";
	private static UIApplication app = null;
	private SharedPreferences sp = null;
	private Handler mHandler = null;
	static String APP_ID = "YOUR_APP_ID";
	static String APP_KEY = "YOUR_APP_KEY";
	static String TAG = "com.mike.masaike";
	

	public float dpHeight;
	public float dpWidth;
	public float pixWidth;
	public float pixHeight;
	
	public static UIApplication getApp()
	{
		if (app == null) {
			Log.e("baby", "AppDelegate.app is null !!!");
		}
		
		return app;
	}
	
	
	/**
	 * Any Throwable from the package lookup is swallowed, so the result is an empty string on
	 * failure.
	 */
	public String getVersion(){
        String version = "";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            version = info.versionName;
        } catch (Throwable e) {
       }

        return version;
	}
	
	/**
	 * Returns null when the singleton is not set yet, and logs if the preferences are still unset.
	 */
	public static SharedPreferences getSharedPreferences()
	{
		UIApplication _app = UIApplication.getApp();
		SharedPreferences sp = null;
	
		if (_app != null) {
			if (_app.sp == null) {
				Log.e("baby", "AppDelegate.sp is null !!!");
			}
			
			sp = _app.sp;
		}
		
		return sp;
	}

	/**
	 * Runs the runnable on the main looper; called before onCreate, it is dropped with only a log
	 * entry.
	 */
	public void postInMainThread(Runnable run) {
		if (mHandler != null) {
			mHandler.post(run);
		}
		else {
			Log.e("appDelegate", "postInMainThread, when mHandler is null!");
		}
	}
	
	public void postInMainThread(Runnable run, int delayMillis) {
		if (mHandler != null) {
			mHandler.postDelayed(run, delayMillis);
		}
		else {
			Log.e("appDelegate", "postInMainThread, when mHandler is null!");
		}
	}
	
	
	// True when running in the app's main process
	private boolean shouldInit() {
	    ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
	    List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
	    String mainProcessName = getPackageName();
	    int myPid = android.os.Process.myPid();
	    for (ActivityManager.RunningAppProcessInfo info : processInfos) {
	        // A process declared with its own name differs from the package name, so it yields
	        // false here.
	        if (info.pid == myPid && mainProcessName.equals(info.processName)) {
	            return true;
	        }
	    }
	    return false;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	
		// Assigned first so that getApp and getSharedPreferences work for any code run later.
		app = this;
		mHandler = new Handler(getMainLooper());
		sp = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
		
		boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
		File dir = new File(mAppPath);
		// When storage is mounted but the folder is missing or is a plain file, the stored
		// "lastCheckOnlineDate" is cleared and a blocking file is deleted.
		if (isSDPresent && !dir.isDirectory()) {
			PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().remove("lastCheckOnlineDate").commit();
			if (dir.exists() && !dir.isDirectory()) {
				dir.delete();
			}
		}
		
		if (!dir.exists()) {
			dir.mkdirs();
		}
		else if (!dir.isDirectory()) {
			dir.delete();
			dir.mkdirs();
		}

		// getExternalCacheDir can return null when external storage is unavailable, hence the null
		// check.
		File diskCachePath = getExternalCacheDir();

		if (diskCachePath != null && !diskCachePath.exists()) {
			diskCachePath.mkdirs();		
		}
	}
	
	@Override
	public void onLowMemory()
	{
		Log.w("baby", "AppDelegate onLowMemory !!!");
		super.onLowMemory();
	}
	
	
	/**
	 * Uses getApp, so it needs onCreate to have run; a NameNotFoundException leaves the result
	 * false.
	 */
	public static boolean isPackageInstalled(String packageName) {

		PackageManager pm = UIApplication.getApp().getPackageManager();
		PackageInfo info;
		boolean isExist = false;

		try {
			info = pm.getPackageInfo(packageName, 0);
			if (info!= null ) {
				isExist = true;
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return isExist;
	}
}
