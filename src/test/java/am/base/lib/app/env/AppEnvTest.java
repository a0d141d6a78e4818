/*
 * Checks that AppEnv.postDelayed counts its delay in seconds, by driving Robolectric's main looper
 * by hand: a one-second task must not have run at 999 ms.
 */
package am.base.lib.app.env;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppEnvTest {
	@Test
	public void postDelayedCountsSeconds() {
		AtomicInteger runs = new AtomicInteger();
		AppEnv.removeCallbacks(null);
		AppEnv.postDelayed(1, runs::incrementAndGet);
		shadowOf(Looper.getMainLooper()).idleFor(999, TimeUnit.MILLISECONDS);
		assertEquals(0, runs.get());
		// The one extra millisecond reaches exactly 1000 ms, the point at which the task must have
		// run once.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
		assertEquals(1, runs.get());
	}
}
