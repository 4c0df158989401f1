/*
 * Extends HttpResult with a page title and a selection flag.
 */
package com.cyvorio.ocr.modules.model;

import com.solsabex.framework.network.HttpResult;

public class MindMapState extends HttpResult {
    public String pageTitle;
    public boolean isSelected;
}
