/*
 * Builds a password change request from the old and new passwords. Each is checked by IMParamJudge
 * and sent encoded through Codec.encodePassword. Reply handling defers to the base Command.
 */
package am.imsdk.command.user;

import am.imsdk.command.CommandType;
import am.imsdk.model.IMParamJudge;
import am.imsdk.util.Codec;
import am.imsdk.util.Logger;

import app.net.socket.Command;

import org.json.JSONException;
import org.json.JSONObject;

public final class ModifyPassword extends Command {

	public String oldPassword;
	public String newPassword;

	public ModifyPassword() {
		commandType = CommandType.IM_CMD_USER_MODIFY_PASSWORD.getValue();
	}

	@Override
	public final void buildParams() {

		// On either failure IMParamJudge's last error is logged and params stay empty, so neither
		// password is sent.
		if (!IMParamJudge.isPasswordLegal(oldPassword)) {
			Logger.logError(IMParamJudge.getLastError());
			return;
		}
		if (!IMParamJudge.isPasswordLegal(newPassword)) {
			Logger.logError(IMParamJudge.getLastError());
			return;
		}

		String oldPasswordEncoded = Codec.encodePassword(oldPassword);
		String newPasswordEncoded = Codec.encodePassword(newPassword);

		params.put("oldpsw", oldPasswordEncoded);
		params.put("newpsw", newPasswordEncoded);
	}

	@Override
	public final void onRecvSuccess(JSONObject result) throws JSONException {
		super.onRecvSuccess(result);
	}
}
