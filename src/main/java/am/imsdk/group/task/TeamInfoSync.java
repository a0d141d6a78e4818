/*
 * Creates a new group team on the server with the given name, then checks the cached team and
 * group data after the reply. It is a single step: CreateTeamCmd is sent, and its reply reads the
 * new teamid. The reply then checks the team type, member list and owner, posts a TeamUpdated
 * event, and checks the group info before calling done. One instance is kept in a static field;
 * createInstance makes it, and it is cleared on done or failure so another can be made.
 */
package am.imsdk.group.task;

import am.imsdk.action.BaseAction;
import am.imsdk.command.team.CreateTeamCmd;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;
import app.net.socket.Command;

import imsdk.data.group.IMGroupInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建群组
 */
public final class TeamInfoSync extends BaseAction {
	public String groupName = "";
	/**
	 * Set from the reply's teamid; it is 0 until then.
	 */
	public long teamId;

	/**
	 * Private, so instances come only from createInstance.
	 */
	private TeamInfoSync() {
		stepCount = 1;
	}

	@Override
	public final void onActionDone() {
		// Cleared before the base handling so a new creation can start; getInstance returns null
		// afterwards.
		instance = null;
		super.onActionDone();
	}

	@Override
	public final void onFailed(String strDebugInfo) {
		instance = null;
		super.onFailed(strDebugInfo);
	}

	@Override
	public final void validateParams() {
		if (!IMParamJudge.isGroupNameLegal(this.groupName)) {
			failWithIMSDKError();
			return;
		}
	}

	@Override
	public final void runStep(int nStepIndex) {
		switch (nStepIndex) {
		case 1: {
			CreateTeamCmd cmd = new CreateTeamCmd();
			cmd.commonFailedListener = new Command.OnCommonFailedListener() {
				@Override
				public final void onCommonFailed(Command.FailureType type,
						long code, JSONObject failResult) {
					// Error code 5 on a receive error gets its own log line; the failure still
					// goes to onRecvError with its code.
					if (type == Command.FailureType.RecvError && code == 5) {
						Logger.logError("errorCode == 5");
					}
					onRecvError(type, code, failResult);
				}

			};
			cmd.recvEndListener = new Command.OnRecvEndListener() {
				@Override
				public final void onRecvEnd(JSONObject jsonContent) throws JSONException {
					// getLong throws JSONException if teamid is missing or not a number.
					teamId = jsonContent.getLong("teamid");
					if (!IMParamJudge.isTeamIDLegal(teamId)) {
						failWithServerError();
						return;
					}

					IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance()
							.getTeamInfo(teamId);
					// Each check below logs and fails the action, so the caller hears of it.
					if (teamInfo.mTeamType != IMPrivateTeamInfo.TeamType.Group) {
						Logger.logError("teamInfo.mTeamType != TeamType.Group");
						failWithIMSDKError();
						return;
					}

					if (teamInfo.getUIDsList().size() == 0) {
						Logger.logError("teamInfo.getUIDsList().size() == 0");
						failWithIMSDKError();
						return;
					}

					if (teamInfo.mOwnerUID == 0) {
						Logger.logError("teamInfo.mOwnerUID == 0");
						failWithIMSDKError();
						return;
					}
					// Posted before the group info checks, so listeners hear of the team even if a
					// later check fails.
					EventBus.getInstance().post(
							"TeamUpdated:" + teamInfo.mTeamID);

					IMGroupInfo groupInfo = IMTeamsMgr.getInstance()
							.getGroupInfo(teamId);
					if (groupInfo == null) {
						Logger.logError("groupInfo == null");
						failWithIMSDKError();
						return;
					}

					if (groupInfo.getMemberList().size() == 0) {
						Logger.logError("groupInfo.getMemberList().size() == 0");
						failWithIMSDKError();
						return;
					}

					done();
				}
			};
			cmd.mTeamType = IMPrivateTeamInfo.TeamType.Group;
			cmd.mTeamName = this.groupName;
			cmd.send();
			break;
		}
		}
	}

	// 单例模式
	public static TeamInfoSync getInstance() {
		// Null before createInstance is called and after the action ends.
		return instance;
	}

	public static void createInstance() {
		// A second call while an instance exists logs an error and keeps the existing instance.
		if (instance != null) {
			Logger.logError("sSingleton != null");
			return;
		}
		synchronized (TeamInfoSync.class) {
			instance = new TeamInfoSync();
		}
	}

	private static TeamInfoSync instance;
}
