/*
 * Asks the server for app-level settings for the current app key. The customer service uid it gets
 * back goes into the shared IMAppSettings singleton and is persisted with saveFile.
 */
package am.imsdk.command.user;

import am.imsdk.command.CommandType;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMParamJudge;
import am.imsdk.util.Logger;

import app.net.socket.Command;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

public final class GetAppInfo extends Command {

	public GetAppInfo() {
		commandType = CommandType.IM_CMD_USER_GET_APP_INFO.getValue();
	}

	@Override
	public final void buildParams() {

		// When the app key fails the check, params stay empty and no appkey is sent.
		if (IMParamJudge.isAppKeyLegal(IMMyself.getAppKey()) == false) {
			Logger.logError("!IMParamJudge.isAppKeyLegal(IMMyself.getAppKey()) ,IMMyself.getAppKey()="
					+ IMMyself.getAppKey());
			return;
		}

		params.put("appkey", IMMyself.getAppKey());
	}

	@Override
	public final void onRecvSuccess(JSONObject result) throws JSONException {
		// A reply with no kefu key resets the stored uid to 0 and saves it. An explicit 0, handled
		// below, is only logged and keeps the old value.
		if (result.has("kefu") == false) {
			IMAppSettings.getInstance().mCustomerServiceUID = 0;
			IMAppSettings.getInstance().saveFile();
			return;
		}
		long uid = result.getLong("kefu");

		if (uid == 0) {
			Logger.logError("uid == 0");
			return;
		}

		IMAppSettings.getInstance().mCustomerServiceUID = uid;
		IMAppSettings.getInstance().saveFile();
	}
}
