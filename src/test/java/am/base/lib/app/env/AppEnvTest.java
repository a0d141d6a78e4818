package am.base.lib.app.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppEnvTest {
	@Test
	public void propertiesComeFromImsdkPropertiesInTheAppDir() throws Exception {
		AppEnv.setContext(RuntimeEnvironment.getApplication());
		AppEnv.setAppDirName("messaging.example");
		assertTrue(AppEnv.getProperties().isEmpty());

		File dir = new File(AppEnv.getAppDir());
		assertTrue(dir.isDirectory() || dir.mkdirs());
		try (FileWriter w = new FileWriter(new File(dir, "imsdk.properties"))) {
			w.write("sv_host=127.0.0.1\nsv_port=9100\n");
		}
		assertEquals("127.0.0.1", AppEnv.getProperties().get("sv_host"));
		assertEquals("9100", AppEnv.getProperties().get("sv_port"));
	}

	@Test
	public void postDelayedCountsSeconds() {
		AtomicInteger runs = new AtomicInteger();
		AppEnv.removeCallbacks(null);
		AppEnv.postDelayed(1, runs::incrementAndGet);
		shadowOf(Looper.getMainLooper()).idleFor(999, TimeUnit.MILLISECONDS);
		assertEquals(0, runs.get());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
		assertEquals(1, runs.get());
	}
}
