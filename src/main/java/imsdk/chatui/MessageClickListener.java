/*
 * Forwards a click on a team message's avatar to the adapter's avatar listener with the sender's
 * custom user ID, and does nothing while that listener is null.
 */
package imsdk.chatui;

import am.imsdk.model.amimteam.IMTeamMsg;

import android.view.View;

final class MessageClickListener implements View.OnClickListener
{
    private TeamChatAdapter owner;
    private final IMTeamMsg msg;

    MessageClickListener(TeamChatAdapter adapter, IMTeamMsg msg)
    {
        this.owner = adapter;
        this.msg = msg;
    }


    @Override
    public final void onClick(View view) {
      if (owner.avatarClickListener != null) {
        owner.avatarClickListener.onClick(view, msg.mFromCustomUserID);
      }
    }
}
