/*
 * History of custom messages with one contact. It uses the same UID and contact folders as the
 * chat history but its own file names, so both histories of a contact sit side by side.
 */
package am.imsdk.model.im;

import am.imsdk.util.Codec;
import am.imsdk.util.Logger;

/**
 * 自定义消息历史信息记录
 *
 */
public final class IMUserCustomMsgHistory extends IMUserMsgHistory
{
	@Override
	public boolean generateLocalFullPath()
	{
		if (mUID == 0)
		{
			return false;
		}
		
		if (mOppositeCustomUserID.length() == 0)
		{
			Logger.logError("mOppositeCustomUserID.length() == 0");
			return false;
		}
		
		setDirectory(Long.toHexString(mUID), 1);
		setDecryptedDirectory(Long.toString(mUID), 1);
		setDirectory(Codec.encode(mOppositeCustomUserID), 2);
		setDecryptedDirectory(mOppositeCustomUserID, 2);
		mLocalFileName = "IUCUMH";
		mDecryptedLocalFileName = "IMUserCustomMsgHistory";
		
		return true;
	}
}
