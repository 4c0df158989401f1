/*
 * Maps adapter positions onto an items list with an optional leading TYPE_HEADER row and a
 * trailing load-more row. getItemCount adds those rows, and getItemViewType and the bind methods
 * subtract the header before indexing items. Subclasses supply views through createItemView and
 * fill them through the two bind hooks. headerVisible, loadMoreEnabled and hasMore are the shared
 * state: changing either of the first two redraws the whole list, while setHasMore rebinds only
 * the footer. When attached to a grid, a span lookup gives each item one cell and every other row
 * a full line.
 */
package com.cyvorio.rc.ocr.record.stickyrecycler;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of StickyItems, grouped under header rows. Row view types:
 * <ul>
 * <li>{@link #TYPE_ITEM} (1): an item; in a grid it takes one cell.</li>
 * <li>{@link #TYPE_STICKY_HEADER} (2): the header of the items below it; a full grid row.</li>
 * <li>{@link #TYPE_HEADER} (3): the subclass's extra view, shown above all rows while the header
 * is visible; a full grid row.</li>
 * <li>{@link #TYPE_LOAD_MORE} (4): the load-more footer under the last row while load-more is
 * enabled; a full grid row.</li>
 * </ul>
 * Positions given to and taken from callers are indexes into the items, not adapter positions.
 * A full bind goes to {@link #onBindChildViewHolder}; a partial rebind (refreshItem, or any
 * notify with a payload) goes to {@link #onBindViewHolder(StickyViewHolder, int, int, Object)}.
 */
public abstract class StickyRecyclerAdapter<T> extends RecyclerView.Adapter<StickyViewHolder> {

    public static final int TYPE_ITEM = 1;
    public static final int TYPE_STICKY_HEADER = 2;
    public static final int TYPE_HEADER = 3;
    public static final int TYPE_LOAD_MORE = 4;

    /**
     * Passed by refreshItem. Its value is never inspected; only the fact that payloads is not
     * empty matters.
     */
    private static final String PAYLOAD_REFRESH = "refresh";

    /**
     * Subclasses read it directly. It may be null, which counts as empty.
     */
    protected List<StickyItem<T>> items;

    private boolean headerVisible;
    /**
     * On by default, so a non-empty list shows the footer from the start.
     */
    private boolean loadMoreEnabled = true;
    /**
     * Only affects isLoading, not whether the footer row exists.
     */
    private boolean hasMore;
    private StickyItemClickListener<T> itemClickListener;
    /**
     * Kept for isReversed and cleared on detach.
     */
    private RecyclerView recyclerView;

    public StickyRecyclerAdapter(List<StickyItem<T>> items) {
        this.items = items;
    }

    /**
     * Creates the view of a row of the given type, including TYPE_HEADER and TYPE_LOAD_MORE.
     */
    protected abstract View createItemView(int viewType, ViewGroup parent);

    /**
     * Full bind of a row. For an item or sticky header, headerPosition is the index of the sticky
     * header above it (-1 if none), position its index and item its data; for the load-more footer
     * the item is null.
     */
    public abstract void onBindChildViewHolder(StickyViewHolder holder, int headerPosition, int position, Object item);

    /**
     * Partial rebind of an item after a notify with a payload; by default a full bind.
     */
    protected void onBindViewHolder(StickyViewHolder holder, int headerPosition, int itemPosition, Object item) {
        // Forwarding by default means a subclass with no partial path still redraws the row in
        // full.
        onBindChildViewHolder(holder, headerPosition, itemPosition, item);
    }

    public List<StickyItem<T>> getItems() {
        // Returns the live list, so changes made through it need a notify call.
        return items;
    }

    public void setItems(List<StickyItem<T>> items) {
        // The list is stored as given, so later edits by the caller change the adapter's data.
        this.items = items;
        notifyDataSetChanged();
    }

    public void appendItems(List<StickyItem<T>> newItems) {
        // Null or empty input does nothing, not even a notify.
        if (newItems == null || newItems.isEmpty()) {
            return;
        }
        if (items == null) {
            // A copy is made, so later appends don't change the caller's list.
            setItems(new ArrayList<>(newItems));
            return;
        }
        // Read before adding, because whether the footer shows depends on the item count.
        boolean footerShown = isFooterShown();
        // Example: with a header and 10 items, the new rows go in at position 11, where the footer
        // was, and the footer moves down past them.
        int start = getHeaderCount() + items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
        // True only when the list was empty before and load-more is on. Example: with no header
        // and 5 new items, items go in at 0 to 4 and the footer at 5.
        if (!footerShown && isFooterShown()) {
            notifyItemInserted(getItemCount() - 1);
        }
    }

    /**
     * The item at this index, or null outside the items.
     */
    public StickyItem<T> getStickyItem(int position) {
        if (items == null || position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    /**
     * Rebinds the item at this index through the partial path (e.g. only its check mark).
     */
    public void refreshItem(int position) {
        // The header offset is added because position is an index into items. The payload makes
        // the bind take the partial path.
        notifyItemChanged(getHeaderCount() + position, PAYLOAD_REFRESH);
    }

    /**
     * Rebinds the item at this index in full.
     */
    public void updateItem(int position) {
        // With no payload, RecyclerView does a full bind.
        notifyItemChanged(getHeaderCount() + position);
    }

    /**
     * True when the list is laid out bottom-up (a reversed LinearLayoutManager or grid).
     */
    public boolean isReversed() {
        // A grid is a LinearLayoutManager too, so this covers both. It returns false while
        // detached.
        return recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) recyclerView.getLayoutManager()).getReverseLayout();
    }

    public void setHeaderVisible(boolean visible) {
        // Setting the same value again is a no-op and avoids a full redraw.
        if (headerVisible != visible) {
            headerVisible = visible;
            notifyDataSetChanged();
        }
    }

    public boolean hasHeader() {
        return headerVisible;
    }

    /**
     * Called by a subclass after it replaced the view it creates for TYPE_HEADER.
     */
    public void notifyFooterChanged() {
        // A full refresh, whether or not the header is currently visible.
        notifyDataSetChanged();
    }

    public void setLoadMoreEnabled(boolean enabled) {
        if (loadMoreEnabled != enabled) {
            loadMoreEnabled = enabled;
            // When items exist, this adds or removes the footer row.
            notifyDataSetChanged();
        }
    }

    public boolean isLoadMoreEnabled() {
        return loadMoreEnabled;
    }

    /**
     * Whether the server has further pages; the load-more footer shows it.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        // Rebinds only the footer, for example position 8 with no header and 8 items. Nothing is
        // notified while the footer is hidden.
        if (isFooterShown()) {
            notifyItemChanged(getItemCount() - 1);
        }
    }

    /**
     * True while further pages remain to be loaded into the list, so the footer reads "loading";
     * false once everything is loaded.
     */
    public boolean isLoading() {
        // Returns false whenever load-more is off, even if hasMore is true.
        return loadMoreEnabled && hasMore;
    }

    public void setOnItemClickListener(StickyItemClickListener<T> listener) {
        this.itemClickListener = listener;
    }

    private int getHeaderCount() {
        // There is at most one header row.
        return headerVisible ? 1 : 0;
    }

    private int getDataCount() {
        return items == null ? 0 : items.size();
    }

    private boolean isFooterShown() {
        // An empty list has no footer, so its only possible row is the header.
        return loadMoreEnabled && getDataCount() > 0;
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + getDataCount() + (isFooterShown() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The header takes position 0 only while it is visible.
        if (headerVisible && position == 0) {
            return TYPE_HEADER;
        }
        int index = position - getHeaderCount();
        // Example: with a header and 10 items, position 11 gives index 10, which is past the
        // items, so it is the footer.
        if (index >= getDataCount()) {
            return TYPE_LOAD_MORE;
        }
        // Any type stored in the StickyItem is passed through, so values other than 1 and 2 also
        // reach createItemView.
        return items.get(index).getType();
    }

    @Override
    public StickyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = createItemView(viewType, parent);
        if (viewType == TYPE_HEADER) {
            // The subclass hands out one view instance for the header; it is moved into a fresh
            // holder frame each time, so a second holder never finds it still attached.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // The wrapper frame takes the full width and wraps its height, so the header fills the
            // row whatever its own parameters say.
            FrameLayout frame = new FrameLayout(parent.getContext());
            frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            frame.addView(view);
            return new StickyViewHolder(frame);
        }
        final StickyViewHolder holder = new StickyViewHolder(view);
        // Footer rows get no click listener.
        if (viewType != TYPE_LOAD_MORE) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, so it stays correct after
                    // inserts. A detached holder gives -1, the index becomes negative, and
                    // getStickyItem returns null, so nothing fires.
                    int index = holder.getAdapterPosition() - getHeaderCount();
                    StickyItem<T> item = getStickyItem(index);
                    if (itemClickListener != null && item != null) {
                        // Sticky-header rows fire clicks too and pass their own data.
                        itemClickListener.onItemClick(v, item.getData(), index);
                    }
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(StickyViewHolder holder, int position) {
        int type = holder.getItemViewType();
        if (type == TYPE_HEADER) {
            // The header view comes from the subclass already filled in, so there is nothing to
            // bind.
            return;
        }
        int index = position - getHeaderCount();
        if (type == TYPE_LOAD_MORE) {
            // The footer gets headerPosition -1, an index equal to the item count, and a null
            // item.
            onBindChildViewHolder(holder, -1, index, null);
            return;
        }
        onBindChildViewHolder(holder, findHeaderIndex(index), index, items.get(index).getData());
    }

    @Override
    public void onBindViewHolder(StickyViewHolder holder, int position, List<Object> payloads) {
        int type = holder.getItemViewType();
        // RecyclerView passes an empty payloads list for full binds. Header and footer rows always
        // get a full bind.
        if (payloads.isEmpty() || type == TYPE_HEADER || type == TYPE_LOAD_MORE) {
            onBindViewHolder(holder, position);
            return;
        }
        int index = position - getHeaderCount();
        onBindViewHolder(holder, findHeaderIndex(index), index, items.get(index).getData());
    }

    /**
     * Index of the nearest sticky header at or above this index, or -1.
     */
    private int findHeaderIndex(int index) {
        // The scan starts at index itself, so a sticky header finds its own index. Example: with a
        // header at 3 and items at 4 to 7, index 5 gets 3.
        for (int i = index; i >= 0; i--) {
            if (items.get(i).getType() == TYPE_STICKY_HEADER) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Runs only if the layout manager was set before the adapter. A grid set afterwards gets
        // no span lookup.
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) layoutManager;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Example: with 3 spans, an item takes 1 cell and every other row takes all 3.
                    return getItemViewType(position) == TYPE_ITEM ? 1 : grid.getSpanCount();
                }
            });
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Dropping the reference makes isReversed return false after detach.
        this.recyclerView = null;
    }
}
