/*
 * Stand-in for the device loudspeaker under Robolectric (android.media.MediaPlayer, played by
 * com.solsabex.framework.service.player.PlayerService): a source plays as long as the WAV it names
 * lasts, a file path or an http(s) URL (the stand-in server's static files); another source is
 * unknown to it, as to Robolectric. Test scope only (a test source root), never part of the app.
 */
package stubdevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * {@link #install()} tells every MediaPlayer of this Robolectric sandbox each WAV source's length
 * (its data bytes over its byte rate), read when the source is set.
 */
public final class Loudspeaker {

    private Loudspeaker() {
    }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = name(source);
            if (name == null || !name.toLowerCase().endsWith(".wav")) {
                return null;
            }
            Microphone.Recording wav = new Microphone.Recording(read(name));
            return new ShadowMediaPlayer.MediaInfo((int) (wav.pcm.length * 1000L / wav.byteRate), 0);
        });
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
            throw new IllegalStateException("loudspeaker source " + name + " cannot be read", e);
        }
    }
}
