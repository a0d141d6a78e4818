/*
 * Builds a login request for a uid with a bound custom user id in IMUsersMgr. It sends the
 * platform tag, uid, cid, encoded password and app key. With autoLogin set, a non-zero setupId is
 * also required and sent. The reply callbacks are empty overrides.
 */
package am.imsdk.command.user;

import am.imsdk.command.CommandType;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.Codec;
import am.imsdk.util.Logger;

import app.net.socket.Command;

import org.json.JSONObject;

public final class Login extends Command {
	public long uid;
	public String password;
	public String appKey;
	public boolean autoLogin;
	public long setupId;

	public Login() {
		commandType = CommandType.IM_CMD_USER_LOGIN.getValue();
	}

	@Override
	public final void buildParams() {

		// Each failed check returns before any param is added.
		if (uid == 0) {
			Logger.logError("mUID == 0");
			return;
		}
		if (!IMParamJudge.isPasswordLegal(password)) {
			Logger.logError("!IMParamJudge.isPasswordLegal(mPassword)");
			return;
		}

		// GetUid and GetUserInfo bind custom ids in IMUsersMgr. An empty result here abandons the
		// request with params still empty.
		String customUserID = IMUsersMgr.getInstance().getCustomUserIDByUID(
				uid);

		if (customUserID.length() == 0) {
			Logger.logError("customUserID.length() == 0");
			return;
		}

		params.put("platform", "a");
		params.put("uid", uid);
		params.put("cid", customUserID);
		params.put("password", Codec.encodePassword(password));
		params.put("appkey", appKey);

		if (autoLogin) {
			if (setupId == 0) {
				Logger.logError("mSetupID == 0");
				params.clear(); // not sent as a plain login
				return;
			}

			// Inside this branch autoLogin is true, so auto is always sent as 1.
			params.put("auto", autoLogin ? 1 : 0);
			params.put("setupid", setupId);
		}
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
