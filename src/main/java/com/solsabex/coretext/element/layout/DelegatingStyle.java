package com.solsabex.coretext.element.layout;

import android.graphics.Paint;
import android.util.SparseArray;

import com.solsabex.coretext.TextEnvironment;
import com.solsabex.coretext.event.EventDispatcher;
import com.solsabex.coretext.parser.TagHandler;
import com.solsabex.coretext.utils.EditableValue;
import com.solsabex.coretext.utils.NotSupportedException;

/**
 * A TextEnvironment that reads each property from the wrapped one until it is set here, after
 * which the local value wins.
 */
public class DelegatingStyle extends TextEnvironment {

	/** The wrapped style. */
	private TextEnvironment wrapped;

	/**
	 * Indicates whether the fontSize is the user defined,if false,we use the <code>wrapped</code>
	 * 's value.
	 */
	private boolean fontSizeOverridden = false;

	/**
	 * Indicates whether the scale is the user defined,if false,we use the <code>wrapped</code>'s
	 * value.
	 */
	private boolean scaleOverridden = false;

	/**
	 * Indicates whether the margin is the user defined,if false,we use the <code>wrapped</code>'s
	 * value.
	 */
	private boolean marginOverridden = false;

	/**
	 * Indicates whether the color is the user defined,if false,we use the <code>wrapped</code>'s
	 * value.
	 */
	private boolean colorOverridden = false;

	/**
	 * Indicates whether the weight is the user defined,if false,we use the <code>wrapped</code>'s
	 * value.
	 */
	private boolean weightOverridden = false;

	/**
	 * Indicates whether the style is the user defined,if false,we use the <code>wrapped</code>'s
	 * value.
	 */
	private boolean styleOverridden = false;

	/**
	 * Indicates whether the decoration is the user defined,if false,we use the <code>wrapped</code>
	 * 's value.
	 */
	private boolean decorOverridden = false;

	/**
	 * Indicates whether the align is the user defined,if false,we use the <code>wrapped</code>'s
	 * value.
	 */
	private boolean alignOverridden = false;

	/**
	 * Indicates whether the spacing is the user defined,if false,we use the <code>wrapped</code>'s
	 * value.
	 */
	private boolean spacingOverridden = false;

	/**
	 * Creates a style with the context and a copy of the paint of the given style.
	 * 
	 * @param wrapped
	 *            the style to copy from.
	 */
	public DelegatingStyle(TextEnvironment wrapped) {
		// wrapped is assigned after the paint copy, so the copy goes into this object's own paint.
		super(wrapped.getContext());
		// The paint is copied so later font changes do not alter the source environment's paint.
		getPaint().set(wrapped.getPaint());
		this.wrapped = wrapped;
	}

	@Override
	public int getFontSize() {
		if (!fontSizeOverridden && wrapped != null) { return wrapped.getFontSize(); }
		return super.getFontSize();
	}

	@Override
	public TextEnvironment setFontSize(int px) {
		fontSizeOverridden = true;
		// Once set, the local size is returned even if the wrapped one changes later.
		return super.setFontSize(px);
	}

	@Override
	public String getTag() {
		// Tag and tag handler are never overridden locally; with a wrapped style present they
		// always come from it.
		if (wrapped != null) { return wrapped.getTag(); }
		return super.getTag();
	}

	@Override
	public TagHandler getTagHandler() {
		if (wrapped != null) { return wrapped.getTagHandler(); }
		return super.getTagHandler();
	}

	@Override
	public TextEnvironment setScale(float scale) {
		scaleOverridden = true;
		return super.setScale(scale);
	}

	@Override
	public float getScale() {
		if (!scaleOverridden && wrapped != null) { return wrapped.getScale(); }
		return super.getScale();
	}

	@Override
	public int getMargin() {
		if (!marginOverridden && wrapped != null) { return wrapped.getMargin(); }
		return super.getMargin();
	}

	@Override
	public TextEnvironment setMargin(int margin) {
		marginOverridden = true;
		return super.setMargin(margin);
	}

	@Override
	public int getWeight() {
		if (!weightOverridden && wrapped != null) { return wrapped.getWeight(); }
		return super.getWeight();
	}

	@Override
	public TextEnvironment setWeight(int weight) {
		weightOverridden = true;
		return super.setWeight(weight);
	}

	@Override
	public int getPageWidth() {
		// Page width uses the styleOverridden flag, so setting the page width stops delegation of
		// that flag's value only.
		if (!styleOverridden && wrapped != null) { return wrapped.getPageWidth(); }
		return super.getPageWidth();
	}

	@Override
	public TextEnvironment setPageWidth(int width) {
		styleOverridden = true;
		return super.setPageWidth(width);
	}

	@Override
	public int getPageHeight() {
		// Page height is tracked by the decorOverridden flag.
		if (!decorOverridden && wrapped != null) { return wrapped.getPageHeight(); }
		return super.getPageHeight();
	}

	@Override
	public TextEnvironment setPageHeight(int height) {
		decorOverridden = true;
		return super.setPageHeight(height);
	}

	@Override
	public boolean isDebug() {
		if (wrapped != null) { return wrapped.isDebug(); }
		return super.isDebug();
	}

	@Override
	public TextEnvironment setDebug(boolean bl) {
		// Debug mode can only be changed on the source environment; setting it here always throws.
		throw new NotSupportedException();
	}

	@Override
	public TextEnvironment.Align getAlign() {
		if (!alignOverridden && wrapped != null) { return wrapped.getAlign(); }
		return super.getAlign();
	}

	@Override
	public TextEnvironment setAlign(TextEnvironment.Align align) {
		alignOverridden = true;
		return super.setAlign(align);
	}

	@Override
	public Paint getPaint() {
		// The wrapped paint is used only while none of font size, margin or colour has been set
		// locally.
		if (wrapped != null && !fontSizeOverridden && !marginOverridden && !colorOverridden) { return wrapped
				.getPaint(); }
		return super.getPaint();
	}

	@Override
	public EventDispatcher getEventDispatcher() {
		// Each delegating style keeps its own dispatcher, so listeners added here do not reach the
		// wrapped environment.
		return super.getEventDispatcher();
	}

	@Override
	public void setEditableValue(int id, String tag) {
		// Values are written to both stores, so lookups that hit either one find the same tag.
		if (wrapped != null) {
			wrapped.setEditableValue(id, tag);
		}
		super.setEditableValue(id, tag);
	}

	@Override
	public TextEnvironment putEditableValue(int id, EditableValue value) {
		// When wrapped is present the value goes only to the wrapped store, not to this one.
		if (wrapped != null) { return wrapped.putEditableValue(id, value); }
		return super.putEditableValue(id, value);
	}

	@Override
	public EditableValue getEditableValue(int id) {
		if (wrapped != null) { return wrapped.getEditableValue(id); }
		return super.getEditableValue(id);
	}

	@Override
	public SparseArray<EditableValue> getEditableValues() {
		if (wrapped != null) { return wrapped.getEditableValues(); }
		return super.getEditableValues();
	}

	@Override
	public boolean isSpacingEnabled() {
		if (!spacingOverridden && wrapped != null) { return wrapped.isSpacingEnabled(); }
		return super.isSpacingEnabled();
	}

	@Override
	public void reset() {
		// Resetting is not supported and always throws.
		throw new NotSupportedException();
	}
}
