/*
 * Wraps a player service, looked up from the application context under the name "player_bus", in
 * one lazily created instance held in a static field. Callers set a question and then call play,
 * which builds a Song from the question's audio URL and binds it to the service. resume, pause and
 * stop forward to the service. Listeners are added to the service's song-callback registry.
 * Exceptions thrown by the service calls are printed and swallowed.
 */
package com.cyvorio.ocr.modules.dictation;

import android.content.Context;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.audio.model.Song;
import com.solsabex.framework.service.player.PlayerControl;
import com.solsabex.framework.service.player.callback.SongStateCallback;
import com.cyvorio.rc.commons.lesson.SectionListResponse;

public class DictationPlayer {

    /**
     * Set by the first getInstance call only and read by the constructor to find the service.
     */
    private static Context appContext;

    private static DictationPlayer instance;

    private PlayerControl playerService;

    /**
     * Stays set after play, so calling play again loads the same audio.
     */
    private SectionListResponse.SectionQuestion currentWord;

    /**
     * Only the application context of the first call is kept, so that no Activity is held by the
     * static field.
     */
    public static DictationPlayer getInstance(Context context){
        if(instance==null){
            synchronized (DictationPlayer.class){
                // Checked again under the lock so that two threads racing on the first call build
                // one player between them.
                if(instance==null){
                    appContext = context.getApplicationContext();
                    instance = new DictationPlayer();
                }
            }
        }
        return instance;
    }
    private DictationPlayer(){
        // The service is looked up once; if it is null, the listener methods do nothing.
        playerService = (PlayerControl)appContext.getSystemService("player_bus");
    }

    public void addPlayerListener(SongStateCallback songStateCallback){
        if(playerService!=null) {
            playerService.getCallbacks().addSongCallback(songStateCallback);
        }
    }

    public void removePlayerListener(SongStateCallback songStateCallback){
        if(playerService!=null){
            playerService.getCallbacks().removeSongCallback(songStateCallback);
        }
    }

    /**
     * Only stores the question; nothing plays until play is called.
     */
    public void setQuestion(SectionListResponse.SectionQuestion word){
        currentWord = word;
    }

    public void play(){
        // With no question set, play does nothing.
        if(currentWord!=null){
            try {
                String type = "";
                boolean preBuffer = true;
                String url = currentWord.audioUrl;
                Song song = new Song(preBuffer, url, type);
                playerService.onBind(song);
            }catch (Exception e){
                ThrowableExtension.printStackTrace(e);
            }
        }

    }

    public void resume(){
        try {
            playerService.resume();
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    public void pause(){
        try {
            playerService.pause();
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    public void stop(){
        try {
            playerService.stop();
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }
}
