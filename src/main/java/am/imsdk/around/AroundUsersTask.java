/*
 * Loads the next page of nearby users around the position kept in IMPrivateAroundUsers, then makes
 * sure each user has a custom id before adding them to the shared list. Step 1 sends
 * AroundLocationCmd, and parseUserLocations fills uids from the reply and caches each user's
 * coordinates. Step 2 asks for the "cid" property of uids still lacking one and runs again after
 * each reply. onActionDone and onFailed change the shared list and state only while that state is
 * Paging.
 */
package am.imsdk.around;

import app.net.socket.Command.FailureType;
import app.net.socket.Command.OnCommonFailedListener;
import app.net.socket.Command.OnRecvEndListener;
import am.imsdk.action.BaseAction;
import am.imsdk.command.around.AroundLocationCmd;
import am.imsdk.command.user.GetUserInfo;
import am.imsdk.model.IMPrivateAroundUsers;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;

import imsdk.data.IMMyself;
import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AroundUsersTask extends BaseAction
{
	private int pendingCount;
	/**
	 * Counts entries into step 2 over the task's life; onReset leaves it unchanged.
	 */
	private int retryCount;
	
	/**
	 * Long uids from the location reply, in reply order except that the own uid is moved to the
	 * front; step 2 and onActionDone read it.
	 */
	private ArrayList uids = new ArrayList();
	
	public AroundUsersTask() {
		this.stepCount = 2;
	}
	
	@Override
	public final void validateParams()
	{
		// The task cannot run unless the user is logged in.
		if (IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined)
		{
			failWithIMSDKError();
		}
	}
	
	@Override
	public final void runStep(int stepId)
	{
		switch (stepId) {
		case 1: 
			AroundLocationCmd cmd = new AroundLocationCmd();
			cmd.xpos = IMPrivateAroundUsers.getInstance().mLongitude;
			cmd.ypos = IMPrivateAroundUsers.getInstance().mLatitude;
			// The page index comes from how many ids are already stored, at 28 per page: 56 stored
			// gives page 2, and 30 gives page 1.
			cmd.page = IMPrivateAroundUsers.getInstance().getCustomUserIDsList().size() / 28;
			cmd.commonFailedListener = new OnCommonFailedListener()
			{
				@Override
				public final void onCommonFailed(FailureType failureType, long retCode, JSONObject rspObj) { onNetworkError(failureType);}
			};
			cmd.recvEndListener = new OnRecvEndListener()
			{
				@Override
				public final void onRecvEnd(JSONObject rspObj) throws JSONException
				{
					// uids must be filled before step 2 scans them.
					AroundUsersTask.this.parseUserLocations(rspObj);
					AroundUsersTask.this.nextStep();
				}
			};
			cmd.send();
			break;
		// Step 2 runs again after every GetUserInfo reply until no uid lacks a custom id. The
		// counter allows three requests, and the fourth entry fails the task.
		case 2: 
			this.retryCount += 1;
			if (this.retryCount > 3)
			{
				failWithIMSDKError();
				return;
			}
			
			GetUserInfo userInfoCmd = new GetUserInfo();
			userInfoCmd.addProperty("cid");
			userInfoCmd.commonFailedListener = new OnCommonFailedListener()
			{
				@Override
				public final void onCommonFailed(FailureType failureType, long retCode, JSONObject rspObj) { onNetworkError(failureType);
				}
			};
			userInfoCmd.recvEndListener = new OnRecvEndListener()
			{
				@Override
				public final void onRecvEnd(JSONObject rspObj)
				{
					// A reply that arrives after the task has ended must not restart step 2.
					if (AroundUsersTask.this.isOver()) {
						return;
					}
					AroundUsersTask.this.goToStep(2);
				}
			};
			boolean needRequest = false;
			for (Object obj : this.uids) {
				long uid = ((Long)obj).longValue();
				// An empty custom id marks a uid whose "cid" still has to be fetched.
				if (0 == IMUsersMgr.getInstance().getCustomUserIDByUID(uid).length()) {
					userInfoCmd.addUid(uid);
					needRequest = true;
				}
			}
			if (needRequest) {
				userInfoCmd.send();
			} else {
				// When every uid has a custom id, done() leads to onActionDone.
				done();
			}
			break;
		}
	}
	
	@Override
	public final void onReset() {}
	
	@Override
	public final void onActionDone()
	{
		if (IMPrivateAroundUsers.getInstance().mState == IMMyselfAround.State.Paging)
		{
			// The page's uids are appended, and a short page marks the end of the list: 28 uids
			// keep the state Normal, while 27 set ReachEnd.
			IMPrivateAroundUsers.getInstance().addUsers(this.uids);
			if (this.uids.size() < 28) {
				IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.ReachEnd;
			} else {
				IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.Normal;
			}
			IMPrivateAroundUsers.getInstance().saveFile();
		}
	}
	
	@Override
	public final void onFailed(String failInfo)
	{
		// A failed page returns the state to Normal so it does not stay in Paging.
		if (IMPrivateAroundUsers.getInstance().mState == IMMyselfAround.State.Paging) {
			IMPrivateAroundUsers.getInstance().mState = IMMyselfAround.State.Normal;
		}
	}
	
	private void parseUserLocations(JSONObject rspObj) throws JSONException
	{
		JSONArray locations = rspObj.getJSONArray("userlocations");
		for (int i = 0; i < locations.length(); i++)
		{
			JSONObject locationObj = (JSONObject)locations.get(i);
			long uid = locationObj.getLong("uid");
			// A uid of 0 counts as a server error, and the remaining entries are not read.
			if (uid == 0L)
			{
				failWithServerError();
				return;
			}
			// Coordinates are stored on each user's record and saved to file.
			IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
			userInfo.mLongitude = locationObj.getDouble("xpos");
			userInfo.mLatitude = locationObj.getDouble("ypos");
			userInfo.saveFile();
			// the own user is always listed first
			if (uid == IMPrivateMyself.getInstance().getUID()) {
				this.uids.add(0, Long.valueOf(uid));
			} else {
				this.uids.add(Long.valueOf(uid));
			}
		}
	}
}
