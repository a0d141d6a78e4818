/*
 * Accepts a friend request in a single step. It sends an agree message to the other user and, in
 * parallel, records the friendship on the server. Whichever of the two finishes second calls done,
 * using messageSent and friendshipRecorded to learn which one came first. A recorded friendship
 * also posts a BuildFriendshipWithUser event that carries the agree message.
 */
package am.imsdk.task.friendship;

import app.net.socket.Command.OnCommonFailedListener;
import app.net.socket.Command.FailureType;
import app.net.socket.Command.OnRecvEndListener;
import am.imsdk.command.team.SetUserRelationCmd;
import am.imsdk.command.team.SetUserRelationCmd.RelationType;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.action.BaseAction;
import am.imsdk.filetext.SendUserMsgTask;
import am.imsdk.util.EventBus;

import imsdk.data.IMMyself;

import org.json.JSONObject;

public final class MakeFriendTask extends BaseAction {
	
	/**
	 * [in] The other side user's custom user ID
	 */
	public String customUserId;
	
	/**
	 * Each flag is set by its callback only when the other operation has not finished yet. The
	 * later callback sees the flag and completes the task.
	 */
	private boolean messageSent = false;
	private boolean friendshipRecorded = false;
	
	public MakeFriendTask() {
		this.stepCount = 1;
	}

	@Override
	public final void validateParams() {
		// Customer service accounts cannot be befriended. The ID must also be legal and already
		// map to a UID in IMUsersMgr.
		if (IMCustomerServiceMgr.getInstance().getUIDByCustomUserID(this.customUserId) != 0) {
			this.fail("You can't build friendship with customer service");
		}
		
		if (!IMParamJudge.isCustomUserIDLegal(this.customUserId)) {
			this.failWithIMSDKError();
			return;
		}
		
		long uid = IMUsersMgr.getInstance().getUIDByCustomUserID(this.customUserId);
		
		if (uid == 0) {
			this.failWithIMSDKError();
			return;
		}
	}

	@Override
	public final void runStep(int step) {
		switch (step) {
		case 1:
		{
	        final SendUserMsgTask sendMsgTask = new SendUserMsgTask();
	        
	        sendMsgTask.failedListener = new OnActionFailedListener() {

				@Override
				public void onActionFailed(String error) {
		             MakeFriendTask.this.fail(error);
				}
	        	
	        };
	        
	        sendMsgTask.actionDoneEndListener = new OnActionDoneEndListener() {

				@Override
				public void onActionDoneEnd() {
					if (MakeFriendTask.this.friendshipRecorded) {
						MakeFriendTask.this.done();
						return;
					}
					
					MakeFriendTask.this.messageSent = true;
				}
	        	
	        };
	        
			final IMUserMsg msg = new IMUserMsg();
			
			msg.mUserMsgType = IMUserMsg.UserMsgType.IMSDKAgreeToFriendRequest;
			msg.mToCustomUserID = this.customUserId;
			msg.mContent = "";
			msg.mFromCustomUserID = IMMyself.getCustomUserID();
	        // The agree message carries empty content and the task's start time as its send time.
	        msg.mClientSendTime = startTimeSeconds;
	        	
			sendMsgTask.msg = msg;
			sendMsgTask.timeoutSeconds = timeoutSeconds;
			sendMsgTask.start();
			
			SetUserRelationCmd command = new SetUserRelationCmd();
			
			// A failed relation update fails the task with the server's error.
			command.commonFailedListener = new OnCommonFailedListener(){

				@Override
				public void onCommonFailed(
						FailureType type, long code, JSONObject ret) {
					MakeFriendTask.this.onRecvError(type, code, ret);
				}
                
            };
            
            command.recvEndListener = new OnRecvEndListener(){

				@Override
				public void onRecvEnd(JSONObject ret) {
					// The event is posted as soon as the server records the friendship, whether or
					// not the agree message has been sent yet.
					EventBus.getInstance().post("BuildFriendshipWithUser", msg);
					
					if (MakeFriendTask.this.messageSent)
					{
						MakeFriendTask.this.done();
						return;
					}
					
					MakeFriendTask.this.friendshipRecorded = true;
				}
                
            };
            
            command.mType = RelationType.Friends;
            
            // The relation target is the message's recipient UID, taken through getToUid.
            command.mUID = msg.getToUid();
            
            command.send();
			
			break;
		}
		}
	}
	
}
