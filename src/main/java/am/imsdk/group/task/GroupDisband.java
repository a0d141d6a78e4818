/*
 * Disbands a group in two server steps: first the members get an IMSDKGroupDeleted team message,
 * then the team is deleted with DeleteTeamCmd. Each step moves on only from its command's reply
 * callback, and network failures go to onNetworkError. When the current user is the only member,
 * the notice is skipped and step 1 goes straight to the delete.
 */
package am.imsdk.group.task;

import am.imsdk.action.BaseAction;
import am.imsdk.c.b.SendTeamMsgCmd;
import am.imsdk.command.team.DeleteTeamCmd;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import app.net.socket.Command;

import imsdk.data.IMMyself;
import imsdk.data.group.IMGroupInfo;

import org.json.JSONObject;

/**
 * 解散群组
 */
public final class GroupDisband extends BaseAction {
	/**
	 * Numeric id of the group; it must be set before the action runs, and validateParams rejects
	 * zero or negative values.
	 */
	public long groupId;

	public GroupDisband() {
		stepCount = 2;
	}

	@Override
	public final void validateParams() {
		if (groupId <= 0) {
			failWithIMSDKError();
			return;
		}
		if (!IMPrivateMyself.getInstance().isGroupInfoInitedAndLogined()) {
			failWithIMSDKError();
			return;
		}
	}

	@Override
	public final void runStep(int nStepIndex) {
		switch (nStepIndex) {
		case 1: {
			IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(
					groupId);
			// Step 1 works from the cached member list in IMTeamsMgr; an empty list fails at once,
			// before anything is sent.
			if (groupInfo.getMemberList().size() <= 0) {
				failWithIMSDKError();
				return;
			}
			// With one member, that member must be the current user, so there is no one else to
			// notify and the message is skipped.
			if (groupInfo.getMemberList().size() == 1) {
				String customUserId = groupInfo.getMemberList().get(0);
				if (!IMParamJudge.isCustomUserIDLegal(customUserId)) {
					failWithIMSDKError();
					return;
				}
				if (!customUserId.equals(IMMyself.getCustomUserID())) {
					failWithIMSDKError();
					return;
				}
				nextStep();
				return;
			}

			SendTeamMsgCmd cmd = new SendTeamMsgCmd();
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
			cmd.msgType = IMTeamMsg.TeamMsgType.IMSDKGroupDeleted;
			cmd.teamId = this.groupId;
			cmd.send();

			break;
		}
		case 2: {
			// Runs only after the notice reply or the single-member shortcut, so the team is
			// deleted last.
			DeleteTeamCmd cmd = new DeleteTeamCmd();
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
			cmd.mTeamID = this.groupId;
			cmd.send();
			break;
		}
		}
	}
}
