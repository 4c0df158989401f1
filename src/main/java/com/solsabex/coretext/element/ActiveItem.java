package com.solsabex.coretext.element;

/**
 * Use to define the item's current state
 * 
 */
public interface ActiveItem {

	/**
	 * call when item changed to active or it loses to be active
	 */
	public void setActive(boolean active);

	/**
	 * if item is active
	 */
	public boolean isCurrent();

	/**
	 * if the item can be edited
	 */
	public boolean isEditable();
}
