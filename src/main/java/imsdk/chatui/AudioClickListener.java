/*
 * Toggles voice-message playback for one chat row. Tapping the row the adapter records in
 * playingPosition stops the player and resets this row's speaker animation to frame 0. Tapping any
 * other row records it as playing, starts its animation, halts the animation of the row that was
 * playing and plays the message. The adapter's playingPosition and playingAnimation are shared by
 * all rows, and the completion callback sets them back to -1 and null.
 */
package imsdk.chatui;

import am.imsdk.model.IMAudioPlayer;
import am.imsdk.model.amim.IMUserMsg;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;

final class AudioClickListener implements View.OnClickListener {
	private final int position;
	private final AnimationDrawable drawable;
	private final IMUserMsg msg;
	private ChatHistoryAdapter adapter;
	AudioClickListener(ChatHistoryAdapter adapter, final int position, final AnimationDrawable drawable, final IMUserMsg msg)
	{
		this.adapter = adapter;
		this.position = position;
		this.drawable = drawable;
		this.msg = msg;
	}
	@Override
	public void onClick(View view) 
	{
		if(this.position==adapter.playingPosition)
   		{ //点击了正在播放语音的链舌,就结束播放
   			IMAudioPlayer.getInstance().stopPlaying();
   			if(drawable!= null&& drawable.isRunning())
   			{
   				drawable.stop(); 
   				drawable.selectDrawable(0); 
   				adapter.playingAnimation = null;
   			}
   			
   			// Reset even when the animation was not running, so the next tap on this row plays
   			// again.
   			adapter.playingPosition = -1;

   			return;
   		}
		
		adapter.playingPosition = this.position;
       // The new animation starts before the previous one is stopped and reset to its first frame;
       // playingAnimation then points to this row.
       drawable.start(); 
       if(null!=adapter.playingAnimation&& adapter.playingAnimation.isRunning())
       {
	       adapter.playingAnimation.stop();
	       adapter.playingAnimation.selectDrawable(0);////把当前播放的动画资源设置为范围内设置的id的第一张图片
       }
       
       adapter.playingAnimation = drawable;
       IMAudioPlayer.getInstance().play(msg, new MediaPlayer.OnCompletionListener()
       {
           @Override
           public void onCompletion(MediaPlayer mp) 
           {
				drawable.stop(); 
				drawable.selectDrawable(0);   //把当前播放的动画资源设置为范围内设置的id的第一张图片
				adapter.playingAnimation = null;

				adapter.playingPosition = -1;
           }
       	});
	}
	
}
