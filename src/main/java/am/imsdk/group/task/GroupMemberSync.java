/*
 * Refreshes a group's member list from the server and stores it locally. Step 1 fetches the member
 * uids into memberUids. Step 2 looks up the 'cid' of any uid with no known custom user id.
 * onActionDone then replaces the cached team users with memberUids, saves the team info and posts
 * a GroupMemberUpdated event. memberUids is the state carried from the first step to the finish.
 */
package am.imsdk.group.task;

import am.imsdk.action.BaseAction;
import am.imsdk.command.team.GetTeamMembersCmd;
import am.imsdk.command.user.GetUserInfo;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.Codec;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;
import app.net.socket.Command;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取指定群的成员列表（含用户信息）
 */
public final class GroupMemberSync extends BaseAction {
	public String groupIdText;

	public GroupMemberSync() {
		stepCount = 2;
	}

	@Override
	public final void onReset() {
	}

	@Override
	public final void onActionDone() {
		IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance()
				.getTeamInfo(groupId);
		teamInfo.clearUsers();
		// The cache is updated here, after both steps, from the list gathered in step 1.
		teamInfo.replaceUsers(memberUids);
		teamInfo.saveFile();

		// The event name carries the id in decimal; for example, group 255 posts
		// "GroupMemberUpdated:255".
		EventBus.getInstance().post(
				"GroupMemberUpdated:" + groupId);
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
		if (groupId == 0) {
			failWithIMSDKError();
			return;
		}
	}

	private long groupId;
	/**
	 * Uids from the last members reply, stored as Long; the list is untyped, so step 2 casts each
	 * element.
	 */
	private ArrayList memberUids = new ArrayList();

	@Override
	public final void runStep(int nStepIndex) {
		switch (nStepIndex) {
		case 1: {
			GetTeamMembersCmd cmd = new GetTeamMembersCmd();
			cmd.mTeamID = groupId;
			cmd.commonFailedListener = new Command.OnCommonFailedListener() {
				@Override
				public final void onCommonFailed(
						Command.FailureType type, long code,
						JSONObject failResult) {
					onNetworkError(type);
				}
			};
			cmd.recvEndListener = new Command.OnRecvEndListener() {
				@Override
				public final void onRecvEnd(JSONObject jsonContent) throws JSONException {
					// A zero uid stops parsing and fails the action, so step 2 does not run for
					// this response.
					JSONArray members = jsonContent.getJSONArray("members");
					// Cleared before parsing, so a repeated reply replaces the list rather than
					// adding to it.
					memberUids.clear();
					for (int i = 0; i < members.length(); i++) {
						long uid = members.getLong(i);
						if (uid == 0) {
							Logger.logError("uid == 0");
							failWithServerError();
							return;
						}
						memberUids.add(Long.valueOf(uid));
					}
					nextStep();
				}
			};
			cmd.send();

			break;
		}

		case 2: {
			GetUserInfo getUserInfo = new GetUserInfo();
			boolean userNeeded = false;
			for (Object uid : memberUids) {
				// An empty custom user id marks a uid not known locally; only those uids are
				// fetched.
				if (IMUsersMgr.getInstance()
						.getCustomUserIDByUID((Long) uid).length() > 0)
					continue;
				userNeeded = true;
				getUserInfo.addUid((Long) uid);
			}

			if (!userNeeded) {
				// All uids are already known, so no request is sent.
				nextStep();
				return;
			}

			getUserInfo.addProperty("cid");
			getUserInfo.commonFailedListener = new Command.OnCommonFailedListener() {
				@Override
				public final void onCommonFailed(
						Command.FailureType type, long code,
						JSONObject failResult) {
					onNetworkError(type);
				}
			};
			getUserInfo.recvEndListener = new Command.OnRecvEndListener() {
				@Override
				public final void onRecvEnd(JSONObject jsonContent) {
					nextStep();
				}
			};
			getUserInfo.send();
			break;
		}
		}
	}
}
