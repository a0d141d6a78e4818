/*
 * Client-side view of one group (team). The constructor binds to the team ID that IMTeamsMgr
 * reports as being created, caches its IMPrivateTeamInfo and copies the name and extra info into
 * local fields. An EventBus observer on "TeamUpdated:<id>" then keeps those fields in step.
 * Getters read the cached team record, while the setters change only the local copies until
 * commitGroupInfo sends them with GroupInfoUpdate. The three request methods check module
 * readiness and then the team ID before acting.
 */
package imsdk.data.group;

import am.base.lib.app.env.AppEnv;
import app.net.socket.Command;
import am.imsdk.action.BaseAction;
import am.imsdk.group.task.GroupInfoUpdate;
import am.imsdk.group.task.GroupMemberSync;
import am.imsdk.command.team.GetTeamInfoCmd;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public final class IMGroupInfo
{
    /**
     * 群组名字TeamName
     */
    private String mGroupName;

    /**
     * 群组扩展属性TeamExInfo
     */
    private String mCustomGroupInfo;

    /**
     * 群组ID,内部使用
     */
    private long mTeamID;

    /**
     * 群组信息私有类,内部使用
     */
    private IMPrivateTeamInfo mTeamInfo;

    /**
     * 构造函数（内部使用，外部不要调用）
     */
    public IMGroupInfo()
    {
    	mGroupName = "";
    	mCustomGroupInfo = "";
    	
    	// A zero ID leaves the object unbound: names stay "", mTeamInfo stays null, getters return
    	// defaults, and every request method fails with "IMSDK Error".
    	mTeamID = IMTeamsMgr.getInstance().getCreatingGroupInfoTeamID();
    	if (0 == mTeamID)
    	{
    		return;
    	}
    	
    	mTeamInfo = IMTeamsMgr.getInstance().getTeamInfo(mTeamID);
        mGroupName = mTeamInfo.mTeamName;
        mCustomGroupInfo = mTeamInfo.mExInfo;

        // The observer re-copies the name and extra info on every team update, so values set with
        // setGroupName or setCustomGroupInfo but not yet committed are overwritten.
        update();

        // 群组信息更新时重新读取
        EventBus.getInstance().addObserver("TeamUpdated:" + mTeamID, new Observer()
        {
            @Override
            public void update(Observable observable, Object data)
            {
                IMGroupInfo.this.update();
            }
        });
    }

    /**
     * 从群组管理器重新读取群名和扩展信息
     */
    private void update()
    {
    	if (0 == mTeamID)
    	{
    		Logger.logError("mTeamID == 0");
    		return;
    	}
    	
        IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(mTeamID);
        mGroupName = teamInfo.mTeamName;
        mCustomGroupInfo = teamInfo.mExInfo;
    }
    
    /**
     * 群组ID
     * @return 返回ID字符串
     */
    public final String getGroupID()
    {
    	if (mTeamInfo == null)
    	{
    		Logger.logError("mTeamInfo == null");
    		return "";
    	}
    	
    	long teamID = mTeamInfo.mTeamID;
    	
        // The ID is the team number in lowercase hex, for example 255 becomes "ff";
        // IMSDKGroup.getGroupInfo turns it back into a number with Codec.hexToLong.
        return Long.toHexString(teamID);
    }

    public final int getMaxUserCount()
    {
    	if (mTeamInfo == null)
    	{
    		Logger.logError("mTeamInfo == null");
    		return 0;
    	}
    	
        // The stored count is narrowed to int with a plain cast.
        return (int)mTeamInfo.mMaxCount;
    }

    public final String getOwnerCustomUserID()
    {
    	if (mTeamInfo == null)
    	{
    		Logger.logError("mTeamInfo == null");
    		return "";
    	}
    	
    	// The owner is stored as a UID and mapped to a custom user ID through IMUsersMgr; an ID
    	// that fails the legality check yields "".
    	String result = IMUsersMgr.getInstance().getCustomUserIDByUID(mTeamInfo.mOwnerUID);
    	if (!IMParamJudge.isCustomUserIDLegal(result))
    	{
    		Logger.logError("!IMParamJudge.isCustomUserIDLegal(result) , result=" + result);
    		return "";
    	}
    	
        return result;
    }

    public final String getGroupName()
    {
        return mGroupName;
    }

    /**
     * Local only; nothing is sent until commitGroupInfo.
     */
    public final void setGroupName(String groupName)
    {
        this.mGroupName = groupName;
    }

    public final String getCustomGroupInfo()
    {
        return mCustomGroupInfo;
    }

    public final void setCustomGroupInfo(String extraInfo)
    {
        this.mCustomGroupInfo = extraInfo;
    }

    public final ArrayList<String> getMemberList()
    {
        if (mTeamInfo == null)
    	{
    		Logger.logError("mTeamInfo == null");
    		return new ArrayList();
    	}
    	
    	ArrayList result = mTeamInfo.getCustomUserIDsList();
    	
    	// An empty member list is expected before the group module is ready, so it is logged only
    	// once initialization is reported.
    	if (IMMyselfGroup.isInitialized() && result.size() == 0)
    	{
    		Logger.logError("IMMyselfGroup.isInitialized() && result.size() == 0");
    	}
    	
        return result;
    }
    
    /**
     * 主动发送请求，拉去群信息
     * @param listener
     */
    public final long requestUpdateGroupInfo(final IMMyself.OnActionListener listener)
    {
    	long timestamp = System.currentTimeMillis() / 1000;
    	
    	// Readiness is checked before the team ID, so an unbound object used before login reports
    	// "group module not initialized yet." rather than "IMSDK Error". Both failures are posted
    	// to the main handler, so the listener runs after this method has returned.
    	if (!IMPrivateMyself.getInstance().isGroupInfoInitedAndLogined())
    	{
    		if (listener != null)
    		{
    		    AppEnv.getMainHandler().post(new Runnable()
    		    {
    				@Override
    				public void run()
    				{
    					listener.onFailure("group module not initialized yet.");
    				}
    		    });
    		}
    		return timestamp;
    	}
    	
    	if (0 == mTeamID)
    	{
    		if (listener != null)
    		{
    		    AppEnv.getMainHandler().post(new Runnable()
    		    {
    				@Override
    				public void run()
    				{
    			    	listener.onFailure("IMSDK Error");
    				}
    		    });
    		}

    		Logger.logError("mTeamID == 0");
    		return timestamp;
    	}
    	
        // One command carrying only this group's team ID.
        GetTeamInfoCmd cmd = new GetTeamInfoCmd();
        cmd.addTeamId(mTeamID);
        cmd.commonFailedListener = new Command.OnCommonFailedListener()
        {
            @Override
            public void onCommonFailed(Command.FailureType type, long errCode, JSONObject jsonData)
            {
            	if (listener != null)
            	{
            		// SendFailed and NoRecv report the failure type's name. RecvError reports the
            		// server JSON, or "Error code:" plus errCode when there is none. Any other
            		// type is only logged and the listener is never called.
            		switch (type)
            		{
            		case SendFailed:
            		case NoRecv:
            			listener.onFailure(type.toString());
            			break;
            		case RecvError:
            			if (jsonData != null)
            			{
            				listener.onFailure(jsonData.toString());
            			}
            			else
            			{
            				listener.onFailure("Error code:" + errCode);
            			}
            			break;
            		default:
            			Logger.logError("onCommonFailed type=" + type);
            			break;
            		}
            	}
            }
        };
        cmd.recvEndListener = new Command.OnRecvEndListener()
        {
            @Override
            public void onRecvEnd(JSONObject jsonData)
            {
            	if (listener != null)
            	{
            		// The response body is not read here; success only means a reply arrived.
            		listener.onSuccess();
            	}
            }
        };
        cmd.send();
        
        // The timestamp is taken in seconds at entry and returned on every path, so it marks the
        // request, not its completion.
        return timestamp;
    }
    
    /**
     * 主动发送请求，拉去群成员
     * @param listener
     */
    public final long requestUpdateMemberList(final IMMyself.OnActionListener listener)
    {
    	long timestamp = System.currentTimeMillis() / 1000;
    	
    	if (!IMPrivateMyself.getInstance().isGroupInfoInitedAndLogined())
    	{
    		if (listener != null)
    		{
    		    AppEnv.getMainHandler().post(new Runnable()
    		    {
    				@Override
    				public void run()
    				{
    					listener.onFailure("group module not initialized yet.");
    				}
    		    });
    		}
    		return timestamp;
    	}

    	if (0 == mTeamID) 
    	{
    		if (listener != null)
    		{
    		    AppEnv.getMainHandler().post(new Runnable()
    		    {
    				@Override
    				public void run()
    				{
    			    	listener.onFailure("IMSDK Error");
    				}
    		    });
    		}

    	    Logger.logError("mTeamID=0");
    		return timestamp;
    	}
    	
    	GroupMemberSync sync = new GroupMemberSync();
    	// The sync and update tasks take the hex group ID text rather than the numeric team ID.
    	sync.groupIdText = getGroupID();

    	sync.failedListener = new BaseAction.OnActionFailedListener()
    	{
    		@Override
    		public void onActionFailed(String errorMsg)
    		{
    			if (listener != null)
    			{
    				listener.onFailure(errorMsg);    			
    			}
    		}
    	};

    	sync.actionDoneEndListener = new BaseAction.OnActionDoneEndListener()
    	{
    		@Override
    		public void onActionDoneEnd()
    		{
    			if (listener != null)
    			{
    				listener.onSuccess();
    			}
    		}
    	};

    	sync.start();
    	
        return timestamp;
    }
    
    /**
     * 主动请求修改群信息
     * @param listener
     */
    public final long commitGroupInfo(final IMMyself.OnActionListener listener)
    {
    	long timestamp = System.currentTimeMillis() / 1000;
    	
    	if (!IMPrivateMyself.getInstance().isGroupInfoInitedAndLogined())
    	{
    		if (listener != null)
    		{
    			AppEnv.getMainHandler().post(new Runnable()
    			{
    				@Override
    				public void run()
    				{
    					listener.onFailure("group module not initialized yet.");
    				}
    			});
    		}
    		return timestamp;
    	}

    	
    	if (0 == mTeamID) 
    	{
    		if (listener != null)
    		{
				AppEnv.getMainHandler().post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onFailure("IMSDK Error");
					}
				});
    		}
    		Logger.logError("mTeamID == 0");
    		return timestamp;
    	}
    	
		GroupInfoUpdate updateTask = new GroupInfoUpdate();
		updateTask.teamIdText = getGroupID();
		// The task sends the local name and extra info as they stand at this call, including edits
		// made through the setters.
		updateTask.teamName = mGroupName;
		updateTask.teamExInfo = mCustomGroupInfo;

		updateTask.failedListener = new BaseAction.OnActionFailedListener()
		{
			@Override
			public void onActionFailed(String errorMsg)
			{
				if (listener != null)
				{
					listener.onFailure(errorMsg);
				}
			}
		};

		updateTask.actionDoneEndListener = new BaseAction.OnActionDoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				if (listener != null)
				{
					listener.onSuccess();
				}
			}
		};

        updateTask.start();
        
        return timestamp;
    }
}
