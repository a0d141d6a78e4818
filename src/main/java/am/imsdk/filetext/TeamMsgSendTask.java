/*
 * Sends one team message over the socket as a SendTeamMsgCmd. It first checks that every field is
 * set and that the sender is the current user. On reply it writes the server's message ID and send
 * time into teamMsg and finishes. Content is limited to 400 characters, so longer text has to go
 * through TeamMsgFileSendTask, which splits it off as a file.
 */
package am.imsdk.filetext;

import app.net.socket.Command;
import am.imsdk.action.BaseAction;
import am.imsdk.c.b.SendTeamMsgCmd;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsg.TeamMsgType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送队伍消息
 */
public final class TeamMsgSendTask extends BaseAction {

	public TeamMsgSendTask()
	{
		// One step only: done is reached solely from the server reply, and any network failure
		// goes to onNetworkError.
		stepCount = 1;
	}
	
	/**
	 * 消息对象，要求所有的值域都被正确设置
	 */
	public IMTeamMsg teamMsg;

	@Override
	public final void validateParams()
	{
		if (teamMsg == null) {
			failWithIMSDKError();
			return;
		}

		if (teamMsg.mTeamMsgType == null) {
			failWithIMSDKError();
			return;
		}

		if (!IMParamJudge.isTeamIDLegal(teamMsg.mTeamID)) {
			failWithIMSDKError();
			return;
		}

		if (!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)) {
			failWithIMSDKError();
			return;
		}

		// Only messages from the logged-in user may be sent.
		if (!teamMsg.mFromCustomUserID.equals(IMPrivateMyself.getInstance().getCustomUserID())) {
			failWithIMSDKError();
			return;
		}

		if (teamMsg.mContent == null) {
			teamMsg.mContent = "";
		}
		// 400 characters passes; 401 fails.
		if (teamMsg.mContent.length() > 400) {
			failWithIMSDKError();
			return;
		}
		if (teamMsg.mClientSendTime == 0) {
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
				// A zero team ID fails here too, even after validateParams.
				if (teamMsg.mTeamID == 0) {
					failWithIMSDKError();
					return;
				}

				SendTeamMsgCmd cmd = new SendTeamMsgCmd();
				cmd.teamId = teamMsg.mTeamID;
				cmd.content = teamMsg.mContent;
				cmd.msgType = teamMsg.mTeamMsgType;
				// The group notification types and Custom are sent with notifyOnPush false; every
				// other type sets it true.
				if (teamMsg.mTeamMsgType == TeamMsgType.IMSDKGroupInfoUpdate
						|| teamMsg.mTeamMsgType == TeamMsgType.IMSDKGroupNewUser
						|| teamMsg.mTeamMsgType == TeamMsgType.IMSDKGroupUserRemoved
						|| teamMsg.mTeamMsgType == TeamMsgType.IMSDKGroupDeleted
						|| teamMsg.mTeamMsgType == TeamMsgType.IMSDKGroupQuit
						|| teamMsg.mTeamMsgType == TeamMsgType.IMSDKGroupDeleted
						|| teamMsg.mTeamMsgType == TeamMsgType.Custom
						) {
					cmd.notifyOnPush = false;
				}
				else {
					cmd.notifyOnPush = true;
				}

				// Only the failure type goes on to onNetworkError; the error number and result
				// data are not passed.
				cmd.commonFailedListener = new Command.OnCommonFailedListener() {
					@Override
					public void onCommonFailed(Command.FailureType failureType, long errorNo, JSONObject resultData) {
						onNetworkError(failureType);
					}
				};

				cmd.recvEndListener = new Command.OnRecvEndListener() {
					@Override
					public void onRecvEnd(JSONObject json) throws JSONException {
						// The server's message ID and send time are written back into teamMsg
						// before done, so callers read them after completion.
						long msgID = json.getLong("msgid");
						long serverSendTime = json.getLong("sendtime");
						teamMsg.mMsgID = msgID;
						teamMsg.mServerSendTime = serverSendTime;

						done();
					}
				};

				cmd.send();
				break;
			}
		}
	}
}
