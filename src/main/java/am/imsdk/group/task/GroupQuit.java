/*
 * Takes a user out of a group. Step 1 sends RemoveTeamMemberCmd for the uid from getUid(), and
 * only after that reply does step 2 send an IMSDKGroupQuit team message. validateParams parses the
 * group id from groupIdText, and both steps share it.
 */
package am.imsdk.group.task;

import am.imsdk.action.BaseAction;
import am.imsdk.c.b.SendTeamMsgCmd;
import am.imsdk.command.team.RemoveTeamMemberCmd;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.util.Codec;
import app.net.socket.Command;

import org.json.JSONObject;

/**
 * 退群
 */
public final class GroupQuit extends BaseAction {
	/**
	 * Group id as text, checked with isGroupIDLegal and then parsed into groupId.
	 */
	public String groupIdText = "";

	public GroupQuit() {
		stepCount = 2;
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
		if (!IMParamJudge.isGroupIDLegal(groupIdText)) {
			failWithIMSDKError();
			return;
		}

		groupId = Codec.hexToLong(groupIdText);
		// A zero id from Codec.hexToLong is rejected.
		if (groupId == 0) {
			failWithIMSDKError();
			return;
		}
	}

	/**
	 * Set by validateParams and used for both the removal and the team message.
	 */
	private long groupId;

	@Override
	public final void runStep(int nStepIndex) {
		switch (nStepIndex) {
		case 1: {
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
			// The member removed is the uid returned by getUid().
			cmd.mUID = getUid();
			cmd.send();

			break;
		}

		case 2: {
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
			// Sent after the removal reply, so it goes out once the server has handled the
			// removal.
			cmd.msgType = IMTeamMsg.TeamMsgType.IMSDKGroupQuit;
			cmd.teamId = groupId;
			cmd.send();
			break;
		}
		}
	}
}
