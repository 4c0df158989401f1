/*
 * Lays out and draws an editable, focusable text slot inside a text page. The constructor sizes
 * the slot from the page paint's ascent plus fixed padding, registers its text with the page under
 * its index, and sets the face's focus state. Drawing maps the layout box into scaled pixels and
 * hands both rectangles to the face that the subclass creates. Label, selection and current state
 * are read back on each call from the page's editable value for this index and from the static
 * CYPageView.focusedIndex, which every element shares.
 */
package com.solsabex.coretext.element.edit;

import a.a.a.a.a.dl;
import a.a.a.a.a.dq;
import a.a.a.a.a.j;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.solsabex.coretext.CYPageView;
import com.solsabex.coretext.TextEnvironment;
import com.solsabex.coretext.element.FaceRenderer;
import com.solsabex.coretext.element.SelectableItem;
import com.solsabex.coretext.utils.Const;
import com.solsabex.coretext.utils.EditableValue;
import com.solsabex.framework.utils.DimenUtils;

public abstract class EditableTextElement extends j implements
		SelectableItem {
	/**
	 * Padding sizes are multiples of one density unit: the width is 56+5+5 units, and the inner
	 * rectangle is inset 5 units horizontally and 2 vertically.
	 */
	private static final int BASE_PADDING = Const.DP_1;
	private static final int DOUBLE_PADDING = Const.DP_1 * 2;
	private static final int QUINT_PADDING = Const.DP_1 * 5;
	private static final int FIFTY_SIX_PADDING = Const.DP_1 * 56;
	private TextEnvironment page;
	private int index;
	private dq style;

	private FaceRenderer face;
	/**
	 * Widths and heights are divided by this factor when stored and drawing coordinates are
	 * multiplied by it; it is only 1.0 until the constructor computes it.
	 */
	private float scale = 1.0f;
	private Rect srcRect = new Rect();
	private Rect innerRect = new Rect();
	private RectF bounds = new RectF();

	public EditableTextElement(TextEnvironment page, int index, String text,
			dq style) {
		// createFace runs before page, index and style are assigned and before subclass fields are
		// initialized, so an override must not read them; a null face aborts construction.
		this.face = createFace();
		if (this.face == null) {
			throw new RuntimeException("createEditFace must be override!!!");
		}
		this.page = page;
		this.index = index;
		this.style = style;
		// ratio between the page text size in pixels and the formula base size
		this.scale = DimenUtils.pxToSp(page.getContext(), page
				.getPaint().getTextSize()) * page.getContext().getResources()
				.getDisplayMetrics().scaledDensity / dl.d;
		setWidth(FIFTY_SIX_PADDING + QUINT_PADDING + QUINT_PADDING);
		setHeight(-page.getPaint().ascent() + BASE_PADDING
				+ DOUBLE_PADDING + DOUBLE_PADDING);
		d(h() / 2f);
		// Stores the page's existing label for this index again, or the style's default text when
		// the page has none, so later getLabel calls find a value.
		this.page.setEditableValue(getIndex(),
				getLabel() == null ? this.style.b() : getLabel());
		face.setFocused((CYPageView.focusedIndex) == getIndex());
	};

	public void setWidth(float width) {
		// width will be scaled when draw text, so we must conpensate the width
		// to make it correct
		super.c(width / scale);
	};

	public void setHeight(float height) {
		// height will be scaled when draw text, so we must conpensate the height
		// to make it correct
		super.e(height / scale);
	};

	public FaceRenderer getFace() {
		return face;
	}

	@Override
	public void a(Canvas canvas, float baseX, float baseY,
			Paint paint) {
		if (face == null) {
			return;
		}
		// bounds keeps the unscaled box returned by getBounds; srcRect is the same box in scaled
		// pixels, rounded to nearest by adding 0.5 before the int cast, e.g. scale 2 and baseX
		// 10.3 give left 21.
		bounds.set(baseX, baseY - h(), baseX + f(), baseY + i());
		srcRect.set((int) (baseX * scale + 0.5), (int) ((baseY - h())
				* scale + 0.5),
				(int) ((baseX + f()) * scale + 0.5),
				(int) ((baseY + i()) * scale + 0.5));
		innerRect.set(srcRect.left + QUINT_PADDING, srcRect.top
				+ DOUBLE_PADDING, srcRect.right - QUINT_PADDING,
				srcRect.bottom - DOUBLE_PADDING);

		// The save and restore pair keeps the scale applied for the face from affecting later
		// drawing on this canvas.
		canvas.save();
		float newScale = style.c().e() / scale;
		canvas.scale(newScale, newScale);
		face.draw(canvas, srcRect, innerRect);
		canvas.restore();
	}

	public int c() {
		return style.a().b;
	}

	@Override
	public void setActive(boolean active) {
		if (active) {
			// Only activation writes focusedIndex; deactivating leaves it as is, so isCurrent
			// stays true until another element takes focus.
			CYPageView.focusedIndex = getIndex();
		}
		if (face != null) {
			face.setFocused(active);
		}
		page.getEventDispatcher().requestRender((Rect) null);
	}

	@Override
	public boolean isCurrent() {
		// True for every element whose index equals the shared focused index, so elements built
		// with the same index are current together.
		return (CYPageView.focusedIndex) == getIndex();
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public String getLabel() {
		// Reads through the page on each call and returns null when nothing is stored for this
		// index.
		EditableValue item = page.getEditableValue(getIndex());
		return item == null ? null : item.getValue();
	}

	@Override
	public boolean isSelected() {
		EditableValue item = page.getEditableValue(getIndex());
		return item == null ? false : item.isSelected();
	}

	public RectF getBounds() {
		return bounds;
	}

	public void resetFace() {
		if (face != null) {
			face.reset();
		}
	}

	@Override
	public boolean isFocusable() {
		return true;
	}

	@Override
	public String getHint() {
		return null;
	}

	@Override
	public void setHighlighted(boolean bl) {
	}

	/**
	 * Must return a non-null face; it is called once, from the constructor.
	 */
	abstract public FaceRenderer createFace();

	@Override
	public boolean isEditable() {
		return true;
	}
}
