package app.jsonstore;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class NetworkUtil {

	/**
	 * The active network's type name in lower case, for example "wifi" or "mobile". Never null:
	 * "" when there is no active network.
	 */
	public static String getCurrentNetworkType(Context context) {
		if (context == null) {
			return "";
		}
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return "";
		}
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null || networkInfo.getTypeName() == null) {
			return "";
		}
		return networkInfo.getTypeName().toLowerCase(Locale.US);
	}

	/**
	 * The registered network's MCC+MNC, for example "46000". Null or "" when unknown.
	 */
	public static String getOperatorCode(Context context) {
		if (context == null) {
			return null;
		}
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return null;
		}
		return telephonyManager.getNetworkOperator();
	}
}
