/*
 * Keeps one users list per process, saved under file names made from the signed-in user's ID, with
 * directories "IB" and "IMBlacklist" added to the base manager.
 */
package am.imsdk.model.userslist;

import am.imsdk.model.IMBaseUsersMgr;
import am.imsdk.model.IMPrivateMyself;

public final class IMPrivateBlacklistMgr extends IMBaseUsersMgr {
	private static volatile IMPrivateBlacklistMgr sSingleton;
	
	public IMPrivateBlacklistMgr() {
		mUID = IMPrivateMyself.getInstance().getUID();
		addDirectory("IB");
		addDecryptedDirectory("IMBlacklist");
		// A UID of 0 reads nothing, and generateLocalFullPath then also returns false.
		if (0 != mUID) {
			readFromFile();
		}
	}
	
	@Override
	public final boolean generateLocalFullPath() {
		if (0 == mUID) {
			return false;
		}
		// For example, UID 255 gives file name "ff" and decrypted name "255".
		mLocalFileName = Long.toHexString(mUID);
		mDecryptedLocalFileName = "" + mUID;
		return true;
	}

	public static IMPrivateBlacklistMgr getInstance() {
		if (null == sSingleton) {
			synchronized (IMPrivateBlacklistMgr.class) {
				if (null == sSingleton) {
					sSingleton = new IMPrivateBlacklistMgr();
				}
			}
		}
		
		return sSingleton;
	}
	
	public static void resetInstance() {
		synchronized (IMPrivateBlacklistMgr.class) {
			sSingleton = new IMPrivateBlacklistMgr();
		}
	}
}
