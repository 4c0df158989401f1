/*
 * Turns a list of image paths into gallery thumbnails, each with an index number and a selection
 * icon and colour for the one selected item. Numbering counts down from the list size by default,
 * or up from 1 when descending is false. setSelectedPosition repaints the previous and new
 * selection through full rebinds. A listener set before binding receives the bound position when a
 * thumbnail is tapped.
 */
package com.cyvorio.rc.ocr.scanthing.photoProcessing;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.log.LogUtils;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.scanthing.util.PhotoUtil;

import java.util.List;

public class EditGalleryAdapter extends RecyclerView.Adapter<EditGalleryAdapter.EditGalleryViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private EditGalleryItemClickListener itemClickListener;
    private List<String> paths;

    private int selectedPosition = -1;
    private int lastSelectedPosition = -1;

    /**
     * Defaults to true. setDescending sends no notify, so a change shows only on items bound
     * afterwards.
     */
    private boolean descending = true;

    public interface EditGalleryItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setItemClickListener(EditGalleryItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public EditGalleryAdapter(Context context, List<String> paths) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.paths = paths;
    }

    public void setDescending(boolean descending) {
        this.descending = descending;
    }

    @NonNull
    @Override
    public EditGalleryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.edit_gallery_item, parent, false);
        EditGalleryViewHolder viewHolder = new EditGalleryViewHolder(view);
        viewHolder.selectedIcon = view.findViewById(R.id.horizontal_gallery_item_image_seleted);
        viewHolder.image = view.findViewById(R.id.horizontal_gallery_item_image);
        viewHolder.indexText = view.findViewById(R.id.horizontal_gallery_item_text);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull EditGalleryViewHolder holder, final int position) {
        PhotoUtil.loadImage(paths.get(position), holder.image);
        // With 4 paths and descending true, position 0 shows 4 and position 3 shows 1. With
        // descending false they show 1 and 4.
        holder.indexText.setText((descending ? (paths.size() - position) : (position + 1)) + "");
        LogUtils.log("qifa", "mSelectedPos: " + selectedPosition + ",viewHolder.getAdapterPosition(): " + holder.getAdapterPosition());
        // Both branches set the colour and icon visibility, so a recycled holder never keeps an
        // old highlight.
        if (selectedPosition == holder.getAdapterPosition()) {
            holder.indexText.setTextColor(context.getResources().getColor(R.color.color_blue));
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.indexText.setTextColor(context.getResources().getColor(R.color.color_474f66));
            holder.selectedIcon.setVisibility(View.INVISIBLE);
        }
        // Holders bound while no listener is set get no click handler. Otherwise the handler
        // reports the position passed to this bind.
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    itemClickListener.onItemClick(holder.itemView, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    /**
     * Once a selection exists, lastSelectedPosition is never reset to -1. Selecting 2 and then 2
     * again notifies item 2 twice.
     */
    public void setSelectedPosition(int selectedPosition) {
        if (this.selectedPosition != -1) {
            this.lastSelectedPosition = this.selectedPosition;
        }
        this.selectedPosition = selectedPosition;
        if (this.lastSelectedPosition != -1) {
            notifyItemChanged(this.lastSelectedPosition);
        }
        notifyItemChanged(this.selectedPosition);
    }

    public static class EditGalleryViewHolder extends RecyclerView.ViewHolder {
        ImageView selectedIcon;
        ImageView image;
        TextView indexText;

        public EditGalleryViewHolder(View itemView) {
            super(itemView);
        }
    }
}
