/*
 * Lists photo albums in a RecyclerView, one row per album name, showing a cover image, the name
 * with its item count, and passing row taps to an AlbumClickListener. Row order and count come
 * from albumNames, and each name is looked up in the albumItems map during binding to get its
 * media list. Both collections are kept as the caller's own references, so changes the caller
 * makes to them show up on the next bind.
 */
package com.cyvorio.rc.ocr.scanthing.newalbum.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvorio.rc.commons.widgets.CornerImageView;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.scanthing.util.PhotoUtil;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.MediaItem;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumListAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<String> albumNames;
    /**
     * Keyed by album name; every name in albumNames needs an entry here, because bindAlbum calls
     * size() on the list it looks up.
     */
    private HashMap<String, ArrayList<MediaItem>> albumItems;
    private AlbumClickListener clickListener;

    public interface AlbumClickListener {
        void onAlbumClick(String name);
    }

    public AlbumListAdapter(Context context, ArrayList<String> albumNames, HashMap<String, ArrayList<MediaItem>> albums) {
        this.context = context;
        this.albumNames = albumNames;
        albumItems = albums;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createAlbumViewHolder(parent, viewType);
    }

    @NonNull
    public AlbumViewHolder createAlbumViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.media_list_album_layout, parent, false);
        AlbumViewHolder holder = new AlbumViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates AlbumViewHolder instances.
        bindAlbum((AlbumViewHolder) holder, position);
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder {
        public CornerImageView thumbnail; // 封面图
        public TextView nameCount;   // 名字和数量
        public View root;

        public AlbumViewHolder(View v) {
            super(v);
            thumbnail = (CornerImageView) v.findViewById(R.id.id_thumbnail);
            nameCount = (TextView) v.findViewById(R.id.id_name_count);
            root = v.findViewById(R.id.id_root);
        }
    }

    @Override
    public int getItemCount() {
        return albumNames.size();
    }

    public void setOnAlbumClickListener(AlbumClickListener listener) {
        this.clickListener = listener;
    }

    public void bindAlbum(@NonNull AlbumViewHolder aHolder, int position) {
        final String albumName = albumNames.get(position);
        ArrayList<MediaItem> aItems = albumItems.get(albumName);
        int size = aItems.size();
        // An album with an empty list leaves the row's image, text and click handling as they
        // were.
        if (size > 0) {
            // The last item of the list is the cover; with three items that is index 2.
            MediaItem coverItem = aItems.get(aItems.size() - 1);
            // For an album named Camera with 12 items the label reads Camera(12).
            String nameCount = albumName + "(" + size + ")";
            PhotoUtil.loadImage(coverItem.path, aHolder.thumbnail);
            aHolder.nameCount.setText(nameCount);
            aHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so a listener set after binding still
                    // receives the tap.
                    if (clickListener != null) {
                        clickListener.onAlbumClick(albumName);
                    }
                }
            });
        }
    }

}
