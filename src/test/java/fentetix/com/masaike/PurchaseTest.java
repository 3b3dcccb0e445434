/*
 * Drives the purchase and review flows against a local IapServer, whose start() points the JVM
 * HTTP proxy at itself. AsyncTask work runs inside execute(), and idling the main looper then
 * delivers onPostExecute. Outcomes are read from preferences, from the server's request and record
 * logs, or from the validation callback.
 */
package fentetix.com.masaike;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import fentetix.com.pay.IapManager;
import iapserver.IapServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private final UIApplication app = UIApplication.getApp();
	private final SharedPreferences sp = UIApplication.getSharedPreferences();
	private final List<Boolean> paid = new ArrayList<Boolean>();
	private IapServer server;

	@Before
	public void setUp() throws Exception {
		server = IapServer.start();
		// Runnable::run runs each AsyncTask's background work synchronously inside execute(),
		// which leaves only onPostExecute for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void validate() {
		IapManager.validateIap(app, paid::add);
		idle();
	}

	@Test
	public void vipIsKeptInPreferences() {
		assertFalse(DataManager.sharedManager().isVip());
		DataManager.sharedManager().setVip(true);
		assertTrue(sp.getBoolean("is_vip", false));
		assertTrue(DataManager.sharedManager().isVip());
		assertFalse(DataManager.sharedManager().showAd());
	}

	@Test
	public void adsFollowTheReviewAnswerAskedOnceADay() throws Exception {
		assertTrue(DataManager.sharedManager().showAd());
		idle();
		// There is no second request: onPostExecute stored today's date, and inReview asks only
		// when the stored date differs.
		assertTrue(DataManager.sharedManager().showAd());
		assertEquals(List.of("/iap/content/review.php"), server.requests);

		server.stop();
		// This server would answer review 1, but the stored date means nothing is asked today.
		server = IapServer.start("fentetix.com.masaike/1.0");
		assertTrue(DataManager.sharedManager().showAd());
		assertTrue(server.requests.isEmpty());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(new File(UIApplication.mAppPath).delete());
		// After the folder is deleted and onCreate reruns, inReview asks again; showAd stays true
		// until idle delivers the new review 1.
		app.onCreate();
		assertTrue(DataManager.sharedManager().showAd());
		idle();
		assertFalse(DataManager.sharedManager().showAd());
		assertEquals(1, server.requests.size());
	}

	@Test
	public void uploadIsSignedKeptAndSentOnce() {
		IapManager.uploadIapInfo(app, "order-1");
		idle();
		assertEquals("1", sp.getString("iap_uploaded", null));
		assertEquals(List.of("order-1"), new ArrayList<String>(server.records.values()));

		IapManager.uploadIapInfo(app, "order-2");
		idle();
		// There is still only one request: once iap_uploaded is "1", the second upload never
		// reaches the server.
		assertEquals(1, server.requests.size());
	}

	@Test
	public void badUploadAnswerLeavesItUnmarked() throws Exception {
		for (String answer : new String[] { "{\"succ\":0}", "<html>" }) {
			HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			bad.createContext("/", exchange -> {
				exchange.sendResponseHeaders(200, answer.length());
				exchange.getResponseBody().write(answer.getBytes());
				exchange.close();
			});
			bad.start();
			// Pointing the proxy at this server gives the upload a failed or non-JSON answer, and
			// either one must leave iap_uploaded unset.
			System.setProperty("http.proxyPort", String.valueOf(bad.getAddress().getPort()));
			IapManager.uploadIapInfo(app, null);
			idle();
			bad.stop(0);
			assertFalse(sp.contains("iap_uploaded"));
		}
	}

	@Test
	public void validateIsTrueOnlyForAKnownDevice() {
		validate();
		IapManager.uploadIapInfo(app, "order-1");
		idle();
		validate();
		server.stop();
		validate();
		// Validation is false before any upload, true once this device's record is kept, and false
		// when the server cannot be reached.
		assertEquals(List.of(false, true, false), paid);
	}
}
