/*
 * Holds the signed-in user's own profile as a process-wide, file-backed singleton, along with its
 * login status, its team and group ID lists, and the progress of the sync steps that follow login.
 * Each step (profile extras, team list, friends, customer-service app info, main photo) has two
 * flags. An attempt flag is set when the step ends either way. An "in fact" flag is set only on
 * success, saved with saveFile and announced on EventBus. A self-rescheduling heartbeat, also
 * driven by "heartbeat" events, sends Hello and calls ensureInitialized once the user is logged in
 * and the group and relation attempts are done, so steps that did not succeed are started again.
 * reinit swaps in a fresh singleton for the current custom user ID and resets the per-user
 * managers.
 */
package am.imsdk.model;

import am.base.lib.app.env.AppEnv;
import am.imsdk.action.ActionManager;
import am.imsdk.action.BaseAction.OnActionDoneEndListener;
import am.imsdk.action.BaseAction.OnActionFailedListener;
import am.imsdk.action.BaseAction.OnDoneWithErrorListener;
import am.imsdk.action.CustomerServiceSyncAction;
import am.imsdk.action.FetchExInfoAction;
import am.imsdk.action.LoginAction;
import am.imsdk.task.friendship.FriendsSyncTask;
import am.imsdk.action.team.TeamListSync;
import am.imsdk.command.user.Hello;
import am.imsdk.facade.MainPhotoApi;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.imgroup.IMPrivateRecentGroups;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo.TeamType;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.model.userslist.IMPrivateBlacklistMgr;
import am.imsdk.model.userslist.IMPrivateFriendsMgr;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.IMMyself.LoginStatus;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.mainphoto.IMSDKMainPhoto;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

