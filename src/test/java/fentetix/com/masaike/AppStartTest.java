/*
 * Checks that the hosted app is ready at start (preferences, an app folder on disk, version 1.0,
 * package lookups) and that main-thread posting runs tasks now or after a delay.
 */
package fentetix.com.masaike;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startSetsUpTheApp() {
		UIApplication app = UIApplication.getApp();
		assertNotNull(UIApplication.getSharedPreferences());
		assertTrue(new File(UIApplication.mAppPath).isDirectory());
		assertEquals("1.0", app.getVersion());
		assertTrue(UIApplication.isPackageInstalled("fentetix.com.masaike"));
		assertFalse(UIApplication.isPackageInstalled("no.such.app"));

		List<String> ran = new ArrayList<String>();
		app.postInMainThread(() -> ran.add("now"));
		app.postInMainThread(() -> ran.add("later"), 1000);
		// idle() runs only the tasks already due, so the 1000 ms post has not run yet.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("now"), ran);
		// Advancing the paused main looper's clock by 1000 ms makes the delayed task due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(List.of("now", "later"), ran);
	}
}
