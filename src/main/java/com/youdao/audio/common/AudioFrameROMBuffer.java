/*
 * Stores audio frames back to back in a random-access file and reads them back by index or through
 * a cursor. byteSizes holds cumulative offsets: a leading 0, then the end offset of each frame, so
 * frame i spans from byteSizes[i] up to byteSizes[i+1]. Adding frames of 100 and 50 bytes gives
 * [0, 100, 150], and frame 1 is then the 50 bytes starting at offset 100.
 */
package com.youdao.audio.common;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class AudioFrameROMBuffer {
    public static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Kept distinct from EMPTY_BYTES even though both are empty, because readers detect the end by
     * comparing references, so this exact object must be returned.
     */
    public static final byte[] END_BYTES = new byte[0];
    private RandomAccessFile mAudioFrameCache;
    private File mAudioFrameFile;
    private ArrayList<Integer> byteSizes = new ArrayList<>();
    private int mPos = -1;

    public AudioFrameROMBuffer(File file) {
        try {
            this.mAudioFrameFile = file;
            // Mode "rw" creates the file when it is missing; a failure is rethrown as an unchecked
            // exception, so a constructed buffer always holds an open file.
            this.mAudioFrameCache = new RandomAccessFile(file, "rw");
        } catch (FileNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
            throw new RuntimeException("buffer 创建失败，请检查 file ");
        }
    }

    /**
     * @param bytes 此处用数据类型 byte，如需其他数据类型如short 自行转化
     */
    public void addBytes(byte[] bytes) {
        try {
            // The first frame adds two entries, the start 0 and its own end; each later frame adds
            // only its end, computed from the previous end.
            if (byteSizes.size() > 0) {
                Integer pos = byteSizes.get(byteSizes.size() - 1);
                byteSizes.add(pos + bytes.length);
            } else {
                //第一个为起始位置，下标从0开始
                byteSizes.add(0);
                byteSizes.add(bytes.length);
            }
            // Bytes go to the start offset of the new frame, so reads in between do not move them.
            mAudioFrameCache.seek(byteSizes.get(byteSizes.size() - 2));
            mAudioFrameCache.write(bytes, 0, bytes.length);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    /**
     * 获取当前游标的音频数据
     *
     * @return 当前游标的音频数据
     */
    public byte[] getBytes() {
        // After the last frame the cursor returns to -1, so the next call starts again at frame 0.
        mPos++;
        byte[] bytes = getBytes(mPos);
        if (bytes == END_BYTES)
            mPos = -1;
        return bytes;
    }

    public void resetPos() {
        mPos = -1;
    }

    /**
     * Counts offsets, not frames: one more than the number of frames once any exist, and 0 when
     * empty.
     */
    public int getSize() {
        return byteSizes.size();
    }

    public void setPos(int pos) {
        mPos = pos;
    }

    /**
     * 获取指定游标的音频数据
     *
     * @param pos 游标
     * @return 指定游标的音频数据
     */
    public byte[] getBytes(int pos) {
        // pos is a frame index and is expected to be zero or more; an index with no end offset
        // gets END_BYTES, as does a failed seek or read.
        if (pos >= byteSizes.size() - 1)
            return END_BYTES;
        Integer start = byteSizes.get(pos);
        Integer end = byteSizes.get(pos + 1);
        int size = end - start;
        try {
            mAudioFrameCache.seek(start);
            byte[] bytes = new byte[size];
            mAudioFrameCache.read(bytes, 0, size);

            return bytes;
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return END_BYTES;
    }

    /**
     * 重置音频缓存
     */
    public void resetCache() {
        mPos = -1;
        // The offsets are cleared but the file is not shortened; new frames are written from
        // offset 0 over the old data.
        byteSizes.clear();
        try {
            mAudioFrameCache.seek(0);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 释放缓存
     */
    public void releaseCache() {
        try {
            mAudioFrameCache.close();
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            // Deletion sits in finally, so the file is removed even when close fails.
            mAudioFrameFile.delete();
        }
    }

}
