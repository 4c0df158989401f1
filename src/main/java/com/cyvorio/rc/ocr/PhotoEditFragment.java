/*
 * Lets the user review selected photos through a horizontal thumbnail strip and a large preview. A
 * page label counts from the end of the reversed path list, so it matches each photo's place in
 * the original order. Tapping a thumbnail, scrolling the strip and flinging on the top bar all
 * move currentIndex through showPage, which keeps the preview, label and strip selection in step.
 * Deleting removes the path both from the local list and from the shared SelectionManager, and
 * deleting the only remaining photo closes the screen. Confirming passes the remaining paths to
 * MultiPhotoCheckFragment and finishes this fragment.
 */
package com.cyvorio.rc.ocr;

import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.FragmentHelper;
import com.solsabex.framework.log.LogUtils;
import com.cyvorio.rc.ocr.scanthing.newalbum.SelectionManager;
import com.cyvorio.rc.ocr.scanthing.photoProcessing.EditGalleryAdapter;
import com.cyvorio.rc.ocr.scanthing.photoProcessing.SmoothScrollLayoutManager;
import com.cyvorio.rc.ocr.scanthing.util.PhotoUtil;
import com.cyvorio.rc.ocr.widgets.HorizontalRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoEditFragment extends BaseUIFragment<FragmentHelper> {
    private ImageView backButton;
    private ImageView deleteButton;
    private TextView okButton;

    private ImageView sampleImage;
    private HorizontalRecyclerView photoList;
    private TextView pageText;
    private View topBar;
    private EditGalleryAdapter photoAdapter;

    /**
     * Index in photoPaths of the photo in the preview. showPage and the fling handler set it, and
     * deletion adjusts it.
     */
    private int currentIndex = 0;

    private ArrayList<String> photoPaths;

    private GestureDetectorCompat gestureDetector;

    @Override
    public void onCreateImpl(Bundle bundle) {
        super.onCreateImpl(bundle);
    }

    @Override
    public View onCreateViewImpl(Bundle bundle) {
        return View.inflate(getContext(), R.layout.fragment_photo_edit, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle bundle) {
        super.onViewCreatedImpl(view, bundle);

        photoPaths = new ArrayList<>();
        if (getArguments() != null) {
            List<String> paths = getArguments().getStringArrayList("key_bundle_arg");
            if (paths != null && !paths.isEmpty()) {

                // Reverses the list returned by the arguments in place, then copies it, so
                // photoPaths holds the paths in reverse order.
                Collections.reverse(paths);
                photoPaths.addAll(paths);

            }
        }
        sampleImage = (ImageView) view.findViewById(R.id.horizontal_gallery_sample_image);
        photoList = (HorizontalRecyclerView) view.findViewById(R.id.horizontal_gallery);
        topBar = view.findViewById(R.id.id_top_fl);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        deleteButton = (ImageView) view.findViewById(R.id.iv_delete);
        okButton = (TextView) view.findViewById(R.id.bt_ok);
        pageText = (TextView) view.findViewById(R.id.tv_page);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
            	VdsAgent.onClick(this, v);
                finish();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
            	VdsAgent.onClick(this, v);
                // With one photo left, the whole SelectionManager is cleared instead of removing a
                // single path. The views are then emptied and the screen closes.
                if (photoPaths.size() == 1) {
                    photoPaths.remove(0);
                    SelectionManager.getInstance().clear();
                    photoAdapter.notifyItemRemoved(0);
                    photoAdapter.notifyDataSetChanged();
                    photoList.setVisibility(View.GONE);
                    sampleImage.setVisibility(View.GONE);
                    pageText.setText("0/0");
                    deleteButton.setVisibility(View.GONE);
                    okButton.setEnabled(false);
                    finish();
                    return;
                }
                // The path is read by index, so it has to be removed from the selection before it
                // is removed from the list.
                SelectionManager.getInstance().removeByPath(photoPaths.get(currentIndex));
                photoPaths.remove(currentIndex);
                photoAdapter.notifyItemRemoved(currentIndex);
                photoAdapter.notifyDataSetChanged();
                // Steps back when the last item was deleted. For example, with three photos and
                // index 2 deleted, the size becomes 2, which equals the index, so the index
                // becomes 1.
                if (photoPaths.size() == currentIndex) {
                    currentIndex = currentIndex - 1;
                }

                PhotoUtil.loadImage(photoPaths.get(currentIndex), sampleImage);
                photoAdapter.setSelectedPosition(currentIndex);
                // The label counts from the end of the list. With three photos, index 0 shows
                // "3/3" and index 2 shows "1/3".
                pageText.setText((photoPaths.size() - currentIndex) + "/" + photoPaths.size());
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
            	VdsAgent.onClick(this, v);
                Bundle bundle = new Bundle();
                // Passes the remaining paths in their reversed order.
                bundle.putStringArrayList("key_bundle_arg", photoPaths);
                bundle.putInt("come_from", 1);
                MultiPhotoCheckFragment fragment = (MultiPhotoCheckFragment) BaseUIFragment.newFragment(getActivity(), MultiPhotoCheckFragment.class);
                fragment.setArguments(bundle);
                // The next fragment is shown before this one finishes.
                showFragment(fragment);
                finish();
            }
        });
        SmoothScrollLayoutManager layoutManager = new SmoothScrollLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        photoList.setLayoutManager(layoutManager);
        // A 10-pixel transparent divider only spaces the thumbnails apart.
        photoList.addItemDecoration(new com.yqritc.recyclerviewflexibledivider.VerticalDividerItemDecoration.Builder(getActivity()).size(10).color(getResources().getColor(R.color.transparent)).build());
        RecyclerView.ItemAnimator animator = photoList.getItemAnimator();
        // Turning off change animations makes items redraw directly, without a cross-fade, when
        // the selection or data changes.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        photoAdapter = new EditGalleryAdapter(getContext(), photoPaths);
        photoList.setAdapter(photoAdapter);
        // Scrolling the strip and tapping a thumbnail both route to showPage, so all three views
        // stay in step.
        photoList.setOnItemScrollChangeListener(new HorizontalRecyclerView.OnItemScrollChangeListener() {
            @Override
            public void onItemScrolled(View view, int position) {
                showPage(position);
            }
        });
        photoAdapter.setItemClickListener(new EditGalleryAdapter.EditGalleryItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showPage(position);
            }
        });
        // Only onFling acts. The other callbacks return false and do nothing.
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            // A horizontal travel of more than 50 px counts as a swipe. A left swipe moves to the
            // next index and a right swipe to the previous one. At either end the fling is
            // consumed without moving, and smaller or vertical movements return false.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                //向左滑动
                if (e1.getX() - e2.getX() > 50) {
                    LogUtils.log("PhotoEditFragment", "向左滑...");
                    if (currentIndex == photoPaths.size() - 1) {
                        return true;
                    }
                    currentIndex += 1;
                    showPage(currentIndex);
                    // The strip's scroll-state flag is set before the smooth scroll starts.
                    photoList.setIsScrollStateChanged(true);
                    photoList.smoothScrollToPosition(currentIndex);
                    return true;
                } else if (e2.getX() - e1.getX() > 50) {
                    //向右滑动
                    LogUtils.log("PhotoEditFragment", "向右滑...");
                    if (currentIndex == 0) {
                        return true;
                    }
                    currentIndex -= 1;
                    showPage(currentIndex);
                    photoList.setIsScrollStateChanged(true);
                    photoList.smoothScrollToPosition(currentIndex);
                    return true;
                }
                return false;
            }
        });
        // Returning true consumes ACTION_DOWN, which keeps the following move and up events
        // arriving so the detector can see a complete fling.
        topBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        // Opens on the first photo in the reversed list.
        showPage(0);
    }

    /**
     * The position must be a valid index into photoPaths. It becomes currentIndex, so later
     * deletes and flings start from it.
     */
    private void showPage(int position) {
        currentIndex = position;
        PhotoUtil.loadImage(photoPaths.get(position), sampleImage);
        pageText.setText((photoPaths.size() - position) + "/" + photoPaths.size());
        photoAdapter.setSelectedPosition(position);
    }

}
