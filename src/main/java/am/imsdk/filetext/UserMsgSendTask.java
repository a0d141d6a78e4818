/*
 * Sends a one-to-one message. Validation checks both user IDs, that the sender is the current
 * user, content of at most 400 characters and a nonzero client time. Step 1 calls resolveUsername
 * with the recipient's custom ID. Step 2 looks up the recipient's numeric uid and sends a
 * SendUserMsgCmd, whose reply fills the server ID and send time into userMsg.
 */
package am.imsdk.filetext;

import app.net.socket.Command;
import am.imsdk.action.BaseAction;
import am.imsdk.c.b.SendUserMsgCmd;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserMsgSendTask extends BaseAction
{
	public IMUserMsg userMsg;
	
	public UserMsgSendTask()
	{
		// Step 1 resolves the recipient; step 2 sends.
		stepCount = 2;
	}

	@Override
	public final void validateParams()
	{
		if (userMsg == null) {
			failWithIMSDKError();
			return;
		}

		if (!IMParamJudge.isCustomUserIDLegal(userMsg.mToCustomUserID)) {
			failWithIMSDKError();
			return;
		}

		if (!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID)) {
			failWithIMSDKError();
			return;
		}

		if (!userMsg.mFromCustomUserID.equals(IMPrivateMyself.getInstance().getCustomUserID())) {
			failWithIMSDKError();
			return;
		}

		if (userMsg.mContent == null) {
			userMsg.mContent = "";
		}
		// Longer content fails; for example, 401 characters is rejected.
		if (userMsg.mContent.length() > 400) {
			failWithIMSDKError();
			return;
		}
		if (userMsg.mClientSendTime == 0) {
			failWithIMSDKError();
			return;
		}
	}
	
	@Override
	public final void runStep(int step)
	{
		switch (step) {
			case 1: {
				resolveUsername(userMsg.mToCustomUserID);
				break;
			}
			case 2: {
				// 先查客服，再查普通用户
				long uid = IMCustomerServiceMgr.getInstance().getUIDByCustomUserID(userMsg.mToCustomUserID);
				// A zero from the customer-service lookup falls through to the user lookup.
				if (uid == 0) {
					 uid = IMUsersMgr.getInstance().getUIDByCustomUserID(userMsg.mToCustomUserID);
				}
				// Zero from both lookups fails the task, so no command goes out without a uid.
				if (uid == 0) {
					failWithIMSDKError();
					return;
				}

				SendUserMsgCmd cmd = new SendUserMsgCmd();
				cmd.toUid = uid;
				cmd.content = userMsg.mContent;
				cmd.msgType = userMsg.mUserMsgType;

				// Only the blacklist type is sent with notifyOnPush false.
				if (userMsg.mUserMsgType == IMUserMsg.UserMsgType.IMSDKBlacklist) {
					cmd.notifyOnPush = false;
				} else {
					cmd.notifyOnPush = true;
				}

				cmd.commonFailedListener = new Command.OnCommonFailedListener() {
					@Override
					public void onCommonFailed(Command.FailureType failureType, long errorNo, JSONObject resultData) {
						// Only the failure type is passed on to onNetworkError.
						onNetworkError(failureType);
					}
				};

				cmd.recvEndListener = new Command.OnRecvEndListener() {
					@Override
					public void onRecvEnd(JSONObject json) throws JSONException {
						// The reply fills the server message ID and send time into userMsg before
						// done.
						userMsg.mMsgID = json.getLong("msgid");
						userMsg.mServerSendTime = json.getLong("sendtime");

						done();
					}
				};

				cmd.send();
				break;
			}
		}
	}
}
