/*
 * Puts another user on the current user's blacklist in four ordered steps driven by runStep. The
 * steps resolve the custom user ID, remove an existing friendship on the server, send the user a
 * blacklist notice message, and then record the blacklist relation on the server. Each
 * asynchronous reply calls nextStep to move on. Network failures from either relation command go
 * to onNetworkError, while a failed notice fails the task with the message task's error. The UID
 * found in step 2 is kept in userId and reused by step 4.
 */
package am.imsdk.task.friendship;

import app.net.socket.Command.OnCommonFailedListener;
import app.net.socket.Command.FailureType;
import app.net.socket.Command.OnRecvEndListener;
import am.imsdk.command.team.RemoveUserRelationCmd;
import am.imsdk.command.team.SetUserRelationCmd;
import am.imsdk.command.team.SetUserRelationCmd.RelationType;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.action.BaseAction;
import am.imsdk.filetext.SendUserMsgTask;

import imsdk.data.IMMyself;
import imsdk.data.relations.IMMyselfRelations;

import org.json.JSONObject;

public final class BlacklistTask extends BaseAction {
	
	/**
	 * [in] custom user ID
	 */
	public String customUserId = "";
	
	/**
	 * [auto]
	 */
	private long userId;
	
	public BlacklistTask() {
		this.stepCount = 4;
	}

	@Override
	public final void validateParams() {
		// A custom user ID that maps to a customer service UID is refused.
		if (IMCustomerServiceMgr.getInstance().getUIDByCustomUserID(this.customUserId) != 0) {
			this.fail("Can't move customer service to blacklist");
		}
		
		if (!IMParamJudge.isCustomUserIDLegal(this.customUserId)) {
			this.failWithIMSDKError();
			return;
		}
		
		// Someone already on the blacklist is rejected rather than blacklisted a second time.
		if (IMMyselfRelations.isMyBlacklistUser(this.customUserId)) {
			this.failWithIMSDKError();
			return;
		}
	}

    @Override
    public final void onActionDone() {
        
    }
    
    @Override
	public final void onFailed(String error) {
		
	}

	@Override
	public final void onReset() {
		
	}
	
	@Override
	public final void runStep(int step) {
		switch (step) {
		case 1:
		{
			// Step 1 passes the ID to resolveUsername; step 2 then reads the UID for it from
			// IMUsersMgr.
			this.resolveUsername(this.customUserId);
			break;
		}

		case 2:
		{
			this.userId = IMUsersMgr.getInstance().getUIDByCustomUserID(customUserId);
			
			if (this.userId == 0) {
				this.failWithIMSDKError();
				return;
			}
			
			// Users who are not friends skip the removal command and go straight to the notice in
			// step 3.
			if (!IMMyselfRelations.isMyFriend(customUserId)) {
				this.nextStep();
				return;
			}
			
			// The friendship is removed before the blacklist is set. This command names its fields
			// relationType and uid, unlike SetUserRelationCmd's mType and mUID.
			RemoveUserRelationCmd command = new RemoveUserRelationCmd();
			
			command.relationType = RelationType.Friends;
            
            command.uid = this.userId;
			
            command.commonFailedListener = new OnCommonFailedListener(){

				@Override
				public void onCommonFailed(FailureType type, long code, JSONObject ret) {
                    BlacklistTask.this.onNetworkError(type);
				}
                
            };
            
            command.recvEndListener = new OnRecvEndListener(){

				@Override
				public void onRecvEnd(JSONObject ret) {
					BlacklistTask.this.nextStep();
				}
                
            };
            
            command.send();

			
			break;
		}
		
		case 3:
		{
			final SendUserMsgTask sendMsgTask = new SendUserMsgTask();
			
			sendMsgTask.failedListener = new OnActionFailedListener() {

				@Override
				public void onActionFailed(String error) {
		             BlacklistTask.this.fail(error);
				}
	        	
	        };
	        
	        sendMsgTask.actionDoneEndListener = new OnActionDoneEndListener() {

				@Override
				public void onActionDoneEnd() {
					BlacklistTask.this.nextStep();
				}
	        	
	        };
	        
			IMUserMsg msg = new IMUserMsg();
			
			// The notice has empty content, so its type alone marks it as a blacklist message. It
			// is stamped with the task's start time rather than the moment it is sent.
			msg.mUserMsgType = IMUserMsg.UserMsgType.IMSDKBlacklist;
			msg.mToCustomUserID = this.customUserId;
			msg.mContent = "";
			msg.mFromCustomUserID = IMMyself.getCustomUserID();
	        msg.mClientSendTime = startTimeSeconds;
	        	
			sendMsgTask.msg = msg;
			sendMsgTask.timeoutSeconds = timeoutSeconds;
			sendMsgTask.start();
			
			
			break;
		}
		
		case 4:
		{
			SetUserRelationCmd command = new SetUserRelationCmd();
			
			command.commonFailedListener = new OnCommonFailedListener(){

				@Override
				public void onCommonFailed(FailureType type, long code, JSONObject ret) {
                    BlacklistTask.this.onNetworkError(type);
				}
                
            };
            
            command.recvEndListener = new OnRecvEndListener(){

				@Override
				public void onRecvEnd(JSONObject ret) {
					BlacklistTask.this.nextStep();
				}
                
            };
            
            // Step 4 records the blacklist relation using the UID found in step 2, so it depends
            // on step 2 having set userId.
            command.mType = RelationType.BlackList;
            
            command.mUID = this.userId;
            
            command.send();
		
			break;
		}
		}
	}

}
