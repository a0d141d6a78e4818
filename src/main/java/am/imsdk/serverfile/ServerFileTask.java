package am.imsdk.serverfile;

import am.imsdk.action.BaseAction;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the file-server tasks (FileDownloader, ImageDownloader, FileUploader). Progress is
 * transferredBytes against getTotalSize(), in percent.
 */
public abstract class ServerFileTask extends BaseAction {
	/**
	 * File server address as host:port; IMMyselfApi.init sets it from fs_host and fs_port.
	 */
	public static String sServerAddress = "203.0.113.10:8889";

	public long transferredBytes;
	public long overheadBytes;

	public abstract long getTotalSize();

	public void decodeBitmap() {
	}

	/**
	 * Runs before actionDoneEndListener, so a downloaded image is decoded by the time that
	 * listener reads it.
	 */
	@Override
	public void onActionDone() {
		decodeBitmap();
	}

	protected static HttpClient newHttpClient() {
		HttpClient httpClient = new DefaultHttpClient();
		// 设置URL连接过程超时等待时间
		httpClient.getParams().setParameter(
				CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		return httpClient;
	}

	/**
	 * Reads the file server's JSON reply and returns its non-empty value under key. Otherwise the
	 * task fails (no reply: network error; errcode above 0: errorText) and null is returned.
	 */
	protected final String readReply(String result, String key, String errorText) {
		JSONObject jsonObject;
		if (result == null) {
			result = "";
		}
		if (result.length() == 0) {
			failWithNetworkError();
			return null;
		}
		long errCode = 0;
		try {
			jsonObject = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
			failWithIMSDKError();
			return null;
		}
		try {
			errCode = jsonObject.getLong("errcode");
		} catch (JSONException e) {
			// a response without an error code is treated as success
		}
		if (errCode > 0) {
			fail(errorText);
			return null;
		}
		String value;
		try {
			value = jsonObject.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
			failWithIMSDKError();
			return null;
		}
		if (value.length() == 0) {
			failWithIMSDKError();
			return null;
		}
		return value;
	}
}
