/*
 * Inflates the card layout into itself, and setData fills the title, body and QR code.
 * createShareImage and saveToGallery both go through drawCard, which renders the card at its
 * current on-screen size. The card must therefore be laid out before either is called, since
 * Bitmap.createBitmap rejects a zero width or height.
 */
package com.cyvorio.rc.ocr.composition.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvorio.rc.commons.helper.FileUtils;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.ocr.R;

/**
 * Share card of a composition: title, body and the app's QR code on white. The card is drawn into
 * a bitmap that is saved as the share image or put into the gallery.
 */
public class CompositionShareView extends LinearLayout {

    private TextView titleText;
    private TextView contentText;
    private ImageView qrImage;

    public CompositionShareView(Context context) {
        super(context);
        init();
    }

    public CompositionShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CompositionShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // Inflating with this view as the root attaches the layout's children to the card, which
        // is what lets the findViewById calls below find them.
        View.inflate(getContext(), R.layout.composition_share_view, this);
        titleText = (TextView) findViewById(R.id.tv_share_title);
        contentText = (TextView) findViewById(R.id.tv_share_content);
        qrImage = (ImageView) findViewById(R.id.iv_share_qr);
    }

    /**
     * Fills the card; without a QR bitmap the QR place stays empty.
     */
    public void setData(String title, String content, Bitmap qrBitmap) {
        titleText.setText(title);
        contentText.setText(content);
        // Passing a null bitmap clears the image.
        qrImage.setImageBitmap(qrBitmap);
    }

    /**
     * Draws the laid-out card and saves it; returns the saved file's path.
     */
    public String createShareImage() {
        return FileUtils.saveScreenshot(drawCard());
    }

    /**
     * Draws the laid-out card into the gallery and tells the user.
     */
    public void saveToGallery(Context context) {
        FileUtils.saveImageToGallery(context, drawCard());
        ToastUtils.showToast(context, "图片保存成功");
    }

    private Bitmap drawCard() {
        // The bitmap matches the view's current size, at 4 bytes per pixel; a 1080×1920 card takes
        // about 8.3 MB.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Draws the white background and every child at its laid-out position.
        draw(canvas);
        return bitmap;
    }
}
