/*
 * Lists mind-map page titles as tabs and reports which one the user picks. Selection is held in
 * each MindMapState.isSelected, which binding turns into a disabled, white-text tab. It is also
 * held in selectedIndex, which selectUnit uses to clear the previous tab. A tap goes through
 * onClick to selectUnit and then to the UnitSelectListener with the tapped index.
 */
package com.cyvorio.ocr.modules.composition.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.model.MindMapState;

import java.util.List;

public class UnitAdapter extends RecyclerView.Adapter
        implements View.OnClickListener {

    private List<MindMapState> units;
    /**
     * Defaults to 0, so the first selectUnit clears item 0's flag; it agrees with the flags only
     * when the first item starts selected.
     */
    private int selectedIndex;
    private Context context;

    public class UnitViewHolder extends RecyclerView.ViewHolder {

        public TextView unitView;

        public UnitViewHolder(View itemView) {
            super(itemView);
            unitView = itemView.findViewById(R.id.tv_unit);
        }

    }

    public MindMapState getUnit(int index) {
        // Returns null for a null or empty list; any other index goes straight to List.get, so it
        // must be in range.
        return units != null && !units.isEmpty() ? units.get(index) : null;
    }

    public UnitAdapter(Context context, List<MindMapState> items) {
        this.context = context;
        this.units = items;
    }

    public UnitViewHolder createUnitViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_think_map_title,
                parent, false);

        return new UnitViewHolder(view);
    }

    public void bindUnitViewHolder(@NonNull UnitViewHolder holder, int position) {
        final MindMapState item = getUnit(position);
        holder.unitView.setTag(position);
        holder.unitView.setText(item.pageTitle);
        holder.unitView.setOnClickListener(this);
        // A selected tab is disabled, so it does not take taps and cannot raise the same selection
        // twice.
        holder.unitView.setEnabled(!item.isSelected);
        holder.unitView.setTextColor(Color.parseColor(item.isSelected ? "#ffffff" : "#474F66"));
    }

    @Override
    public int getItemCount() {
        if (units != null) {
            return units.size();
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createUnitViewHolder(parent, viewType);
    }

    public void selectUnit(int position) {
        MindMapState item = getUnit(position);
        // Clears the old flag before setting the new one, so selecting the current index still
        // leaves it flagged. For example, moving from 0 to 3 clears item 0, sets item 3 and makes
        // selectedIndex 3.
        getUnit(selectedIndex).isSelected = false;
        item.isSelected = true;
        notifyDataSetChanged();
        selectedIndex = position;

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindUnitViewHolder((UnitViewHolder) holder, position);
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // Without a listener a tap changes nothing, not even the highlight.
        if (listener == null) {
            return;
        }
        if (view.getId() == R.id.tv_unit) {
            // The index is the position tagged in bindUnitViewHolder.
            int index = (int) view.getTag();
            selectUnit(index);
            listener.onUnitSelected(index);
        }
    }

    public interface UnitSelectListener {
        void onUnitSelected(int index);
    }

    private UnitSelectListener listener;

    public void setListener(UnitSelectListener listener) {
        this.listener = listener;
    }
}
