package am.base.lib.app.env;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Process-wide environment: the application context, the main-thread handler and the app's
 * data directory. Every member is static.
 */
public final class AppEnv
{
	private static volatile Context sContext = null;
	private static volatile String sAppDirName = null;
	private static volatile Handler sMainHandler = null;

	private AppEnv()
	{
	}

	/**
	 * Null until setContext has been called.
	 */
	public static Context getContext()
	{
		return sContext;
	}

	/**
	 * Stores the context as given, so a caller can compare it with the one it holds.
	 */
	public static void setContext(Context context)
	{
		sContext = context;
	}

	public static boolean isUIThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static Handler getMainHandler()
	{
		if (sMainHandler == null)
		{
			synchronized (AppEnv.class)
			{
				if (sMainHandler == null)
				{
					sMainHandler = new Handler(Looper.getMainLooper());
				}
			}
		}

		return sMainHandler;
	}

	/**
	 * Runs the task on the main thread after the given number of seconds. Zero runs it after the
	 * current call returns.
	 */
	public static void postDelayed(long seconds, Runnable runnable)
	{
		getMainHandler().postDelayed(runnable, seconds * 1000);
	}

	/**
	 * Null is accepted and does nothing.
	 */
	public static void removeCallbacks(Runnable runnable)
	{
		if (runnable == null)
			return;

		getMainHandler().removeCallbacks(runnable);
	}

	public static void setAppDirName(String appDirName)
	{
		sAppDirName = appDirName;
	}

	/**
	 * The directory named by setAppDirName inside the context's files directory. Returns "" until
	 * both the context and the name are set.
	 */
	public static String getAppDir()
	{
		Context context = sContext;
		String appDirName = sAppDirName;

		if (context == null || appDirName == null || appDirName.length() == 0)
			return "";

		return new File(context.getFilesDir(), appDirName).toString();
	}

	/**
	 * Reads the properties file imsdk.properties in the app directory. Never returns null: a
	 * missing or unreadable file gives an empty Properties.
	 */
	public static Properties getProperties()
	{
		Properties properties = new Properties();
		File file = new File(getAppDir(), "imsdk.properties");

		if (getAppDir().length() == 0 || !file.isFile())
			return properties;

		FileInputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(file);
			properties.load(inputStream);
		} catch (IOException e)
		{
			e.printStackTrace();
			properties = new Properties();
		} finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return properties;
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isNetworkOk()
	{
		Context context = sContext;

		if (context == null)
			return false;

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager == null)
			return false;

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		return networkInfo != null && networkInfo.isConnected();
	}
}
