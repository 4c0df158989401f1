/*
 * Fragment helper that supplies the box UI factory, typed getters for the fragment's title bar,
 * loading and empty views, a white background, and page-level audio through a background audio
 * service. The page title and its visibility are remembered, so each time a non-dialog fragment
 * becomes visible the stored title is applied again, which also forwards it to the audio service.
 */
package com.cyvorio.rc.commons;

import android.graphics.Color;

import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.DialogFragment;
import com.solsabex.framework.app.fragment.FragmentHelper;
import com.solsabex.framework.app.fragment.FragmentViewProvider;
import com.cyvorio.rc.commons.helper.BoxUiFactory;
import com.cyvorio.rc.commons.services.audio.AudioPlayer;
import com.cyvorio.rc.commons.widgets.BoxEmptyView;
import com.cyvorio.rc.commons.widgets.BoxLoadingView;
import com.cyvorio.rc.commons.widgets.BoxTitleBar;

public class BoxFragmentDelegate extends FragmentHelper {

    protected AudioPlayer bgAudioService;
    protected String pageTitle;
    protected boolean titleVisible = true;

    @Override
    public FragmentViewProvider getViewProvider() {
        return new BoxUiFactory();
    }

    public BoxTitleBar getBoxTitleBar() {
        return (BoxTitleBar) getFragment().getTitleBar();
    }

    public BoxLoadingView getBoxLoadingView() {
        return (BoxLoadingView) getFragment().getLoadingView();
    }

    public BoxEmptyView getBoxEmptyView() {
        return (BoxEmptyView) getFragment().getEmptyView();
    }

    public BoxFragmentDelegate(BaseUIFragment<?> fragment) {
        super(fragment);
        // The service may be absent; every audio call below checks for null first.
        bgAudioService = (AudioPlayer) fragment
                .getSystemService("srv_bg_audio_graded");
    }

    @Override
    public void dispatchEventChain(boolean visable) {
        super.dispatchEventChain(visable);
        if (getFragment() instanceof DialogFragment) {
            return;
        }
        // Before any setTitle call, this replays a null title with visibility true.
        if (visable) {
            setTitle(pageTitle, titleVisible);
        }
    }

    public void setTitle(String title, boolean show) {
        // A hidden title is not stored, so the last shown title is what reappears on visibility;
        // the audio service is still called either way, keyed by the fragment's class name.
        if (show) {
            pageTitle = title;
            titleVisible = show;
        }
        if (bgAudioService != null && getFragment() != null) {
            bgAudioService.play(getFragment().getClass().getName(), title, show);
        }
    }

    /**
     * Plays a sound effect (main false) or the page's main track (main true) through the
     * background audio service.
     */
    public void playSound(String path, boolean main) {
        if (bgAudioService != null && getFragment() != null) {
            bgAudioService.play(getFragment().getClass().getName(), path, main);
        }
    }

    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }

}
