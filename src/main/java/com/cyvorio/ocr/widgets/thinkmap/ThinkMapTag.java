/*
 * Empty tag interface for thinkmap widgets; implementing it adds no methods.
 */
package com.cyvorio.ocr.widgets.thinkmap;

public interface ThinkMapTag {
}
