/*
 * Keeps one users list per process under file names made from the signed-in user's ID, using
 * directories "IFL" and "IMFriendsList"; resetInstance swaps in a fresh instance that reloads for
 * the current ID.
 */
package am.imsdk.model.userslist;

import am.imsdk.model.IMBaseUsersMgr;
import am.imsdk.model.IMPrivateMyself;

public class IMPrivateFriendsMgr extends IMBaseUsersMgr {
	private static volatile IMPrivateFriendsMgr sSingleton;
	
	public IMPrivateFriendsMgr() {
		mUID = IMPrivateMyself.getInstance().getUID();
		addDirectory("IFL");
		addDecryptedDirectory("IMFriendsList");
		if (0 != mUID) {
			readFromFile();
		}
	}
	
	@Override
	public boolean generateLocalFullPath() {
		if (0 == mUID) {
			return false;
		}
		// For example, UID 26 gives "1a" for the file and "26" for the decrypted copy.
		mLocalFileName = Long.toHexString(mUID);
		mDecryptedLocalFileName = "" + mUID;
		return true;
	}
	
	public static IMPrivateFriendsMgr getInstance() {
		if (null == sSingleton) {
			synchronized (IMPrivateFriendsMgr.class) {
				if (null == sSingleton) {
					sSingleton = new IMPrivateFriendsMgr();
				}
			}
		}
		
		return sSingleton;
	}
	
	public static void resetInstance() {
		synchronized (IMPrivateFriendsMgr.class) {
			sSingleton = new IMPrivateFriendsMgr();
		}
	}
}
