package am.imsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.imsdk.facade.IMMyselfApi;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userinfo.IMUsersMgr;
import android.content.Context;
import android.os.Looper;
import imsdk.data.IMMyself;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;

/** Shared test setup: the SDK initialised against loopback servers, with a current user but no login. */
public final class TestSdk {
	/** IMMyselfApi.init reads imsdk.properties from its app dir; then me (UID uid) becomes the current user. */
	public static void initAs(String me, long uid, int filePort) throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		File dir = new File(app.getFilesDir(), "messaging.example"); // the app dir that init names
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, "imsdk.properties"))) {
			w.write("sv_domain=localhost\nsv_host=127.0.0.1\nsv_port=1\nfs_host=127.0.0.1\nfs_port=" + filePort + "\n");
		}
		assertTrue(IMMyselfApi.init(app, "abcdefghijklmnopqrstuvwx", null));
		IMUsersMgr.getInstance().bindCustomUserID(me, uid);
		IMMyself.setCustomUserID(me);
		IMPrivateMyself.getInstance().reinit();
	}

	/** Runs the paused main looper until the condition holds (at most 10 s). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
