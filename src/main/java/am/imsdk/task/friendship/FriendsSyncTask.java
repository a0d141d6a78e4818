/*
 * Refreshes the local friends list and blacklist from the server and makes sure every listed UID
 * has a known custom user ID. Step 1 sends both relation list requests at once, and each reply
 * fills its own list. Whichever reply arrives second calls nextStep, with the friendsFetched and
 * blacklistFetched flags as the meeting point. Step 2 looks for UIDs that lack a custom user ID,
 * fetches them with GetUserInfo and reruns itself until none are missing. On completion,
 * onActionDone swaps the collected lists into IMPrivateFriendsMgr and IMPrivateBlacklistMgr.
 */
package am.imsdk.task.friendship;

import app.net.socket.Command.OnCommonFailedListener;
import app.net.socket.Command.FailureType;
import app.net.socket.Command.OnRecvEndListener;
import am.imsdk.command.team.GetRelationListCmd;
import am.imsdk.command.team.SetUserRelationCmd.RelationType;
import am.imsdk.command.user.GetUserInfo;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.model.userslist.IMPrivateBlacklistMgr;
import am.imsdk.model.userslist.IMPrivateFriendsMgr;
import am.imsdk.action.BaseAction;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FriendsSyncTask extends BaseAction {
	
	/**
	 * Each flag is set by its reply only when that reply arrives first. The later reply sees the
	 * other flag and advances instead of setting its own.
	 */
	private boolean friendsFetched = false;
	private boolean blacklistFetched = false;
	/**
	 * Hold Long UIDs in the order the server lists them; filled in step 1 and handed to the list
	 * managers in onActionDone.
	 */
	private ArrayList friendIds = new ArrayList();
	private ArrayList blacklistIds = new ArrayList();

	@Override
	public final void validateParams() {
		// Syncing needs a logged-in session; without one the task fails as a network error.
		if (!IMPrivateMyself.getInstance().isLogined()) {
			this.failWithNetworkError();
			return;
		}
	}
	
	@Override
	public final void onActionDone() {
		// Each list is written to file only when replaceUsers returns true.
		if (IMPrivateFriendsMgr.getInstance().replaceUsers(this.friendIds)) {
			IMPrivateFriendsMgr.getInstance().saveFile();
		}
		
		if (IMPrivateBlacklistMgr.getInstance().replaceUsers(this.blacklistIds)) {
			IMPrivateBlacklistMgr.getInstance().saveFile();
		}
	}

	@Override
	public final void runStep(int step) {
		switch (step) {
		case 1:
		{
			GetRelationListCmd command = new GetRelationListCmd();
			
			command.commonFailedListener = new OnCommonFailedListener(){

				@Override
				public void onCommonFailed(FailureType type, long code, JSONObject ret) {
					FriendsSyncTask.this.onNetworkError(type);
				}
                
            };
            
            command.recvEndListener = new OnRecvEndListener(){

				@Override
				public void onRecvEnd(JSONObject ret) throws JSONException {
					// A non-empty list here means the friends reply arrived a second time. That
					// fails the task instead of appending duplicate UIDs.
					if (FriendsSyncTask.this.friendIds.size() != 0) {
						FriendsSyncTask.this.failWithIMSDKError();
						return;
					}
					
                    // The reply must carry a uidlist array; getJSONArray throws JSONException if
                    // it is absent.
                    JSONArray jsonArray = ret.getJSONArray("uidlist");
                    
                    for (int i = 0; i < jsonArray.length(); i++) {
                    	long uid = jsonArray.getLong(i);
                        
                    	FriendsSyncTask.this.friendIds.add(Long.valueOf(uid));
                    }
                    
                    // Example: if the blacklist reply came first, blacklistFetched is true here
                    // and this reply moves the task to step 2. Otherwise it sets friendsFetched
                    // and waits for the blacklist reply.
                    if (FriendsSyncTask.this.blacklistFetched) {
                    	FriendsSyncTask.this.nextStep();
                    	return;
                    }
                    
                    FriendsSyncTask.this.friendsFetched = true;
				}
                
            };
            
            command.relationType = RelationType.Friends;
            
            command.send();
            
            // The blacklist request is sent right after the friends request without waiting for
            // its reply, so the two replies can arrive in either order.
            GetRelationListCmd blacklistCommand = new GetRelationListCmd();
			
            blacklistCommand.commonFailedListener = new OnCommonFailedListener(){

				@Override
				public void onCommonFailed(FailureType type, long code, JSONObject ret) {
                    FriendsSyncTask.this.onNetworkError(type);
				}
                
            };
            
            blacklistCommand.recvEndListener = new OnRecvEndListener(){

				@Override
				public void onRecvEnd(JSONObject ret) throws JSONException {
					if (FriendsSyncTask.this.blacklistIds.size() != 0) {
						FriendsSyncTask.this.failWithIMSDKError();
						return;
					}
					
					JSONArray jsonArray = ret.getJSONArray("uidlist");
                    
                    for (int i = 0; i < jsonArray.length(); i++) {
                    	long uid = jsonArray.getLong(i);
                        
                    	FriendsSyncTask.this.blacklistIds.add(Long.valueOf(uid));
                    }
                    
                    if (FriendsSyncTask.this.friendsFetched) {
                    	FriendsSyncTask.this.nextStep();
                    	return;
                    }
                    
                    FriendsSyncTask.this.blacklistFetched = true;
					
				}
                
            };
            
            blacklistCommand.relationType = RelationType.BlackList;
            
            blacklistCommand.send();
			
			break;
		}
		
		case 2:
		{
			// Friends are checked first, and the blacklist loop runs only if every friend already
			// has a custom user ID. So one round fetches missing users from at most one list.
			boolean getUserInfoIsNeeded = false;
			
			GetUserInfo getUserInfoCmd = new GetUserInfo();
			
			for (Iterator iterator = this.friendIds.iterator(); iterator.hasNext();) {
				Long uid = (Long)iterator.next();
				
				// A zero UID in either list fails the whole sync.
				if (uid.longValue() == 0) {
					this.failWithIMSDKError();
					return;
				}
				
				String customUserId = IMUsersMgr.getInstance().getCustomUserIDByUID(uid.longValue());
				
				// An empty custom user ID means IMUsersMgr does not know this UID yet, so the UID
				// is queued for the info request.
				if (customUserId.length() == 0) {
					getUserInfoIsNeeded = true;
					getUserInfoCmd.addUid(uid.longValue());
				}
			}
			
			if (!getUserInfoIsNeeded) {
				for (Iterator iterator = this.blacklistIds.iterator(); iterator.hasNext();) {
					Long uid = (Long)iterator.next();
					
					if (uid.longValue() == 0) {
						this.failWithIMSDKError();
						return;
					}
					
					String customUserId = IMUsersMgr.getInstance().getCustomUserIDByUID(uid.longValue());
					
					if (customUserId.length() == 0) {
						getUserInfoCmd.addUid(uid.longValue());
						getUserInfoIsNeeded = true;
					}
				}
			}
			
			// With nothing left to look up, the sync finishes and onActionDone applies the lists.
			if (!getUserInfoIsNeeded) {
				this.done();
				return;
			}
			
			// Only the cid property is requested for the queued UIDs.
			getUserInfoCmd.addProperty("cid");
			
			getUserInfoCmd.commonFailedListener = new OnCommonFailedListener(){

				@Override
				public void onCommonFailed(FailureType type, long code, JSONObject ret) {
                    FriendsSyncTask.this.onNetworkError(type);
				}
                
            };
            
            getUserInfoCmd.recvEndListener = new OnRecvEndListener(){

				@Override
				public void onRecvEnd(JSONObject ret) {
					// Step 2 runs again to re-check both lists; any UID still without a custom
					// user ID triggers another request.
					FriendsSyncTask.this.goToStep(2);
				}
                
            };
            
            getUserInfoCmd.send();
			
			break;
		}
		}

	}

}
