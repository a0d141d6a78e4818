/*
 * Turns a pushed JSON into a received team message. Validation needs the json, an empty teamMsg
 * and a nonzero fromuid. Step 1 calls resolveTarget with that ID. Step 2 parses the message
 * through IMTeamMsgsMgr and checks its sender ID.
 */
package am.imsdk.filetext;

import am.imsdk.action.BaseAction;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从收到的JSON读取队伍消息，JSON中需要有 fromuid
 */
public final class TeamMsgLoadTask extends BaseAction
{
	private long fromUid;
	public JSONObject json = null;
	public IMTeamMsg teamMsg = null;
	
	public TeamMsgLoadTask()
	{
		stepCount = 2;
	}
	
	@Override
	public final void validateParams()
	{
		if (json == null)
		{
			failWithIMSDKError();
			return;
		}
		// teamMsg is the output, so it must be unset when the task starts.
		if (teamMsg != null){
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
		// A missing fromuid throws and a zero one is rejected; either way the task fails before
		// step 1.
		if (fromUid == 0) {
			failWithIMSDKError();
			return;
		}
	}

	@Override
	public final void runStep(int step)
	{
		switch (step)
		{
			case 1: {
				resolveTarget(fromUid);
				break;
			}
			case 2: {
				IMTeamMsg msg = IMTeamMsgsMgr.getInstance().getRecvMsgFromJson(json);
				teamMsg = msg;
				// A null parse still ends in done, so callers must check teamMsg for null.
				if (msg == null) {
					done();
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

	@Override
	public final void onActionDone()
	{

	}

}
