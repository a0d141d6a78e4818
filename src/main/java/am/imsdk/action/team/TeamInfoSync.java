/*
 * Brings one team's record up to date from the server in two steps. Step 1 sends the team-info and
 * member-list requests together, and each reply handler sets its own flag, so the step advances
 * only from whichever reply arrives second. Step 2 asks for user info only for members whose
 * custom user ID is not yet known locally. onActionDone then copies the saved team JSON and member
 * IDs into the team object from IMTeamsMgr, saves it, adds the team to the own list and posts a
 * TeamUpdated event.
 */
package am.imsdk.action.team;

import app.net.socket.Command.FailureType;
import app.net.socket.Command.OnCommonFailedListener;
import app.net.socket.Command.OnRecvEndListener;
import am.imsdk.action.BaseAction;
import am.imsdk.command.team.GetTeamInfoCmd;
import am.imsdk.command.team.GetTeamMembersCmd;
import am.imsdk.command.user.GetUserInfo;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.Codec;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TeamInfoSync extends BaseAction
{

	// 参数
	public long teamId;
	
	// 内部
	private boolean teamInfoLoaded = false;
	/**
	 * Set by the member reply; together with teamInfoLoaded it lets only the later of the two
	 * step-1 replies call nextStep.
	 */
	private boolean membersLoaded = false;
	/**
	 * Entry taken from the team-info reply; it stays null on the empty-list path of step 1, and
	 * onActionDone then stores nothing.
	 */
	private JSONObject teamInfoJson;
	/**
	 * Member UIDs from the last member reply; step 2 and onActionDone both read it.
	 */
	private ArrayList<Long> memberIds = new ArrayList<Long>();
	
	public TeamInfoSync()
	{
		// Step 1 fetches team info and members, step 2 fetches the users not known yet.
		stepCount=2;
	}
	
	@Override
	public final void validateParams()
	{
		// Only positive team IDs are accepted.
		if (teamId <= 0) 
		{
			this.failWithIMSDKError();
			return;
		}
	}

	@Override
	public final void runStep( int stepIndex)
	{
		switch (stepIndex)
		{
			case 1:
			{
				{// 获取群信息
					// Both requests of this step are sent back to back without waiting, so their
					// replies may arrive in either order.
					GetTeamInfoCmd getTeamInfoCmd = new GetTeamInfoCmd();

					getTeamInfoCmd.commonFailedListener = new OnCommonFailedListener() {

						@Override
						public void onCommonFailed(FailureType failure,
								long errorCode, JSONObject errorJsonObject) {
							TeamInfoSync.this.onNetworkError(failure);
							Logger.logError("IMCmdTeamGetInfo onCommonFailed errorCode=" + errorCode
									+ " errorJsonObject=" + errorJsonObject);
						}
					};

					getTeamInfoCmd.recvEndListener = new OnRecvEndListener() {
						
						@Override
						public void onRecvEnd(JSONObject jsonObjectRecv) throws JSONException {
							JSONArray teamInfoList = jsonObjectRecv
									.getJSONArray("teaminfolist");

							// An empty list drops the team from the own list and ends the sync of
							// this team. The file is saved only if removeTeamID reports a change.
							if (teamInfoList.length() == 0) {
								if (IMPrivateMyself.getInstance()
										.removeTeamID(TeamInfoSync.this.teamId)) {
									IMPrivateMyself.getInstance().saveFile();
								}
								TeamInfoSync.this.done();
								return;
							}

							// More than one entry is refused, because this action handles only the
							// one team it asked for.
							if (teamInfoList.length() != 1) {
								TeamInfoSync.this.failWithIMSDKError();
								return;
							}
							TeamInfoSync.this.teamInfoJson = (JSONObject) teamInfoList.get(0);
							if ((TeamInfoSync.this.teamInfoJson instanceof JSONObject) == false) 
							{
								TeamInfoSync.this.failWithIMSDKError();
								return;
							}
							// The returned teamid must be non-zero and equal to the requested one;
							// for example, asking for 42 and getting 43 fails the action.
							long teamID = TeamInfoSync.this.teamInfoJson.getLong("teamid");
							if (teamID == 0) 
							{
								TeamInfoSync.this.failWithServerError();
								return;
							}

							if (teamID != TeamInfoSync.this.teamId) 
							{
								TeamInfoSync.this.failWithIMSDKError();
								return;
							}
							
							TeamInfoSync.this.teamInfoLoaded = true;
							// For example, if the member reply came first, membersLoaded is
							// already true and this handler advances; otherwise the member handler
							// does it later.
							if (TeamInfoSync.this.membersLoaded) 
							{
								TeamInfoSync.this.nextStep();
							}
						}
					};
					
					getTeamInfoCmd.addTeamId(teamId);

					getTeamInfoCmd.send();
				}

				{// 获取群成员
					GetTeamMembersCmd getTeamMembersCmd = new GetTeamMembersCmd();

					getTeamMembersCmd.commonFailedListener = new OnCommonFailedListener() {

						@Override
						public void onCommonFailed(FailureType failure,
								long errorCode, JSONObject errorJsonObject) {
							TeamInfoSync.this.onNetworkError(failure);
							Logger.logError("IMCmdTeamGetMembers onCommonFailed errorCode=" + errorCode
									+ " errorJsonObject=" + errorJsonObject);
						}
					};
					getTeamMembersCmd.recvEndListener = new OnRecvEndListener() {
						
						@Override
						public void onRecvEnd(JSONObject jsonObjectRecv) throws JSONException {
							// Cleared first so that a repeated reply replaces the list instead of
							// appending to it.
							TeamInfoSync.this.memberIds.clear();

							JSONArray memberIds = jsonObjectRecv.getJSONArray("members");
							for (int i = 0; i < memberIds.length(); ++i) 
							{
								long uid = memberIds.getLong(i);
								// One zero UID fails the whole action; the IDs added before it
								// stay in memberIds.
								if (uid == 0) 
								{
									Logger.logError("uid == 0");
									TeamInfoSync.this.failWithServerError();
									return;
								}

								TeamInfoSync.this.memberIds.add(Long.valueOf(uid));
							}
							
							TeamInfoSync.this.membersLoaded = true;
							if (TeamInfoSync.this.teamInfoLoaded) 
							{
								TeamInfoSync.this.nextStep();
							}
						}
					};
					
					getTeamMembersCmd.mTeamID = teamId;

					getTeamMembersCmd.send();
				}
			}
				break;
			case 2:
			{
				// A team with no members ends here without a user request.
				if (memberIds.size() == 0) {
					this.done();
					Logger.logError("IMActionTeamUpdate mAryUIDs.size()=0  return done()");
					return;
				}

				final GetUserInfo getUserCmd = new GetUserInfo();
				
				boolean needGetUser = false;
				for (Iterator it = memberIds.iterator(); it.hasNext();) {
					long uid = ((Long) it.next()).longValue();

					if (uid == 0) {
						Logger.logError("uid == 0");
						continue;
					}
					
					// An empty custom user ID marks a user not known locally, and only those UIDs
					// go into the request; for example, with members 7 and 8 and only 8 known,
					// just 7 is sent.
					String cuid = IMUsersMgr.getInstance().getCustomUserIDByUID(uid);
					if (cuid.length() == 0) {
						getUserCmd.addUid(uid);
						needGetUser = true;
					}
				}

				// When every member is already known, no request is sent.
				if (!needGetUser) {
					Logger.logSilently("IMActionTeamUpdate mAryUIDs already exist and done()");
					this.done();
					return;
				}

				// Only the cid property is requested for the unknown users.
				getUserCmd.addProperty("cid");

				getUserCmd.commonFailedListener = new OnCommonFailedListener() {
					@Override
					public void onCommonFailed(FailureType failure,
							long errorCode, JSONObject errorJsonObject) {
						TeamInfoSync.this.onNetworkError(failure);
						Logger.logError("IMCmdUserGetInfo onCommonFailed errorCode=" + errorCode + " errorJsonObject="+errorJsonObject);
					}
				};
				getUserCmd.recvEndListener = new OnRecvEndListener() {
					
					@Override
					public void onRecvEnd(JSONObject jsonObjectRecv) {
						// The reply body is not read here; done only waits for the reply to
						// arrive.
						TeamInfoSync.this.done();
					}
				};
				getUserCmd.send();
			}
			
				break;
			default:
				break;
		}
	}

	@Override
	public final void onActionDone()
	{
		// A team that came back with no info was dropped; there is nothing to store.
		if (teamInfoJson == null)
			return;

		// The object returned by IMTeamsMgr is updated in place and saved further down.
		IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(
				teamId);

		Logger.logSilently("IMActionTeamUpdate onActionDone mJsonObjectTeamInfo="
				+ teamInfoJson + " \n mAryUIDs.size=" + memberIds.size());

		// Each failed check below only logs and skips the remaining fields; the member list is
		// still stored afterwards.
		try {
			// 用服务器返回的数据更新群信息
			if (teamInfo.mTeamID == 0) {
				Logger.logError("mTeamID == 0");
			} else {
				long teamID = teamInfoJson.getLong("teamid");
				if (teamID == 0) {
					Logger.logError("teamID == 0");
				} else if (teamID != teamInfo.mTeamID) {
					Logger.logError("teamID != mTeamID");
				} else {
					teamInfo.mTeamType = IMPrivateTeamInfo.TeamType.fromValue(teamInfoJson.getInt("teamtype"));
					teamInfo.mTeamName = teamInfoJson.getString("teamname");
					teamInfo.mFounderUID = teamInfoJson.getLong("uid");
					if (teamInfo.mFounderUID == 0) {
						Logger.logError("mFounderUID == 0");
					} else {
						// The owner is set to the founder UID from the same reply.
						teamInfo.mOwnerUID = teamInfo.mFounderUID;
						// A missing "coreinfo" or "exinfo" keeps the old value and an empty one
						// clears it.
						if (teamInfoJson.has("coreinfo")) {
							String coreInfo = teamInfoJson.getString("coreinfo");
							if (coreInfo.length() > 0) {
								teamInfo.mCoreInfo = Codec.decode(coreInfo);
							} else {
								teamInfo.mCoreInfo = "";
							}
						}
						if (teamInfoJson.has("exinfo")) {
							String exInfo = teamInfoJson.getString("exinfo");
							if (exInfo.length() > 0) {
								teamInfo.mExInfo = Codec.decode(exInfo);
							} else {
								teamInfo.mExInfo = "";
							}
						}
						// A zero maxcount is logged but kept.
						teamInfo.mMaxCount = teamInfoJson.getLong("maxcount");
						if (teamInfo.mMaxCount == 0) {
							Logger.logError("mMaxCount == 0");
						}
					}
				}
			}
		} catch (JSONException e) {
			// A field missing from the entry stops parsing; fields already assigned keep their new
			// values in memory, but members are not replaced and nothing is saved.
			e.printStackTrace();
			Logger.logError("teamInfo.parseServerData"
					+ " , mJsonObjectTeamInfo=" + teamInfoJson);
			return;
		}

		// With no member IDs the team is neither saved nor added to the own list.
		if (memberIds.size() == 0) {
			Logger.logError("mAryUIDs.size() == 0");
			return;
		}
		teamInfo.replaceUsers(memberIds);

		teamInfo.saveFile();

		// 把群加到自己的列表里
		IMPrivateMyself.getInstance().addTeamID(teamId);

		// The own list changed by addTeamID is not saved here; TeamListSync saves it in its
		// onActionDone. Listeners get the ID in the event name, for example TeamUpdated:42.
		EventBus.getInstance().post("TeamUpdated:" + teamId);
	}
}
