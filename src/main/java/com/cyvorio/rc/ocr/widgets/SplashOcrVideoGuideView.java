/*
 * Plays a bundled guide video on a full-size TextureView, with a small countdown badge in the top
 * right corner. When the texture becomes available, it either prepares a new MediaPlayer on a
 * background thread or restarts an existing paused one. Preparing first copies the raw video into
 * the app's data directory, then plays from that file. onPrepared starts playback, each frame
 * update refreshes the seconds left, and onCompletion notifies the listener, starts the completion
 * animation on the texture view and releases the player. Destroying the texture also releases the
 * player, and later visibility changes only pause it.
 */
package com.cyvorio.rc.ocr.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.coretext.utils.ScreenUnits;
import com.solsabex.framework.utils.BaseApp;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.scanthing.util.PhotoLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SplashOcrVideoGuideView extends RelativeLayout implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener {
    private TextureView textureView;
    private TextView countdownView;
    private Surface surface;
    private Uri videoUri;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private VideoGuideListener listener;
    /**
     * Seconds left in the video; -1 means no player is active, and releasePlayer resets it to
     * that.
     */
    private int remainingSeconds = -1;
    private Animation completionAnimation;
    private Animation.AnimationListener animationListener;


    public void setListener(VideoGuideListener listener) {
        this.listener = listener;
    }

    /**
     * 播放结束后的动画
     */
    @Override
    public void setAnimation(Animation animation) {
        this.completionAnimation = animation;
        // One AnimationListener is created lazily and reused for every later animation passed in.
        // The animation is not applied to this view; onCompletion starts it on the texture view.
        if (completionAnimation != null && animationListener == null) {

            animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    //动画结束后通知监听者
                    if (listener != null) {
                        listener.onAnimationEnd();
                    }
                }
            };
        }
        if (completionAnimation != null) {
            completionAnimation.setAnimationListener(animationListener);
        }
    }

    public SplashOcrVideoGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public SplashOcrVideoGuideView(Context context) {
        this(context, null);
    }

    private void initViews(Context context, AttributeSet attrs) {
        // Construction sets the music stream to a third of its maximum volume, for example 5 when
        // the maximum is 15.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume / 3, AudioManager.FLAG_PLAY_SOUND);

        textureView = new TextureView(context);
        LayoutParams layoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(textureView, layoutParam);
        textureView.setSurfaceTextureListener(this);

        countdownView = new TextView(context);
        countdownView.setBackgroundResource(R.drawable.bg_cornor_20_gray);
        LayoutParams layoutParam2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The badge is a fixed 28dp square, pinned to the right edge with a 10dp top and right
        // margin.
        layoutParam2.addRule(ALIGN_PARENT_RIGHT, 1);
        layoutParam2.setMargins(0, 10 * ScreenUnits.dp, 10 * ScreenUnits.dp, 0);
        layoutParam2.width = 28 * ScreenUnits.dp;
        layoutParam2.height = 28 * ScreenUnits.dp;
        countdownView.setTextColor(Color.WHITE);
        countdownView.setGravity(Gravity.CENTER);
        countdownView.setTextSize(11);
        addView(countdownView, layoutParam2);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The SurfaceTexture is wrapped in a Surface here so the player can render into it.
        this.surface = new Surface(surface);
        ToastUtils.showToast(getContext(),"本视频免流量播放，请放心观看",true);
        // A null player means a first showing or a release has happened, so a new player is
        // prepared; otherwise a player that is not playing is started again on a separate thread.
        if (mediaPlayer == null) {
            preparePlayer(this.surface);
        } else if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    mediaPlayer.start();
                }
            }.start();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true signals that nothing renders into this texture after destruction, and the
        // player is released with it.
        surface.release();
        releasePlayer();
        return true;
    }

    public void releasePlayer() {
        // The order here is reset, then stop, then release, and the field is cleared to null so
        // that other callers see that no player exists.
        remainingSeconds = -1;
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Becoming visible only shows the toast and does not resume playback, which is left to
        // resumePlayback; any other visibility value pauses a playing video.
        if (visibility == View.VISIBLE) {
            ToastUtils.showToast(getContext(),"本视频免流量播放，请放心观看",true);
        }
        if (visibility != View.VISIBLE && mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) return;
        try {
            // Integer division truncates: a 15000 ms video at 3400 ms gives 11600 / 1000 = 11,
            // shown as "11s". Any exception from the player is swallowed, so that frame just keeps
            // the old text.
            remainingSeconds = (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) / 1000;
            if (remainingSeconds >= 0) {
                if (countdownView.getVisibility() != View.VISIBLE) {
                    countdownView.setVisibility(View.VISIBLE);
                }
                countdownView.setText(remainingSeconds + "s");
            }
        } catch (Exception ignored) {

        }

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {


    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation finishes, and only then is the listener told the
        // video is prepared.
        mediaPlayer.start();
        PhotoLoader.loadPhoto("pzy004");
        if (listener != null) {
            listener.onVideoPrepared();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The order is: the listener first, then the animation on the texture view, then the
        // player release, so nothing can touch the player after this callback.
        if (listener != null) listener.onVideoComplete();
        if (completionAnimation != null)
            textureView.startAnimation(completionAnimation);
        //播放完成后释放player
        releasePlayer();
    }


    /**
     * 接口
     */
    public interface VideoGuideListener {
        /**
         * onVideoPrepared comes after playback starts, onVideoComplete when the video ends, and
         * onAnimationEnd only if a completion animation was set.
         */
        void onVideoPrepared();

        void onVideoComplete();

        void onAnimationEnd();
    }

    /**
     * 第一步：拷贝R.raw类下的视频资源到指定目录下
     *
     * @param context  上下文
     * @param id       raw资源id
     * @param fileName 文件名
     * @param path     目录名
     */
    public static void copyRawToFile(Context context, int id, String fileName, String path) {
        // Creates the target directory when missing, then appends a slash and the file name to
        // form the file path.
        InputStream inputStream = context.getResources().openRawResource(id);
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        //输出的文件流
        writeStreamToFile(path + "/" + fileName, inputStream);
    }

    /**
     * 将输入流中的数据写入到文件中，文件已存在时不写入
     *
     * @param path        目标文件路径 当前目录/xxx
     * @param inputStream 输入流
     */
    public static void writeStreamToFile(String path, InputStream inputStream) {
        // If the file already exists, nothing is read or written. Otherwise the buffer is sized
        // from available() and the loop copies until read returns -1, then closes both streams.
        File file = new File(path);
        try {
            if (!file.exists()) {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                byte[] buffer = new byte[inputStream.available()];
                int lenght;
                while ((lenght = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, lenght);
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                inputStream.close();
            }
        } catch (FileNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 第二步：然后通过Uri#fromFile(File)把视频播放所要依赖的视频文件转换为uri,把uri传递给Mediaplayer#setDataSource(context, uri)。
     * 第三步：利用TextureView的Surface实现播放。
     */
    private void preparePlayer(final Surface surface) {

        // The player is created on the calling thread, so mediaPlayer is non-null at once and a
        // second texture callback does not prepare again.
        if (surface == null) return;
        mediaPlayer = new MediaPlayer();
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // The video is placed in an audiofile directory under the app's data directory
                    // for this package.
                    String parentname = "/data/data/" + BaseApp.getAppContext().getPackageName() + "/audiofile/";

                    copyRawToFile(BaseApp.getAppContext(), R.raw.ocr_guide_video_2, "ocr_guide_video_2.mp4", parentname);

                    File ocrVideoFile = new File(parentname + "ocr_guide_video_2.mp4");


                    if (!ocrVideoFile.exists()) {
                        copyRawToFile(BaseApp.getAppContext(), R.raw.ocr_guide_video_2, "ocr_guide_video_2.mp4", parentname);
                    } else {
                        // A copy of at most 1 MiB (1048576 bytes) is deleted and copied again, so
                        // only a larger file is played as it is.
                        if (ocrVideoFile.length() <= 1024 * 1024) {
                            ocrVideoFile.delete();
                            copyRawToFile(BaseApp.getAppContext(), R.raw.ocr_guide_video_2, "ocr_guide_video_2.mp4", parentname);
                        }
                    }
                    File file = new File(parentname + "ocr_guide_video_2.mp4");
                    videoUri = Uri.fromFile(file);
                    // releasePlayer may have cleared the player while the copy ran on this thread;
                    // the method then returns before using the player.
                    if (mediaPlayer == null) return;
                    mediaPlayer.setDataSource(getContext(), videoUri);
                    mediaPlayer.setSurface(surface);
                    mediaPlayer.setOnBufferingUpdateListener(SplashOcrVideoGuideView.this);
                    mediaPlayer.setOnCompletionListener(SplashOcrVideoGuideView.this);
                    mediaPlayer.setOnPreparedListener(SplashOcrVideoGuideView.this);
                    mediaPlayer.setOnVideoSizeChangedListener(SplashOcrVideoGuideView.this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // On API 16 and later, the video is scaled to fill the surface and cropped
                        // where its aspect ratio differs.
                        mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                    }
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // Prepared once its listeners and stream type are set; playback starts in
                    // onPrepared.
                    mediaPlayer.prepareAsync();
                } catch (IllegalArgumentException e) {
                    ThrowableExtension.printStackTrace(e);
                } catch (SecurityException e) {
                    ThrowableExtension.printStackTrace(e);
                } catch (IllegalStateException e) {
                    ThrowableExtension.printStackTrace(e);
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                } catch (Throwable e) {
                    // Every failure, including non-exception throwables, is only printed, so the
                    // video then just does not start.
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }.start();
    }


    /**
     * 判断视频是否正在播放
     */
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * 暂停播放
     */
    public void pausePlayback() {
        // Pausing is attempted only while playing, and any exception from the player is ignored.
        if (isPlaying()) {
            try {
                mediaPlayer.pause();
            } catch (Exception ignored) {

            }
        }

    }

    /**
     * 恢复播放
     */
    public void resumePlayback() {
        // Starts any player that is not playing, including one still preparing, and ignores any
        // exception this raises.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.start();
            } catch (Exception ignored) {

            }
        }
    }
}
