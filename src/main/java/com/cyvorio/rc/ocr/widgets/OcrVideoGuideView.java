/*
 * Plays a bundled guide video full-screen on a TextureView, with a text label or an icon in the
 * top-right corner to dismiss it. Once the texture's surface is available, a background thread
 * copies the raw video into app storage when needed and prepares a MediaPlayer asynchronously;
 * onPrepared starts playback and tells the listener. Dismissing, surface destruction and
 * completion all release the player, and completion also runs an optional animation on the texture
 * whose end is forwarded to the listener. mediaPlayer is shared by the UI thread, worker threads
 * and player callbacks, and play and onSurfaceTextureAvailable build a new one when it is null.
 */
package com.cyvorio.rc.ocr.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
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
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class OcrVideoGuideView extends RelativeLayout implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        TextureView.SurfaceTextureListener {

    private TextureView textureView;
    private Uri videoUri;
    /**
     * Null until prepareMediaPlayer runs and again after each releasePlayer; read and written from
     * the UI thread, worker threads and player callbacks.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set in onSurfaceTextureAvailable; until then play finds it null and does nothing.
     */
    private Surface surface;
    private TextView skipTextView;
    private ImageView closeImageView;
    private VideoGuideListener listener;
    /**
     * Read once from the show_skip_text_or_pic attribute, default false; true adds the text label,
     * false the icon.
     */
    private boolean showSkip;
    private Animation animation;
    private Animation.AnimationListener animationListener;

    public OcrVideoGuideView(Context context) {
        this(context, null);
    }

    public OcrVideoGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public void setListener(VideoGuideListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAnimation(Animation animation) {
        this.animation = animation;
        if (this.animation != null && this.animationListener == null) {
            animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listener != null) listener.onAnimationEnd();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };
        }
        if (this.animation != null) this.animation.setAnimationListener(animationListener);
    }

    /**
     * Builds a player when none exists; otherwise, if it is not playing, rewinds to 0 and starts
     * it on a worker thread. A player that is playing is left as is.
     */
    public void play() {
        if (mediaPlayer == null) {
            prepareMediaPlayer(surface);
        } else if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            // The local keeps the thread on this instance even if the field is nulled meanwhile;
            // an IllegalStateException from it is printed, not thrown.
            final MediaPlayer player = mediaPlayer;
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        player.seekTo(0);
                        PhotoLoader.loadPhoto("pzy004");
                        player.start();
                    } catch (IllegalStateException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }.start();
        }

    }

    /**
     * The attribute is read first because showSkip picks which control is added; the texture view
     * is added before it so the control draws on top.
     */
    private void initView(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.OcrVideoGuideView);
            showSkip = array.getBoolean(R.styleable.OcrVideoGuideView_show_skip_text_or_pic, false);
        }
        textureView = new TextureView(context);
        LayoutParams videoParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(textureView, videoParams);
        // Playback setup is driven from onSurfaceTextureAvailable once the texture is ready.
        textureView.setSurfaceTextureListener(this);
        if (showSkip) {
            {
                skipTextView = new TextView(context);
                skipTextView.setText("跳过");
                skipTextView.setBackgroundResource(R.drawable.bg_cornor_20_gray);
                LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                params.setMargins(0, ScreenUnits.dp * 10, ScreenUnits.dp * 10, 0);
                skipTextView.setPadding(ScreenUnits.dp * 11, ScreenUnits.dp * 5, ScreenUnits.dp * 11, ScreenUnits.dp * 5);
                skipTextView.setTextColor(Color.WHITE);
                addView(skipTextView, params);
                skipTextView.setOnClickListener(new OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Tells the listener first, then pauses if running and releases, so the
                        // next play rebuilds the player.
                        if (listener != null) listener.onSkip();
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                        releasePlayer();
                    }
                });
            }
        } else {
            closeImageView = new ImageView(context);
            closeImageView.setImageResource(R.drawable.ic_ocr_guide_video_close);
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            params.setMargins(0, ScreenUnits.dp * 10, ScreenUnits.dp * 10, 0);
            addView(closeImageView, params);
            closeImageView.setOnClickListener(new OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Same teardown as the text label.
                    if (listener != null) listener.onSkip();
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                    releasePlayer();
                }
            });
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Each available texture gets a fresh Surface, and the toast shows each time.
        this.surface = new Surface(surface);
        ToastUtils.showToast(getContext(), "本视频免流量播放，请放心观看", true);
        // No player means first use or a release since then; an existing idle player is started on
        // a worker thread from its current position, without the rewind that play does.
        if (mediaPlayer == null) {
            prepareMediaPlayer(this.surface);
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
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Releasing the player with the texture means a later surface builds a fresh one.
        surface.release();
        releasePlayer();
        return true;
    }

    public void releasePlayer() {
        // Nulling the field is what makes play and onSurfaceTextureAvailable build a new player; a
        // second call finds null and does nothing.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            ToastUtils.showToast(getContext(), "本视频免流量播放，请放心观看", true);
        }
        //不可见时暂停播放
        if (visibility != VISIBLE) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    private void prepareMediaPlayer(final Surface surface) {
        // With no surface nothing happens, not even creating the player.
        if (surface == null) return;
        // Created on the calling thread so the field is non-null at once; a play call before
        // preparation finishes takes the rewind branch instead of building a second player.
        mediaPlayer = new MediaPlayer();
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // Path under the app's private data directory, built from the package name; it
                    // already ends in a slash.
                    String fileDir = "/data/data/" + BaseApp.getAppContext().getPackageName() + "/audiofile/";
                    // Writes only if the file is missing, because copyStreamToFile never
                    // overwrites.
                    copyRawResource(BaseApp.getAppContext(), R.raw.ocr_guide_video, "ocr_guide_video.mp4",
                            fileDir);
                    File f = new File(fileDir + "ocr_guide_video.mp4");
                    if (!f.exists()) {
                        copyRawResource(BaseApp.getAppContext(), R.raw.ocr_guide_video, "ocr_guide_video.mp4",
                                fileDir);
                    } else {
                        // A file of 1,048,576 bytes or less is deleted and written again, e.g. a
                        // 500 KB file is replaced and a 3 MB one kept.
                        if (f.length() <= 1024 * 1024) {
                            f.delete();
                            copyRawResource(BaseApp.getAppContext(), R.raw.ocr_guide_video, "ocr_guide_video.mp4",
                                    fileDir);
                        }
                    }
                    File file = new File(fileDir + "ocr_guide_video.mp4");
                    videoUri = Uri.fromFile(file);
                    // releasePlayer may have run during the copy; then setup stops here.
                    if (mediaPlayer == null) return;
                    mediaPlayer.setDataSource(getContext(), videoUri);
                    mediaPlayer.setSurface(surface);
                    mediaPlayer.setOnBufferingUpdateListener(OcrVideoGuideView.this);
                    mediaPlayer.setOnCompletionListener(OcrVideoGuideView.this);
                    mediaPlayer.setOnPreparedListener(OcrVideoGuideView.this);
                    mediaPlayer.setOnVideoSizeChangedListener(OcrVideoGuideView.this);
                    // The cropping scale mode needs API 16 or later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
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
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts before notifying, so the listener's onPrepared sees the video already running.
        mediaPlayer.start();
        PhotoLoader.loadPhoto("pzy004");
        if (listener != null)
            listener.onPrepared();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Listener first, then the stored animation on the texture view, then release, so a later
        // play prepares from scratch.
        if (listener != null)
            listener.onPlayCompleted();
        if (animation != null) textureView.startAnimation(animation);
        releasePlayer();
    }

    /**
     * 读取资源中的mp4文件，写入到指定目录中
     *
     * @param context  上下文
     * @param resId    资源ID
     * @param filename 生成的文件名
     * @param path     目录路径
     */
    public static void copyRawResource(Context context, int resId, String filename, String path) {
        // Creates the directory tree when absent, then joins path and name with a slash; a doubled
        // slash from a path ending in one is collapsed by File.
        InputStream inputStream = context.getResources().openRawResource(resId);
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
        String fileName = path + "/" + filename;
        copyStreamToFile(fileName, inputStream);
    }

    /**
     * @param fileName 文件名
     * @param resource DES：想要资源中那个文件的流 传进来
     */
    public static void copyStreamToFile(String fileName, InputStream resource) {
        // An existing target is left untouched whatever its size, so callers delete first to force
        // a rewrite.
        File f = new File(fileName);
        try {
            if (!f.exists()) {
                FileOutputStream output = new FileOutputStream(f);
                // Buffer length comes from available(); the loop keeps reading until read returns
                // -1, writing each count of bytes read.
                byte[] buffer = new byte[resource.available()];
                int count;
                while ((count = resource.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }

                output.flush();
                output.close();
                resource.close();
            }
        } catch (FileNotFoundException e) {
            // Failures are printed, not thrown, so callers carry on as if the copy succeeded.
            ThrowableExtension.printStackTrace(e);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void pausePlayback() {
        // Only a running player is paused; any exception from it is ignored.
        if (isPlaying()) {
            try {
                mediaPlayer.pause();
            } catch (Exception e) {
            }
        }
    }

    public void resumePlayback() {
        // Continues from the current position, unlike play which rewinds to 0; exceptions are
        // swallowed.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * onPrepared follows start, onPlayCompleted precedes the animation and release, onSkip
     * precedes pause and release, and onAnimationEnd comes from the stored animation's listener.
     */
    public interface VideoGuideListener {
        void onPrepared();

        void onPlayCompleted();

        void onSkip();

        void onAnimationEnd();
    }
}
