/*
 * Uploads the current user's base and extended info, each Codec-encoded and sent only when
 * non-null. At least one of the two must be set. On success the same plain values are copied into
 * IMPrivateMyself and saved.
 */
package am.imsdk.command.user;

import am.imsdk.command.CommandType;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.util.Codec;
import am.imsdk.util.Logger;

import app.net.socket.Command;

import org.json.JSONObject;

public final class SetUserInfo extends Command {

	public String baseInfo;
	public String exInfo;

	public SetUserInfo() {
		commandType = CommandType.IM_CMD_USER_SET_INFO.getValue();
	}

	@Override
	public final void buildParams() {
		if (exInfo == null && baseInfo == null) {
			Logger.logError("mCustomUserInfo == null && mBaseInfo == null");
			return;
		}

		if (baseInfo != null) {
			params.put("baseinfo", Codec.encode(baseInfo));
		}

		if (exInfo != null) {
			params.put("exinfo", Codec.encode(exInfo));
		}
	}

	@Override
	public final void onRecvSuccess(JSONObject result) {
		// Local fields are written only when getSenderUID equals the current uid. Otherwise the
		// reply leaves IMPrivateMyself untouched.
		if (IMPrivateMyself.getInstance().getUID() != getSenderUID()) {
			return;
		}
		if (baseInfo != null) {
			IMPrivateMyself.getInstance().setBaseInfo(baseInfo);
		}

		// Null fields were not sent, so they leave the local value as it is.
		if (exInfo != null) {
			IMPrivateMyself.getInstance().mExInfo = exInfo;
		}

		IMPrivateMyself.getInstance().saveFile();
	}

	@Override
	public final void onRecvError(long errorCode, JSONObject errorJsonObject) {
		Logger.logError("onRecvError errorCode=" + errorCode + " errorJsonObject="
				+ errorJsonObject);
	}

	@Override
	public final void onSendFailed() {
	}

	@Override
	public final void onNoRecv() {
	}

}
