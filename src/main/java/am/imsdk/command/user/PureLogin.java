/*
 * Builds a request keyed by custom user id rather than uid. It carries a login flag sent as 1 or
 * 0, the platform tag, the encoded password and the app key. The custom id and password must both
 * pass IMParamJudge checks, or params stay empty. All four reply callbacks are empty overrides.
 */
package am.imsdk.command.user;

import am.imsdk.command.CommandType;
import am.imsdk.model.IMParamJudge;
import am.imsdk.util.Codec;
import am.imsdk.util.Logger;

import app.net.socket.Command;

import org.json.JSONObject;

public final class PureLogin extends Command {

	public boolean login;
	public String customUserId;
	public String password;
	public String appKey;

	public PureLogin() {
		commandType = CommandType.IM_CMD_USER_PURE.getValue();
	}

	@Override
	public final void buildParams() {
		if (!IMParamJudge.isCustomUserIDLegal(customUserId)) {
			Logger.logError("!IMParamJudge.isCustomUserIDLegal(mCustomUserID) , mCustomUserID="
					+ customUserId);
			return;
		}

		if (!IMParamJudge.isPasswordLegal(password)) {
			Logger.logError("!IMParamJudge.isPasswordLegal(mPassword)");
			return;
		}

		params.put("login", login ? 1 : 0);
		params.put("platform", "a");
		params.put("cid", customUserId);
		params.put("password", Codec.encodePassword(password));
		params.put("appkey", appKey);
	}

	@Override
	public final void onRecvSuccess(JSONObject result) {
	}

	@Override
	public final void onRecvError(long errorCode, JSONObject errorJsonObject) {
	}

	@Override
	public final void onSendFailed() {
	}

	@Override
	public final void onNoRecv() {
	}
}
