/*
 * Adds a user to a group or removes one, by custom user id, then sends notices. Step 1 resolves
 * the custom id. Step 2 reads the resulting uid from IMUsersMgr and sends AddTeamMemberCmd or
 * RemoveTeamMemberCmd, as isRemove says. Step 3 sends an IMSDKGroupNewUser or
 * IMSDKGroupUserRemoved team message, plus a direct notice when the member is not the current
 * user. The flags userNoticeSent and teamNoticeSent hold the last step back until both replies are
 * in.
 */
package am.imsdk.group.task;

import am.imsdk.action.BaseAction;
import am.imsdk.c.b.SendTeamMsgCmd;
import am.imsdk.c.b.SendUserMsgCmd;
import am.imsdk.command.team.AddTeamMemberCmd;
import am.imsdk.command.team.RemoveTeamMemberCmd;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.Logger;
import app.net.socket.Command;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加或移除群成员
 */
public final class GroupMemberChange extends BaseAction {
	public long groupId;
	/**
	 * Custom user id of the member to add or remove; it must pass isCustomUserIDLegal.
	 */
	public String customUserId = "";
	/**
	 * false adds the member, true removes them; it picks the command in step 2 and the message
	 * types in step 3.
	 */
	public boolean isRemove = false;

	public GroupMemberChange() {
		stepCount = 3;
	}

	@Override
	public final void onReset() {
	}

	@Override
	public final void onActionDone() {
	}

	@Override
	public final void onFailed(String strDebugInfo) {
	}

	@Override
	public final void validateParams() {
		if (!IMParamJudge.isCustomUserIDLegal(this.customUserId)) {
			failWithIMSDKError();
			return;
		}
		if (this.groupId == 0) {
			failWithIMSDKError();
			return;
		}
	}

	/**
	 * Uid looked up in step 2 and reused in step 3 for the self check and the direct notice.
	 */
	private long memberUid;
	/**
	 * Set by the reply to the direct user notice; used only when the member is not the current
	 * user.
	 */
	private boolean userNoticeSent = false;
	/**
	 * Set by the team message reply when the member is not the current user; the other reply
	 * checks it.
	 */
	private boolean teamNoticeSent = false;

	@Override
	public final void runStep(int nStepIndex) {
		switch (nStepIndex) {
		case 1: {
			// Step 2 reads the uid for customUserId from IMUsersMgr and fails if it is 0, so that
			// mapping must exist once this step has finished.
			resolveUsername(this.customUserId);
			break;
		}
		case 2: {
			memberUid = IMUsersMgr.getInstance().getUIDByCustomUserID(
					this.customUserId);
			// A zero uid means the custom id has no known uid, so nothing is sent.
			if (memberUid == 0) {
				failWithIMSDKError();
				return;
			}

			if (isRemove) {
				RemoveTeamMemberCmd cmd = new RemoveTeamMemberCmd();
				cmd.commonFailedListener = new Command.OnCommonFailedListener() {
					@Override
					public final void onCommonFailed(Command.FailureType type,
							long code, JSONObject failResult) {
						onNetworkError(type);
					}
				};
				cmd.recvEndListener = new Command.OnRecvEndListener() {
					@Override
					public final void onRecvEnd(JSONObject jsonContent) {
						nextStep();
					}
				};
				cmd.mTeamID = groupId;
				cmd.mUID = memberUid;
				cmd.send();
			} else {
				AddTeamMemberCmd cmd = new AddTeamMemberCmd();
				cmd.commonFailedListener = new Command.OnCommonFailedListener() {
					@Override
					public final void onCommonFailed(Command.FailureType type,
							long code, JSONObject failResult) {
						onNetworkError(type);
					}
				};
				cmd.recvEndListener = new Command.OnRecvEndListener() {
					@Override
					public final void onRecvEnd(JSONObject jsonContent) {
						nextStep();
					}
				};
				cmd.mTeamID = groupId;
				cmd.mUID = memberUid;
				cmd.send();
			}
			break;
		}
		case 3: {
			// When the current user is the member, the group id is dropped from the local record
			// and saved, and no direct notice is sent.
			if (memberUid == IMPrivateMyself.getInstance().getUID()) {
				IMPrivateMyself.getInstance().removeTeamID(groupId);
				IMPrivateMyself.getInstance().saveFile();
			} else {
				SendUserMsgCmd cmd = new SendUserMsgCmd();
				cmd.commonFailedListener = new Command.OnCommonFailedListener() {
					@Override
					public final void onCommonFailed(Command.FailureType type,
							long code, JSONObject failResult) {
						onNetworkError(type);
					}
				};
				cmd.recvEndListener = new Command.OnRecvEndListener() {
					@Override
					public final void onRecvEnd(JSONObject jsonContent) {
						userNoticeSent = true;
						if (teamNoticeSent)
							nextStep();
					}
				};
				cmd.toUid = memberUid;
				cmd.msgType = isRemove ? IMUserMsg.UserMsgType.IMSDKGroupNoticeBeRemoved
						: IMUserMsg.UserMsgType.IMSDKGroupNoticeBeAdded;
				// The group id goes as hex text; for example, 255 becomes "ff".
				cmd.content = Long.toHexString(groupId);
				cmd.send();
			}

			SendTeamMsgCmd teamMsgCmd = new SendTeamMsgCmd();
			teamMsgCmd.commonFailedListener = new Command.OnCommonFailedListener() {

				@Override
				public final void onCommonFailed(Command.FailureType type,
						long code, JSONObject failResult) {
					onNetworkError(type);
				}

			};
			teamMsgCmd.recvEndListener = new Command.OnRecvEndListener() {

				@Override
				public final void onRecvEnd(JSONObject jsonContent) {

					// With the current user as the member, no user notice was sent, so this reply
					// alone advances.
					if (memberUid == IMPrivateMyself.getInstance().getUID()) {
						nextStep();
					} else {
						teamNoticeSent = true;

						if (userNoticeSent) {
							nextStep();
						}
					}
				}
			};
			// The team message body holds the member's uid and custom user id, taken from the same
			// IMUsersMgr mapping as step 2.
			JSONObject obj = new JSONObject();
			try {
				obj.put("uid", IMUsersMgr.getInstance().getUIDByCustomUserID(
						customUserId));

				obj.put("customUserID", customUserId);
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.logError("JSONException error!"+"  jsonObject="+obj
						+" uid="+IMUsersMgr.getInstance().getUIDByCustomUserID(customUserId)
						+" customUserID="+customUserId);
				return;
			}

			teamMsgCmd.teamId = groupId;
			teamMsgCmd.content = obj.toString();
			teamMsgCmd.msgType = isRemove ? IMTeamMsg.TeamMsgType.IMSDKGroupUserRemoved
					: IMTeamMsg.TeamMsgType.IMSDKGroupNewUser;
			teamMsgCmd.send();

			break;
		}
		}
	}
}
