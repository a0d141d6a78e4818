package imsdk.data.nickname;

import am.imsdk.facade.NicknameApi;

/**
 * Static facade. Every call forwards to NicknameApi.
 */
public final class IMSDKNickname
{
    /**
     * 获得一个用户的昵称
     *
     * @param customUserID 用户的客户端自定义ID
     * @return 用户的昵称，未知时为null
     */
    public static String get(String customUserID)
    {
        return NicknameApi.getNickname(customUserID);
    }
}
