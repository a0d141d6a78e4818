/*
 * Base for message managers: three raw maps split unsent, sent and received messages, plus the own
 * UID read once at construction.
 */
package am.imsdk.model.ambase;

import am.imsdk.model.IMPrivateMyself;

import java.util.HashMap;

public class IMBaseMsgsMgr 
{
	/**
	 * 未发送出去
	 */
	protected HashMap mMapBaseMsgsUnsent = new HashMap();
	
	/**
	 * 已发送出去
	 */
	protected HashMap mMapBaseMsgsSent = new HashMap();
	
	/**
	 * 已接收到的
	 */
	protected HashMap mMapBaseMsgsRecv = new HashMap();
	
	public long mUID = IMPrivateMyself.getInstance().getUID();
}
