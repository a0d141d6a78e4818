package app.jsonstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import am.base.lib.app.env.AppEnv;
import am.base.lib.config.AppConfig;
import am.imsdk.model.IMAppSettings;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonFileModelTest {
	@After
	public void dropSettings() {
		IMAppSettings.getInstance().removeFile();
		IMAppSettings.resetInstance();
		AppConfig.getInstance().removeFile();
		AppConfig.init();
	}

	@Test
	public void settingsAreSavedInTheAppDirAndReadBackAfterAReset() {
		AppEnv.setContext(RuntimeEnvironment.getApplication());
		AppEnv.setAppDirName("messaging.example");
		IMAppSettings settings = IMAppSettings.getInstance();
		settings.mAppKey = "k1";
		settings.mAutoLogin = false;
		settings.mSetupID = 1L << 40;
		settings.mClientDataVersion = 1;
		settings.mLastLoginCustomUserID = "alice";
		settings.saveFile();
		assertTrue(new File(AppEnv.getAppDir(), "IMAppSettings").isFile());

		IMAppSettings.resetInstance();
		settings = IMAppSettings.getInstance();
		assertEquals("", settings.mAppKey);
		assertTrue(settings.mAutoLogin);
		assertTrue(settings.readFromFile());
		assertEquals("k1", settings.mAppKey);
		assertEquals(false, settings.mAutoLogin);
		assertEquals(1L << 40, settings.mSetupID);
		assertEquals(1, settings.mClientDataVersion);
		assertEquals("alice", settings.mLastLoginCustomUserID);

		AppConfig.init();
		AppConfig.getInstance().imAddressList.addAll(Arrays.asList("127.0.0.1:1", "127.0.0.1:2"));
		AppConfig.getInstance().currentImAddress = "127.0.0.1:2";
		AppConfig.getInstance().saveFile();
		AppConfig.init();
		assertEquals(Arrays.asList("127.0.0.1:1", "127.0.0.1:2"), AppConfig.getInstance().imAddressList);
		assertEquals("127.0.0.1:2", AppConfig.getInstance().currentImAddress);
	}
}
