package imsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The full-screen photo in the chat's photo popup (layout im_chat_image_popup, id imimg_image).
 */
public class IMChatImageView extends ImageView {

	public IMChatImageView(Context context) {
		super(context);
	}

	public IMChatImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
