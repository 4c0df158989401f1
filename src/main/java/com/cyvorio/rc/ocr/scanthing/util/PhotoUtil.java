/*
 * Photo helpers for display and storage. The ImageLoader calls show local files, plain or with
 * rounded corners through RoundedImageDisplayer, and use a shared placeholder. compressImage
 * re-encodes a photo whose JPEG is over the size threshold as a rotated, downscaled JPEG in the
 * PhotoCheck folder. It uses readExifRotation for the angle and newNumberedImageFile for the
 * output path. Other methods write byte arrays into numbered files in that folder and wipe it.
 * cachedCompressSize is static state shared by all calls.
 */
package com.cyvorio.rc.ocr.scanthing.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.DimenUtils;
import com.solsabex.framework.utils.ImageLoader;
import com.cyvorio.rc.ocr.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class PhotoUtil {


    /**
     * placeholder的资源id
     */
    public static final int placeholderResId = R.drawable.photo_no;

    public static void loadScaledImage(String filePath, int radius, final ImageView imageView) {
        ImageLoader.getInstance().display("file://" + filePath,
                new RoundedImageDisplayer(imageView,
                        DimenUtils.dpToPx(radius)),
                placeholderResId);
    }

    public static void loadImage(String filePath, final ImageView imageView) {
        ImageLoader.getInstance().display("file://" + filePath, imageView, placeholderResId);
    }

    /**
     * 压缩阈值(KB)，首次压缩时从配置读取
     */
    public static int cachedCompressSize = 0;

    /**
     * @param filePath  原路径
     * @param maxWidth  最大宽度
     * @param maxHeight 最大高度
     * @return 压缩后新文件的路径
     */
    public static String compressImage(String filePath, int maxWidth, int maxHeight) {

        // The rotation is read before decoding and is used twice: as the name prefix of the output
        // file, and as a matrix rotation only when the image is over the threshold.
        int photoRotation = readExifRotation(filePath);

        Bitmap bitmap = null;
        int compressRate = 100;
        try {
            int compressSize = 0;
            // decodeFile returns null on an unreadable file; the original path is returned, as the
            // callers' own catch blocks do, so the upload of that file reports the failure.
            bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap == null) {
                return filePath;
            }
            // Zero means not loaded yet, so the preference (default 300 KB) is read once and then
            // reused; a stored value of 0 would be read again on every call.
            if (cachedCompressSize == 0) {
                compressSize = AppPrefs.getInt("pic_compress_size", 300);
                cachedCompressSize = compressSize;
            } else {
                compressSize = cachedCompressSize;
            }

            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            // Encoding at quality 100 into memory only measures the size; for example, 1,500,000
            // bytes / 1024 = 1464 KB, which is over 300, so the rescale branch runs.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                    byteOutputStream);
            int byteCount = byteOutputStream.toByteArray().length / 1024;
            if (byteCount > compressSize) {
                //压缩尺寸
                Double pxPerUnit = maxWidth * 1.0
                        / bitmap.getWidth();
                //处理旋转角度
                Matrix matrix = new Matrix();
                // Rotate first, then scale both axes by maxWidth / width: a 4000 px wide photo
                // with maxWidth 1080 gets 0.27 on both axes, and maxHeight plays no part. A bitmap
                // narrower than maxWidth gets a factor above 1.
                matrix.postRotate(photoRotation);
                matrix.postScale(pxPerUnit.floatValue(),
                        pxPerUnit.floatValue());
                // This returns a new filtered bitmap, and the decoded one is no longer referenced
                // here.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                //压缩质量
                compressRate = 80;
            }
        } catch (OutOfMemoryError oom) {
            ThrowableExtension.printStackTrace(oom);
            // Out of memory returns an empty string, not the original path, so callers must handle
            // "".
            return "";
        }
        // Written to a new file named after the rotation, never over the source photo.
        File photoFile = newNumberedImageFile(photoRotation);
        FileOutputStream stream = null;
        // Stays false unless compress reports success and no exception follows.
        boolean written = false;
        try {
            stream = new FileOutputStream(photoFile.getAbsolutePath());
            // Quality 80 if rescaled, otherwise 100.
            written = bitmap.compress(Bitmap.CompressFormat.JPEG, compressRate, stream);
            stream.flush();
        } catch (Throwable e) {
            // 写入失败时返回原路径
            ThrowableExtension.printStackTrace(e);
            written = false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable e) {
                    // 忽略关闭异常
                }
            }
        }
        // bitmap is non-null here, since the null case returned early; it is recycled once its
        // JPEG has been written or the write has failed.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        // On failure the partial output is removed and the original path is returned, so the
        // caller still has a usable file.
        if (!written) {
            photoFile.delete();
            return filePath;
        }
        // The new file is returned only when writing succeeded.
        return photoFile.getAbsolutePath();

    }

    /**
     * The name is "<any>_img_<millis>_<nnnn>.jpg"; for example, rotation 90 gives
     * "90_img_<millis>_0042.jpg". The random part is 0..999 padded to four digits, so its first
     * digit is always 0.
     */
    private static File newNumberedImageFile(int any) {
        long imageNumber = System.currentTimeMillis();
        StringBuilder builder = new StringBuilder("" + any)
                .append("_img_").append(imageNumber).append("_")
                .append(new DecimalFormat("0000").format((int) (Math.random() * 1000)))
                .append(".jpg");
        File photoFile = new File(getPhotoDir(), builder.toString());
        return photoFile;
    }

    /**
     * The name depends only on the millisecond, so two calls in the same millisecond return the
     * same File.
     */
    public static File newTimestampImageFile() {
        long imageNumber = System.currentTimeMillis();
        StringBuilder builder = new StringBuilder().append("img_")
                .append(imageNumber).append(".jpg");
        File photoFile = new File(getPhotoDir(), builder.toString());
        return photoFile;
    }


    @NonNull
    protected static String getPhotoDir() {
        final File imgDir = StorageUtil.getImageDir();
        File photoDir = StorageUtil.getOrCreateDir(imgDir, "PhotoCheck");
        return photoDir.toString();
    }

    /**
     * index becomes the file-name prefix; the method returns null if writing throws IOException,
     * in which case a partly written file can remain.
     */
    public static File saveBytesToFile(byte[] bytes, int index) {
        File imgFile = newNumberedImageFile(index);
        if (null != imgFile) {
            // A new random name rarely exists already, but if it does the old file is removed
            // before writing.
            if (imgFile.exists()) {
                imgFile.delete();
            }
            byte[] buffer = new byte[1024];
            BufferedInputStream bin = null;
            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(imgFile));
                bin = new BufferedInputStream(new ByteArrayInputStream(bytes));
                int len;
                // Copies in 1 KB chunks until the in-memory stream reports -1 at the end of bytes.
                while ((len = bin.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
                return null;
            } finally {
                // Closes input before output; if closing the input throws, the output close in the
                // same try is skipped.
                try {
                    if (bin != null) {
                        bin.close();
                    }
                    if (bos != null) {
                        bos.close();
                    }
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
        return imgFile;
    }

    public static void clearPhotoDir() {
        deleteRecursively(new File(getPhotoDir()));
    }

    /**
     * Only directories are removed: a plain file passed in directly is left in place, while plain
     * files inside a directory are deleted.
     */
    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                if (child.isFile()) {
                    child.delete();
                } else if (child.isDirectory()) {
                    deleteRecursively(child);
                }
            }
            // The directory is deleted after its children, since File.delete removes only empty
            // directories.
            file.delete();
        }
    }

    /**
     * Maps EXIF orientation to degrees; normal, mirrored or transposed values, a missing tag and
     * read errors all give 0.
     */
    public static int readExifRotation(String filePath) {
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return rotation;
    }

    public static void loadImageWithResId(String url, final ImageView imageView, int resId) {
        ImageLoader.getInstance().display(url, imageView, resId);
    }

}
