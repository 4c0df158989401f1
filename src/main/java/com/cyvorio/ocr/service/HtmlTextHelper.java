/*
 * Converts an HTML string with Html.fromHtml into styled text and sets it on the given TextView.
 */
package com.cyvorio.ocr.service;

import android.text.Html;
import android.widget.TextView;

/**
 * Shows simple HTML (for example font colour tags) in a TextView.
 */
public class HtmlTextHelper {

    public static void setHtmlText(TextView textView, String html) {
        textView.setText(Html.fromHtml(html));
    }
}
