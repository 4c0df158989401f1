/*
 * Renders text as a QR code bitmap with ZXing, mapping each module of the BitMatrix to a
 * foreground or background color, and can paste a logo in the center scaled to one fifth of the
 * code's width. The two-color overload delegates to the color overload with black on white. Null
 * is returned for empty content, an encoding failure or a failed logo overlay.
 */
package com.cyvorio.rc.commons.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class QrCodes {

    /**
     * 黑白二维码
     */
    public static Bitmap createQrCodeBitmap(String content, int width,
                                            int height, Bitmap logo, String text) {
        return createQrCodeBitmap(content, width, height, logo, text, Color.BLACK, Color.WHITE);
    }

    /**
     * 自定义颜色二维码
     */
    public static Bitmap createQrCodeBitmap(String content, int width,
                                            int height, Bitmap logo, String text, int fColor, int bColor) {
        try {
            // 判断URL合法性
            if (content == null || "".equals(content) || content.length() < 1) {
                return null;
            }
            // Level L is the lowest error correction level; margin 0 lets the modules fill the
            // whole width and height, with no quiet zone added by the writer.
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            // 图像数据转换，使用了矩阵转换
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.ERROR_CORRECTION,
                    ErrorCorrectionLevel.L);
            hints.put(EncodeHintType.MARGIN, 0);
            BitMatrix bitMatrix = new QRCodeWriter()
                    .encode(content,
                            BarcodeFormat.QR_CODE,
                            width, height, hints);

            // Row-major buffer: pixel (x, y) sits at y * width + x. For example, with width 200
            // the pixel (3, 2) is index 403, which matches the stride passed to setPixels.
            int[] pixels = new int[width
                    * height];
            // 下面这里按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = fColor;
                    } else {
                        pixels[y * width + x] = bColor;
                    }
                }
            }
            // 生成二维码图片的格式，使用ARGB_8888
            Bitmap bitmap = null;
            bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);

            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            // The overlay returns a new bitmap, or null if drawing fails.
            if (logo != null) {
                bitmap = overlayLogo(bitmap, logo);
            }

            return bitmap;
        } catch (WriterException e) {
            ThrowableExtension.printStackTrace(e);
        }

        return null;

    }

    private static Bitmap overlayLogo(Bitmap bitmap, Bitmap logo) {
        if (bitmap == null) {
            return null;
        }

        if (logo == null) {
            return bitmap;
        }

        // 获取图片的宽高
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();

        if (srcWidth == 0 || srcHeight == 0) {
            return null;
        }

        if (logoWidth == 0 || logoHeight == 0) {
            return bitmap;
        }
        int imageNum = 5;
        // Scales the logo to one fifth of the code width: a 500-pixel code with a 50-pixel logo
        // gives 500 / 5 / 50 = 2.0, so the logo is drawn 100 pixels wide. The height uses the same
        // factor, which keeps the logo's aspect ratio.
        float scaleFactor = srcWidth * 1.0f / imageNum / logoWidth;
        Bitmap retBitmap = Bitmap.createBitmap(srcWidth, srcHeight,
                Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(retBitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);
            // Scaling about the center, then drawing the logo at its unscaled centered position,
            // keeps the scaled logo centered on the code.
            canvas.scale(scaleFactor, scaleFactor, srcWidth / 2,
                    srcHeight / 2);
            canvas.drawBitmap(logo, (srcWidth - logoWidth) / 2,
                    (srcHeight - logoHeight) / 2, null);
            canvas.save();
            canvas.restore();
        } catch (Exception e) {
            retBitmap = null;
            e.getStackTrace();
        }
        return retBitmap;
    }

}