final public class IMPrivateMyself extends IMPrivateUserInfo
{
	/**
	 * Private so that instances come only from getInstance, reinit and recreateInstance.
	 */
	private IMPrivateMyself() 
	{
		mLevel = 2;
		
		// Registers these fields by name with the base class, so runtime-only state is kept apart
		// from the profile data it reads and saves.
		addIgnoreField("mLoginStatus");				//自己的登录状态
		addIgnoreField("mCustomUserInfoInited");	//用户信息(好友信息或自己的信息)是否初始化完成
		addIgnoreField("mGroupInited");
		addIgnoreField("mRelationInited");
		addIgnoreField("mAllInited");
		addIgnoreField("mHeartbeatRunnable");
		
		addRenameField("mGroupIDsList", "mGroupIDsList");
		
		// Stored state is loaded only when the custom user ID maps to a known UID above zero;
		// otherwise the object starts with its field defaults.
		if(IMMyself.getCustomUserID() != null && IMMyself.getCustomUserID().length() > 0)
		{
			mUID = IMUsersMgr.getInstance().getUIDByCustomUserID(IMMyself.getCustomUserID());
			
			if(mUID > 0)
			{
				// readFromFile may overwrite mUID, so the UID is saved first and compared
				// afterwards, and a mismatch is logged.
				long uid = mUID;
				readFromFile();
				
				if(mUID != uid)
					Logger.logError("mUID != uid");
			}
		}
		
		// mLoginStatus is still None here because field initializers run before this body, so this
		// first call sends nothing and only schedules the runnable.
		doHeartbeat();
		// Every construction adds one observer; reinit and recreateInstance remove all "heartbeat"
		// observers before building a new object, so only the newest instance reacts.
		EventBus.getInstance().addObserver("heartbeat", new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				doHeartbeat();
			}
		});
	}
	
	public final void setPassword(String password)
	{
		mPassword = password;
	}
	
	public final String getPassword()
	{
		// Normalizes null to "", so callers always get a non-null string.
		if(mPassword == null)
			mPassword = "";
		
		return mPassword;
	}
	
	private void setAutoLogin(boolean autoLogin)
	{
		mAutoLogin = autoLogin;
	}
	
	private boolean isAutoLogin()
	{
		return mAutoLogin;
	}
	
	public final boolean isCustomUserInfoInitedInFact() 
	{
		return mCustomUserInfoInitedInFact;
	}

	private boolean isCustomUserInfoInitedAndLogined() 
	{
		// Reads the login status from the current singleton, not from this object; after reinit
		// the two are different objects.
		if(mCustomUserInfoInited && getInstance().mLoginStatus == LoginStatus.Logined)
			return true;
		
		return false;
	}
	
	private boolean isAppInfoInitedAndLogined() 
	{
		if(mAppInfoInited && getInstance().mLoginStatus == LoginStatus.Logined)
			return true;
		
		return false;
	}
	
	public final boolean isAppInfoInitedInFactAndLogined() 
	{
		if(mAppInfoInitedInFact && getInstance().mLoginStatus == LoginStatus.Logined)
			return true;
		
		return false;
	}
	
	public final void setAppInfoInited(boolean appInfoInitedAndLogined) 
	{
		mAppInfoInited = true;
	}
	
	public final void setAppInfoInitedInFact(boolean inited) 
	{
		mAppInfoInitedInFact = false;
	}

	public final boolean isRelationsInitedAndLogined() 
	{		
		if(mRelationsInited && getInstance().mLoginStatus == LoginStatus.Logined)
			return true;
		
		return false;
	}
	
	public final void setCustomUserInfoInited(boolean customUserInfoInitedAndLogined) 
	{
		mCustomUserInfoInited = true;
	}
	
	public final void resetCustomUserInfoInitedInFact(boolean customUserInfoInitedAndLogined)
	{
		if(!mCustomUserInfoInitedInFact)
			return;
		
		mCustomUserInfoInitedInFact = false;
		
		if(mCustomUserInfoInitedInFact == true)
			EventBus.getInstance().post("CustomUserInfoInitialized");
	}

	public final void setRelationsInited(boolean relationsInitedAndLogined) 
	{
		mRelationsInited = true;
	}
	
	public final void setRelationsInitedInFact(boolean inited) 
	{
		mRelationsInitedInFact = false;
	}

	private void setCustomerServiceInitedInFact(boolean customerServiceInitedInFact) 
	{
		mCustomerServiceInitedInFact = customerServiceInitedInFact;
	}

	private boolean isCustomerServiceInitedInFact() 
	{
		return mCustomerServiceInitedInFact;
	}

	private boolean isGroupInfoInitedAndRelationsInited()
	{
		if(mGroupInfoInited && mRelationsInited)
			return true;
		
		return false;
	}
	
	/**
	 * True only after all four steps have finished at least once, whatever their outcome; the "in
	 * fact" flags are not consulted.
	 */
	private boolean areAllInitFlagsSet() 
	{
		if(mCustomUserInfoInited && mGroupInfoInited && mRelationsInited && mAppInfoInited)
			return true;
		
		return false;
	}

	public final void reinit()
	{
		// Requires a non-null custom user ID; with an empty one, nothing is replaced.
		if(IMMyself.getCustomUserID().length() == 0)
			return;
		
		synchronized(IMPrivateMyself.class)
		{
			// The singleton is replaced before the per-user managers are reset, and ActionManager
			// learns the new UID last. The old object's heartbeat stops; the new one starts its own.
			AppEnv.removeCallbacks(mHeartbeatRunnable);
			EventBus.getInstance().removeObservers("heartbeat");
			sSingleton = new IMPrivateMyself();
			// Reads this old object's status, because sSingleton already points at the new one.
			sSingleton.mLoginStatus = mLoginStatus; // a login in progress goes on in the new object
		}

		//重新生成与当前用户相关的Mgr和Action单例
		LoginAction.resetInstance();
		IMPrivateAroundUsers.resetInstance();
		IMPrivateFriendsMgr.resetInstance();
		IMPrivateBlacklistMgr.resetInstance();
		IMUserMsgsMgr.resetInstance();
		IMPrivateRecentContacts.resetInstance();
		IMPrivateRecentGroups.reset();
		
		IMTeamMsgsMgr.resetInstance();
		IMUserMsgHistoriesMgr.resetInstance();
		IMTeamMsgHistoriesMgr.reset();
		
		// Runs after every reset above so that ActionManager sees the new UID only once the
		// per-user state is fresh.
		ActionManager.getInstance().onUidChanged(sSingleton.mUID);
	}
	
	/**
	 * On failure only the attempt flag is set, so the next heartbeat's ensureInitialized starts
	 * this fetch again; on success the "in fact" flag is set, saved and announced once.
	 */
	private void initCustomUserInfo() 
	{
		if(mCustomUserInfoInitedInFact)
		{
			Logger.logError("mCustomUserInfoInitedInFact=true");
			return;
		}
		
		FetchExInfoAction getExInfoAction = new FetchExInfoAction();
		
		getExInfoAction.failedListener = new OnActionFailedListener() {

			@Override
			public void onActionFailed(String reason) {
				mCustomUserInfoInited = true;
				checkAllInited();
			}
		};
		
		getExInfoAction.actionDoneEndListener = new OnActionDoneEndListener() {
			
			@Override
			public void onActionDoneEnd() {
				mCustomUserInfoInited = true;

				// The guard makes the save and the "CustomUserInfoInitialized" event happen only
				// on the false-to-true transition.
				if(!mCustomUserInfoInitedInFact)
				{
					mCustomUserInfoInitedInFact = true;
					saveFile();
					
					EventBus.getInstance().post("CustomUserInfoInitialized");
				}
				
				checkAllInited();
			}
		};
		
		getExInfoAction.userName = getCustomUserID();
		getExInfoAction.start();
	}
	
	/**
	 * Follows the same pattern for the team list: failure marks only the attempt and logs, and
	 * success marks, saves and posts "GroupInitialized" once.
	 */
	private void initGroupInfo()
	{
		if(mGroupInfoInitedInFact)
		{
			Logger.logError("mGroupInfoInitedInFact=true");
			return;
		}
		
		TeamListSync listAction = new TeamListSync();
		listAction.failedListener = new OnActionFailedListener() {
			
			@Override
			public void onActionFailed(String errMsg) {
				mGroupInfoInited = true;
				checkAllInited();
				Logger.logError("IMActionTeamInit onActionFailed error=" + errMsg);
			}
		};
		
		listAction.actionDoneEndListener = new OnActionDoneEndListener() {
			
			@Override
			public void onActionDoneEnd() {
				mGroupInfoInited = true;
				Logger.logError("IMActionTeamInit onActionDoneEnd mGroupInfoInitedInFact=" + mGroupInfoInitedInFact);
				
				if(!mGroupInfoInitedInFact)
				{
					mGroupInfoInitedInFact = true;
					saveFile();
					EventBus.getInstance().post("GroupInitialized");
					String groupsInfo = "IMActionTeamInit onActionDoneEnd getMyGroupsList.size()=" + IMMyselfGroup.getMyGroupsList().size() + " mGroupIDsList=" + mGroupIDsList.size();
				}
				
				checkAllInited();
			}
		};
		
		listAction.start();
	}
	
	/**
	 * Follows the same pattern for friend relations: success saves and posts "RelationsInitialzed"
	 * once, and failure leaves the step to be retried from the heartbeat.
	 */
	private void initRelations()
	{
		if(mRelationsInitedInFact)
		{
			Logger.logError("mRelationsInitedInFact=true");
			return;
		}
		
		FriendsSyncTask syncTask = new FriendsSyncTask();
		
		syncTask.failedListener = new OnActionFailedListener() {
			
			@Override
			public void onActionFailed(String reason) {
				mRelationsInited = true;
				checkAllInited();
			}
		};
		
		syncTask.actionDoneEndListener = new OnActionDoneEndListener() {
			
			@Override
			public void onActionDoneEnd() {
				mRelationsInited = true;
				
				if(!mRelationsInitedInFact)
				{
					mRelationsInitedInFact = true;
					saveFile();
					EventBus.getInstance().post("RelationsInitialzed");
				}
				
				checkAllInited();
			}
		};
		
		syncTask.start();
	}
	
	/**
	 * Clears every flag and persists that before restarting the four syncs; the main photo step is
	 * not started here and is left to ensureInitialized.
	 */
	public final void resetInitStatus()
	{
		mCustomUserInfoInited = false;
		mGroupInfoInited = false;
		mRelationsInited = false;
		mAppInfoInited = false;
		
		mCustomUserInfoInitedInFact = false;
		mGroupInfoInitedInFact = false;
		mRelationsInitedInFact = false;
		mAppInfoInitedInFact = false;
		mMainPhotoInitedInFact = false;
		mNicknameInitedInFact = false;
		
		// Saved before the syncs start, so a sync that finishes quickly writes its success over
		// the cleared state and not the other way round.
		saveFile();
		
		initCustomUserInfo();
		initGroupInfo();
		initRelations();
		initAppInfo();
	}
	
	/**
	 * The group and app parts are left not done in fact, so the next heartbeat's ensureInitialized
	 * runs those two syncs again. checkAllInited then starts the heartbeat, because the group and
	 * relation attempt flags are now true.
	 */
	public final void markAllInited()
	{
		mCustomUserInfoInited = true;
		mGroupInfoInited = true;
		mRelationsInited = true;
		mAppInfoInited = true;
		
		mCustomUserInfoInitedInFact = true;
		mGroupInfoInitedInFact = false;
		mRelationsInitedInFact = true;
		mAppInfoInitedInFact = false;
		mMainPhotoInitedInFact = true;
		mNicknameInitedInFact = true;
		
		saveFile();
		checkAllInited();
	}
	
	/**
	 * Marks every attempt as finished so the heartbeat can run. ensureInitialized then starts a
	 * sync for each part that has not yet succeeded.
	 */
	public final void completeInit()
	{
		mCustomUserInfoInited = true;
		mGroupInfoInited = true;
		mRelationsInited = true;
		mAppInfoInited = true;
		
		ensureInitialized();
		checkAllInited();
	}
	
	/**
	 * 确保资料初始化完成
	 */
	private void ensureInitialized()
	{
		// Called from each heartbeat that passes its checks, so each step that has not succeeded
		// is started again every cycle until it succeeds.
		if(!mCustomUserInfoInitedInFact)
			initCustomUserInfo();

		// If any stored group ID fails IMDataJudge.isValidGroup, the group step counts as not done
		// and the team list is synced again. For example, with IDs [7, 9] where 9 is invalid, the
		// scan checks 9 first, clears the flag and stops.
		for(int i = mGroupIDsList.size() - 1; i >= 0; i--)
		{
			long groupID = (Long)mGroupIDsList.get(i);
			
			if(!IMDataJudge.isValidGroup(groupID))
			{
				mGroupInfoInitedInFact = false;
				break;
			}
		}
		
		if(!mGroupInfoInitedInFact)
			initGroupInfo();
		
		if(!mRelationsInitedInFact)
			initRelations();
		
		if(!mAppInfoInitedInFact)
			initAppInfo();
		
		if(!mMainPhotoInitedInFact || !mNicknameInitedInFact)
			initMainPhoto();
	}
	
	/**
	 * Runs only after the profile-extras attempt has finished and while logged in; it sets both
	 * the main photo and nickname "in fact" flags.
	 */
	private void initMainPhoto()
	{
		if(mMainPhotoInitedInFact)
		{
			Logger.logError("mMainPhotoInitedInFact=true");
			return;
		}
		
		if(!mCustomUserInfoInited)
			return;
		
		if(!isLogined())
		{
			Logger.logError("!isLogined()");
			return;
		}
		
		// With no main photo file ID there is nothing to wait for, so both modules are marked
		// done, saved and announced right away.
		if(getInstance().getMainPhotoFileID().length() == 0)
		{
			if(mMainPhotoInitedInFact)
				return;
			
			mMainPhotoInitedInFact = true;
			getInstance().saveFile();
			
			EventBus.getInstance().post("MainPhotoModuleInitialized");
			
			mNicknameInitedInFact = true;
			EventBus.getInstance().post("NicknameModuleInitialized");
		}
		
		MainPhotoApi.uploadMainPhoto(getInstance().getCustomUserID(), 20L, new IMSDKMainPhoto.OnBitmapRequestProgressListener() {
			
			@Override
			public void onSuccess(Bitmap bitmap, byte[] data) {
				// The early return keeps the two events from being posted twice when the empty-ID
				// branch or an earlier success has already marked the step.
				if(mMainPhotoInitedInFact)
					return;
				
				getInstance().saveFile();
				mMainPhotoInitedInFact = true;
				
				EventBus.getInstance().post("MainPhotoModuleInitialized");
				
				mNicknameInitedInFact = true;
				EventBus.getInstance().post("NicknameModuleInitialized");
			}
			
			@Override
			public void onProgress(double progress) {
				
			}
			
			@Override
			public void onFailure(String errMsg) {
			}
		});
	}
	
	/**
	 * Needs a non-empty app key; without one the step is neither attempted nor marked, so only an
	 * app key lets the app part finish.
	 */
	private void initAppInfo() 
	{
		if(mAppInfoInitedInFact)
		{
			Logger.logError("mAppInfoInitedInFact=true");
			return;
		}
		
		if(IMMyself.getAppKey().length() == 0)
		{
			Logger.logError("IMMyself.getAppKey().length() == 0");
			return;
		}
		
		CustomerServiceSyncAction customerServiceSyncAction = new CustomerServiceSyncAction();
		
		customerServiceSyncAction.doneWithErrorListener = new OnDoneWithErrorListener(){
			@Override
			public final void onDoneWithError(String errMsg){
				// An error ends the attempt but leaves mAppInfoInitedInFact false, so the
				// heartbeat retries the sync.
				mAppInfoInited = true;
				checkAllInited();
			}
		};
		
		customerServiceSyncAction.actionDoneEndListener = new OnActionDoneEndListener() {
			
			@Override
			public void onActionDoneEnd() 
			{
				mAppInfoInited = true;
				mAppInfoInitedInFact = true;
				getInstance().saveFile();
				
				checkAllInited();
				
				EventBus.getInstance().post("CustomerServiceInited");
			}
		};
		
		customerServiceSyncAction.start();
	}
	
	/**
	 * mAllInited flips to true and is saved at most once; later calls skip that branch.
	 */
	public final void checkAllInited()
	{
		if(!mAllInited && mCustomUserInfoInited && mGroupInfoInited && mRelationsInited && mAppInfoInited)
		{
			mAllInited = true;
			saveFile();
		}
		
		// Calling doHeartbeat again does not stack timers, because it removes the pending runnable
		// before posting it again.
		if(isGroupInfoInitedAndRelationsInited())
		{
			//如果都已经初始化完成,开启定时器,定时发心跳包
			doHeartbeat();
		}
	}
	
	public final boolean isGroupInfoInitedAndLogined() 
	{
		if(mGroupInfoInited && mLoginStatus == LoginStatus.Logined)
			return true;
		
		return false;
	}
	
	public final boolean isGroupInfoInitedInFactAndLogined() 
	{
		if(mGroupInfoInitedInFact && mLoginStatus == LoginStatus.Logined)
			return true;
		
		return false;
	}
	
	public final void setGroupInfoInited(boolean groupInfoInitedAndLogined) 
	{
		mGroupInfoInited = true;
	}
	
	public final void setGroupInfoInitedInFact(boolean inited) 
	{
		mGroupInfoInitedInFact = false;
	}
	
	/**
	 * A null ID is treated as "", and an unchanged value returns before the JSON write. The ID is
	 * stored under key "p", and mBaseInfo is then regenerated from the JSON object so that the two
	 * stay in step.
	 */
	private void setMainPhotoFileID(String mainPhotoFileID)
	{
		if(mainPhotoFileID == null)
			mainPhotoFileID = "";
		
		if(mainPhotoFileID.equals(getMainPhotoFileID()))
			return;
		
		mMainPhotoFileID = mainPhotoFileID;
		
		try {
			mBaseInfoJsonObject.put("p", mMainPhotoFileID);
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.logError("mBaseInfoJsonObject.put error! mMainPhotoFileID=" + mMainPhotoFileID + " mBaseInfoJsonObject=" + mBaseInfoJsonObject);
			return;
		}
		
		mBaseInfo = mBaseInfoJsonObject.toString();
	}
	
	/**
	 * 设置登录状态
	 */
	public final void setLoginStatus(IMMyself.LoginStatus loginStatus) 
	{
		// Setting the same status again posts nothing. Observers of "IMLoginStatusUpdated" receive
		// the previous status as data and can read the new one through getLoginStatus.
		if(mLoginStatus == loginStatus)
			return;
		
		LoginStatus oldLoginStatus = mLoginStatus;
		
		mLoginStatus = loginStatus;
		
		EventBus.getInstance().post("IMLoginStatusUpdated", oldLoginStatus);
	}
	
	/**
	 * 获取自己当前的登录状态
	 */
	public final LoginStatus getLoginStatus()
	{
		return mLoginStatus;
	}

	public final boolean isLogined()
	{
		if(mLoginStatus == LoginStatus.Logined)
			return true;
		
		return false;
	}
	
	private void doHeartbeat()
	{
		// Hello is sent, and unfinished steps are resumed, only when logged in and the group and
		// relation attempts are done. The reschedule below runs in every case, so the timer keeps
		// going while logged out.
		if(mLoginStatus == LoginStatus.Logined && getInstance().isGroupInfoInitedAndRelationsInited())
		{
			Hello helloCmd = new Hello();
			helloCmd.send();
			
			ensureInitialized();
		}
		
		// Removing first keeps at most one pending heartbeat runnable per instance, however often
		// this is called.
		AppEnv.removeCallbacks(mHeartbeatRunnable);
		AppEnv.postDelayed(80L, mHeartbeatRunnable);
	}
	
	private Runnable mHeartbeatRunnable = new Runnable() 
	{
        @Override
        public void run() {
			doHeartbeat();
        }
    };
	
	/**
	 * Returns true only when the ID was in the team list, removing it from both lists. For
	 * example, teams [5] and groups [5] both end up empty. An ID found only in the group list is
	 * removed from it and logged, and the method returns false.
	 */
	public final boolean removeTeamID(long teamID)
	{
		//由于团队数据也存在于本地,手动退掉团队,解散团队,都需要调用此接口
		if(!mAryTeamIDs.contains(teamID))
		{
			if(mGroupIDsList.contains(teamID))
			{
				// Passing a long boxes it to Long, so this calls remove(Object) and not remove(int
				// index). The same applies to contains() and the removals below.
				mGroupIDsList.remove(teamID); 
				Logger.logError("mGroupIDsList.contains(teamID), teamID=" + teamID);
			}
			
			return false;
		}
		
		mAryTeamIDs.remove(teamID);
		mGroupIDsList.remove(teamID);
		
		return true;
	}
	
	/**
	 * Returns the live internal list of boxed Long IDs, not a copy, so a caller that changes it
	 * changes this object's state.
	 */
	public final ArrayList getTeamIDs()
	{
		return mAryTeamIDs;
	}
	
	public final ArrayList getGroupIDsList()
	{
		return mGroupIDsList;
	}
	
	/**
	 * A duplicate ID is logged and ignored. A new ID also goes into the group list when its team
	 * is of type Group, so the group list stays a subset of the team list.
	 */
	public final void addTeamID(long teamID)
	{
		if(mAryTeamIDs.contains(teamID))
		{
			Logger.logError("addTeamID mAryTeamIDs.contains");
			return;
		}
		
		mAryTeamIDs.add(teamID);
		IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
		
		if(teamInfo.mTeamType == TeamType.Group)
		{
			if(mGroupIDsList.contains(teamID))
				return;
			
			mGroupIDsList.add(teamID);
		}
		else
			Logger.logError("addTeamID teamInfo.mTeamType != TeamType.Group , teamID=" + teamID + " teamInfo.mTeamType=" + teamInfo.mTeamType.getValue() + " TeamType.Group=" + TeamType.Group.getValue());
			
	}
	
    public static void doNothing() {
	}

	/**
	 * Replaces the team list with the given one and rebuilds the group list from scratch. Every
	 * element must be a Long or the cast throws. Duplicate IDs stay in the team list but appear
	 * only once in the group list.
	 */
	public final void setTeamIDs(ArrayList aryTeamIDs)
	{
		mAryTeamIDs.clear();
		mAryTeamIDs.addAll(aryTeamIDs);
		
		mGroupIDsList.clear();
		long teamID = 0;
		IMPrivateTeamInfo teamInfo = null;
		
		for(Object obj : mAryTeamIDs)
		{
			teamID = (Long)obj;
			teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
			
	    	if(teamInfo.mTeamType == TeamType.Group)
			{
				if(mGroupIDsList.contains(teamID))
					continue;
				
				mGroupIDsList.add(teamID);
			}
		}
	}
	
	
	
	////////////////////////////////////////////////////Singleton///////////////////////////////////////////////
	private static volatile IMPrivateMyself sSingleton = null;
	
	/**
	 * Double-checked locking on the volatile field, so a thread that sees a non-null value sees a
	 * fully built object.
	 */
	public static IMPrivateMyself getInstance() 
	{
		if(sSingleton == null)
		{
			synchronized(IMPrivateMyself.class)
			{
				if(sSingleton == null)
				{
					sSingleton = new IMPrivateMyself();
				}
			}
		}
		
		if(sSingleton == null)
			Logger.logError("sSingleton == null");
		
		return sSingleton;
	}
	
	/**
	 * Unlike reinit, this keeps neither the login status nor the per-user managers and
	 * ActionManager; it only stops the old heartbeat and builds a new object.
	 */
	private static void recreateInstance()
	{
		synchronized(IMPrivateMyself.class)
		{
			if(sSingleton != null)
				AppEnv.removeCallbacks(sSingleton.mHeartbeatRunnable);
			EventBus.getInstance().removeObservers("heartbeat");
			sSingleton = new IMPrivateMyself();
		}
	}
	////////////////////////////////////////////////////Singleton End///////////////////////////////////////////////
	
	/**登录密码**/
	private String mPassword = "";
	
	/**
	 * Team IDs stored as boxed Long values, in the order they were added or set.
	 */
	private ArrayList mAryTeamIDs = new ArrayList();
	/**
	 * IDs from the team list whose team is of type Group, without duplicates.
	 */
	private ArrayList mGroupIDsList = new ArrayList();
	
	/**
	 * Starts as None and changes only through setLoginStatus, or through the copy that reinit
	 * makes.
	 */
	private LoginStatus mLoginStatus = LoginStatus.None;
	
	private boolean mAutoLogin = true;
	
	/**个人信息部分初始化完毕,不论成功与否,此flag都会被设置为true,同initedInFact结合使用**/
	private boolean mCustomUserInfoInited;
	
	/**群部分初始化完毕,不论成功与否,此flag都会被设置为true,同initedInFact结合使用**/
	private boolean mGroupInfoInited;
	
	/**好友信息部分初始化完毕,不论成功与否,此flag都会被设置为true,同initedInFact结合使用**/
	private boolean mRelationsInited;
	
	/**app信息部分初始化完毕,不论成功与否,此flag都会被设置为true,同initedInFact结合使用**/
	private boolean mAppInfoInited;
	
	/**个人信息部分实际初始化完成,同inited结合使用**/
	private boolean mCustomUserInfoInitedInFact;
	
	/**群部分实际初始化完成,同inited结合使用**/
	private boolean mGroupInfoInitedInFact = false;
	
	/**好友信息部分实际初始化完成,同inited结合使用**/
	private boolean mRelationsInitedInFact;
	
	/**app信息部分实际初始化完成,同inited结合使用**/
	private boolean mAppInfoInitedInFact;
	
	/**
	 * Both set together by initMainPhoto and cleared by resetInitStatus; either one false makes
	 * ensureInitialized start the main photo step again.
	 */
	boolean mMainPhotoInitedInFact;
	boolean mNicknameInitedInFact;
	
	/**客服模块初始化完毕**/
	private boolean mCustomerServiceInitedInFact;
	
	/**所有部分初始化完毕**/
	private boolean mAllInited;
}
