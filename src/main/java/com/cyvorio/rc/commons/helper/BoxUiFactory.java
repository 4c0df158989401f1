/*
 * A FragmentViewProvider that the UI fragment base asks for its screen chrome; each call builds a
 * new Box-styled title bar, empty view or loading view on the fragment's activity, so no view is
 * shared between screens.
 */
package com.cyvorio.rc.commons.helper;

import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.FragmentViewProvider;
import com.solsabex.framework.app.widget.EmptyView;
import com.solsabex.framework.app.widget.LoadingView;
import com.solsabex.framework.app.widget.TitleBar;
import com.cyvorio.rc.commons.widgets.BoxEmptyView;
import com.cyvorio.rc.commons.widgets.BoxLoadingView;
import com.cyvorio.rc.commons.widgets.BoxTitleBar;

/**
 * Makes the Box look's title bar, empty view and loading view for a screen.
 */
public class BoxUiFactory implements FragmentViewProvider {

    @Override
    public TitleBar getTitleBar(BaseUIFragment<?> fragment) {
        // Every call makes a fresh view, so a caller that asks twice gets two different title
        // bars.
        return new BoxTitleBar(fragment.getActivity());
    }

    @Override
    public EmptyView getEmptyView(BaseUIFragment<?> fragment) {
        return new BoxEmptyView(fragment.getActivity());
    }

    @Override
    public LoadingView getLoadingView(BaseUIFragment<?> fragment) {
        return new BoxLoadingView(fragment.getActivity());
    }
}
