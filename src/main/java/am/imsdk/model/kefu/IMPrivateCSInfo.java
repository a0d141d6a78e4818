/*
 * Holds one customer service account's details as a JSON-backed model whose file names come from
 * the uid, so setUID must run before any read or save. String getters and setters store "" in
 * place of null or empty values. getCustomerServiceInfo creates a public IMCustomerServiceInfo
 * lazily and keeps it only weakly. While that object's constructor runs, this record is exposed
 * through sCreatingCSInfo.
 */
package am.imsdk.model.kefu;

import app.jsonstore.JsonFileModel;
import am.imsdk.util.Logger;

import imsdk.data.customerservice.IMSDKCustomerService;

import java.lang.ref.WeakReference;

public final class IMPrivateCSInfo extends JsonFileModel
{
	private long mUID;

	private String mCustomUserID;

	private String mNickName;

	private String mTelephone;

	private String mMainPhotoID;

	private String mEmail;

	private long mVersion;

	/**
	 * Held weakly so the public object can be collected once callers drop it; the next call then
	 * builds a new one.
	 */
	private WeakReference mCustomerServiceInfoReference;

	public IMPrivateCSInfo()
	{
		addDecryptedDirectory("IMPrivateCustomerServiceInfo");
		addDirectory("IPCSI");
	}

	@Override
	public final boolean generateLocalFullPath()
	{
		// Without a uid there is no file name; e.g. uid 255 gives decrypted name "255" and local
		// name "ff".
		if (mUID == 0)
		{
			return false;
		}

		mDecryptedLocalFileName = mUID + "";
		mLocalFileName = Long.toHexString(mUID);

		return true;
	}

	/**
	 * 正在创建的IMPrivateCSInfo对象
	 */
	private static IMPrivateCSInfo sCreatingCSInfo;
	
	public static IMPrivateCSInfo getCreatingCSInfo()
	{
		return sCreatingCSInfo;
	}

	public final IMSDKCustomerService.IMCustomerServiceInfo getCustomerServiceInfo()
	{
		if (mCustomerServiceInfoReference == null || mCustomerServiceInfoReference.get() == null)
		{
			
			// Set only around the constructor call so code it runs can reach this record through
			// getCreatingCSInfo; outside that window the getter returns null.
			sCreatingCSInfo = this;
			IMSDKCustomerService.IMCustomerServiceInfo newCSInfo = new IMSDKCustomerService.IMCustomerServiceInfo();
			sCreatingCSInfo = null;
			
			mCustomerServiceInfoReference = new WeakReference(newCSInfo);

			// newCSInfo is still strongly held here, so get() cannot return null yet.
			return (IMSDKCustomerService.IMCustomerServiceInfo) mCustomerServiceInfoReference.get();
		}

		return (IMSDKCustomerService.IMCustomerServiceInfo) mCustomerServiceInfoReference.get();
	}

	public final long getUID()
	{
		// Any uid that is not positive is reported as 0, which callers treat as invalid.
		if (mUID <= 0)
		{
			Logger.logError("mUID <= 0");
			return 0;
		}

		return mUID;
	}

	public final void setUID(long value)
	{
		mUID = value;
	}

	public final String getCustomUserID()
	{
		// The "" is stored back into the field, not just returned.
		if (mCustomUserID == null || mCustomUserID.length() == 0)
		{
			mCustomUserID = "";
		}

		return mCustomUserID;
	}

	public final void setCustomUserID(String value)
	{
		mCustomUserID = value;

		if (mCustomUserID == null || mCustomUserID.length() == 0)
		{
			mCustomUserID = "";
		}
	}

	public final String getNickName()
	{
		if (mNickName == null || mNickName.length() == 0)
		{
			mNickName = "";
		}

		return mNickName;
	}

	public final void setNickName(String value)
	{
		mNickName = value;

		if (mNickName == null || mNickName.length() == 0)
		{
			mNickName = "";
		}
	}

	public final void setTelephone(String value)
	{
		mTelephone = value;

		if (mTelephone == null || mTelephone.length() == 0)
		{
			mTelephone = "";
		}
	}

	private String getTelephone()
	{
		if (mTelephone == null || mTelephone.length() == 0)
		{
			mTelephone = "";
		}

		return mTelephone;
	}

	public final void setMainPhotoID(String value)
	{
		mMainPhotoID = value;

		if (mMainPhotoID == null || mMainPhotoID.length() == 0)
		{
			mMainPhotoID = "";
		}
	}

	private String getMainPhotoID()
	{
		if (mMainPhotoID == null || mMainPhotoID.length() == 0)
		{
			mMainPhotoID = "";
		}

		return mMainPhotoID;
	}

	public final String getEmail()
	{
		if (mEmail == null || mEmail.length() == 0)
		{
			mEmail = "";
		}

		return mEmail;
	}

	public final void setEmail(String value)
	{
		mEmail = value;

		if (mEmail == null || mEmail.length() == 0)
		{
			mEmail = "";
		}
	}

	public final long getVersion()
	{
		return mVersion;
	}

	public final void setVersion(long value)
	{
		mVersion = value;
	}
}
