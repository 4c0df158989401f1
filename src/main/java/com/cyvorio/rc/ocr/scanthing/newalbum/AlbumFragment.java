/*
 * Lets the user pick device photos (JPEG and PNG) from a list of albums or a grid of one album's
 * photos, with preview and confirm buttons. loadMedia reads the media store on a background thread
 * and groups photos by parent folder, adding an extra all-photos album; when photos are found it
 * goes straight to that album's grid. A mode flag (0 album list, 1 photo grid) is switched by
 * setMode, the back button, the back key and the load result. Picks live in the shared
 * SelectionManager singleton, which is also given to the grid adapter and used by
 * AlbumPreviewFragment. Outcomes reach the host through AlbumListener, and the selection is
 * cleared when the fragment is destroyed.
 */
package com.cyvorio.rc.ocr.scanthing.newalbum;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.FragmentHelper;
import com.solsabex.framework.log.LogUtils;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.scanthing.util.ScreenUtil;
import com.cyvorio.rc.ocr.scanthing.newalbum.adapter.AlbumListAdapter;
import com.cyvorio.rc.ocr.scanthing.newalbum.adapter.MediaGridAdapter;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AlbumFragment extends BaseUIFragment<FragmentHelper> implements View.OnClickListener,
        MediaGridAdapter.SelectionChangeListener, MediaGridAdapter.ItemClickListener {
    /**
     * Set through setListener; every call site checks it for null, so the fragment also works with
     * no host listener attached.
     */
    private AlbumListener listener;

    private TextView previewButton;
    private TextView applyButton;
    private View emptyView;
    private RecyclerView gridRecyclerView;
    private RecyclerView albumRecyclerView;
    private View backButton;
    private View cancelButton;
    private View bottomToolbar;
    private View contentView;

    private MediaGridAdapter mediaAdapter;
    private AlbumListAdapter albumAdapter;

    /**
     * Columns read from each cursor row; doInBackground reads them by index, so index 0 must stay
     * the file path and index 1 the time added.
     */
    private String[] projection = new String[]{MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED};
    private SelectionConfig selectionConfig;
    private SelectionManager selectionManager;
    /**
     * Backing list given to mediaAdapter; onItemClick passes this same list to the preview as the
     * pages to swipe through.
     */
    private ArrayList<MediaItem> mediaList = new ArrayList<>();
    /**
     * Album order for the list screen, with albumMedia mapping each name to its photos; both are
     * replaced as a whole in onPostExecute on the UI thread.
     */
    private ArrayList<String> albumNames = new ArrayList<String>();
    private HashMap<String, ArrayList<MediaItem>> albumMedia = new HashMap<>();
    private AsyncTask<Void, Void, List<String>> loadTask;
    private int mode = 0;//0为相册列表模式，1为相片列表模式。

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setSlideable(true);
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_album, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // 1.赋值基类对象
        selectionConfig = SelectionConfig.getInstance();
        selectionManager = SelectionManager.getInstance();
        // The manager's own cap is only ever 1 or 2: with maxCount 1 its addItem replaces the old
        // pick, and with maxCount 5 it gets 2, which just turns that replacing off; the real count
        // limit is checked against SelectionConfig.maxCount in isFull and in the preview.
        selectionManager.setMaxCount(selectionConfig.maxCount > 1 ? 2 : 1);

        // 2.View的显示操作
        TextView message = (TextView) view.findViewById(R.id.tv_title);
        message.setText(selectionConfig.maxCount > 1 ? "批改多张" : "批改单张");
        previewButton = (TextView) view.findViewById(R.id.button_preview);
        applyButton = (TextView) view.findViewById(R.id.button_apply);

        previewButton.setOnClickListener(this);
        applyButton.setOnClickListener(this);
        refreshButtons();
        emptyView = view.findViewById(R.id.empty_view);
        backButton = view.findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
        cancelButton = view.findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(this);
        bottomToolbar = view.findViewById(R.id.bottom_toolbar);
        contentView = view.findViewById(R.id.id_main_content_ll);
        gridRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        gridRecyclerView.setHasFixedSize(true);
        albumRecyclerView = (RecyclerView) view.findViewById(R.id.id_album_rv);
        albumRecyclerView.setHasFixedSize(true);

        // 3.相册数据刷新以及设置
        SelectionConfig selectionSpec = SelectionConfig.getInstance();
        int spanCount;
        // A positive column width lets ScreenUtil derive the column count from the screen width;
        // otherwise the configured default column count is used.
        if (selectionSpec.columnWidthDp > 0) {
            spanCount = ScreenUtil.getColumnCount(getContext(), selectionSpec.columnWidthDp);
        } else {
            spanCount = selectionSpec.defaultColumns;
        }
        gridRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        int spacing = getResources().getDimensionPixelSize(R.dimen.media_grid_spacing);
        // includeEdge false puts spacing only between cells, with none along the grid's outer
        // edges.
        gridRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, false));
        mediaAdapter = new MediaGridAdapter(getContext(), mediaList, selectionManager, gridRecyclerView);
        mediaAdapter.setSelectionListener(this);
        mediaAdapter.setItemClickListener(this);
        gridRecyclerView.setAdapter(mediaAdapter);
        albumRecyclerView.setLayoutManager(new LinearLayoutManager((getContext())));
        albumAdapter = new AlbumListAdapter(getContext(), albumNames, albumMedia);
        albumRecyclerView.setAdapter(albumAdapter);
        // Tapping an album switches to the grid, shows that album's photos and scrolls to the last
        // one in the list.
        albumAdapter.setOnAlbumClickListener(new AlbumListAdapter.AlbumClickListener() {
            @Override
            public void onAlbumClick(String albumName) {
                setMode(1);
                ArrayList<MediaItem> albumItems = albumMedia.get(albumName);
                mediaAdapter.replaceItems(albumItems);
                gridRecyclerView.scrollToPosition(albumItems.size() - 1);
            }
        });
        // The all-photos album is seeded before loading so that onPreExecute copies it into the
        // task, which makes sure the list every found photo is added to exists and that this album
        // comes first.
        albumNames.add("所有照片");
        albumMedia.put("所有照片", new ArrayList<MediaItem>());
        loadMedia();

        // mode为0时，占位
        backButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        bottomToolbar.setVisibility(View.GONE);
        albumRecyclerView.setVisibility(View.VISIBLE);
        gridRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Stores the mode at once, then slides the content out; only when that animation ends are the
     * toolbar and the two lists swapped and the content slid back in. Any value other than 0 or 1
     * is stored with no view change.
     */
    private void setMode(int mode) {
        this.mode = mode;
        if (mode == 0) {
            backButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            contentView.startAnimation(createTopToBottomAnimation(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomToolbar.setVisibility(View.GONE);
                    albumRecyclerView.setVisibility(View.VISIBLE);
                    gridRecyclerView.setVisibility(View.GONE);
                    contentView.startAnimation(createBottomToTopAnimation());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            }));
        } else if (mode == 1) {
            backButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            contentView.startAnimation(createTopToBottomAnimation(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomToolbar.setVisibility(View.VISIBLE);
                    albumRecyclerView.setVisibility(View.GONE);
                    gridRecyclerView.setVisibility(View.VISIBLE);
                    contentView.startAnimation(createBottomToTopAnimation());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            }));
        }
    }

    /**
     * The listener may be null when no end action is needed.
     */
    private Animation createTopToBottomAnimation(@Nullable Animation.AnimationListener listener) {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.top_to_bottom);
        anim.setAnimationListener(listener);
        return anim;
    }

    private Animation createBottomToTopAnimation() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_to_top);
        return anim;
    }

    /**
     * 刷新预览和确定按钮
     */
    protected void refreshButtons() {
        // Preview and apply are only enabled while something is picked; this runs on every
        // selection change and when the fragment becomes visible again.
        previewButton.setEnabled(!selectionManager.isEmpty());
        applyButton.setEnabled(!selectionManager.isEmpty());
        applyButton.setText("确定");
    }

    @Override
    public void setVisibleToUser(boolean visible) {
        super.setVisibleToUser(visible);
        // When the user comes back from another screen such as the preview, visible cells and
        // buttons are redrawn so picks made there show up; isInited keeps this from running before
        // the views exist.
        if (isInited() && visible) {
            mediaAdapter.refreshVisibleItems();
            refreshButtons();
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // Opens the preview of the picked photos starting at the first one; the host is told a
        // preview was opened even when nothing is picked.
        if (view.getId() == R.id.button_preview) {
            ArrayList<MediaItem> items = selectionManager.getSelectedItems();
            if (items.size() > 0) {
                startPreview(items, items.get(0), "extra_type_selected");
            }
            if (listener != null) {
                listener.onPreviewOpened();
            }
        } else if (view.getId() == R.id.button_apply) {
            // The host gets onApplyMedia and then onConfirm before this fragment closes.
            if (listener != null) {
                listener.onApplyMedia();
                listener.onConfirm();
            }
            finish();
        } else if (view.getId() == R.id.iv_back) {
            setMode(0);
        } else if (view.getId() == R.id.tv_cancel) {
            cancelSelection();
        }
    }

    /**
     * Shared by the cancel button and the back key on the album list: tells the host, then closes.
     */
    private void cancelSelection() {
        if (listener != null) {
            listener.onCancel();
        }
        finish();
    }

    /**
     * 1.查询系统数据库
     * 2.更新View以及相关对象
     */
    public void loadMedia() {
        // The task fills its own lists on a worker thread. They are copied into albumNames and
        // albumMedia, which albumAdapter reads, on the UI thread in onPostExecute.
        loadTask = new AsyncTask<Void, Void, List<String>>() {
            // Private to the task so the worker thread never touches the lists the adapters are
            // reading.
            private final ArrayList<String> loadedNames = new ArrayList<String>();
            private final HashMap<String, ArrayList<MediaItem>> loadedMedia = new HashMap<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                LogUtils.log("rowan", "onPreExecute");
                // Copies the seeded names, so the all-photos entry gets an empty list here before
                // doInBackground adds to it.
                loadedNames.addAll(albumNames);
                for (String name : loadedNames) {
                    loadedMedia.put(name, new ArrayList<MediaItem>());
                }
                getLoadingView().showLoading();
            }

            @Override
            protected List<String> doInBackground(Void... mediaTypes) {
                LogUtils.log("rowan", "doInBackground");
                // Asks only for JPEG or PNG images, oldest first by time added.
                Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_ADDED);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(cursor.getColumnIndex(projection[0]));
                        File file = new File(path);
                        // Rows whose file is gone or unreadable, or has no parent folder, are
                        // skipped and show up in no album.
                        if (!file.exists() || !file.canRead()) {
                            continue;
                        }
                        File parent = file.getParentFile();
                        if (parent == null) {
                            continue;
                        }
                        // The album is the folder name, so /sdcard/DCIM/Camera/a.jpg goes to
                        // "Camera"; an empty folder name falls back to the other-photos album.
                        String albumName = parent.getName();
                        if (TextUtils.isEmpty(albumName)) {
                            albumName = "其他照片";
                        }
                        // Both branches add the name only if it is not there yet, so each album
                        // appears once, in order of first sight.
                        if (loadedNames.size() > 0) {
                            if (!loadedNames.contains(albumName)) {
                                loadedNames.add(albumName);
                            }
                        }else{
                            loadedNames.add(albumName);
                        }

                        // Albums seen for the first time get their list created here.
                        ArrayList<MediaItem> albumItems = loadedMedia.get(albumName);
                        if (albumItems == null) {
                            albumItems = new ArrayList<>();
                            loadedMedia.put(albumName, albumItems);
                        }

                        long dataTime = cursor.getLong(cursor.getColumnIndex(projection[1]));

                        MediaItem item = new MediaItem();
                        item.path = path;
                        item.timestamp = dataTime;
                        albumItems.add(item);
                        // Each photo is added both to its own album and to the all-photos album.
                        loadedMedia.get("所有照片").add(item);
                    }
                    cursor.close();

                    // Sorts each album by MediaItem's own ordering.
                    for(int i=0; i<loadedNames.size(); i++){
                        Collections.sort(loadedMedia.get(loadedNames.get(i)));
                    }
                }
                // If the query returns no cursor, the seeded names come back with empty lists, so
                // onPostExecute shows the empty view.
                return loadedNames;
            }

            @Override
            protected void onPostExecute(final List<String> result) {
                LogUtils.log("rowan", "onPostExecute");
                super.onPostExecute(result);
                // Runs on the UI thread, so the adapter data is replaced only here and never while
                // doInBackground is running.
                albumNames.clear();
                albumNames.addAll(result);
                albumMedia.clear();
                albumMedia.putAll(loadedMedia);
                showContent();
                // result is albumNames, which always holds "所有照片"; whether any photo was found
                // is told by that album's list. With photos the grid of all photos opens (mode 1).
                if (!albumMedia.get("所有照片").isEmpty()) {
                    // Sets the mode field directly, so the grid appears without setMode's
                    // animation; the album list is still refreshed so it is ready when the user
                    // goes back.
                    mode = 1;
                    albumAdapter.notifyDataSetChanged();
                    backButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    bottomToolbar.setVisibility(View.VISIBLE);
                    albumRecyclerView.setVisibility(View.GONE);
                    gridRecyclerView.setVisibility(View.VISIBLE);
                    ArrayList<MediaItem> items = albumMedia.get("所有照片");
                    mediaAdapter.replaceItems(items);
                    gridRecyclerView.scrollToPosition(items.size() - 1);
                    emptyView.setVisibility(View.INVISIBLE);
                } else {
                    // With no photos the fragment stays on the album list in mode 0 and the empty
                    // view is shown.
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        };
        loadTask.execute();
    }

    @Override
    public void onSelectionChanged() {
        refreshButtons();
    }

    @Override
    public void onItemClick(MediaItem item, int position) {
        // A grid tap previews the whole current grid list, starting at the tapped photo.
        startPreview(mediaList, item, "preview_type_media");
    }

    /**
     * The Bundle keys and type string written here are the ones AlbumPreviewFragment reads in
     * onCreateImpl; the preview's callbacks are passed on to the host listener.
     */
    protected void startPreview(ArrayList<MediaItem> items, MediaItem item, String type) {
        Bundle args = new Bundle();
        args.putString("extra_type", type);
        args.putSerializable("extra_album_media", items);
        args.putSerializable("extra_item", item);
        AlbumPreviewFragment fragment = (AlbumPreviewFragment) newFragment(getActivity(), AlbumPreviewFragment.class);
        fragment.setArguments(args);
        fragment.setListener(new AlbumPreviewFragment.PreviewListener() {
            @Override
            public void onApply() {
                if (listener != null) {
                    listener.onConfirm();
                }
                finish();
            }

            @Override
            public void onFinish() {
                if (listener != null) {
                    listener.onPreviewConfirm();
                }
            }

            @Override
            public void onBack() {
                if (listener != null) {
                    listener.onPreviewBack();
                }
            }
        });
        showFragment(fragment);
    }

    public void setListener(AlbumListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks to the host: preview opened, confirmed or left, picks applied, confirmed, or
     * cancelled.
     */
    public interface AlbumListener {
        public void onPreviewOpened();

        public void onPreviewConfirm();

        public void onPreviewBack();

        public void onApplyMedia();

        public void onConfirm();

        public void onCancel();
    }

    @Override
    public void onDestroyImpl() {
        super.onDestroyImpl();
        // Cancelling the load means onPostExecute will not run against a destroyed view; clearing
        // the shared selection makes the next picker start empty.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        selectionManager.clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed: on the album list it cancels the picker, and on the
        // grid it goes back to the album list.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mode == 0) {
                cancelSelection();
            } else if (mode == 1) {
                setMode(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
