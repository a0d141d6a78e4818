/*
 * Resends a failed message when its retry button is tapped. It first removes the failed message's
 * key from the peer's history, saves the history, calls removeFile on the message and refreshes
 * the list. Text is then sent again through IMMyself.sendText. Photo and audio messages are
 * instead copied into a new unsent message, which is keyed into the history, posted on the event
 * bus, moved to the front of recent contacts and sent by a SendUserMsgTask.
 */
package imsdk.chatui;

import am.imsdk.action.BaseAction;
import am.imsdk.filetext.SendUserMsgTask;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import android.view.View;
import android.widget.Toast;

import imsdk.data.IMMyself;

final class ResendClickListener implements View.OnClickListener {
	private final IMUserMsg msg;
	private ChatHistoryAdapter adapter;
	ResendClickListener(ChatHistoryAdapter adapter, final IMUserMsg msg)
	{
		this.adapter = adapter;
		this.msg = msg;
	}
	@Override
	public void onClick(View view) 
	{
		//从聊天记录中同时删除
		final IMUserChatMsgHistory history = 
			IMUserMsgHistoriesMgr.getInstance().getChatMsgHistory(adapter.customUserId);
		
		// Keys with an R_ or S_ prefix are skipped. The scan runs from the end for the key equal
		// to the send time written as decimal text, so 1234 matches "1234"; it removes only that
		// first hit and stops early at any non-string key. A zero send time skips removal, but the
		// history is still saved and removeFile still runs.
		long clientSendTime = msg.mClientSendTime;
		if(clientSendTime != 0)
		{
			int count = history.mAryUserMsgKeys.size();
			for(int i = count - 1; i >= 0; i --)
			{
				Object obj = history.mAryUserMsgKeys.get(i);
				if(!(obj instanceof String))
				{
					Logger.logError("!(string instanceof String)");
					break;
				}
				String str = (String)obj;
				
				if(str.startsWith("R_") || str.startsWith("S_"))
				{
					continue;
				}
				
				if(str.equals(String.valueOf(clientSendTime)))
				{
					history.mAryUserMsgKeys.remove(i);	
					break;
				}
			}
		}
		else
		{
			Logger.logError("clientSendTime == 0");
		}
		
		history.saveFile();
		msg.removeFile();
		
		adapter.notifyDataSetChanged();
		
		//重新发送消息
		if(msg.mUserMsgType == IMUserMsg.UserMsgType.Normal)
		{
			//直接重发
			IMMyself.sendText(msg.mContent, msg.mToCustomUserID, 
					10, new IMMyself.OnActionListener() {
		
				@Override
				public void onSuccess() 
				{
					
				}
		
				@Override
				public void onFailure(String code) 
				{
					if(code.equals("102"))
					{
						Toast.makeText(adapter.mContext, "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
					}
				}	
			});
		}
		else if(msg.mUserMsgType == IMUserMsg.UserMsgType.Photo || msg.mUserMsgType == IMUserMsg.UserMsgType.Audio)
		{
			// The send time is in whole seconds, e.g. 1234567 ms gives 1234. As IMMyself.sendBitmap
			// does, the message to send is the one IMUserMsgsMgr holds for this time.
			long startTimeSeconds = System.currentTimeMillis() / 1000;
			final IMUserMsg unsentMsg = IMUserMsgsMgr.getInstance().getUnsentMsg(msg.mToCustomUserID, startTimeSeconds);
			unsentMsg.mContent = msg.mContent;
			unsentMsg.mUserMsgType = msg.mUserMsgType;
			unsentMsg.saveFile();
			
			// The new key is added and posted before sending so the list shows the message at
			// once; when the task ends, the history's key for unsentMsg is updated and saved
			// again.
			history.addSendMsgKey(unsentMsg.mClientSendTime);
			history.saveFile();//重新修改记录
			EventBus.getInstance().post(history.getNewMsgNotificationKey());
			
			IMPrivateRecentContacts.getInstance().addUserToFront(msg.mToCustomUserID);
			IMPrivateRecentContacts.getInstance().saveFile();
			EventBus.getInstance().post(IMPrivateRecentContacts.getRecentContactsChangedAction());//使用事件进行刷新
			
			SendUserMsgTask sendUserMsgTask = new SendUserMsgTask();
			sendUserMsgTask.actionDoneEndListener = new BaseAction.OnActionDoneEndListener() 
			{
				@Override
				public void onActionDoneEnd() 
				{
					history.updateMsgKey(unsentMsg);
					history.saveFile();
				}
			};
			sendUserMsgTask.progressListener = new BaseAction.OnProgressListener() {
				@Override
				public void onProgress(double percent) 
				{
					
				}
			};
			sendUserMsgTask.doneWithErrorListener = new BaseAction.OnDoneWithErrorListener() {
				
				@Override
				public void onDoneWithError(String error) 
				{
					
				}
			};
			sendUserMsgTask.msg = unsentMsg;
			sendUserMsgTask.startTimeSeconds = startTimeSeconds;
			sendUserMsgTask.start();
		}
	}
}
