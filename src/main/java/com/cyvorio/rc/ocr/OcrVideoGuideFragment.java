/*
 * Plays an intro video, then fakes a photo-taking step on a sample picture, and finally lets the
 * user tap detected items on that picture. The two guide callbacks, the video-finished listener
 * and the skip button, both switch to the photo screen. Pressing the shutter starts a scan-line
 * animation and parses the fixed JSON in guideData into checkResult. When the animation ends,
 * checkResult.regions are drawn on a ScanCheckView, and tapping a region opens an
 * OcrCheckResultFragment. guideData must already be set, in onCreateImpl, before the shutter is
 * tapped, and isShowingResult keeps only one result dialog open at a time.
 */
package com.cyvorio.rc.ocr;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.FragmentHelper;
import com.cyvorio.library.camera.GridLinesLayout;
import com.cyvorio.library.camera.GridMode;
import com.cyvorio.rc.commons.data.ViewConfig;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.HomeworkTask;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.SelectableResult;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.ocr.scanthing.widget.ScanCheckView;
import com.cyvorio.rc.ocr.widgets.SplashOcrVideoGuideView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also handles clicks for the shutter image and the take-photo text, both dispatched through
 * onClick by view id.
 */
public class OcrVideoGuideFragment extends BaseUIFragment<FragmentHelper> implements View.OnClickListener {

    private ImageView takeButton;
    private LottieAnimationView shootTipAnimation;
    private ImageView picImage;
    private LinearLayout bottomProgressLayout;
    private LottieAnimationView bottomProgressAnimation;
    private RelativeLayout bottomPanel;
    private ImageView checkingImage;
    private ScanCheckView scanCheckView;
    private LinearLayout scanCheckLayout;
    private TextView takePhotoText;
    private GridLinesLayout gridLinesLayout;
    private SplashOcrVideoGuideView guideView;
    /**
     * Reacts to video-player events from guideView; it is created in onViewCreatedImpl and handed
     * to guideView at the end of that method.
     */
    private SplashOcrVideoGuideView.VideoGuideListener guideStateListener;
    /**
     * Called without a null check when the take-photo text is tapped, so setResultCallback must be
     * called before the user can reach that text.
     */
    private GuideFinishListener resultCallback;
    private boolean guideEnabled = true;
    /**
     * Holds the running scan animation so that onDestroyViewImpl can stop it; it is null before
     * the first shutter press and after teardown.
     */
    private AnimatorSet animatorSet;
    /**
     * A new instance is made for each shutter press; the animation's end listener reads its
     * regions.
     */
    private HomeworkTask checkResult;

