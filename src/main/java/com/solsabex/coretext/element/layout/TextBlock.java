/*
 * Represents a rectangular cell region on a grid whose column widths and row heights live in
 * arrays shared with the host editor. Bounds are prefix sums over those arrays. layoutText parses
 * text into one laid-out page block sized to the cell and grows the start row when the content is
 * taller. draw paints the cell background, then the centered content, and records the content
 * offset that hitTest uses to map touch coordinates to selectable items, so hit testing depends on
 * a prior draw.
 */
package com.solsabex.coretext.element.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solsabex.coretext.TextEnvironment;
import com.solsabex.coretext.element.Block;
import com.solsabex.coretext.element.EditorHost;
import com.solsabex.coretext.element.ItemContainer;
import com.solsabex.coretext.element.PageBlock;
import com.solsabex.coretext.element.SelectableItem;
import com.solsabex.coretext.event.EventListener;
import com.solsabex.coretext.layout.BlockLayout;
import com.solsabex.coretext.parser.ElementParser;
import com.solsabex.coretext.utils.Const;
import com.solsabex.coretext.utils.LayoutUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个简单的文本块
 * 
 */
public class TextBlock {

	private EditorHost host;
	private Paint paint;
	private int[] heights;
	private int[] widths;

	/**
	 * Only the first laid-out page block is kept; it stays null until layoutText produces one.
	 */
	private PageBlock layoutElement;

	private Rect bounds = new Rect();

	/** 占了哪些格子 */
	public int startCol, startRow, endCol, endRow;

	/**
	 * Content origin relative to the grid, written by draw and read by hitTest; zero before the
	 * first draw.
	 */
	private int offsetX;
	private int offsetY;

	public TextBlock(EditorHost editorView, Paint paint,
			int[] heights, int[] widths, int startRow, int startCol) {
		super();
		this.host = editorView;
		this.paint = paint;
		// The arrays are kept by reference, so the height growth in layoutText changes the host's
		// own row heights.
		this.heights = heights;
		this.widths = widths;
		this.startRow = startRow;
		this.startCol = startCol;
		// A new block covers a single cell; callers that widen it through the public end fields
		// must call updateBounds afterwards.
		this.endCol = startCol;
		this.endRow = startRow;
		updateBounds();
	}

	public void layoutText(String text) {
		// The delegating style reads the host environment but takes its own page width and height,
		// so the content wraps to this block's width without changing the host's settings.
		TextEnvironment style1 = new DelegatingStyle(host.getTextEnvironment());
		style1.setPageWidth(this.computeWidth());
		style1.setPageHeight(Integer.MAX_VALUE);
		style1.getEventDispatcher().addListener(new EventListener() {

			@Override
			public void doRefresh(Rect rect) {
				if (host != null) {
					host.refresh();
				}
			}

			@Override
			public void onPageBuild() {

			}

			@Override
			public void doLayout(boolean flag) {
				if (host != null) {
					host.relayout();
				}
			}

		});
		// If parsing or layout yields nothing, layoutElement keeps the value from any earlier
		// call.
		List<Block> list = ElementParser.getInstance().parse(
				style1, text);
		if (list != null && !list.isEmpty()) {
			List<PageBlock> componenets = new BlockLayout(
					style1, list).layout();
			if (componenets != null && componenets.size() > 0) {
				layoutElement = componenets.get(0);
				// bigger padding
				int bigPadding = Const.DP_1 * 3;
				layoutElement.setPadding(bigPadding, bigPadding, bigPadding, bigPadding);
			}
		}
		if (host != null && layoutElement != null) {
			// 字体或latex大小超过编辑框高度，自适应扩大自身高度
			if (computeHeight() < layoutElement.getHeight()) {
				// The extra height goes to the start row only, e.g. a cell height of 40 and
				// content height of 55 add 15 to heights[startRow].
				heights[startRow] += layoutElement.getHeight() - computeHeight();
				host.onCellSizeChanged();
			}
			host.refresh();
		}
	}

	public void updateBounds() {
		// layout
		int left = computeLeft();
		int top = computeTop();
		int width = computeWidth();
		int height = computeHeight();
		// For example, widths {10,20,30} with startCol 1 and endCol 2 give left 10 and width 50.
		bounds.set(left, top, left + width, top + height);
	}

	public Rect getBounds() {
		return bounds;
	}

	public void draw(Canvas canvas, Rect drawableBounds) {
		canvas.save();
		canvas.translate(drawableBounds.left, drawableBounds.top);
		canvas.drawRect(bounds, paint);
		canvas.restore();
		if (layoutElement != null) {
			canvas.save();
			// Centers the content with integer division: cell width 100 and content width 61 give
			// a margin of 19.
			int xMargin = (computeWidth() - layoutElement.getWidth()) / 2;
			int yMargin = (computeHeight() - layoutElement.getHeight()) / 2;
			offsetX = bounds.left + xMargin;
			offsetY = bounds.top + yMargin;
			canvas.translate(drawableBounds.left + offsetX, drawableBounds.top
					+ offsetY);
			layoutElement.draw(canvas);
			canvas.restore();
		}
	}

	private int computeLeft() {
		int left = 0;
		for (int i = 0; i < startCol; i++) {
			left += widths[i];
		}
		return left;
	}

	private int computeTop() {
		int top = 0;
		for (int i = 0; i < startRow; i++) {
			top += heights[i];
		}
		return top;
	}

	private int computeWidth() {
		int width = 0;
		for (int i = startCol; i <= endCol; i++) {
			width += widths[i];
		}
		return width;
	}

	private int computeHeight() {
		int height = 0;
		for (int i = startRow; i <= endRow; i++) {
			height += heights[i];
		}
		return height;
	}

	public List<SelectableItem> getItems() {
		List<SelectableItem> items = new ArrayList<SelectableItem>();
		if (layoutElement != null) {
			layoutElement.collectItems(items);
		}
		return items;
	}

	public SelectableItem hitTest(float x, float y) {
		SelectableItem hitItem = null;
		// Converts to content coordinates using the offsets from the last draw, then, for a
		// container, to coordinates relative to the hit block's x and y.
		float newX = x - offsetX;
		float newY = y - offsetY;
		Block hitElement = LayoutUtils.findBlock(layoutElement,
				(int) newX, (int) newY);
		if (hitElement != null) {
			if (hitElement instanceof SelectableItem) {
				hitItem = (SelectableItem) hitElement;
			} else if (hitElement instanceof ItemContainer) {
				SelectableItem item = ((ItemContainer) hitElement).hitTest(
						newX - hitElement.getX(), newY - hitElement.getY());
				if (item != null) {
					hitItem = item;
				}
			}
		}
		return hitItem;
	}
}
