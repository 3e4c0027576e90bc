/*
 * Callback interface with one public, no-argument, void method.
 */
package cn.fennenia.iot.handler;

public interface OnZoomImageViewFinish {
    
    /**
     * ZoomImageView退出activity
     */
    public void onFinishActivity();
}
