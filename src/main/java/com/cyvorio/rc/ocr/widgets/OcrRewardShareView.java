/*
 * Inflates the reward share layout as children of this RelativeLayout, then sets two bitmaps
 * supplied by the caller on the two image views it looks up. Every constructor ends in the
 * three-argument one, which inflates once.
 */
package com.cyvorio.rc.ocr.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvorio.rc.ocr.R;

public class OcrRewardShareView extends RelativeLayout {

    private ImageView contentImageView;
    private ImageView qrCodeImageView;

    public OcrRewardShareView(Context context) {
        this(context, null);
    }

    public OcrRewardShareView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OcrRewardShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.ocr_reward_share_layout, this);
        contentImageView = (ImageView) findViewById(R.id.id_content_iv);
        qrCodeImageView = (ImageView) findViewById(R.id.id_qr_iv);
    }

    /**
     * Sets the first bitmap on the content view and the second on the other; both views come from
     * initView.
     */
    public void setBitmaps(Bitmap contentBmp, Bitmap qrCodeBmp) {
        contentImageView.setImageBitmap(contentBmp);
        qrCodeImageView.setImageBitmap(qrCodeBmp);
    }
}
