/*
 * Turns a pushed JSON into a received one-to-one message. Validation needs the json, an empty
 * userMsg and a nonzero fromuid. Step 1 calls resolveTarget with that ID. Step 2 parses the
 * message through IMUserMsgsMgr and checks its sender ID.
 */
package am.imsdk.filetext;

import am.imsdk.action.BaseAction;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从收到的JSON读取单聊消息，JSON中需要有 fromuid
 */
public final class UserMsgLoadTask extends BaseAction
{
	private long fromUid;
	public JSONObject json = null;
	public IMUserMsg userMsg = null;
	
	public UserMsgLoadTask()
	{
		stepCount = 2;
	}

	@Override
	public final void validateParams()
	{
		if (json == null) {
			failWithIMSDKError();
			return;
		}
		// userMsg is the output and must be unset at the start.
		if (userMsg != null){
			failWithIMSDKError();
			return;
		}
		try {
			fromUid = json.getLong("fromuid");
		} catch (JSONException e) {
			e.printStackTrace();
			failWithIMSDKError();
			return;
		}
		// A zero sender ID is rejected before any step runs.
		if (fromUid == 0) {
			failWithIMSDKError();
			return;
		}
	}
	
	@Override
	public final void runStep(int step)
	{
		switch (step) {
			case 1: {
				resolveTarget(fromUid);
				break;
			}
			case 2: {
				IMUserMsg msg = IMUserMsgsMgr.getInstance().getRecvMsgFromJson(json);
				userMsg = msg;
				// Unlike the team version, a null parse fails the task.
				if (msg == null) {
					failWithIMSDKError();
					return;
				}
				
				if (!IMParamJudge.isCustomUserIDLegal(msg.mFromCustomUserID)) {
					failWithIMSDKError();
					return;
				}

				done();
				break;
			}
		}
	}

}
