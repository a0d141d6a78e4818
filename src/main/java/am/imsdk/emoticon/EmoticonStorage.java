package am.imsdk.emoticon;

import am.base.lib.app.env.AppEnv;

import android.content.Context;

import java.io.File;

/**
 * The folder that holds face.xml and the emoticon images. It lies inside the app dir, so
 * GifEmotionUtils.clearCache(AppEnv.getAppDir()) empties it together with the rest.
 */
public final class EmoticonStorage {

	private static final String DIR_NAME = "emoticon";

	private static String sStorageDir;

	/**
	 * Before IMMyselfApi.init has set the app dir, the context's files dir holds the folder.
	 */
	public static void initStorage(Context context) {
		String appDir = AppEnv.getAppDir();

		if (appDir.length() == 0) {
			appDir = context.getFilesDir().getAbsolutePath();
		}

		sStorageDir = new File(appDir, DIR_NAME).getAbsolutePath();
	}

	/**
	 * Returns null until either initStorage has run or AppEnv has a context.
	 */
	public static String getStorageDir() {
		if (sStorageDir == null && AppEnv.getContext() != null) {
			initStorage(AppEnv.getContext());
		}

		return sStorageDir;
	}

	public static void createStorageDir() {
		new File(getStorageDir()).mkdirs();
	}
}
