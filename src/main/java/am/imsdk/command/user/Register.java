/*
 * Builds a registration request with the platform tag and the app key. A custom user id and an
 * encoded password are added only when they are non-empty.
 */
package am.imsdk.command.user;

import am.imsdk.command.CommandType;
import am.imsdk.model.IMParamJudge;
import am.imsdk.util.Codec;
import am.imsdk.util.Logger;

import app.net.socket.Command;

public final class Register extends Command {

	public String customUserId;
	public String password;
	public String appKey;

	public Register() {
		commandType = CommandType.IM_CMD_USER_REGISTER.getValue();
	}

	@Override
	public final void buildParams() {

		// An empty or null custom id passes this check and is omitted below. Only a non-empty id
		// that fails validation stops the request. For example, a null id with a legal non-empty
		// password sends just platform, password and appkey.
		if (!IMParamJudge.isCustomUserIDLegal(customUserId)
				&& customUserId != null && customUserId.length() != 0) {
			Logger.logError("!IMParamJudge.isCustomUserIDLegal(mCustomUserID) && mCustomUserID != null && mCustomUserID.length() != 0");
			return;
		}

		if (!IMParamJudge.isPasswordLegal(password))
		{
			Logger.logError("!IMParamJudge.isPasswordLegal(mPassword)");
			return;
		}

		params.put("platform", "a");

		if (customUserId != null && customUserId.length() != 0) {
			params.put("cid", customUserId);
		}

		if (password != null && password.length() != 0) {
			params.put("password", Codec.encodePassword(password));
		}

		params.put("appkey", appKey);
	}

}
