/*
 * Lays out a block with one line of content text followed by a vertical stack of blank cells, each
 * preceded by an "=" drawn in the cell's colour, all framed by a rounded box while editable. Cell
 * values and colours are read from environment keys 200 and 201 as "="-separated strings, and key
 * 203 caps how many cells exist. Key 200 or 201 changing triggers a re-parse and a full reload.
 * loadData pre-builds a cell for every id in allBlanks, and addBlank moves them by lowest free id
 * into the visible list blanks. layoutBlanks stacks the visible cells from their heights, and
 * saveBlankValues writes the visible values back under key 202.
 */
package com.cyvorio.base.coretext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.coretext.TextEnvironment;
import com.solsabex.coretext.element.BaseBlock;
import com.solsabex.coretext.element.ItemContainer;
import com.solsabex.coretext.element.SelectableItem;
import com.solsabex.coretext.utils.Const;
import com.solsabex.coretext.utils.EditableValue;
import com.solsabex.coretext.utils.PaintManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FillBlankBlock extends BaseBlock implements ItemContainer {

    private String content = "";
    /**
     * Ids of the cells in blanks, kept as strings; addBlank scans it to find the lowest free id.
     */
    private List<String> usedIds = new ArrayList();
    /**
     * blanks holds the visible cells in display order, while allBlanks holds cells pre-built for
     * ids 1 to maxBlanks, from which addBlank picks by id.
     */
    private List<BlankCell> blanks = new ArrayList();
    private List<BlankCell> allBlanks = new ArrayList();
    /**
     * Replaced from environment key 203 on each loadData; if that read fails, the previous value
     * stays.
     */
    private int maxBlanks = 5;
    private int nextId = 0;
    /**
     * Width of "=" in the environment paint; cells start at indent plus this width, so the "="
     * drawn at indent sits just left of them.
     */
    private float equalWidth = 0;
    /**
     * Set in loadData to the paint's line height and used both as the content text's y and as the
     * offset above the first cell.
     */
    private float baseline = 0;
    private int indent = Const.DP_1 * 21;
    private int itemWidth = 0;

    private int topSpacing = Const.DP_1 * 10;
    private int itemSpacing = Const.DP_1 * 11;
    private int padding = Const.DP_1 * 21;
    private TextEnvironment container;
    private String dataJson;
    private Paint borderPaint;
    private Paint fillPaint;
    private int cornerRadius = Const.DP_1*5;
    private boolean editable = true;

    public FillBlankBlock(TextEnvironment textEnv, String data) {
        super(textEnv, data);
        this.setFocusable(true);
        this.container = textEnv;
        this.dataJson = data;
        this.equalWidth = PaintManager.getInstance().getWidth(textEnv.getPaint(), "=");
        // The arrays must be parsed before loadData, which builds the cells from them.
        this.parseData();
        textEnv.addValueListener(new TextEnvironment.EditableValueListener() {
            @Override
            public void onValueChanged(int key, String value) {
                // 200 holds the values, 201 the colours
                if(key == 200 || key == 201) {
                    FillBlankBlock.this.parseData();
                    FillBlankBlock.this.loadData(FillBlankBlock.this.dataJson);
                }

            }

            @Override
            public void onValueChanged(int key, EditableValue value) {
            }
        });
        this.loadData(data);
    }

    /**
     * split with limit -1 keeps empty pieces, so "=a=" gives ["", "a", ""]: element 0 is whatever
     * precedes the first "=", which is why loadData reads index + 1. An empty or missing string
     * leaves the previous array in place.
     */
    private void parseData() {
        String valueText = "";
        String colorText = "";
        if(this.container.getEditableValue(200) != null) {
            valueText = this.container.getEditableValue(200).getValue();
        }

        if(this.container.getEditableValue(201) != null) {
            colorText = this.container.getEditableValue(201).getValue();
        }

        if(!TextUtils.isEmpty(valueText)) {
            this.values = valueText.split("=", -1);
        }

        if(!TextUtils.isEmpty(colorText)) {
            this.colors = colorText.split("=", -1);
        }

    }

    /**
     * Only the first cell whose vertical band contains y decides. If that cell is selected, every
     * cell loses focus, this one gains it, and its item is returned; otherwise null is returned
     * without checking later cells.
     */
    @Override
    public SelectableItem hitTest(float x, float y) {
        for(int i = 0; i < this.blanks.size(); ++i) {
            if(this.blanks.get(i) != null && this.blanks.get(i).findViewAt(x, y) != null) {
                if(this.blanks.get(i).isSelected()) {
                    this.clearSelection();
                    this.blanks.get(i).getView().setFocus(true);
                    return this.blanks.get(i).findViewAt(x, y);
                }

                return null;
            }
        }

        return null;
    }

    /**
     * Returns the first visible cell whose item reports itself as current, or null.
     */
    @Override
    public SelectableItem getRootItem() {
        for(int i = 0; i < this.blanks.size(); ++i) {
            if(this.blanks.get(i) != null && this.blanks.get(i).getView().isCurrent()) {
                return this.blanks.get(i).getView();
            }
        }

        return null;
    }

    @Override
    public List<SelectableItem> getItems() {
        ArrayList items = new ArrayList();

        for(int i = 0; i < this.blanks.size(); ++i) {
            if(this.blanks.get(i).getView() != null) {
                items.add(this.blanks.get(i).getView());
            }
        }
        return items;
    }

    /**
     * If parsing or the key 203 read throws (a missing key makes getValue run on null), the trace
     * is printed. The content and baseline are then kept only if the JSON itself parsed.
     */
    private void loadData(String s) {
        Object json = null;
        try {
            json = new JSONObject(s);
            maxBlanks = Integer.valueOf(this.container.getEditableValue(203).getValue()).intValue();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        if(json != null) {
            this.content = ((JSONObject)json).optString("content", "");
            this.baseline = PaintManager.getInstance().getHeight(this.container.getPaint());
        }

        this.borderPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(Const.DP_1*2);
        borderPaint.setColor(0xFF5EB9FF);

        this.fillPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFFFFFFFF);

        this.editable = this.container.isEditable();

        // Page width minus padding and stroke on both sides; for example, with DP_1 = 3 and a 1080
        // page, 1080 - 2 * (63 + 6) = 942.
        itemWidth = (int) (container.getPageWidth()-2*(padding+borderPaint.getStrokeWidth()));
        // Every list is rebuilt from scratch; addBlank resets nextId itself, so it needs no reset
        // here.
        this.blanks.clear();
        this.allBlanks.clear();
        this.usedIds.clear();
        int index;
        if(this.editable) {
            this.indent = Const.DP_1 * 21;
        } else{
            this.indent=0;
        }

        if(this.values != null || this.colors != null) {
            // Builds cells for ids 1 to maxBlanks. For example, values "=a=b" gives ["", "a",
            // "b"], so with maxBlanks 5, cell 1 gets "a", cell 2 gets "b" and cells 3 to 5 get "".
            for(index = 0; index < this.maxBlanks; ++index) {
                String value = "";
                if(this.values != null && this.values.length > 0 && index + 1 < this.values.length) {
                    value = this.values[index + 1];
                }

                String color = "";
                if(this.colors != null && this.colors.length > 0 && index + 1 < this.colors.length) {
                    try {
                        color = this.colors[index + 1];
                    } catch (Exception ignored) {
                    }
                }
                this.allBlanks.add(new BlankCell(this, this.container, index + 1, this.changeListener, (float) this.indent + this.equalWidth, value, color,this.editable,this.itemWidth));
            }

            int count;
            if((this.values == null || this.values.length <= 0) && (this.colors == null || this.colors.length <= 0)) {
                this.addBlank();
            } else {
                byte none = 0;
                // With both arrays the longer one decides, otherwise the present one does, and the
                // result is capped at maxBlanks. For example, values of length 3 and colours of
                // length 5 give max(2, 4) = 4 visible cells, while an array of one element with no
                // "=" gives zero.
                if(this.values != null && this.colors != null) {
                    count = Math.max(this.values.length - 1, this.colors.length - 1);
                } else if(this.values != null) {
                    count = Math.min(this.values.length - 1, this.maxBlanks);
                } else if(this.colors != null) {
                    count = Math.min(this.colors.length - 1, this.maxBlanks);
                } else {
                    count = none;
                }
                count = Math.min(count, this.maxBlanks);
                for(int n = 0; n < count; ++n) {
                    this.addBlank();
                }
            }
        } else {
            // Without values or colours there is always at least one blank.
            this.addBlank();
        }

        this.notifyLayoutChanged();
    }

    /**
     * Linear search of the pre-built cells by id; returns null when no cell has that id.
     */
    private BlankCell findBlank(int s) {
        for(int i = 0; i < this.allBlanks.size(); ++i) {
            if(this.allBlanks.get(i).getId() == s) {
                return this.allBlanks.get(i);
            }
        }

        return null;
    }

    private void clearSelection() {
        for(int i = 0; i < this.blanks.size(); ++i) {
            this.blanks.get(i).setEditable(false);
        }

    }

    /**
     * Picks the lowest id not yet shown, so with ids 1, 2 and 4 in use it picks 3. It reuses the
     * pre-built cell when one exists, gives it focus after clearing the others, and restacks the
     * cells. When editable, it puts the cursor at the end of the cell's value.
     */
    private void addBlank() {
        if(this.blanks.size() <= this.maxBlanks) {
            // lowest id that is not in use yet
            this.nextId = 1;
            while(this.nextId < this.maxBlanks + 1 && this.usedIds.contains(String.valueOf(this.nextId))) {
                ++this.nextId;
            }

            BlankCell cell = this.findBlank(this.nextId);
            if(cell == null) {
                cell = new BlankCell(this, this.container, this.nextId, this.changeListener, (float) this.indent + this.equalWidth, "", "",this.editable,this.itemWidth);
            }

            this.usedIds.add(String.valueOf(this.nextId));
            this.blanks.add(cell);
            this.clearSelection();
            cell.setEditable(true);
            this.layoutBlanks();
            if(this.editable)
            {
                ((BlankInput)((BlankItem)cell.getView()).getEditFace()).setCursorIndex(cell.getValue().length());
            }
        }

        // Runs even when no cell was added, so key 202 always reflects the current visible cells.
        this.saveBlankValues();
    }

    /**
     * The first cell's top is baseline + topSpacing, plus itemSpacing when editable; cell i sits
     * below it by the summed heights of cells 0 to i-1. With heights 40 and 50, the tops are top,
     * top + 40 and top + 90.
     */
    private void layoutBlanks() {
        if(this.blanks.size() > 0) {
            float top = this.baseline+ (float) this.topSpacing+(editable?this.itemSpacing:0);

            for(int i = 0; i < this.blanks.size(); ++i) {
                if(i == 0) {
                    this.blanks.get(i).setTop((int) top);
                } else {
                    this.blanks.get(i).setTop((int) ((float) sumHeightUpTo(i - 1) + top));
                }
            }

        }
    }

    /**
     * Sums heights of cells 0 through last inclusive, truncating to int after each addition.
     */
    private int sumHeightUpTo(int last) {
        if(this.blanks.size() <= 0) {
            return 0;
        } else {
            int sum = 0;

            for(int i = 0; i <= last; ++i) {
                sum = (int) ((float) sum + this.blanks.get(i).getHeight());
            }

            return sum;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The editable flag is refreshed from the environment on every draw; when it is off, every
        // item's highlight is cleared.
        this.editable = this.getTextEnvironment().isEditable();
        if(!this.editable) {
            List items = this.getItems();
            if(items != null) {
                for(int i = 0; i < items.size(); ++i) {
                    ((SelectableItem)items.get(i)).setHighlighted(false);
                }
            }
        }

        Rect rect = this.getContentRect();
        canvas.save();
        // Shifts the drawing 10 dp up when the content rectangle's top is positive, and pins it to
        // 0 otherwise.
        canvas.translate((float) rect.left, (float) (rect.top > 0?rect.top - Const.DP_1 * 10:0));

        canvas.drawText(this.content, (float) this.indent + this.equalWidth, this.baseline, this.container.getPaint());

        if(editable){
            // The box spans from below the content line down to the content height, inset by the
            // stroke width so the stroke stays inside the block; the fill is drawn first so the
            // border lies on top.
            RectF borderRect = new RectF(borderPaint.getStrokeWidth(), baseline+this.topSpacing, this.container.getPageWidth()-borderPaint.getStrokeWidth(), getContentHeight()-borderPaint.getStrokeWidth());
            canvas.drawRoundRect(borderRect,cornerRadius,cornerRadius, fillPaint); //fillRoundRect
            canvas.drawRoundRect(borderRect,cornerRadius,cornerRadius, borderPaint); //strokeRoundRect
        }

        for(int i = 0; i < this.blanks.size(); ++i) {
            BlankCell cell = this.blanks.get(i);
            // Each cell's width is set to its own height before drawing.
            cell.setWidth((int) cell.getHeight());
            cell.draw(canvas);

            // Cell top plus line height minus the font's bottom metric gives the baseline of the
            // cell's first line, where the cell-coloured "=" is drawn.
            float positionY =cell.getBounds().top+ PaintManager.getInstance().getHeight(this.container.getPaint())- this.container.getPaint().getFontMetrics().bottom;
            canvas.drawText("=", this.indent, positionY, cell.getPaint());
        }
        canvas.restore();

    }

    @Override
    public int getContentWidth() {
        return this.container.getPageWidth();
    }

    @Override
    public int getContentHeight() {
        // Adds the content line's height and the spacing above the cells to the cells' own height.
        return (int) ((float) this.topSpacing + this.baseline + contentHeight());
    }

    @Override
    public int getLineHeight() {
        return this.getContentHeight();
    }

    /**
     * Sums the visible cells' heights; when editable, it adds spacing above and below plus both
     * borders, and raises the result to at least 162 dp if any cell is shown. For example, with
     * DP_1 = 3, two cells of 40 give 80 + 66 + 12 = 158, which is raised to 486.
     */
    private float contentHeight() {
        float height = 0.0F;
        for(int i = 0; i < this.blanks.size(); ++i) {
            height += this.blanks.get(i).getHeight();
        }
        if(editable) {
            height += 2 * this.itemSpacing + 2*this.borderPaint.getStrokeWidth();
            if (blanks.size()>0&&height < Const.DP_1 * 162) {
                height = Const.DP_1 * 162;
            }
        }


        return height;
    }

    @Override
    public boolean onTouchEvent(int action, float x, float y) {
        // Before the base class handles the event, the current item's edit face gets the touch
        // point relative to the item's content rectangle.
        BlankItem item = (BlankItem)this.getRootItem();
        if(item!=null&&item.isEditable()&&item.getEditFace()!=null) {
            ((BlankInput)item.getEditFace()).setTouchX(x-item.getContentRect().left);
            ((BlankInput)item.getEditFace()).setTouchY(y-item.getContentRect().top);
            ((BlankInput)item.getEditFace()).setCursorIndex(-1);
        }
        return super.onTouchEvent(action, x, y);
    }

    /**
     * Prefixes every value with "=", so ["a", "b"] becomes "=a=b", the same shape parseData reads
     * with its empty first element.
     */
    private void saveBlankValues() {
        String joined = "";

        for(int i = 0; i < this.blanks.size(); ++i) {
            joined = joined + "=" + this.blanks.get(i).getValue();
        }

        this.container.setEditableValue(202, joined);
    }

    @Override
    public void onMeasure() {
        // Cells get the new page width first, so the base measure and the restacking use their
        // updated heights.
        for(int i = 0; i < this.blanks.size(); ++i) {
            this.blanks.get(i).updateSize(this.getTextEnvironment().getPageWidth());
        }

        super.onMeasure();
        this.layoutBlanks();
        this.notifyLayoutChanged();
    }

    /**
     * Shared by every cell: a text edit requests layout and restacks the cell tops from their
     * current heights.
     */
    private FillBlankBlock.ChangeListener changeListener = new FillBlankBlock.ChangeListener() {
        @Override
        public void onChanged() {
            FillBlankBlock.this.requestLayout();
            FillBlankBlock.this.layoutBlanks();
        }
    };
    private String[] colors;
    private String[] values;

    public interface ChangeListener {
        void onChanged();
    }
}
