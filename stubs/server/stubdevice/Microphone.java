/*
 * Stand-in for the device microphone under Robolectric (android.media.AudioRecord, read by
 * com.youdao.audio.recorder.AudioCaptor): every AudioRecord hears the PCM of the WAV file named by
 * the system property mic.recording, by default stubs/mic/voice.wav (0.3 s silence, 0.8 s of a
 * 440 Hz tone, 0.3 s silence; 16 kHz mono 16-bit, as the recorder asks for), then silence.
 * Test scope only (a test source root), never part of the app.
 */
package stubdevice;

import android.media.AudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * {@link #install()} makes every AudioRecord of this Robolectric sandbox read from the recording:
 * from its first read on, each read blocks as long as the bytes it returns take to say (the WAV's
 * byte rate), as a microphone does, and after the recording's end it hears silence. The file is
 * read when an AudioRecord first reads, so a test may name another file between recordings.
 */
public final class Microphone {

    /** System property naming the WAV file the microphone hears. */
    public static final String RECORDING_PROPERTY = "mic.recording";
    private static final String DEFAULT_RECORDING = "stubs/mic/voice.wav";

    private static final Map<AudioRecord, Recording> RECORDINGS = new WeakHashMap<AudioRecord, Recording>();

    private Microphone() {
    }

    public static void install() {
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                synchronized (RECORDINGS) {
                    Recording recording = RECORDINGS.get(record);
                    if (recording == null) {
                        recording = new Recording(readWav(recordingFile()));
                        RECORDINGS.put(record, recording);
                    }
                    return recording;
                }
            }
        });
    }

    /** The file named by {@link #RECORDING_PROPERTY}, else the default one in stubs/mic. */
    public static File recordingFile() {
        String path = System.getProperty(RECORDING_PROPERTY);
        if (path != null) {
            return new File(path);
        }
        return new File(System.getProperty("basedir", "."), DEFAULT_RECORDING);
    }

    private static byte[] readWav(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException("microphone recording " + file + " cannot be read", e);
        }
    }

    /**
     * One AudioRecord's hearing: the WAV's data chunk at its byte rate, then silence (the
     * loudspeaker reads a source's length from it too).
     */
    static class Recording implements ShadowAudioRecord.AudioRecordSource {
        final byte[] pcm;
        final int byteRate;
        private int position;

        Recording(byte[] wav) {
            ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            byteRate = header.getInt(28);
            // Chunks after "fmt " are walked until "data"; its samples are what the mic hears.
            int offset = 12;
            int start = wav.length;
            int size = 0;
            while (offset + 8 <= wav.length) {
                String id = new String(wav, offset, 4, java.nio.charset.StandardCharsets.US_ASCII);
                int length = header.getInt(offset + 4);
                if (id.equals("data")) {
                    start = offset + 8;
                    size = Math.min(length, wav.length - start);
                    break;
                }
                offset += 8 + length;
            }
            pcm = new byte[size];
            System.arraycopy(wav, start, pcm, 0, size);
        }

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            try {
                // isBlocking is ignored here: a non-blocking read also sleeps and always returns
                // the full size asked for, while AudioRecord's non-blocking read returns at once
                // with only the bytes already captured.
                Thread.sleep(sizeInBytes * 1000L / byteRate);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (this) {
                int heard = Math.max(0, Math.min(sizeInBytes, pcm.length - position));
                System.arraycopy(pcm, position, audioData, offsetInBytes, heard);
                java.util.Arrays.fill(audioData, offsetInBytes + heard, offsetInBytes + sizeInBytes, (byte) 0);
                position += heard;
            }
            return sizeInBytes;
        }
    }
}
