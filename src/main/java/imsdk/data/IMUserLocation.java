package imsdk.data;

import am.imsdk.model.userinfo.IMPrivateUserInfo;

/**
 * A user's location. Instances are built inside the user info; the constructor takes its UID
 * from IMPrivateUserInfo's "creating" slot, not from an argument.
 */
public final class IMUserLocation
{
    /**
     * 用户UID,内部使用
     */
    private long mUID;

    /**
     * 构造函数（内部使用，外部不要调用）
     */
    public IMUserLocation()
    {
    	mUID = IMPrivateUserInfo.sCreatingLocationUID;
    }
}
