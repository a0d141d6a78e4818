/*
 * Loads a group's info, its member list and the custom user ids of members not yet known locally.
 * It finishes when both the info and the member data are in. Step 1 sends GetTeamInfoCmd and
 * GetTeamMembersCmd together. The info reply sets infoLoaded, and the members reply moves to step
 * 2, which reads the cached uid list and fetches the 'cid' property for unknown uids. The shared
 * flags infoLoaded and membersLoaded decide which callback calls done, so the replies may arrive
 * in either order.
 */
package am.imsdk.group.task;

import am.imsdk.action.BaseAction;
import am.imsdk.command.team.GetTeamInfoCmd;
import am.imsdk.command.team.GetTeamMembersCmd;
import am.imsdk.command.user.GetUserInfo;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.Codec;
import app.net.socket.Command;

import org.json.JSONObject;

/**
 * 获取某群的群名称和成员列表（含用户信息）
 */
public final class GroupJoin extends BaseAction {
	/**
	 * Group id as text; it must pass isGroupIDLegal and must parse to a positive value.
	 */
	public String groupIdText = "";

	public GroupJoin() {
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
		if (groupId <= 0) {
			failWithIMSDKError();
			return;
		}
	}

	private long groupId;
	/**
	 * Set by the info reply; read by step 2 and by the user-info reply.
	 */
	private boolean infoLoaded = false;
	/**
	 * Set once no more user info is needed, either in step 2 directly or in the GetUserInfo reply.
	 */
	private boolean membersLoaded = false;

	@Override
	public final void runStep(int nStepIndex) {
		switch (nStepIndex) {
		case 1: {
			GetTeamInfoCmd cmd = new GetTeamInfoCmd();
			cmd.commonFailedListener = new Command.OnCommonFailedListener() {
				@Override
				public final void onCommonFailed(Command.FailureType type,
						long code, JSONObject failResult) {
					onNetworkError(type);
				}
			};
			// Info and members load in parallel; whichever of infoLoaded and membersLoaded is set
			// second calls done.
			cmd.recvEndListener = new Command.OnRecvEndListener() {
				@Override
				public final void onRecvEnd(JSONObject jsonContent) {
					infoLoaded = true;
					// A team that is not a group fails, whenever its info comes.
					if (IMTeamsMgr.getInstance().getTeamInfo(groupId).mTeamType
							!= IMPrivateTeamInfo.TeamType.Group) {
						failWithIMSDKError();
						return;
					}
					if (membersLoaded)
						done();
				}
			};
			cmd.addTeamId(groupId);
			cmd.send();

			// Sent without waiting for the info reply, so both requests are in flight at once.
			GetTeamMembersCmd membersCmd = new GetTeamMembersCmd();
			membersCmd.commonFailedListener = new Command.OnCommonFailedListener() {
				@Override
				public final void onCommonFailed(Command.FailureType type,
						long code, JSONObject failResult) {
					onNetworkError(type);
				}
			};
			membersCmd.recvEndListener = new Command.OnRecvEndListener() {
				@Override
				public final void onRecvEnd(JSONObject jsonContent) {
					// Moves to step 2 even while the info reply may still be pending.
					nextStep();
				}
			};
			membersCmd.mTeamID = groupId;
			membersCmd.send();
			break;
		}

		case 2: {
			IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(
					groupId);

			// The type check applies only if info has already arrived; otherwise the info callback
			// makes it.
			if (infoLoaded && teamInfo.mTeamType != IMPrivateTeamInfo.TeamType.Group) {
				failWithIMSDKError();
				return;
			}

			// An empty member list needs no user lookups; membersLoaded is set, and done waits for
			// the info if it has not arrived.
			if (teamInfo.getUIDsList().size() == 0) {
				membersLoaded = true;
				if (infoLoaded) {
					done();
				}
				return;
			}

			GetUserInfo getUserInfo = new GetUserInfo();
			boolean userNeeded = false;
			for (Object uid : teamInfo.getUIDsList()) {
				// A uid with an empty custom user id is unknown locally and is added to the
				// lookup; known ones are skipped.
				if (IMUsersMgr.getInstance().getCustomUserIDByUID((Long) uid)
						.length() != 0)
					continue;
				userNeeded = true;
				getUserInfo.addUid((Long) uid);
			}

			if (!userNeeded) {
				membersLoaded = true;
				if (infoLoaded) {
					done();
				}
				return;
			}

			// Only the 'cid' property is asked for.
			getUserInfo.addProperty("cid");
			getUserInfo.commonFailedListener = new Command.OnCommonFailedListener() {
				@Override
				public final void onCommonFailed(Command.FailureType type,
						long code, JSONObject failResult) {
					onNetworkError(type);
				}
			};
			// Example: if this reply comes before the info reply, infoLoaded is false, so only
			// membersLoaded is set; the later info reply then sees membersLoaded and calls done.
			getUserInfo.recvEndListener = new Command.OnRecvEndListener() {
				@Override
				public final void onRecvEnd(JSONObject jsonContent) {
					membersLoaded = true;
					if (infoLoaded) {
						done();
					}
				}
			};
			getUserInfo.send();
			break;
		}
		}
	}
}
