/*
 * Static front end over the shared nearby-users store. update() and nextPage() pass a listener to
 * AroundUsersHelper to reload the list or extend it. The read methods query the
 * IMPrivateAroundUsers singleton for the resulting custom user IDs and paging state. Reads show
 * whatever the latest load has stored there, so results change as loads complete.
 */
package imsdk.data.around;

import am.imsdk.facade.AroundUsersHelper;
import am.imsdk.model.IMPrivateAroundUsers;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.Logger;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public final class IMMyselfAround
{
	/**
	 * Paging progress of the nearby-user loader; getValue gives each constant's fixed integer
	 * code, from 0 to 3.
	 */
	public static enum State
	{
		Normal(0),// 未开始
		Updating(1),// 刷新开始
		Paging(2),// 分页请求开始
		ReachEnd(3);// 请求到尾端

		private final int value;

		State(int value)
		{
			this.value = value;
		}

		public final int getValue()
		{
			return value;
		}
	}

	/**
	 * 获取请求状态
	 * 
	 * @return 状态
	 */
	public static State getState()
	{
		return IMPrivateAroundUsers.getInstance().mState;
	}

	public static interface OnAroundActionListener
	{
		/**
		 * 处理成功回调
		 * 
		 * @param customUserIDList
		 *            用户ID列表
		 */
		public void onSuccess(ArrayList customUserIDList);

		/**
		 * 处理失败回调
		 * 
		 * @param error
		 *            详细信息
		 */
		public void onFailure(String error);
	}

	/**
	 * 重新拉取附近的用户
	 * 
	 * @param listener
	 *            拉取监听者
	 */
	public static void update(OnAroundActionListener listener)
	{
		AroundUsersHelper.loadAroundUsers(listener);
	}

	/**
	 * 拉取下一页的附近用户
	 * 
	 * @param listener
	 *            拉取监听者
	 */
	public static void nextPage(OnAroundActionListener listener)
	{
		AroundUsersHelper.loadMoreAroundUsers(listener);
	}

	/**
	 * 获取有效附近用户信息列表
	 * 
	 * @return 用户ID列表
	 */
	public static ArrayList getAllUsers()
	{
		return IMPrivateAroundUsers.getInstance().getCustomUserIDsList();
	}

	/**
	 * 附近的用户数量
	 * 
	 * @return 返回有效的数量
	 */
	public static int getUsersCount()
	{
		return IMPrivateAroundUsers.getInstance().getCustomUserIDsList().size();
	}

	/**
	 * 获取用户信息
	 * 
	 * @param index
	 *            序号
	 * @return 用户ID
	 */
	public static String getUser(int index)
	{
		ArrayList aroundUsersAll = IMPrivateAroundUsers.getInstance().getCustomUserIDsList();

		// An out-of-range index, such as 5 on a three-entry list, returns "" instead of throwing.
		if (index >= 0 && index < aroundUsersAll.size())
		{
			return (String) aroundUsersAll.get(index);
		}

		return "";
	}

	/**
	 * 获取所有用户的位置列表
	 * 
	 * @return 位置列表
	 */
	public static ArrayList getAllUserLocations()
	{
		ArrayList aroundUsers = getAllUsers();
		ArrayList userLocationList = new ArrayList();
		
		for (String customUserID : (ArrayList<String>)aroundUsers)
		{
			IMPrivateUserInfo userInfo =  IMUsersMgr.getInstance().getUserInfoByCustomUserID(customUserID);
			// Users with no cached info are skipped, so the result can be shorter than
			// getAllUsers() and positions in the two lists need not line up.
			if (userInfo == null)
			{
				Logger.logError("userInfo == null");
				continue;
			}
			
			userLocationList.add(userInfo.getUserLocation());
		}
		
		return userLocationList;
	}
}
