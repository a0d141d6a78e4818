package imsdk.data.customuserinfo;

import am.imsdk.facade.CustomUserInfoApi;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

/**
 * Static facade. Every call forwards to CustomUserInfoApi.
 */
public final class IMSDKCustomUserInfo
{

    /**
     * 添加一个监听器，监听用户个人资料改变.
     *
     * @param customUserID
     *            customUserID要远端同步用户信息的ID。
     * @param listener
     *            监听传入的监听器。
     */
    public static void addOnDataChangedListener(String customUserID, IMSDK.OnDataChangedListener listener)
    {
        // Listeners are added per customUserID but removed by listener alone.
        CustomUserInfoApi.addOnDataChangedListener(customUserID, listener);
    }
    
    /**
     * 删除这个用户的个人信息修改监听器
     *
     * @param listener 要删除的监听器
     */
    public static void removeOnDataChangedListener(IMSDK.OnDataChangedListener listener)
    {
        CustomUserInfoApi.removeOnDataChangedListener(listener);
    }

    /**
     * 根据自定义ID获取自定义信息
     * @param customUserID 自定义用户ID
     * @return 自定义信息
     */
    public static String get(String customUserID)
    {
        return CustomUserInfoApi.getCustomUserInfo(customUserID);
    }

    /**
     * 根据给定的customUserID向服务器发送详细资料请求
     *
     * @param customUserID 自定义用户ID
     * @param listener 请求结果的监听者
     */
    public static long request(String customUserID, IMMyself.OnActionListener listener)
    {
        return CustomUserInfoApi.requestCustomUserInfo(customUserID, listener);
    }

    /**
     * 获取最后一条报错信息.
     * @return 错误描述
     */
    public static String getLastError()
    {
    	// One last-error value shared by all calls in this class.
    	return CustomUserInfoApi.getLastError();
    }

}
