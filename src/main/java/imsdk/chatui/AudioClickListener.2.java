package imsdk.chatui;

import am.imsdk.model.IMAudioPlayer;
import am.imsdk.model.amimteam.IMTeamMsg;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;

/**
 * Toggles audio playback for one row and keeps the owner's playingPosition and playingAnimation in
 * step with it.
 */
final class AudioClickListener implements View.OnClickListener
{
    private TeamChatAdapter owner;
    private final int position;
    private final AnimationDrawable drawable;
    private final IMTeamMsg msg;

    AudioClickListener(TeamChatAdapter adapter, int position, AnimationDrawable drawable, IMTeamMsg msg)
    {
        this.owner = adapter;
        this.position = position;
        this.drawable = drawable;
        this.msg = msg;
    }

    @Override
    public final void onClick(View view)
    {
        // Tapping the row that is already playing stops playback, resets its animation to frame 0
        // and sets playingPosition to -1.
        if (position == owner.playingPosition)
        {
            IMAudioPlayer.getInstance().stop();

            if (drawable != null && drawable.isRunning())
            {
                drawable.stop();
                drawable.selectDrawable(0);
                owner.playingAnimation = null;
            }

            owner.playingPosition = -1;
            return;
        }

        owner.playingPosition = position;
        drawable.start();

        // Stops the animation of the previously playing row, so only one row animates at a time.
        if (owner.playingAnimation != null && owner.playingAnimation.isRunning())
        {
            owner.playingAnimation.stop();
            owner.playingAnimation.selectDrawable(0);
        }

        owner.playingAnimation = null;
        owner.playingAnimation = drawable;

        // When playback ends, this row's animation is reset and playingPosition goes back to -1.
        IMAudioPlayer.getInstance().play(msg, new MediaPlayer.OnCompletionListener() {
            private final AnimationDrawable drawable;

            {
                // Keeps this row's drawable for the completion callback, which can run after the
                // owner's playingAnimation points elsewhere.
                drawable = AudioClickListener.this.drawable;
            }

            @Override
            public void onCompletion(MediaPlayer player) {
                drawable.stop();
                drawable.selectDrawable(0);
                owner.playingAnimation = null;
                owner.playingPosition = -1;
            }
        });
    }
}
