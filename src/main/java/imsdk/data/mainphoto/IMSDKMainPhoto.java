/*
 * Holds only a callback type for a main-photo request and no state or methods.
 */
package imsdk.data.mainphoto;

import android.graphics.Bitmap;

/**
 * 用户主图（头像）相关的公开类型
 *
 */
public final class IMSDKMainPhoto
{
    /**
     * 请求主图的回调：成功时给出图片和原始数据，下载过程中给出进度
     */
    public static interface OnBitmapRequestProgressListener
    {
        /**
         * data holds the raw bytes behind bitmap.
         */
        public void onSuccess(Bitmap bitmap, byte[] data);

        public void onProgress(double progress);

        public void onFailure(String error);
    }
}
