/*
 * Sends and receives user-to-user custom messages. send() validates the recipient and text and
 * allows at most one accepted send per second. It then saves an unsent IMUserMsg, records it in
 * the recipient's custom-message history and announces that on the EventBus. Only then does it
 * start a SendUserMsgTask, whose callbacks report back to the listener. Incoming messages reach an
 * EventBus observer registered when the class loads. It filters them and passes the rest to the
 * single static listener.
 */
package imsdk.data.custommessage;

import am.imsdk.action.BaseAction;
import am.imsdk.facade.IMMyselfApi;
import am.imsdk.filetext.SendUserMsgTask;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.im.IMUserCustomMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

public final class IMMyselfCustomMessage extends IMMyselfApi
{

    public static interface OnReceiveCustomMessageListener
    {
    	public void onReceiveCustomMessage(String content, String fromCustomUserID, long time);
    }
	
    /**
     * 发送自定义消息
     *
     * @param content 自定义消息内容
     * @param customUserID 消息接收者ID，必须CustomUserID
     * @return       消息发送时间
     */
    public static long send(String content, String customUserID)
    {
    	// Shorthand with tag 0 and no listener, so the caller learns only the send time.
    	return send(content, customUserID, 0, null);
    }
    
    public static long send(String content, String customUserID, long tag, IMMyself.OnActionListener listener)
    {
    	// Time is in whole seconds and is returned on every path, failures included, so it
    	// identifies the attempt rather than proving delivery.
    	long sendTime = System.currentTimeMillis() / 1000;
    	
    	if (!IMParamJudge.isCustomUserIDLegal(customUserID))
    	{
    		commonActionFailure(listener, "sendCustomMessage", sendTime);
    		return sendTime;
    	}
    	
    	if (!IMParamJudge.isTextLegal(content))
    	{
    		commonActionFailure(listener, "sendCustomMessage", sendTime);
    		return sendTime;
    	}
    	
        // Compares milliseconds. If a send was accepted at 10,000 ms, another at 10,600 ms fails
        // with "发送频率太快" and one at 11,000 ms passes. Zero means no send has been accepted yet, and
        // rejected attempts do not move the clock.
        if (sLastSendCustomMessageTime != 0)
        {
            if (System.currentTimeMillis() - sLastSendCustomMessageTime < 1000)
            {
        		commonActionFailure(listener, "sendCustomMessage", sendTime, "发送频率太快");
        		return sendTime;
            }
        }
        
        // As IMMyself.sendText does, with type Custom and the custom history; tag is not used.
        sLastSendCustomMessageTime = System.currentTimeMillis();
        
        // The message is obtained by recipient and send time, then filled in and saved before the
        // history refers to its client send time.
        final IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getUnsentMsg(customUserID, sendTime);
        
        if (userMsg == null)
        {
        	Logger.logError("userMsg == null");
        	return sendTime;
        }
        
        userMsg.mToCustomUserID = customUserID;
        userMsg.mContent = content;
        userMsg.mUserMsgType = IMUserMsg.UserMsgType.Custom;
        userMsg.saveFile();
        
        final IMUserCustomMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getCustomMsgHistory(customUserID);
        
        if (history == null)
        {
        	Logger.logError("history == null");
        	return sendTime;
        }
        
        // The key is added and saved before the task starts, so the pending message is already
        // visible to observers of the notification key. On completion, updateMsgKey refreshes the
        // entry from the now-sent message.
        history.addSendMsgKey(userMsg.mClientSendTime);
        history.saveFile();
        EventBus.getInstance().post(history.getNewMsgNotificationKey());
        
        final SendUserMsgTask task = new SendUserMsgTask();
        
        task.actionDoneEndListener = new BaseAction.OnActionDoneEndListener()
        {
        	@Override
        	public void onActionDoneEnd()
        	{
        		history.updateMsgKey(userMsg);
        		history.saveFile();
        		commonActionSuccess(listener, "sendCustomMessage", sendTime);
        	}
        };
        
        task.doneWithErrorListener = new BaseAction.OnDoneWithErrorListener()
        {
        	@Override
        	public void onDoneWithError(String error)
        	{
        		commonActionFailure(listener, "sendCustomMessage", sendTime, error);
        	}
        };
        
        task.msg = userMsg;
        task.startTimeSeconds = sendTime;
        task.start();
        return sendTime;
    }
    
    /**
     * 注册接收的自定义消息
     *
     * @param listener 消息提醒的监听者
     */
    public static void setOnReceiveCustomMessageListener(OnReceiveCustomMessageListener listener)
    {
    	sReceiveCustomMessageListener = listener;
    }

    /**
     * Only one receive listener is held; setting another replaces it, and null stops delivery.
     */
    private static OnReceiveCustomMessageListener sReceiveCustomMessageListener = null;
    
    /**
     * Millisecond time of the last send that passed validation, shared by every caller of send.
     */
    private static long sLastSendCustomMessageTime = 0;

    /**
     * Registration happens once, in the static initializer, so nothing is received until the class
     * is first used, for example by setting the listener.
     */
    static
    {
    	EventBus.getInstance().addObserver("IMReceiveCustomMessage", new Observer()
    	{
			@Override
			public void update(Observable observable, Object data)
			{
				if (!(data instanceof IMUserMsg))
				{
					Logger.logError("!(data instanceof IMUserMsg)");
					return;
				}
				
				IMUserMsg userMsg = (IMUserMsg)data;
					
				if (!userMsg.mIsRecv)
				{
					Logger.logError("!userMsg.mIsRecv");
					return;
				}
				
				if (userMsg.mUserMsgType != IMUserMsg.UserMsgType.Custom)
				{
					Logger.logError("userMsg.mUserMsgType != UserMsgType.Custom,userMsg.mUserMsgType=" + userMsg.mUserMsgType);
					return;
				}
				
				// Messages arriving while not logged in are dropped silently, unlike the other
				// rejections, which are logged.
				if (getLoginStatus() != IMMyself.LoginStatus.Logined)
				{
					return;
				}
				
				if (IMPrivateMyself.getInstance().getUID() == 0)
				{
					Logger.logError("IMPrivateMyself.getInstance().getUID() == 0");
					return;
				}
				
				if (userMsg.getToUid() == 0)
				{
					Logger.logError("userMsg.getToUID() == 0");
					return;
				}
				
				// Only messages addressed to the current user's UID are delivered, and the time
				// passed on is the server send time.
				if (userMsg.getToUid() != IMPrivateMyself.getInstance().getUID())
				{
					Logger.logError("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID(),userMsg.getToUID()=" + userMsg.getToUid());
					return;
				}

				if (sReceiveCustomMessageListener != null)
				{
					sReceiveCustomMessageListener.onReceiveCustomMessage(userMsg.mContent, userMsg.mFromCustomUserID, userMsg.mServerSendTime);
				}
			}
    	});
    }
	
}
