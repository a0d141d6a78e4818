package am.imsdk.model;

import app.jsonstore.JsonFileModel;

/**
 * Application-wide settings, saved as "IMAppSettings". The constructor does not read the file;
 * callers call readFromFile themselves.
 */
public final class IMAppSettings extends JsonFileModel
{
	public String mAppKey = "";
	public boolean mAutoLogin = true;
	public long mSetupID = 0;
	public String mLastLoginCustomUserID = "";
	public String mLastLoginPassword = "";
	public String mOneKeyLoginCustomUserID = "";
	public String mOneKeyLoginPassword = "";
	public int mClientDataVersion = 0;
	public long mCustomerServiceVersion = 0;
	public long mCustomerServiceUID = 0;

	private static volatile IMAppSettings sSingleton = null;

	private IMAppSettings()
	{
	}

	public static IMAppSettings getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMAppSettings.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMAppSettings();
				}
			}
		}

		return sSingleton;
	}

	/**
	 * Replaces the singleton with one holding only the defaults. The file is kept.
	 */
	public static void resetInstance()
	{
		synchronized (IMAppSettings.class)
		{
			sSingleton = new IMAppSettings();
		}
	}
}
