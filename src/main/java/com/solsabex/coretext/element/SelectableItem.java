package com.solsabex.coretext.element;

/**
 * A focusable item on a page
 * 
 */
public interface SelectableItem extends ActiveItem {

	/**
	 * Index is the key this item's value and focus are stored under on its page.
	 */
	public int getIndex();

	public String getLabel();

	public boolean isSelected();

	public boolean isFocusable();

	public String getHint();

	public void setHighlighted(boolean bl);
}
