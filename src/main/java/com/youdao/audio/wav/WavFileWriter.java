/*
 * Writes PCM samples to a WAV file in two passes. openFile writes a header with zero sizes,
 * writeData appends bytes and counts them, and closeFile reopens the file to patch both size
 * fields from that count. mFilePath and mDataSize carry state from open to close, so calls go
 * open, write, close, with one file at a time.
 */
package com.youdao.audio.wav;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes PCM audio to a WAV file: openFile writes the header, writeData appends samples and
 * closeFile puts the final sizes into the header.
 */
public class WavFileWriter {
    private String mFilePath;
    private OutputStream mOutputStream;
    /**
     * Counts the PCM bytes written since openFile and is the only source for the sizes patched in
     * closeFile.
     */
    private int mDataSize;

    /**
     * Creates (or overwrites) the file and writes its header; a file still open is closed first.
     */
    public boolean openFile(String filePath, int sampleRateInHz, int channels, int bitsPerSample)
            throws IOException {
        if (mOutputStream != null) {
            closeFile();
        }
        mFilePath = filePath;
        mDataSize = 0;
        mOutputStream = new BufferedOutputStream(new FileOutputStream(filePath));
        // Size 0 is a placeholder: toBytes(0) gives a RIFF size of 0 + 44 - 8 = 36 and a data size
        // of 0 until closeFile rewrites them.
        mOutputStream.write(new WavStreamHeader(sampleRateInHz, channels, bitsPerSample).toBytes(0));
        return true;
    }

    /**
     * Appends count bytes of PCM data; returns false when no file is open or the write fails.
     */
    public boolean writeData(byte[] buffer, int offset, int count) {
        if (mOutputStream == null) {
            return false;
        }
        try {
            mOutputStream.write(buffer, offset, count);
            // Counted only after a successful write, so a failed chunk never enters the header
            // sizes.
            mDataSize += count;
            return true;
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            return false;
        }
    }

    /**
     * Closes the file and writes the RIFF and data sizes into its header. Does nothing when no
     * file is open.
     */
    public boolean closeFile() throws IOException {
        if (mOutputStream == null) {
            return true;
        }
        // Closing flushes buffered samples to disk before the header is reopened for patching.
        mOutputStream.close();
        mOutputStream = null;
        RandomAccessFile file = new RandomAccessFile(mFilePath, "rw");
        try {
            file.seek(WavStreamHeader.RIFF_SIZE_OFFSET);
            // The RIFF size counts everything after its own 8 bytes, so 1000 data bytes give 1000
            // + 44 - 8 = 1036.
            file.write(littleEndian(mDataSize + WavStreamHeader.HEADER_SIZE - 8));
            file.seek(WavStreamHeader.DATA_SIZE_OFFSET);
            file.write(littleEndian(mDataSize));
        } finally {
            file.close();
        }
        return true;
    }

    private static byte[] littleEndian(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }
}
