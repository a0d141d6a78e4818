/*
 * Changes a group's name and/or extra info on the server, then tells members with an
 * IMSDKGroupInfoUpdate team message. validateParams turns the id text into teamId, which both
 * steps use. Step 1 compares the requested values with the cached IMPrivateTeamInfo and fails with
 * "nothing to commit" when neither differs. Each step advances only from its command's reply.
 */
package am.imsdk.group.task;

import am.imsdk.action.BaseAction;
import am.imsdk.c.b.SendTeamMsgCmd;
import am.imsdk.command.team.SetTeamInfoCmd;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.util.Codec;
import app.net.socket.Command;

import org.json.JSONObject;

/**
 * 更新群资料
 */
public final class GroupInfoUpdate extends BaseAction {
	public String teamIdText;
	/**
	 * A null name or ex-info means leave it unchanged; at least one of the two must be non-null.
	 */
	public String teamName;
	public String teamExInfo;

	public GroupInfoUpdate() {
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
		if (!IMParamJudge.isGroupIDLegal(teamIdText)) {
			fail(IMParamJudge.getLastError());
			return;
		}

		if (teamName == null && teamExInfo == null) {
			failWithIMSDKError();
			return;
		}

		// teamId is set here and used by both steps; a result of 0 is rejected.
		teamId = Codec.hexToLong(teamIdText);
		if (teamId == 0) {
			failWithIMSDKError();
			return;
		}
	}

	/**
	 * Filled in by validateParams; it stays 0 until then.
	 */
	private long teamId;

	@Override
	public final void runStep(int nStepIndex) {
		switch (nStepIndex) {
		case 1: {
			boolean commitNeeded = false;
			IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(
					teamId);
			// Example: name "A" against a cached "A", with ex-info null, leaves commitNeeded
			// false, so the action fails without sending a request.
			if (teamName != null && !teamName.equals(teamInfo.mTeamName))
				commitNeeded = true;
			else if (teamExInfo != null && !teamExInfo.equals(teamInfo.mExInfo))
				commitNeeded = true;

			if (!commitNeeded) {
				fail("nothing to commit");
				return;
			}

			SetTeamInfoCmd setTeamInfo = new SetTeamInfoCmd();
			setTeamInfo.mTeamID = teamId;
			// Both fields are sent as given, so one of them may be null here.
			setTeamInfo.mTeamName = teamName;
			setTeamInfo.mExInfo = teamExInfo;
			setTeamInfo.commonFailedListener = new Command.OnCommonFailedListener() {
				@Override
				public final void onCommonFailed(Command.FailureType type,
						long code, JSONObject failResult) {
					onNetworkError(type);
				}
			};
			setTeamInfo.recvEndListener = new Command.OnRecvEndListener() {
				@Override
				public final void onRecvEnd(JSONObject jsonContent) {
					nextStep();
				}
			};
			setTeamInfo.send();
			break;
		}

		case 2: {
			// Sent only after the server accepted the change, so members are told about an update
			// that was made.
			SendTeamMsgCmd cmd = new SendTeamMsgCmd();
			cmd.msgType = IMTeamMsg.TeamMsgType.IMSDKGroupInfoUpdate;
			cmd.teamId = teamId;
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
			cmd.send();

			break;
		}
		}
	}
}
