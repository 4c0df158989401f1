/*
 * Turns a list of PickedImage entries into gallery thumbnails. Each thumbnail shows a reversed
 * index number, a selection highlight, and a status label and shadow driven by the entry's
 * taskDetail status. Callers mark one item through setSelectedPosition, which fully rebinds the
 * old and new items. refreshStatus instead sends a payload, so only the status views are redrawn
 * and the images are not reloaded. Taps go to an optional listener, but a holder only gets a click
 * handler if the listener was set when that holder was bound.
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
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.scanthing.util.PhotoUtil;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.PickedImage;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.TaskListResult;

import java.util.List;

public class CheckGalleryAdapter extends RecyclerView.Adapter<CheckGalleryAdapter.CheckGalleryViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private CheckGalleryItemClickListener itemClickListener;
    private List<PickedImage> items;

    /**
     * Adapter position of the highlighted item, or -1 before any selection. A full bind compares
     * it with each holder's adapter position.
     */
    private int selectedPosition = -1;
    /**
     * Previously highlighted position, kept so setSelectedPosition can repaint it. It stays -1
     * until a second selection is made.
     */
    private int lastSelectedPosition = -1;

    public interface CheckGalleryItemClickListener{
        void onItemClick(View view, int position);
    }

    /**
     * Holders bound before this call get no click handler, because onBindViewHolder attaches one
     * only when the listener is non-null.
     */
    public void setItemClickListener(CheckGalleryItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Keeps the passed list itself rather than a copy. Changes to it appear only after the caller
     * sends a notify call.
     */
    public CheckGalleryAdapter(Context context, List<PickedImage> items){
        this.context=context;
        this.inflater=LayoutInflater.from(context);
        this.items=items;
    }

    @NonNull
    @Override
    public CheckGalleryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view=inflater.inflate(R.layout.check_gallery_item,parent,false);
        CheckGalleryViewHolder viewHolder=new CheckGalleryViewHolder(view);
        // The child views are looked up once here and cached on the holder, so binding does not
        // search the layout again.
        viewHolder.selectedIcon=view.findViewById(R.id.check_gallery_item_image_seleted);
        viewHolder.image=view.findViewById(R.id.check_gallery_item_image);
        viewHolder.indexText=view.findViewById(R.id.check_gallery_item_index_text);
        viewHolder.stateText=view.findViewById(R.id.check_gallery_item_state_text);
        viewHolder.shadowView=view.findViewById(R.id.check_gallery_item_image_shadow);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull CheckGalleryViewHolder holder, int position) {
        PhotoUtil.loadImage(items.get(position).path,holder.image);
        // Numbers items from the end: with 5 items, position 0 shows 5 and position 4 shows 1.
        holder.indexText.setText(items.size()-position+"");
        // Compares against the holder's adapter position, not the bind argument. The stateText
        // colour set here can be overwritten by status cases 2 and 4, which force white even on
        // the selected item.
        if (selectedPosition==holder.getAdapterPosition()){
            holder.indexText.setTextColor(context.getResources().getColor(R.color.color_blue));
            holder.stateText.setTextColor(context.getResources().getColor(R.color.color_blue));
            holder.selectedIcon.setVisibility(View.VISIBLE);
            holder.shadowView.setBackgroundColor(context.getResources().getColor(R.color.color_black_70));
        }else {
            holder.indexText.setTextColor(context.getResources().getColor(R.color.color_7a8299));
            holder.stateText.setTextColor(context.getResources().getColor(R.color.color_white));
            holder.selectedIcon.setVisibility(View.INVISIBLE);
            holder.shadowView.setBackgroundColor(context.getResources().getColor(R.color.color_black_60));
        }
        // The status decides the label text, its top drawable and whether the shadow is visible. A
        // status outside the listed cases leaves those three as this recycled holder's previous
        // binding set them.
        TaskListResult.TaskDetail taskDetail = items.get(position).taskDetail;
        if (taskDetail!=null) {
            switch (taskDetail.status) {
                // these states show no label, only the shadow
                case -8:
                case -7:
                case -6:
                case -5:
                case -4:
                case -3:
                case -2:
                case -1:
                case 3:
                    holder.stateText.setText("");
                    holder.stateText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                    holder.shadowView.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    holder.stateText.setText("检查中");
                    holder.shadowView.setVisibility(View.VISIBLE);
                    holder.stateText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                    break;
                case 1:
                    holder.stateText.setText("");
                    // Status 1 is the only case that hides the shadow, leaving the thumbnail
                    // unshaded and unlabelled.
                    holder.shadowView.setVisibility(View.INVISIBLE);
                    holder.stateText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                    break;
                case 2:
                    holder.stateText.setText("请重试");
                    // Puts the scanching_retry drawable above the label. Every other branch clears
                    // compound drawables, so a recycled holder does not keep it.
                    holder.stateText.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.scanching_retry,0,0);
                    holder.stateText.setTextColor(context.getResources().getColor(R.color.color_white));
                    holder.shadowView.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    holder.stateText.setText("待检查");
                    holder.stateText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                    holder.stateText.setTextColor(context.getResources().getColor(R.color.color_white));
                    holder.shadowView.setVisibility(View.VISIBLE);
                    break;
            }
        }else {
            // An entry with no taskDetail yet looks the same as status 4.
            holder.stateText.setText("待检查");
            holder.stateText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            holder.stateText.setTextColor(context.getResources().getColor(R.color.color_white));
            holder.shadowView.setVisibility(View.VISIBLE);
        }
        // The handler is replaced on every bind of this holder. It reports the position value
        // captured when this bind ran.
        if (itemClickListener!=null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    itemClickListener.onItemClick(holder.itemView,position);
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(@NonNull CheckGalleryViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full rebind, as sent by setSelectedPosition's
        // notifyItemChanged. Any non-empty list takes the partial path below, whatever its
        // contents, as the one from refreshStatus does.
        if (payloads==null||payloads.size()<=0) {
            onBindViewHolder(holder, position);
        }else {
            // Repeats the status mapping of the full bind but leaves the image, index and
            // selection highlight alone. In cases -8 to 1, stateText keeps whatever colour the
            // last full bind gave it.
            TaskListResult.TaskDetail taskDetail=items.get(position).taskDetail;
            if (taskDetail!=null) {
                switch (taskDetail.status) {
                    // these states show no label, only the shadow
                    case -8:
                    case -7:
                    case -6:
                    case -5:
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    case 3:
                        holder.stateText.setText("");
                        holder.stateText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                        holder.shadowView.setVisibility(View.VISIBLE);
                        break;
                    case 0:
                        holder.stateText.setText("检查中");
                        holder.shadowView.setVisibility(View.VISIBLE);
                        holder.stateText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                        break;
                    case 1:
                        holder.stateText.setText("");
                        holder.shadowView.setVisibility(View.INVISIBLE);
                        holder.stateText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                        break;
                    case 2:
                        holder.stateText.setText("请重试");
                        holder.stateText.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.scanching_retry,0,0);
                        holder.stateText.setTextColor(context.getResources().getColor(R.color.color_white));
                        holder.shadowView.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        holder.stateText.setText("待检查");
                        holder.stateText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                        holder.stateText.setTextColor(context.getResources().getColor(R.color.color_white));
                        holder.shadowView.setVisibility(View.VISIBLE);
                        break;
                }
            }else {
                holder.stateText.setText("待检查");
                holder.stateText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                holder.stateText.setTextColor(context.getResources().getColor(R.color.color_white));
                holder.shadowView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Trace: starting from -1, selecting 3 notifies only item 3. Then selecting 5 sets last to 3
     * and notifies both 3 and 5, so each is fully rebound with its new highlight.
     */
    public void setSelectedPosition(int selectedPosition) {
        if (this.selectedPosition!=-1){
            this.lastSelectedPosition=this.selectedPosition;
        }
        this.selectedPosition = selectedPosition;
        if (this.lastSelectedPosition!=-1) {
            notifyItemChanged(this.lastSelectedPosition);
        }
        notifyItemChanged(this.selectedPosition);
    }

    /**
     * Holds the views cached by onCreateViewHolder. The fields are package-private and are filled
     * in after construction.
     */
    public static class CheckGalleryViewHolder extends RecyclerView.ViewHolder{
        ImageView selectedIcon;
        ImageView image;
        TextView indexText;
        TextView stateText;
        ImageView shadowView;
        public CheckGalleryViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Rebinds every item with the "updateStatus" payload, routing them to the three-argument
     * onBindViewHolder. With an empty list the range has zero length.
     */
    public void refreshStatus(){
        notifyItemRangeChanged(0,items.size(),"updateStatus");
    }
}
