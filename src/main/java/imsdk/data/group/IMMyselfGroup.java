package imsdk.data.group;

import am.imsdk.facade.GroupApi;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;

import java.util.ArrayList;

/**
 * Team 群组
 */
public final class IMMyselfGroup
{
    /**
     * Event callbacks for groups. groupID values are in the string form used by
     * IMGroupInfo.getGroupID.
     */
    public static interface OnGroupEventsListener
    {
        public void onInitialized();

        /**
         * 群组被删除的通知.
         * @param groupID 群组ID
         */
        public void onGroupDeletedByUser(String groupID, String fromCustomUserID, long serverSendTime);

        public void onGroupNameUpdated(String groupName, String groupID, long serverSendTime);

        public void onCustomGroupInfoUpdated(String customGroupInfo, String groupID, long serverSendTime);

        public void onGroupMemberUpdated(ArrayList customUserIDList, String groupID, long serverSendTime);

        public void onAddedToGroup(String groupID, long serverSendTime);

        public void onRemovedFromGroup(String groupID, String fromCustomUserID, long serverSendTime);
    }

    public static interface OnGroupMessageListener
    {
        public void onReceiveText(String content, String groupID, String fromCustomUserID, long serverSendTime);

        public void onReceiveCustomMessage(String content, String groupID, String fromCustomUserID, long serverSendTime);

        /**
         * Announces a bitmap by ID. The image itself arrives later through onReceiveBitmap, with
         * progress reported in between, all keyed by tag.
         */
        public void onReceiveBitmapMessage(String groupID, String fromCustomUserID, String bitmapID, long tag);

        public void onReceiveBitmap(Bitmap bitmap, String groupID, String fromCustomUserID, long tag);

        public void onReceiveBitmapProgress(double progress, String groupID, String fromCustomUserID, long tag);
    }

    /**
     * One listener for group operations. tag lets the caller match a callback to the call that
     * caused it.
     */
    public static interface OnGroupActionsListener
    {
    	public void onActionSuccess(String actionType, long tag);
    	
    	public void onActionFailure(String actionType, String errString, long tag);
    }
    
    /**
     * 群模块是否已经初始化完成
     * @return true为已经初始化完成，false未完成
     */
    public static boolean isInitialized()
    {
        return GroupApi.isGroupModuleReady();
    }

    /**
     * 一旦模块初始化完成后调用，传输一个回调监听器
     * @param listener 监听器对象
     */
    public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
    {
        GroupApi.setInitializedListener(listener);
    }

    /**
     * 注册一个监听器，监听群事件
     * @param listener 群事件监听器
     */
    public static void setOnGroupEventsListener(OnGroupEventsListener listener)
    {
        GroupApi.setEventsListener(listener);
    }

    /**
     * 群组执行操作的监听器
     * @param listener
     */
    public static void setOnGroupActionsListener(OnGroupActionsListener listener)
    {
        GroupApi.setActionsListener(listener);
    }

    /**
     * 注册一个监听器，监听群消息
     * @param listener 消息监听者
     */
    public static void setOnGroupMessageListener(OnGroupMessageListener listener)
    {
        GroupApi.setMessageListener(listener);
    }

    /**
     * 获取自己加入的群的ID列表
     * @return 群ID列表
     */
    public static ArrayList getMyGroupsList()
    {
        // Returns group IDs, not IMGroupInfo objects. Use IMSDKGroup.getGroupInfo to resolve them.
        return GroupApi.getGroupIDList();
    }

    /**
     * 获取自己创建的群的ID列表
     * @return 群ID列表
     */
    public static ArrayList getMyOwnGroupIDList()
    {
    	return GroupApi.getOwnGroupIDList();
    }

    /**
     * 查询群组是否在我的群组列表中.
     * @return 返回是否存在
     */
    public static boolean isGroupInMyList(String groupID)
    {
    	// Checks membership only. It does not check ownership, see isMyOwnGroup.
    	return GroupApi.isJoinedGroup(groupID);
    }
    
