/*
 * Runs the startup sequence once and prints the version, app folder, VIP flag and ad decision,
 * asserting nothing.
 */
package fentetix.com.masaike;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import iapserver.IapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The README's start: Robolectric hosts the app from the manifest, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		IapServer server = IapServer.start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		UIApplication app = UIApplication.getApp();
		DataManager data = DataManager.sharedManager();
		// The first showAd starts the daily review request; after idling, the printed showAd
		// reflects the server's answer.
		data.showAd();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("version " + app.getVersion() + ", app folder " + UIApplication.mAppPath
				+ ", VIP " + data.isVip() + ", showAd " + data.showAd());
		server.stop();
	}
}
