/*
 * Stand-in for the device loudspeaker under Robolectric (android.media.MediaPlayer, played by
 * com.solsabex.framework.service.player.PlayerService and the app's sound effects): a source plays
 * as long as its WAV data lasts, whatever its name: a file path, an http(s) URL (the stand-in
 * server's static files) or a file descriptor and offset (an asset opened with AssetManager.openFd).
 * A source that holds no WAV data is unknown to it, as to Robolectric. Test scope only (a test
 * source root), never part of the app.
 */
package stubdevice;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * {@link #install()} tells every MediaPlayer of this Robolectric sandbox each WAV source's length
 * (its data bytes over its byte rate), read when the source is set.
 */
public final class Loudspeaker {

    /** The WAV read from each descriptor source, under the name Robolectric gives that source. */
    private static final Map<String, byte[]> DESCRIPTORS = new HashMap<String, byte[]>();

    private Loudspeaker() {
    }

    public static void install() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String name = fd + "@" + offset;
            synchronized (DESCRIPTORS) {
                DESCRIPTORS.put(name, read(fd, offset));
            }
            return name;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = name(source);
            byte[] data;
            synchronized (DESCRIPTORS) {
                data = DESCRIPTORS.get(name);
            }
            if (data == null) {
                data = read(name);
            }
            if (!isWav(data)) {
                return null;
            }
            Microphone.Recording wav = new Microphone.Recording(data);
            return new ShadowMediaPlayer.MediaInfo((int) (wav.pcm.length * 1000L / wav.byteRate), 0);
        });
    }

    private static boolean isWav(byte[] data) {
        return data != null && data.length >= 12
                && new String(data, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                && new String(data, 8, 4, StandardCharsets.US_ASCII).equals("WAVE");
    }

    /** The path or URL a source was set from (Robolectric keeps it in a private field). */
    private static String name(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read the media source", e);
        }
    }

    /** The file or URL's bytes, or null when it cannot be read. */
    private static byte[] read(String name) {
        try {
            if (name.startsWith("/")) {
                return Files.readAllBytes(new File(name).toPath());
            }
            InputStream in = new URL(name).openStream();
            try {
                return in.readAllBytes();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The RIFF file at the descriptor's offset (its length from the RIFF header), or null when none
     * is there. The descriptor stays open and its position unmoved: the caller still owns it.
     */
    private static byte[] read(FileDescriptor fd, long offset) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            channel.read(header, offset);
            if (!isWav(header.array())) {
                return null;
            }
            ByteBuffer riff = ByteBuffer.allocate(8 + header.getInt(4));
            while (riff.hasRemaining() && channel.read(riff, offset + riff.position()) > 0) {
                // a positional read may stop short of the RIFF's end
            }
            return riff.array();
        } catch (IOException e) {
            return null;
        }
    }
}
