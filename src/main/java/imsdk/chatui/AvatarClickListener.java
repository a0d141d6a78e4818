/*
 * Forwards a tap on a message avatar to the adapter's avatarClickListener, when one is set,
 * passing the sender's custom user ID from the message.
 */
package imsdk.chatui;

import am.imsdk.model.amim.IMUserMsg;

import android.view.View;

final class AvatarClickListener implements View.OnClickListener {
	private final IMUserMsg msg;
	private ChatHistoryAdapter adapter;
	AvatarClickListener(ChatHistoryAdapter adapter, IMUserMsg msg)
	{
		this.adapter = adapter;
		this.msg = msg;
	}
	
	@Override
	public void onClick(View v) 
	{
		if(adapter.avatarClickListener != null)
		{
			adapter.avatarClickListener.onClick(v, msg.mFromCustomUserID);
		}
	}
}
