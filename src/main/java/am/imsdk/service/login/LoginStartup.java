package am.imsdk.service.login;

import android.content.Context;

/**
 * Hook run after a successful login() (not after register, auto login or reconnect). Nothing
 * is started here yet.
 */
public final class LoginStartup
{
	private LoginStartup()
	{
	}

	public static void onLoginDone(Context context)
	{
	}
}