    public static boolean isMyOwnGroup(String groupID)
    {
    	return GroupApi.isOwnGroup(groupID);
    }
    
    /**
     * 创建一个群组
     * @param groupName 群名称
     * @param listener 创建结果的监听
     * @return 发送时间（本次操作的时间戳）
     */
    public static long createGroup(String groupName, IMMyself.OnActionResultListener listener)
    {
    	// Takes a result listener, unlike the other group actions, which take a plain action
    	// listener.
    	return GroupApi.createGroup(groupName, listener);
    }
    
    /**
     * 删除群组，需要群主操作
     * @param groupID 群组ID
     * @param listener 删除结果的监听
     * @return 发送时间（本次操作的时间戳）
     */
    public static long deleteGroup(String groupID, IMMyself.OnActionListener listener)
    {
    	// Deleting forwards to GroupApi.dismissGroup.
    	return GroupApi.dismissGroup(groupID, listener);
    }
    
    /**
     * 将CustomUserID添加到群
     * @param groupID 群ID
     * @param customUserID 自定义用户ID
     * @param listener 添加的监听者
     * @return 发送时间（本次操作的时间戳）
     */
    public static long addMemeber(String groupID, String customUserID, IMMyself.OnActionListener listener)
    {
    	// Public method name. Renaming it breaks existing callers.
    	return GroupApi.addMemberToGroup(customUserID, groupID, listener);
    }
    
    /**
     * 将CustomUserID删除
     * @param groupID 群ID
     * @param customUserID 自定义用户ID
     * @param listener 删除的监听者
     * @return 发送时间（本次操作的时间戳）
     */
    public static long removeMember(String groupID, String customUserID, IMMyself.OnActionListener listener)
    {
    	return GroupApi.removeMemberFromGroup(customUserID, groupID, listener);
    }

    /**
     *  在群中发送文字消息
     * @param groupID 群组ID
     * @param content 内容
     * @param listener 发送的监听器
     * @return 发送时间（本次操作的时间戳）
     */
    public static long sendText(String groupID, String content, IMMyself.OnActionListener listener)
    {
    	return GroupApi.sendTextToGroup(content, groupID, listener);
    }

    /**
     * 开始录音
     * @param groupID 群组ID
     * @return 是否可以成功录音以及发送录音
     */
    public static boolean startRecording(String groupID)
    {
        // The return value is whatever startRecordingToGroup gives. stopRecording takes no group ID,
        // so it finishes the recording for the group passed here.
        return GroupApi.startRecordingToGroup(groupID);
    }

    /**
     * 结束录音
     * @param isCancel 是否取消
     * @param timeoutSeconds 超时时长
     * @param listener 录音发送监听者
     * @return 发送时间（本次操作的时间戳）
     */
    public static long stopRecording(boolean isCancel, long timeoutSeconds, IMMyself.OnActionListener listener)
    {
    	// isCancel discards the recording instead of sending it.
    	return GroupApi.sendAudioToGroup(!isCancel, timeoutSeconds, listener);
    }

    /**
     * 在群中发送图片消息
     * @param bitmap 发送的图片
     * @param groupID 群组ID
     * @param timeoutSeconds 超时时长
     * @param listener 图片发送的监听者
     * @return 发送时间（本次操作的时间戳）
     */
    public static long sendBitmap(Bitmap bitmap, String groupID, long timeoutSeconds, IMMyself.OnActionProgressListener listener)
    {
    	return GroupApi.sendBitmapToGroup(bitmap, groupID, timeoutSeconds, listener);
    }

    /**
     * 请求退出该组
     * @param groupID 组的ID
     * @param listener 退群的监听
     * @return 发送时间（本次操作的时间戳）
     */
    public static long quitGroup(String groupID, IMMyself.OnActionListener listener)
    {
    	return GroupApi.quitGroup(groupID, listener);
    }
    
    /**
     * 获取最后一条错误描述.
     * @return 错误描述
     */
    public static String getLastError()
    {
        // Shared last-error text for the group calls.
        return GroupApi.getLastError();
    }

}
