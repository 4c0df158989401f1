/*
 * Inflates a share layout into this RelativeLayout and shows two caller-supplied bitmaps in its
 * two image views. Both shorter constructors chain to the three-argument one, so inflation and
 * lookup happen once per instance.
 */
package com.cyvorio.rc.ocr.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvorio.rc.ocr.R;

public class OcrResultShareView extends RelativeLayout {

    private ImageView contentImageView;

    private ImageView qrCodeImageView;

    public OcrResultShareView(Context context) {
        this(context, null);
    }

    public OcrResultShareView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OcrResultShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_ocr_result_share_layout, this);
        contentImageView = (ImageView) findViewById(R.id.id_content_iv);
        qrCodeImageView = (ImageView) findViewById(R.id.id_qr_code);
    }

    /**
     * Relies on both lookups in initView having found their views.
     */
    public void setBitmaps(Bitmap bitmap, Bitmap qrBitmap) {
        contentImageView.setImageBitmap(bitmap);
        qrCodeImageView.setImageBitmap(qrBitmap);
    }
}
