package com.solsabex.coretext.element;

import java.util.List;

/**
 * Use to store the focusable item on Page
 */
public interface ItemContainer {

	public SelectableItem getRootItem();

	public List<SelectableItem> getItems();

	/**
	 * Coordinates are relative to this container's top-left corner.
	 */
	public SelectableItem hitTest(float x, float y);
}
