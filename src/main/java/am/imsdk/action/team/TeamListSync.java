/*
 * Fetches the logged-in user's list of team IDs, then runs one TeamInfoSync per team, all started
 * at once. Step 1 fills teamIds from the server, step 2 starts the child actions and waits until
 * each has reported done-end, and step 3 only advances. Any child failure fails this action with
 * the child's error. On success the own-user file is saved, which also persists team IDs that the
 * children added to or removed from the own list.
 */
package am.imsdk.action.team;

import app.net.socket.Command.FailureType;
import app.net.socket.Command.OnCommonFailedListener;
import app.net.socket.Command.OnRecvEndListener;
import am.imsdk.action.BaseAction;
import am.imsdk.command.team.DeleteTeamCmd;
import am.imsdk.command.team.GetAllTeamsCmd;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 根据列表同步群信息的类
public final class TeamListSync extends BaseAction
{
	/**
	 * Team IDs from the server reply, each one non-zero and unique.
	 */
	private ArrayList teamIds = new ArrayList();
	/**
	 * IDs of child actions still running; step 2 advances when this list becomes empty.
	 */
	private ArrayList updatingTeamIds = new ArrayList();
	/**
	 * DeleteTeamCmd objects kept from send until their reply arrives.
	 */
	private ArrayList pendingCommands = new ArrayList();
	
	public TeamListSync()
	{
		stepCount=3;
	}

	@Override
	public final void validateParams()
	{
		// Both lists are emptied before the steps run, so entries left from an earlier run cannot
		// trigger the duplicate or busy checks.
		teamIds.clear();
		updatingTeamIds.clear();

		if (!IMPrivateMyself.getInstance().isLogined())
		{
			this.failWithIMSDKError();
			return;
		}

		if (IMPrivateMyself.getInstance().getUID()==0)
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
				GetAllTeamsCmd cmd = new GetAllTeamsCmd();
				cmd.commonFailedListener = new OnCommonFailedListener() {
					
					@Override
					public void onCommonFailed(FailureType type, long errorCode,
							JSONObject errorJsonObject) {
						TeamListSync.this.onNetworkError(type);
						Logger.logError("IMCmdTeamGetAll onCommonFailed errorCode="+errorCode+" errorJsonObject="+errorJsonObject);
					}
				};
				
				cmd.recvEndListener = new OnRecvEndListener() {
					
					@Override
					public void onRecvEnd(JSONObject recvJsonObject) throws JSONException {
						
						// A reply is dropped when getUid() no longer matches the current user's
						// UID; the action then does not advance.
						if (getUid() != IMPrivateMyself.getInstance()
								.getUID()) {
							return;
						}
						
						Logger.logSilently("IMCmdTeamGetAll onRecvEnd jsonObject="
								+ recvJsonObject);
						
						JSONArray jsonArrayTeamIDList = recvJsonObject.getJSONArray("teamidlist");
						for (int i = 0; i < jsonArrayTeamIDList.length(); ++i) {
							long teamID = jsonArrayTeamIDList.getLong(i);
							if (teamID == 0) {
								TeamListSync.this.failWithServerError();
								Logger.logError("teamID == 0");
								return;
							}

							// A repeated ID fails the action; for example, [3, 5, 3] fails at the
							// second 3.
							if (teamIds.contains(Long.valueOf(teamID))) {
								TeamListSync.this.failWithServerError();
								Logger.logError("mAryTeamIDs.contains(Long.valueOf(teamID))");
								return;
							}
							teamIds.add(Long.valueOf(teamID));
						}
						
						TeamListSync.this.nextStep();
					}
				};
				cmd.uid = IMPrivateMyself.getInstance().getUID();
				
				cmd.send();
			}
				break;
			case 2:
			{
				// With no teams the action skips straight to step 3.
				if (teamIds.size() == 0) {
					this.nextStep();
					return;
				}
				if (updatingTeamIds.size() != 0) {
					this.failWithIMSDKError();
					return;
				}
				// All IDs are recorded before any child starts, so a child that ends early cannot
				// empty the list while others remain. For example, [5, 9] becomes [9] after team 5
				// ends and [] after team 9 ends, and that last end calls nextStep.
				updatingTeamIds.addAll(teamIds);

				for (Iterator i = teamIds.iterator(); i.hasNext();) {
					long teamID = ((Long) i.next()).longValue();

					final TeamInfoSync teamInfoSync = new TeamInfoSync();
					teamInfoSync.failedListener = new OnActionFailedListener() {
						
						@Override
						public void onActionFailed(String error) {
							TeamListSync.this.fail(error);
							Logger.logError("IMActionTeamUpdate onActionFailed error="+error);
						}
					};
					teamInfoSync.actionDoneEndListener = new OnActionDoneEndListener() {
						
						@Override
						public void onActionDoneEnd() {
							// An ID not found in the list, such as one already removed, fails this
							// action.
							if (updatingTeamIds.remove(Long
									.valueOf(teamInfoSync.teamId)) == false) {
								TeamListSync.this.failWithIMSDKError();
								return;
							}
							
							Logger.logSilently("IMActionTeamUpdate onActionDoneEnd mAryUpdatingTeamIDs="+updatingTeamIds.size());
							if (updatingTeamIds.size() == 0) {
								TeamListSync.this.nextStep();
							}
						}
					};
					
					teamInfoSync.teamId = teamID;
					teamInfoSync.start();
					
				}
			}
			
				break;
			case 3:
			{
				// Step 3 does no work and only advances.
				this.nextStep();
			}
				break;
			default:
				break;
		}
	}

	@Override
	public final void onActionDone()
	{
		IMPrivateMyself.getInstance().saveFile();
	}
	
	/**
	 * Sends a delete request for a positive team ID and keeps the command in pendingCommands until
	 * a reply removes it; a failed request is passed to onRecvError and stays in the list.
	 */
	private void deleteTeam(long teamId) {
		if (teamId <= 0) {
			Logger.logError("teamID <= 0");
			return;
		}

		final DeleteTeamCmd deleteTeamCmd = new DeleteTeamCmd();
		this.pendingCommands.add(deleteTeamCmd);

		deleteTeamCmd.mTeamID = teamId;
		deleteTeamCmd.commonFailedListener = new OnCommonFailedListener() {
			
			@Override
			public void onCommonFailed(FailureType type, long errorCode,
					JSONObject errorJsonObject) {
				TeamListSync.this.onRecvError(type, errorCode, errorJsonObject);
			}
		};
		deleteTeamCmd.recvEndListener = new OnRecvEndListener() {
			
			@Override
			public void onRecvEnd(JSONObject recvJsonObject) {
				TeamListSync.this.pendingCommands.remove(deleteTeamCmd);
			}
		};
		deleteTeamCmd.send();
	}
}
