package am.base.lib.config;

import app.jsonstore.JsonFileModel;

import java.util.ArrayList;

/**
 * Server addresses learned at run time, saved as "AppConfig" in the app directory so that the
 * last IM address that connected survives a restart.
 */
public final class AppConfig extends JsonFileModel
{
	/**
	 * SIS address, "ip:18000".
	 */
	public String sisAddress = "";
	/**
	 * IM addresses, "ip:port", from the SIS reply; tried first.
	 */
	public ArrayList<String> imAddressList = new ArrayList<String>();
	/**
	 * The last IM address that connected.
	 */
	public String currentImAddress = "";
	/**
	 * The IM domain's address, "ip:443".
	 */
	public String savedImAddress = "";

	private static volatile AppConfig sSingleton = null;

	private AppConfig()
	{
	}

	/**
	 * Creates the singleton and loads it from its file.
	 */
	public static void init()
	{
		synchronized (AppConfig.class)
		{
			AppConfig appConfig = new AppConfig();
			appConfig.readFromFile();
			sSingleton = appConfig;
		}
	}

	public static AppConfig getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (AppConfig.class)
			{
				if (sSingleton == null)
				{
					init();
				}
			}
		}

		return sSingleton;
	}
}
