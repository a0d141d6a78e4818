/*
 * Static validators for values passed into the SDK, each returning true or false. A failure
 * usually stores a reason in the shared static sLastError, which callers read through
 * getLastError. A true result leaves the earlier reason in place, so the reason only means
 * something right after a false result. Checks run in a fixed order, and the first one that fails
 * supplies the reason.
 */
package am.imsdk.model;

import am.imsdk.util.Codec;
import am.imsdk.util.Logger;

public final class IMParamJudge 
{
	
	private static String sLastError;
	public static String getLastError()
	{
		return sLastError;
	}
	public static void setLastError(String errorInfo)
	{
		sLastError = errorInfo;
	}
	
	
	
	/**
	 * Accepts 1 to 32 characters drawn from letters, digits, underscore, @ and dot, with no
	 * spaces. The literal "#CustomerService" is accepted before the character check, which its #
	 * would otherwise fail.
	 */
	public static boolean isCustomUserIDLegal(final String customUserID)
	{
		if(customUserID == null)
		{
			sLastError = "customUserID不能为null";
			return false;
		}
		
		if(customUserID instanceof String == false)
		{
			sLastError = "customUserID不是String类型";
			return false;
		}
		
		if(customUserID.length() == 0)
		{
			sLastError = "customUserID不能为空字符串";
			return false;
		}
		
		
		if(customUserID.contains(" ") == true)
		{
			sLastError = "customUserID不得包含空格";
			return false;
		}
		
		
		if(customUserID.equals("#CustomerService"))
		{
			return true;
		}
		
		
		if(customUserID.matches("^[a-zA-Z0-9_@.]+$") == false)
		{
			sLastError = "customUserID只能由字母、数字、下划线或@符组成";
			return false;
		}
		
		// The length is checked after the pattern, so a 33-character ID made of allowed characters
		// fails with the length reason.
		if(customUserID.length() > 32)
		{
			sLastError = "customUserID长度不得超过32";
			return false;
		}
		
		
		return true;
	}
	
	/**
	 * Same rules as isCustomUserIDLegal, without the "#CustomerService" exception.
	 */
	public static boolean isCustomerServiceIDLegal(final String customerServiceID)
	{
		if(customerServiceID == null)
		{
			sLastError = "customerServiceID不能为null";
			return false;
		}
		
		if(customerServiceID instanceof String == false)
		{
			sLastError = "customerServiceID不是String类型";
			return false;
		}
		
		if(customerServiceID.length() == 0)
		{
			sLastError = "customerServiceID不能为空字符串";
			return false;
		}
		
		
		if(customerServiceID.contains(" ") == true)
		{
			sLastError = "customerServiceID不得包含空格";
			return false;
		}
		
		
		if(customerServiceID.matches("^[a-zA-Z0-9_@.]+$") == false)
		{
			sLastError = "customerServiceID只能由字母、数字、下划线或@符组成";
			return false;
		}
		
		if(customerServiceID.length() > 32)
		{
			sLastError = "customerServiceID长度不得超过32";
			return false;
		}
		
		
		return true;
	}
	
	/**
	 * Null fails the instanceof test, so it is rejected with the not-a-String reason; an empty
	 * string passes, up to 40 characters.
	 */
	public static boolean isCustomUserInfoLegal(final String customUserInfo)
	{
		if(customUserInfo instanceof String == false)
		{
			sLastError = "customUserInfo不是String类型";
			return false;
		}
		
		if(customUserInfo.length() > 40)
		{
			sLastError = "customUserInfo长度不得超过40";
			return false;
		}
		
		
		return true;
	}
	
	/**
	 * Accepts any characters, from 1 to 32 of them.
	 */
	public static boolean isPasswordLegal(final String password)
	{
		if(password == null)
		{
			sLastError = "password不能为null";
			return false;
		}
		
		if(password instanceof String == false)
		{
			sLastError = "password不是String类型";
			return false;
		}
		
		if(password.length() > 32)
		{
			sLastError = "password长度不得超过32";
			return false;
		}
		
		if(password.length() == 0)
		{
			sLastError = "password不能为空字符串";
			return false;
		}
		
		
		return true;
	}
	
	/**
	 * Accepts 1 to 50000 characters.
	 */
	public static boolean isTextLegal(final String text)
	{
		if(text == null)
		{
			sLastError = "text不能为null";
			return false;
		}
		
		if(text instanceof String == false)
		{
			sLastError = "text不是String类型";
			return false;
		}
		
		if(text.length() == 0)
		{
			sLastError = "text不能为空字符串";
			return false;
		}
		
		if(text.length() > 50000)
		{
			sLastError = "text内容太长";
			return false;
		}
		
		
		return true;
	}
	
