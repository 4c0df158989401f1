/*
 * Opens a WAV file, checks its RIFF and WAVE tags and walks the chunk list until the data chunk,
 * so the one shared stream is left at the first sample byte. readData then reads from that
 * position and closeFile drops the stream. Until openFile succeeds, readData returns -1.
 */
package com.youdao.audio.wav;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the PCM data of a WAV file: openFile checks the RIFF/WAVE header and skips to the data
 * chunk, readData returns the bytes from there.
 */
public class WavFileReader {
    private DataInputStream mInputStream;

    /**
     * @throws IOException when the file can't be read or is not a WAV file
     */
    public boolean openFile(String filePath) throws IOException {
        if (mInputStream != null) {
            closeFile();
        }
        mInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(filePath)));
        if (!"RIFF".equals(readTag())) {
            throw new IOException("not a RIFF file: " + filePath);
        }
        // The RIFF size is read only to step past it. The chunk walk below does not depend on it.
        readIntLE();
        if (!"WAVE".equals(readTag())) {
            throw new IOException("not a WAVE file: " + filePath);
        }
        // skips "fmt " and any other chunk up to "data"
        while (true) {
            String tag = readTag();
            // Chunk sizes are little-endian. A 16-byte fmt chunk reads 16 here and is skipped as
            // 16 bytes.
            int size = readIntLE();
            if ("data".equals(tag)) {
                // The data size is not kept, so readData reads on until the stream ends.
                return true;
            }
            skipFully(size);
        }
    }

    /**
     * @return bytes read into buffer, or -1 at the end of the data or on a read error
     */
    public int readData(byte[] buffer, int offset, int count) {
        if (mInputStream == null) {
            return -1;
        }
        try {
            return mInputStream.read(buffer, offset, count);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            return -1;
        }
    }

    public void closeFile() throws IOException {
        if (mInputStream != null) {
            mInputStream.close();
            mInputStream = null;
        }
    }

    private String readTag() throws IOException {
        byte[] tag = new byte[4];
        mInputStream.readFully(tag);
        return new String(tag, "US-ASCII");
    }

    private int readIntLE() throws IOException {
        // DataInputStream reads big-endian, so reversing the bytes gives the little-endian value:
        // bytes 10 00 00 00 give 16.
        return Integer.reverseBytes(mInputStream.readInt());
    }

    private void skipFully(int count) throws IOException {
        int left = count;
        while (left > 0) {
            int skipped = mInputStream.skipBytes(left);
            // skipBytes returns 0 at end of stream, so a chunk size that runs past the file ends
            // in an IOException rather than a loop that never exits.
            if (skipped <= 0) {
                throw new IOException("unexpected end of WAV header");
            }
            left -= skipped;
        }
    }
}
