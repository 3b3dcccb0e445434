/*
 * Lazily created singleton that stores a VIP flag in shared preferences; ads show only outside
 * review and only for non-VIP users.
 */
package fentetix.com.masaike;

import lib.RemoteManager;

public class DataManager {
	private static DataManager _instance = null;
	
	public static DataManager sharedManager() {
		if (_instance == null) {
			_instance = new DataManager();
		}
		return _instance;
	}
	
	public void setVip(boolean vip) {
		UIApplication.getSharedPreferences().edit().putBoolean("is_vip", vip).commit();
	}
	
	public boolean isVip() {
		// Returns false until setVip has stored a value.
		return UIApplication.getSharedPreferences().getBoolean("is_vip", false);
	}
	
	public boolean showAd() {
		return !RemoteManager.sharedManager().inReview() && !isVip();
	}
}