	/**
	 * Unlike isTextLegal, this allows the empty string and caps the length at 32.
	 */
	public static boolean isTextLengthLegal(final String text)
	{
		if(text == null)
		{
			sLastError = "text不能为null";
			return false;
		}
		
		if(text instanceof String == false)
		{
			sLastError = "text不是String类型";
			return false;
		}
		
		if(text.length() > 32)
		{
			sLastError = "text内容长度不能超过32";
			return false;
		}
		
		return true;
	}
	
	/**
	 * A null reason is only logged and leaves sLastError untouched; any other value of up to 32
	 * characters passes, the empty string included.
	 */
	public static boolean isReasonLegal(final String reason)
	{
		if(reason == null)
		{
			Logger.logError("reason == null");
			return false;
		}
		
		if(reason instanceof String == false)
		{
			sLastError = "reason不是String类型";
			return false;
		}
		
		if(reason.length() > 32)
		{
			sLastError = "reason内容长度不能超过32";
			return false;
		}
		
		
		return true;
	}
	
	/**
	 * Requires exactly 24 ASCII letters or digits.
	 */
	public static boolean isAppKeyLegal(final String appKey)
	{
		if(appKey == null)
		{
			sLastError = "appKey不能为null";
			return false;
		}
		
		if(appKey instanceof String == false)
		{
			sLastError = "appKey不是String类型";
			return false;
		}
		
		if(appKey.length() == 0)
		{
			sLastError = "appKey不能为空字符串";
			return false;
		}
		
		if(appKey.length() != 24)
		{
			sLastError = "非法appKey";
			return false;
		}
		
		if(appKey.matches("^[a-zA-Z0-9]+$") == false)
		{
			sLastError = "非法appKey";
			return false;
		}
		
		
		return true;
	}
	
	/**
	 * Accepts 1 to 60 characters of any kind.
	 */
	public static boolean isFileIDLegal(final String fileID)
	{
		if(fileID == null)
		{
			sLastError = "fileID不能为null";
			return false;
		}
		
		if(fileID instanceof String == false)
		{
			sLastError = "fileID不是String类型";
			return false;
		}
		
		if(fileID.length() > 60)
		{
			sLastError = "fileID长度不得超过60";
			return false;
		}
		
		if(fileID.length() == 0)
		{
			sLastError = "fileID不能为空字符串";
			return false;
		}
		
		
		return true;
	}
	
	/**
	 * Requires 1 to 12 characters whose value from Codec.hexToLong is positive, so "1a2b" passes
	 * as 6699.
	 */
	public static boolean isGroupIDLegal(final String groupID)
	{
		if(groupID == null)
		{
			sLastError = "groupID不能为null";
			return false;
		}
		
		if(groupID instanceof String == false)
		{
			sLastError = "groupID不是String类型";
			return false;
		}
		
		if(groupID.length() == 0)
		{
			sLastError = "groupID不能为空字符串";
			return false;
		}
		
		if(groupID.length() > 64)
		{
			sLastError = "非法groupID";
			return false;
		}
		
		if(groupID.length() > 12)
		{
			sLastError = "非法groupID";
			return false;
		}
		
		
		long teamID = Codec.hexToLong(groupID);
		if(teamID <= 0)
		{
			sLastError = "非法groupID";
			return false;
		}
		
		
		return true;
	}
	
	/**
	 * Accepts 1 to 32 characters of any kind.
	 */
	public static boolean isGroupNameLegal(final String groupName)
	{
		if(groupName == null)
		{
			sLastError = "groupName不能为null";
			return false;
		}
		
		if(groupName instanceof String == false)
		{
			sLastError = "groupName不是String类型";
			return false;
		}
		
		if(groupName.length() == 0)
		{
			sLastError = "groupName不能为空字符串";
			return false;
		}
		
		if(groupName.length() > 32)
		{
			sLastError = "groupName长度不能超过32";
			return false;
		}
		
		return true;
	}
	
	/**
	 * Only zero is refused; negative IDs pass.
	 */
	public static boolean isTeamIDLegal(final long teamID)
	{
		if(teamID == 0)
		{
			sLastError = "teamID不能为零";
			return false;
		}
		
		return true;
	}
}