    private View skipContainer;
    private View skipVideoView;
    /**
     * True from the moment a result dialog is shown until that dialog reports onDismiss; while
     * true, further taps on points are ignored.
     */
    private boolean isShowingResult = false;

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        // The layout is inflated without a parent, and the returned view becomes the fragment's
        // content.
        return View.inflate(getContext(), R.layout.fragment_ocr_new_video_guide, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        takeButton = (ImageView) view.findViewById(R.id.iv_take);
        shootTipAnimation = (LottieAnimationView) view.findViewById(R.id.id_shoot_tip_ani);
        picImage = (ImageView) view.findViewById(R.id.img_pic);
        guideView = (SplashOcrVideoGuideView) view.findViewById(R.id.ocr_video_guide);
        bottomProgressLayout = (LinearLayout) view.findViewById(R.id.id_bottom_progress_ll);
        bottomProgressAnimation = (LottieAnimationView) view.findViewById(R.id.id_bottom_progress_im);
        bottomPanel = (RelativeLayout) view.findViewById(R.id.rl_bottom_panel);
        checkingImage = (ImageView) view.findViewById(R.id.id_checking_ani);
        scanCheckView = (ScanCheckView) view.findViewById(R.id.scan_check_view);
        scanCheckLayout = (LinearLayout) view.findViewById(R.id.layout_scancheckview);
        takePhotoText = (TextView)view.findViewById(R.id.txt_paizhao);
        gridLinesLayout = (GridLinesLayout)view.findViewById(R.id.grid_lines_layout);
        skipContainer = view.findViewById(R.id.id_skip_container);
        skipVideoView = view.findViewById(R.id.id_skip_video);

        // A 3x3 grid is drawn over the sample picture while the photo step is shown; it is hidden
        // again when the scan animation ends.
        gridLinesLayout.setGridMode(GridMode.DRAW_3X3);

        // Moves from the video to the photo step by releasing the player, showing the shutter,
        // tip, picture, bottom panel and grid, and hiding the video and skip views.
        guideStateListener = new SplashOcrVideoGuideView.VideoGuideListener() {

            @Override
            public void onVideoComplete() {
                // The player is released before guideView is hidden, so nothing keeps playing
                // behind the photo step.
                guideView.releasePlayer();

                takeButton.setVisibility(View.VISIBLE);
                shootTipAnimation.setVisibility(View.VISIBLE);
                picImage.setVisibility(View.VISIBLE);
                bottomPanel.setVisibility(View.VISIBLE);
                guideView.setVisibility(View.GONE);
                gridLinesLayout.setVisibility(View.VISIBLE);
                skipContainer.setVisibility(View.GONE);
            }

            @Override
            public void onVideoPrepared() {
                // The loading view from the base fragment stays up until the video is ready to
                // play.
                getLoadingView().setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(){

            }
        };

        // Skipping does the same view switch as onVideoComplete; both blocks must be changed
        // together to keep the photo step's layout the same.
        skipVideoView.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                guideView.releasePlayer();

                takeButton.setVisibility(View.VISIBLE);
                shootTipAnimation.setVisibility(View.VISIBLE);
                picImage.setVisibility(View.VISIBLE);
                bottomPanel.setVisibility(View.VISIBLE);
                guideView.setVisibility(View.GONE);
                gridLinesLayout.setVisibility(View.VISIBLE);

                skipContainer.setVisibility(View.GONE);
            }
        });

        scanCheckView.setFrom(1);
        scanCheckView.setOnPointClipListener(new ScanCheckView.OnPointClipListener() {

            @Override
            public void onPointSelected(final java.util.ArrayList<SelectableResult> list, int position) {

                // Drops taps while a dialog is already open, so repeated taps cannot stack several
                // result fragments.
                if(isShowingResult){
                    return;
                }

                //放置点击结果弹窗
                StatLogger.logEvent("pzy010");
                final Bundle bundle = new Bundle();
                bundle.putInt("source", 0);
                bundle.putBoolean("params_example", true);
                // The list is passed to the dialog, and the same list object is also captured by
                // the listener below, which updates its entries by position.
                bundle.putSerializable("OCR_QUESTION_POINT_LIST", list);
                bundle.putInt("OCR_QUESTION_POINT_LIST_POSITION", position);
                OcrCheckResultFragment ocrCheckResultFragment = OcrCheckResultFragment.newInstance(getActivity());
                ocrCheckResultFragment.setArguments(bundle);
                ocrCheckResultFragment.setListener(new OcrCheckResultFragment.OcrCheckResultListener() {
                    @Override
                    public void onDismiss() {
                        // Clearing the flag here is the only way point taps are accepted again
                        // after a dialog was shown.
                        isShowingResult = false;
                    }
                    @Override
                    public void onResultChanged(ViewConfig viewConfig, int position, boolean isJustPut)
                    {
                        // Marks the entry as checked in the captured list, then asks the view to
                        // redraw using the configuration the dialog supplies.
                        SelectableResult selectableResult=list.get(position);
                        selectableResult.checked=true;
                        scanCheckView.refreshItem(viewConfig);
                    }

                    @Override
                    public void onStatusChanged(int status, int position) {
                        // Writes the reported status into the entry's region.y, at the position
                        // the dialog gives, not the position originally tapped.
                        SelectableResult selectableResult=list.get(position);
                        selectableResult.region.y=status;
                    }

                });

                ocrCheckResultFragment.show(OcrVideoGuideFragment.this);

                // The flag is set after show(), and because all of this runs on the UI thread, no
                // second tap can arrive in between.
                isShowingResult = true;
            }
        });

        guideView.setListener(guideStateListener);

        takeButton.setOnClickListener(this);
        takePhotoText.setOnClickListener(this);
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setTitleStyle(1);
        // A fixed JSON object with a single "data" string field; its content is passed unchanged
        // to HomeworkTask.parse when the shutter is pressed.
        guideData =
                "{\"data\": \"wp0HmeOIqBXZqMgc532aF46gTlmz5X68AR90GK+D1HyX0Rsx8pawm6ze/lqvH/FquYM13P+BzkEa7enY81Y0QaIx0Whrx7xNUjPFbx4at8UI7zeED08q/yzJANIIUF0JPtEHKzxaGUAFC6yXpnErzt94kp6N7MiRR71smLZJPiceOc9EmQQuBRRIm5c/H0QXNlKZxbgwkEXGA5u63IzJccEkTCwje1oineqDfua4DhyWrO37nDxNaekRK85IGkrbnlRUVYdkArckIy4sjDYZGerib7sfZCTuHvPkjt2TObrzTwrDQKdhKmzvRet5JAn3UXLZq2iA3JUhZd++hCxtazoVjUsiWi3tXi01rRR1jUlpEC1vXyI7G/RJ2djsM+Uo9DwAZHt8cTLsTthMcMMYOMZ+jllB6QS1wI4k8PP2pGGg/hpUv9D6Jlll7mlqtpF9qoA1ewg08rFVFmO+UvulwPm7ebEGpsPVPdFucp5WlxJ2FXZ2+gs/V7CvoOjo4IXPtP4TKmTlkZj72GNLp/jshWy2HOs1xJnU9rj29dX8UMKaxnECoGTL7Q7lBD7qmGJffuRTaPElFBIJhNarPLk6VFVUBh21eKSgB/0o4jAIuGqfD8NB+Bk57ZCBf35VF37uiwiusE3gz7HqzWCgn3Kvm66AI0h1TCV/p0lnDI8FflpJBo0H1tkopp3rzcquq0K9A2BVUvf3mswuzInmks0cNFFhWTdVFDGp47Nh0o9ljWawNaSAGEth5ro4KBPZgFobPdFucp5WlxJ2FXZ2+gs/V7CvoOjo4IXPaSDBSotsa1bYLTppk6uJBKPAz8LSmkiedeciVae+JNEFsUYQ/9XTMVT4viCPBRI5+U81I/hBBLHxFBIuaNpr28aXRqlYLiwuXophl4IsW9duS0ARJXUiTs/mXWpYn3Dt9Cb1XERgc9vrQ49xt+FqDfkyWN8Fnye+oP4aVL/Q+iYeYv5TCBxyV2DliJosJ5um2cb9Q9rOwqsvSr+y7JgRPfXin74I4V1jHmfBrfMsf72s3MZei28u4iSSUtoG2hay+lsZj4W2HQwG7c3UEqYYL1mdkyQ/hVpJBYWKQ4soP1U4KJdS/yl8PaaLxy50c1BUiI/+eFsFcqCjWs8juHUJ7dCyh0XJVgHc2CT6YCWALCgWlpsdGXIYIB3Qft5fPi7ONxttRwYIc02aNrrPaENsSR/FoEg2CU3UoN46kH/Y18d9DJAiejoGIJjlUW9L54MJa4XvUhDeaK+zPCLnCdRyARt0REC8jW0iXhubsUEw/conUwn4MevChE5GrnwcwcEjkWhP0ID5F+D1WtYqekPoxZRWy2oJeJxNoJMvwBGV5t+6Ju8apsnjfY3BijCbnJLHr87Hgu3lEszfEpLBkeR29TzuBi1zQwPn3lEfaX4MtcdUVezLc2Sle3grULmTU7hcShya6MfWJCybealEv6R3aE7c3z6mXewknfKguZ8cmvnD/i32ELLPTEHUGp8l+CJc3+pFhn6dNpPUsc5V+oAfOdwj3XuU4V4/DOaEwDOFqwQkkhqH4/VzhrGel0amZ3ah59dB+xObGAGosiN+7qyoGtCyh0XJVgHcPBi5GNn21SHI1tv+cWX5v5XgFPpSUiD5fNk5DXGEGMK1bYgV0bWY+psWHw8UnNZAYLWcWiuiwibOB/zZa4WnuZ7AxH8O/qS5Y4Y4onstj1fFZzUW7pnXMey/IBMrjPBCArr7OO8c92gNPJGpidHAi1t6fuxn8Ok+CuxEs/juZhsRtl1Tsx0jLR/FoEg2CU3Uu9j+ipShd1AQY3kMN/OEBVeI6Cz+nT7syO/mar/93nsKctfC0wEoMzEFdChYaaAIo29eyyPMIAL6pA1EHWKGZSowI9U7/WdVRln/UmaOeFIywW+YPFeeL975gcENMbcF7XfguhpFTwohWwc/jlnYE/kos1Uu+9Xe76UmJrpSeYMTN1bvrOiUpIg/uELHbbekzEwVEvmmDMtjiwAUlsyztpo2vSpIu5EoKywenllA3xya98dbU7jF/+c1FzTmGOGtB5+VAORBWIuHiNe7VSEwwD/qqB7lTgJEG+nf9TJdvnXJGF69iPPMZk0QOOvHhcaZhINmtNjskcCV4kb+LyjbNq1g8tU/OozBdl2k5Kjmup9YfU7HWm8/BvNWmBgVfZkrYfyz5/xk9bvF3Xri549NFVVk7vZLomV70vkTieDtteGh9m1mcMX0sq8mM/BqJ7QShwTErT8qYDViv2TxrC+6HNVlrCOaUg7RnaOYgmEuuyJCKulVSbPWPm8FncplsXoVJCMuLIw2GRlK1uKIOu3T6//39Z050ut/NYopefDvQye0Jfj16ka6/CUjul5dOq/5rUgF3ljoaGclRgZ9/f2OrGYHtMU0IGV0Ai3sOV+Q9x/sru4gKb5vHDJqED8omfF+Ebhms+zs6Ruqc4MLbY5qnF9jKvgXa9UzC5LuAapgU2dHtJMuz3uNb/Xin74I4V1jNwyR3UTy/aKs3MZei28u4iSSUtoG2hayy/0RUOG5TAmHsztYhIk+pJa3cbiO1GvkPCQT8/sTxeeqLinX2eacpWSBqYuWWAQlylKHaTqGNYgJZpg8IT/Qax1C/PPbV77kXophl4IsW9duS0ARJXUiTs/mXWpYn3Dt9Cb1XERgc9vrQ49xt+FqDVfcNPBhMYmHllrUO3xZG8bQaJFi9nKak1tgb+d7nl+6VEDqnBuGPeU6dncG/zwD25cFYxO4ZKImYx4EfNRDjxTDplYFJyfMbCpK1BodGRhaLcu8MvhO9qAYEInzBBPDnGZc8BEklIA1ZG97irJK9zlcUbWLmYA4b55UVFWHZAK3JCMuLIw2GRnq4m+7H2Qk7mCDRtKUMCndcYPLlazNCikAva2TWjEbxel5sMuf0ueT+4TPcFO0MjfQsodFyVYB3Gn5NMB3a/82eoE0wskVqWGWsmfUkA17/PXGSzRIWI1zLsyJ5pLNHDQhxox+pK1MLWePTAt0dUOIul3CxPpTi1v0EkSySCivUfXin74I4V1jNwyR3UTy/aKs3MZei28u4iSSUtoG2hayjT+bh/Yp6BP+7ydjRJEeA6aLxy50c1BUv9D4Ir0ucsed1KTYa4O5jvCj2MFiaiOoRcl0ojYLvevLik+nzSjpDSFl376ELG1rOhWNSyJaLe1eLTWtFHWNSWkQLW9fIjsb9EnZ2Owz5Sj0PABke3xxMuxO2Exwwxg4eI+bZcTsok5ScylqBcyHioP3NHbbp5SYXUoLQxUe97/v4BdYNO6PIaD+GlS/0PomWWXuaWq2kX2AXmkZawO/+PpFStiatLBLQMvSSnCe1j890W5ynlaXEnYVdnb6Cz9XsK+g6Ojghc/HT8mrEhNWt9AagBtni/hYnlRUVYdkArckIy4sjDYZGerib7sfZCTuHvPkjt2TObrzTwrDQKdhKmzvRet5JAn3nXtcizouBIEhZd++hCxtazoVjUsiWi3tXi01rRR1jUlpEC1vXyI7G/RJ2djsM+Uo9DwAZHt8cTKbFhtlHoCHzbN5o1uPPXN9h1/XANokvYIJlAOAW2ZZrVGvaFPJzRkZ9eKfvgjhXWM3DJHdRPL9oqzcxl6Lby7iJJJS2gbaFrJYDhGSTe++ElH1j8MbQ/CsnaOYgmEuuyJCKulVSbPWPm8FncplsXoVJCMuLIw2GRlK1uKIOu3T64Z3fnz8RnXrB/0o4jAIuGqfD8NB+Bk57ZCBf35VF37uiwiusE3gz7HqzWCgn3Kvm2msWxILgDFjs8X/E4pebQ6L1T/3AxG55lz5b3kyAkIZR78UFZ5b6dxyYopAQlRuKxtpovhBMWi+pgMZzV5RGwv1ZsBIgwNaWvrErkoxCmD+6QOYO9SndbC4Pdvz+d0gyGggvIsBhWglYf6db8NgMybGMx7x8wOpybU+WedcgEFViI/+eFsFcqCQge38Ls4byWEFYEVgLbxA1e3OLNtbWQCV2bcKUAm6opy5lRrHEkDfAFDncRhXGvRWhqsYv3wizmx68KBCbqEwOQuKmlQQHRbhi4ES37qlgoqbbd6dRB7TAjab+rqxxCsIWPWlmBR0gMYDm7rcjMlxwSRMLCN7WiKd6oN+5rgOHIz9Ti13BPTDgVbm95xord9sthzrNcSZ1Pa49vXV/FDCmsZxAqBky+0O5QQ+6phiX37kU2jxJRQS5jgBbx6gIVU1iil58O9DJ7Ql+PXqRrr8JSO6Xl06r/mtSAXeWOhoZyVGBn39/Y6sZge0xTQgZXSFP4Ph7QlDzqpzgwttjmqcp50s2CtKSAKQXur/pYyqqDyM+wtBlliWCp6OWfCWqjdHdWIa4Iz5pogC9ebAjfD2pbKRnXdmqwtxWniJS1DbheoyQTDUjvJBgo9NkqHq7M7+7ydjRJEeA6aLxy50c1BUv9D4Ir0ucscaMw0U7Wwo2V9lvnNpA1mdbO9F63kkCfdnnQXKdlysTiFl376ELG1rOhWNSyJaLe1eLTWtFHWNSWkQLW9fIjsb9EnZ2Owz5Sj0PABke3xxMpsWG2UegIfNs3mjW489c32fUlp5tl4Dd9Y7ojx3XfG+DKPpS+4GMTUKno5Z8JaqN0d1YhrgjPmmiAL15sCN8PalspGdd2arC8nHowFUVeTi6fZtxZDeDNNIuDZXVjjugmggvIsBhWglYf6db8NgMybGMx7x8wOpybU+WedcgEFViI/+eFsFcqD2a3mceYzVLtCyh0XJVgHcvHPyi0PTMjgS3z2l9Kirfxh8JZOeLCSsyRhevYjzzGZNEDjrx4XGma2N6UGN8iDoBLtWZGnOhEnnQgdCcPZ2Fn37V5LIDYp5ENDhxyotNOedVuMDsv+KG4YUqRfAzrAD6bFGPOhvNFVxVy3jPVBOkMJ74z3Iv/3tG2mi+EExaL6mAxnNXlEbC/VmwEiDA1pa4vSlmt91b6XvsF6Op7aSwWy2HOs1xJnU9rj29dX8UMKaxnECoGTL7WaUzV14giWkdnmlcXgjhirbYEJQORC+jhuwvGyz7Pf2Xophl4IsW9duS0ARJXUiTs/mXWpYn3Dt9Cb1XERgc9vrQ49xt+FqDca17q4z6Sex7JkEsF0pJpAbMG5H2lGXBzd2ZoCmDvi2nt2VHotTAwRYfU7HWm8/BmidCoVIYFDkI15z5IZaLo5UmXYTD4sPYBnmr5UEhyxtPdFucp5WlxJ2FXZ2+gs/V7CvoOjo4IXPo+Xk55xk0kY7IGs2Dnlvg/onmrxGFDf9BA4WgRcleA5A6JAiT6+jLHRWi7GfPbwEtotVX9T2OmHPdiraPcsIMLf9bFcvo7t/zSI68/xd6miTRoXXezZNkue4Cxa71dBUHqcHv8SrRPboXo1GGRe/ystoiyqTGUZagpFBLBFIg6qWt3G4jtRr5DwkE/P7E8Xnqi4p19nmnKWZyIizhqUKNECdoiX2rgj9kOijdPNDX2IhZd++hCxtazoVjUsiWi3tXi01rRR1jUlpEC1vXyI7G/RJ2djsM+Uo9DwAZHt8cTKbFhtlHoCHzRdFdJzz1vewpOS3MLbpq0D6AGLEuX7mcyhDjwYaL2gC54WIyUy/880ty7wy+E72oBgQifMEE8OcZlzwESSUgDVuqmIsgpNDDiFbBz+OWdgTHrCXuCCkXp5Zj0FssQ/d4lorRNxfqgMJxKkVhsYGP98uYUOGGOZ4ZFPAIUryERPI4l21AMN4lSbrPCuOzenjvkWATcUG0HtOEj0acDisCcPYe81XQUgtW94lqaiQ8tiFWZ2TJD+FWkkFhYpDiyg/VTgol1L/KXw92FNaZG4BXW5K1uKIOu3T64Z3fnz8RnXrB/0o4jAIuGqfD8NB+Bk57ZCBf35VF37uiwiusE3gz7HqzWCgn3Kvm2msWxILgDFjs8X/E4pebQ7YHsa1+sYzLaYL7vRrYAC2EGQwTF1V6KUQyvHTkCWxC8YDm7rcjMlxwSRMLCN7WiKd6oN+5rgOHGiRMkEnIPJHPRA61LAULFD+7ydjRJEeA6aLxy50c1BUv9D4Ir0ucsed1KTYa4O5jvCj2MFiaiOoRcl0ojYLvesDyQvyPmIzQyFl376ELG1rOhWNSyJaLe1eLTWtFHWNSWkQLW9fIjsb9EnZ2Owz5Sj0PABke3xxMuxO2Exwwxg4xn6OWUHpBLXAjiTw8/akYaD+GlS/0PomFzyPnqUPAW2rqOXL3jGlrnFrVz5+VY+mEqG9/LNp74o90W5ynlaXEnYVdnb6Cz9XsK+g6Ojghc/yLwrH9fk5o4TEVUKxtfc1PERcwZ/91kpoILyLAYVoJWH+nW/DYDMmxjMe8fMDqcl15yJVp74k0bWo0HvkNIWQKDwpx1DsQ7d2lv5V6p1QKtXtzizbW1kAldm3ClAJuqKcuZUaxxJA3wBQ53EYVxr0VoarGL98Is7xwATNc2IrF6B/njJiwrb72fH625pAnquXlm392lUpIjkLippUEB0WO2bVNPicSnoO6/EF+8WcGk8oBf3bmjZdqhEqYC7tUpbCgNg8z62rjpq1glUy03991FcaJ3bo7pdM4/YDCIyE0Hg4qwhvGai2/u8nY0SRHgOmi8cudHNQVL/Q+CK9LnLHndSk2GuDuY7wo9jBYmojqEXJdKI2C73r9acW7IfpKYYhZd++hCxtazoVjUsiWi3tXi01rRR1jUlpEC1vXyI7G/RJ2djsM+Uo9DwAZHt8cTLc0/NzoqQU4/ljV2oBssJOLsyJ5pLNHDRjMTvB2D51ogVizVrZlHNX5c4rvGEPI+yBucVkTy4zEMYDm7rcjMlxwSRMLCN7WiKd6oN+5rgOHA9jjOPAPGwt4mdDRO9laeWBeVWYQ6HWQZ2jmIJhLrsiQirpVUmz1j5vBZ3KZbF6FSQjLiyMNhkZStbiiDrt0+thFAjk/is0mTWKKXnw70MntCX49epGuvwlI7peXTqv+a1IBd5Y6GhnJUYGff39jqxmB7TFNCBldPZIx5aBM6Db5dQ8jcmyevMKqZvDY223Pi7MieaSzRw0ouwpffZlACPvgG6keWKvf33krDDTdvVpKLQz3GzW0yX14p++COFdYzcMkd1E8v2irNzGXotvLuIkklLaBtoWskboO9zMJDDLRkg5cB5oRa1ZnZMkP4VaSQWFikOLKD9VOCiXUv8pfD2mi8cudHNQVIiP/nhbBXKgtUUZQTvfP4/QsodFyVYB3Lxz8otD0zI4Et89pfSoq38YfCWTniwkrMkYXr2I88xmTRA468eFxpmEg2a02OyRwPM+P7VduDamjVVipKuaBaaqc4MLbY5qnOPdp/DH0wZOXmT1pgz1/1l4XSFGUS+iCCpZVRdcmkftwoDYPM+tq46atYJVMtN/fdRXGid26O6XMIgdphi+2ETDLUV3Tp818Wy2HOs1xJnU9rj29dX8UMKaxnECoGTL7Q7lBD7qmGJffuRTaPElFBIJhNarPLk6VE3uuwEbNhK7B/0o4jAIuGqfD8NB+Bk57ZCBf35VF37uiwiusE3gz7HqzWCgn3Kvm66AI0h1TCV/3BP3nHgsFYD3M6qOxaXbHcj7F0L+x5fYs8X/E4pebQ7NhTEueXFskb+vUvghirTQYqp4NBAG+8LMRlSshuUWH8KA2DzPrauOmrWCVTLTf33UVxondujulzAmwmGAHZzJWuu4rY6eQenI46tp7VHgPHzZOQ1xhBjCjXJS6v7JJ23T7I44Ur1K/iFbBz+OWdgTeu7FjJUzfC1SVuKand52scTRqeLeawM83iWpqJDy2IVZnZMkP4VaSQWFikOLKD9VOCiXUv8pfD3YU1pkbgFdbkrW4og67dPrhnd+fPxGdesH/SjiMAi4ap8Pw0H4GTntkIF/flUXfu6LCK6wTeDPserNYKCfcq+baaxbEguAMWOzxf8Til5tDpof84J1uwlxy052q8ZGVVpuvjqm/rsaiP03R4p7j/NK9eKfvgjhXWM3DJHdRPL9oqzcxl6Lby7iJJJS2gbaFrJSi39lyrHdeRuVLclmnzjAIVsHP45Z2BPofelprrgIoxuVLclmnzjAIVsHP45Z2BM5Ee2LjDbeDqz1iPNgAdumf7Moj4FYFwna3JZKiQN/b3XnIlWnviTRBbFGEP/V0zFU+L4gjwUSOZaZFTqBK7XPRcl0ojYLvet2lv5V6p1QKtXtzizbW1kAldm3ClAJuqKcuZUaxxJA3wBQ53EYVxr0VoarGL98Is5sevCgQm6hMDkLippUEB0WhXbjo09u8fBEz6Msmy0m2KpdOSJNSRBTJpushWH8RVLGA5u63IzJccEkTCwje1oineqDfua4DhwNsIT+wiZk/IOGTgGxlK/GWx7vqOz2/Cp82TkNcYQYwmK7+Txa/zW4ZAgWC7FiqrQYJGs63MzQLZorEwm88G5aRf3vVaYnJF4ew53BJIBpNsTRqeLeawM8DqmllH8kJC4YJGs63MzQLZorEwm88G5ac5jmyrfAIlmdo5iCYS67IkIq6VVJs9Y+bwWdymWxehXGzLVZvfnQFPEUEi5o2mvbxpdGqVguLC5eimGXgixb125LQBEldSJOz+ZdalifcO30JvVcRGBz2+tDj3G34WoN+TJY3wWfJ75Ca4v9YyCe/w==\"}";
    }

    private String guideData;

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Shutter press: plays the looping progress animation, hides the shutter and tip, and
        // starts the scan over the sample picture.
        if (v.getId() == R.id.iv_take) {
            StatLogger.logEvent("pzy008");
            if (bottomProgressAnimation.getAnimation() == null) {
                // Loads the Lottie composition and its images from the assets, set to loop at half
                // scale, whenever getAnimation() returns null.
                bottomProgressAnimation.setAnimation("ocr/paizhao.json");
                bottomProgressAnimation.setImageAssetsFolder("ocr/images/");
                bottomProgressAnimation.loop(true);
                bottomProgressAnimation.setScale(0.5f);
            }
            bottomProgressAnimation.playAnimation();
            takeButton.setVisibility(View.GONE);
            // The tip animation is stopped before it is hidden, so it does not keep running while
            // invisible.
            if (shootTipAnimation != null && shootTipAnimation.isAnimating()) {
                shootTipAnimation.cancelAnimation();
                shootTipAnimation.clearAnimation();
            }
            shootTipAnimation.setVisibility(View.GONE);
            bottomProgressLayout.setVisibility(View.VISIBLE);
            // INVISIBLE, not GONE, keeps the scan image in the layout, so its height is measured
            // when startCheckAnimation reads getHeight().
            checkingImage.setVisibility(View.INVISIBLE);

            checkResult = new HomeworkTask();
            // Posting the start puts it after the current layout pass, and also after the parse
            // just below, which runs synchronously in this same click.
            checkingImage.post(new Runnable() {

                @Override
                public void run() {
                    startCheckAnimation();
                }
            });

            try {
                // If the JSON fails to parse, the error is only printed, and checkResult stays as
                // freshly constructed when its regions are later shown.
                checkResult.parse(new JSONObject(guideData));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }


        }else if(v.getId() == R.id.txt_paizhao){  //点击去拍照
            // Tapping the take-photo text ends the guide: it notifies resultCallback first, then
            // closes this fragment.
            StatLogger.logEvent("pzy013");
            resultCallback.onFinish();
            finish();
        }
    }

    public void setResultCallback(GuideFinishListener resultCallback) {
        this.resultCallback = resultCallback;
    }

    /**
     * Runs three animators on checkingImage in parallel. The fade-in takes 1000 ms, the slide
     * takes 2500 ms, and the fade-out starts at 2500 ms and lasts 340 ms, so the whole set ends
     * after 2840 ms. It needs laid-out heights, which is why it is posted rather than called
     * directly.
     */
    private void startCheckAnimation() {
        animatorSet = new AnimatorSet();
        ObjectAnimator appearAnimator = ObjectAnimator.ofFloat(checkingImage, "alpha", 0f, 1f);
        appearAnimator.setDuration(1000);

        ObjectAnimator translateAnimator;

        // The image starts fully above its own top edge, so it slides in from out of view.
        float startY = -checkingImage.getHeight();
        // The slide stops just above the bottom panel. For example, with a screen height of 1920,
        // an image of 100, a panel of 300 and a status bar of 60, endY is 1920 - 100 - 300 - 60 =
        // 1460, so the image travels from -100 to 1460.
        float endY = getResources().getDisplayMetrics().heightPixels
                - checkingImage.getHeight() - bottomPanel.getHeight() - getUIFragmentHelper().getStatusBarHeight();

        translateAnimator = ObjectAnimator.ofFloat(checkingImage, "translationY", startY, endY);
        translateAnimator.setDuration(2500);
        translateAnimator.setInterpolator(new LinearInterpolator());

        ObjectAnimator disappearAnimator = ObjectAnimator.ofFloat(checkingImage, "alpha", 1f, 0f);
        // The start delay equals the slide duration, so the fade-out begins only when the slide
        // has finished.
        disappearAnimator.setStartDelay(2500);
        disappearAnimator.setDuration(340);

        animatorSet.playTogether(appearAnimator, translateAnimator, disappearAnimator);

        // When the scan ends, it replaces the picture, grid and progress views with the result
        // view for the sample drawable.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                StatLogger.logEvent("pzy009");
                scanCheckLayout.setVisibility(View.VISIBLE);
                checkingImage.setVisibility(View.GONE);

                // Listeners are removed before cancel(), so that canceling cannot call back into
                // this handler a second time.
                animatorSet.removeAllListeners();
                animatorSet.cancel();

                picImage.setVisibility(View.GONE);
                gridLinesLayout.setVisibility(View.GONE);
                bottomProgressLayout.setVisibility(View.GONE);
                scanCheckView.setVisibility(View.VISIBLE);
                // Draws the bundled sample drawable with the regions parsed from guideData; these
                // are the points the user can then tap.
                scanCheckView.showResource(R.drawable.pic_ocr_guide,
                        checkResult.regions, true);
            }
        });
        // Made visible only now, just before start; its alpha animator begins at 0, so it fades in
        // rather than popping into view.
        checkingImage.setVisibility(View.VISIBLE);
        animatorSet.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // the back key is swallowed on this page
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true marks the back key as handled, so the base class never sees it and
            // the user must skip, watch or tap the take-photo text to leave.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResumeImpl() {
        super.onResumeImpl();
        // Playback resumes only while the video is still on screen; once the photo step is shown,
        // guideView is GONE and its player has already been released.
        if (guideView != null && guideView.getVisibility() == View.VISIBLE) {
            guideView.resumePlayback();
        }
    }

    @Override
    public void onPauseImpl() {
        super.onPauseImpl();
        // Mirrors onResumeImpl: the player is paused only while the guide video is visible.
        if (guideView != null && guideView.getVisibility() == View.VISIBLE) {
            guideView.pausePlayback();
        }
    }

    @Override
    public void onDestroyViewImpl() {
        super.onDestroyViewImpl();
        // end() jumps the running animators to their final values and runs the end listener if it
        // has not run yet. cancel() then runs, and the field is nulled, so a later teardown skips
        // this block.
        if (animatorSet != null) {
            animatorSet.end();
            animatorSet.cancel();
            animatorSet = null;
        }
    }

    /**
     * Callback fired once the user chooses to take a real photo, just before this fragment
     * finishes.
     */
    public interface GuideFinishListener {

        void onFinish();
    }
}
