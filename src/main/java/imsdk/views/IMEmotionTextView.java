/*
 * Renders chat text that may contain emoticon codes. Both setters clear the view on null or empty
 * input; otherwise they try to load the emoticon definitions and, on success, pass the text to a
 * GifEmotionUtils created on first use for static or animated rendering. When the definitions
 * cannot be loaded, the raw content is shown unchanged.
 */
package imsdk.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import imsdk.emoticon.GifEmotionUtils;
import am.imsdk.emoticon.EmoticonManager;
import am.imsdk.emoticon.EmoticonStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class IMEmotionTextView extends TextView {

	private static final String FACE_XML = "face.xml";

	private Context mContext;

	/**
	 * Created on the constructing thread's looper and passed to the GIF renderer.
	 */
	private Handler mHandler = new Handler();
	
	// gif动态表情
	private GifEmotionUtils mGifEmotionUtils;

	public IMEmotionTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public IMEmotionTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public IMEmotionTextView(Context context) {
		super(context);
		mContext = context;
	}

	public void setStaticEmotionText(String content) {
		if (content == null || "".equals(content)) {
			this.setText("");
		} else {
			if (init(mContext)) {
				if (mGifEmotionUtils == null) {
					// Created on first use and then shared by both setters.
					mGifEmotionUtils = new GifEmotionUtils(10);
				}
				mGifEmotionUtils.setStaticText(this, content);
			} else {
				this.setText(content);
			}
		}
	}
	
	public void setGifEmotionText(String content) {
		if (content == null || "".equals(content)) {
			this.setText("");
		} else {
			if (init(mContext)) {
				if (mGifEmotionUtils == null) {
					mGifEmotionUtils = new GifEmotionUtils(10);
				}
				mGifEmotionUtils.setGifText(this, content, mHandler);
			} else {
				this.setText(content);
			}
		}
	}

	/**
	 * Returns true at once when EmoticonManager already holds definitions; otherwise parses
	 * face.xml from the emoticon storage directory. A missing file stores false under gifLoaded in
	 * private preferences and returns false, and a file that cannot be opened is printed and also
	 * yields false.
	 */
	private boolean init(Context ctx) {
		//首先判断是否加载过
	    if (EmoticonManager.isLoaded()) {
	      return true;
	    }

		File faceFile = new File(EmoticonStorage.getStorageDir(), FACE_XML);
		if (!faceFile.exists()) {
			ctx.getSharedPreferences("gifLoaded", Context.MODE_PRIVATE).edit().putBoolean("gifLoaded", false).commit();
			return false;
		} else {
			boolean isSuccess = false;
	        FileInputStream xml = null;
	        try
	        {
	            xml = new FileInputStream(faceFile);
	            EmoticonManager.parseEmoticonXml(xml);

	            isSuccess = true;
	        }
	        catch (FileNotFoundException e)
	        {
	            e.printStackTrace();
	        }
	        finally
	        {
	            // The stream is closed whether or not parsing finished, and a close error is only
	            // printed without changing the result.
	            if (xml != null)
	            {
	                try
	                {
	                    xml.close();
	                }
	                catch (IOException e)
	                {
	                    e.printStackTrace();
	                }
	            }
	        }

	        return isSuccess;
		}
	}
}
