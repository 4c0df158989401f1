/*
 * Carries the text of a tapped title-bar menu entry; CommonTitleBar builds one from the right-hand
 * text when no click listener was given.
 */
package com.solsabex.framework.app.fragment.menu;

/**
 * An item of a title bar's right-hand menu, handed to
 * {@link com.solsabex.framework.app.widget.TitleBar.TitleBarListener#onMenuItemClick} when it is
 * tapped.
 */
public class TitleBarMenuItem {

    private final String title;

    public TitleBarMenuItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
