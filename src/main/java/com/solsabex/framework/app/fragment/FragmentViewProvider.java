/*
 * Supplies the title bar, empty view and loading view for a given fragment; FragmentHelper
 * subclasses return one from getViewProvider.
 */
package com.solsabex.framework.app.fragment;

import com.solsabex.framework.app.widget.EmptyView;
import com.solsabex.framework.app.widget.LoadingView;
import com.solsabex.framework.app.widget.TitleBar;

/**
 * 提供Fragment所需要的View
 */
public interface FragmentViewProvider {

    public TitleBar getTitleBar(BaseUIFragment<?> fragment);

    public EmptyView getEmptyView(BaseUIFragment<?> fragment);

    public LoadingView getLoadingView(BaseUIFragment<?> fragment);

}
