/*
 * Shows one composition, looked up by the composition_id argument, and lets the user collect it,
 * share it, rate it and open idiom details. On view creation it splits the comment-star container
 * into clickable stars and matching Lottie views, then requests the detail. onGet stores the
 * composition and idioms and calls setUI, which fills the indented text and its underlines, score
 * stars, tags, rating state and idiom list. Collect, share and submit check for a guest first,
 * then post one of four action requests built in onProcess. Their results update
 * mCompositionInfo.collected or lock the rating stars. commentStar holds the picked rating from a
 * star tap until submit sends it.
 */
package com.cyvorio.ocr.modules.composition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.annotation.Scene;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.utils.FriendNotifier;
import com.cyvorio.ocr.modules.composition.dialog.IdiomDetailDialog;
import com.cyvorio.ocr.modules.composition.view.IdiomItemView;
import com.cyvorio.ocr.modules.login.LoginRegisterFragment;
import com.cyvorio.ocr.modules.model.CompositionDetailResponse;
import com.cyvorio.ocr.modules.model.IdiomInfo;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.database.model.Composition;
import com.cyvorio.rc.commons.database.model.WaveSegment;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.widgets.UnderLineTextView;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.composition.CompositionShareFragment;
import com.cyvorio.rc.ocr.composition.bean.CompositionInfo;
import com.cyvorio.rc.ocr.composition.request.ApiRequest;
import com.cyvorio.rc.ocr.composition.widgets.AutoFlowLayout;
import com.cyvorio.rc.ocr.logout.LogoutStartListener;
import com.cyvorio.rc.ocr.widgets.FakeTextView;

import java.util.ArrayList;
import java.util.List;

@Scene("scene_composition_detail")
public class OcrCompositionDetailFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {
    /**
     * Action ids used by loadData, onProcess and onGet.
     */
    private static final int ACTION_GET_COLLECTION_COMPOSITION_INFO = 10;
    private static final int ACTION_EVALUATE_COMPOSITION = 11;
    private static final int ACTION_COLLECT_COMPOSITION = 12;
    private static final int ACTION_CANCEL_COLLECT = 13;
    @AttachViewStrId("iv_back")
    private View mBackView;
    @AttachViewStrId("iv_share")
    private View mShareView;
    @AttachViewStrId("iv_collect")
    private ImageView mCollectIV;
    @AttachViewStrId("tv_title")
    private FakeTextView mTitleTV;
    @AttachViewStrId("tv_content")
    private UnderLineTextView mContentTV;
    @AttachViewStrId("tv_see_more")
    private View mMoreView;
    @AttachViewStrId("ll_score_star")
    private LinearLayout mScoreLayout;
    @AttachViewStrId("tv_score")
    private TextView mScoreTV;
    @AttachViewStrId("tv_star_people_count")
    private TextView mStarPeopleCountTV;
    @AttachViewStrId("tv_read_count")
    private TextView mReadCountTV;
    @AttachViewStrId("tag_flow_layout")
    private AutoFlowLayout mTagLayout;
    @AttachViewStrId("rl_comment_container")
    private RelativeLayout mCommentStarContainer;
    /**
     * Stars and Lottie views of the comment container, kept in the order they appear there. Index
     * i of one list is paired with index i of the other.
     */
    private List<ImageView> commentStarViewList;
    private List<LottieAnimationView> commentAnimViewList;
    @AttachViewStrId("layout_idiom")
    private View mIdiomLayout;
    @AttachViewStrId("ll_idiom_container")
    private LinearLayout mIdiomContainer;
    @AttachViewStrId("tv_comment_tip")
    private TextView mCommentTipTV;
    @AttachViewStrId("tv_submit")
    private TextView mSubmitTV;
    private String mCompositionId;
    /**
     * Rating picked by the last star tap, from 1 to the number of stars. It stays 0 until a tap.
     */
    private int commentStar;
    /**
     * Stays null until the detail request succeeds. Collect and share return early while it is
     * null.
     */
    private Composition mCompositionInfo;
    private List<IdiomInfo> mIdiomList;


    public OcrCompositionDetailFragment() {
        // The lists are created in the constructor because onViewCreatedImpl adds to them before
        // any other use.
        commentStarViewList = new ArrayList<>();
        commentAnimViewList = new ArrayList<>();
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        if (getArguments() != null) {
            mCompositionId = getArguments().getString("composition_id");
        }
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getContext(), R.layout.compsition_detail_layout, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        mBackView.setOnClickListener(this);
        mShareView.setOnClickListener(this);
        mCollectIV.setOnClickListener(this);
        mSubmitTV.setOnClickListener(this);
        // Lottie children get the end listener and go into commentAnimViewList. Every other child
        // is cast to ImageView and tagged with its position among the non-Lottie children. For
        // example, children star, anim, star, anim give the stars tags 0 and 1, and those tags
        // index both lists.
        for (int i = 0; i < mCommentStarContainer.getChildCount(); i++) {
            View child = mCommentStarContainer.getChildAt(i);
            if (child instanceof LottieAnimationView) {
                ((LottieAnimationView) child).addAnimatorListener(animatorListenerAdapter);
                commentAnimViewList.add((LottieAnimationView) child);
                continue;
            }
            child.setTag(commentStarViewList.size());
            child.setOnClickListener(starClickListener);
            commentStarViewList.add((ImageView) child);
        }
        loadData(ACTION_GET_COLLECTION_COMPOSITION_INFO, 1);
    }


    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        if (view.getId() == R.id.iv_collect) {
            // Nothing happens until the detail has loaded, because collect needs the title and
            // content.
            if (mCompositionInfo == null) {
                return;
            }
            if (LoginHelper.isGuest()) {
                // A guest is shown the login fragment. When login finishes and the user is no
                // longer a guest, the collect button is clicked again, so the collect goes on
                // without a second tap.
                LoginRegisterFragment fragment = (LoginRegisterFragment) newFragment(getContext(), LoginRegisterFragment.class);
                fragment.setOnLoginFinishListener(new LogoutStartListener() {
                    @Override
                    public void onLogoutStart() {
                        if (LoginHelper.isGuest()) {
                            return;
                        }
                        mCollectIV.performClick();
                    }
                });
                showPopFragment(fragment);
            } else if (mCompositionInfo.collected) {
                loadData(ACTION_CANCEL_COLLECT, 2);
            } else {
                loadData(ACTION_COLLECT_COMPOSITION, 2);
            }
        } else if (view.getId() == R.id.iv_share) {
            if (mCompositionInfo == null) {
                return;
            }
            if (LoginHelper.isGuest()) {
                ToastUtils.showToast(getContext(), "请登录后使用");
                return;
            }
            // Sharing passes only the title and content to CompositionShareFragment.
            Bundle bundle = new Bundle();
            bundle.putString("composition_title", mCompositionInfo.title);
            bundle.putString("composition_content", mCompositionInfo.content);
            CompositionShareFragment shareFragment = (CompositionShareFragment) newFragment(getActivity(), CompositionShareFragment.class);
            shareFragment.setArguments(bundle);
            showPopFragment(shareFragment);
        } else if (view.getId() == R.id.tv_submit) {
            if (LoginHelper.isGuest()) {
                ToastUtils.showToast(getContext(), "请登录后使用");
                return;
            }
            // Sends the current commentStar. The result is handled in onGet under
            // ACTION_EVALUATE_COMPOSITION.
            loadData(ACTION_EVALUATE_COMPOSITION, 2);
        } else if (view.getId() == R.id.iv_back) {
            finish();
        }
    }

    @Override
    public HttpResult onProcess(int what, int type, Object... params) {
        if (what == ACTION_GET_COLLECTION_COMPOSITION_INFO) {
            ApiRequest request = OcrApi.buildCollectionInfoRequest(mCompositionId);
            return new HttpRequest<>().post(request.url, request.params, new CompositionDetailResponse());
        } else if (what == ACTION_EVALUATE_COMPOSITION) {
            ApiRequest request = OcrApi.buildEvaluateRequest(mCompositionId, commentStar);
            // The evaluate and collect replies are parsed as a plain HttpResult, because onGet
            // reads nothing from them.
            return new HttpRequest<>().post(request.url, request.params, new HttpResult());
        } else if (what == ACTION_COLLECT_COMPOSITION) {
            // The summary is the first 30 characters of the content, or all of it if shorter.
            // Content of 12 characters is sent whole, and content of 100 sends characters 0 to 29.
            String summary = mCompositionInfo.content.substring(0, Math.min(30, mCompositionInfo.content.length()));
            ApiRequest apiRequest = OcrApi.buildCollectCompositionRequest(mCompositionId, mCompositionInfo.title, summary, mCompositionInfo.tagsJson);
            return new HttpRequest<>().post(apiRequest.url, apiRequest.params, new HttpResult());
        } else if (what == ACTION_CANCEL_COLLECT) {
            ApiRequest request = OcrApi.buildDeleteCollectCompositionRequest(mCompositionId);
            return new HttpRequest<>().post(request.url, request.params, new CompositionInfo());
        }
        return super.onProcess(what, type, params);
    }

    @Override
    public void onGet(int action, int type, HttpResult result, Object... objs) {
        super.onGet(action, type, result, objs);
        if (action == ACTION_GET_COLLECTION_COMPOSITION_INFO) {
            CompositionDetailResponse infoResult = (CompositionDetailResponse) result;
            // Both the composition and the idioms are stored before setUI, which reads the two
            // fields.
            mCompositionInfo = infoResult.composition;
            mIdiomList = infoResult.idioms;
            setUI();
        } else if (action == ACTION_EVALUATE_COMPOSITION) {
            ToastUtils.showToast(getContext(), "评分成功");
            // Redraws the rating with the submitted value. A non-zero value hides submit and
            // disables the stars.
            setCommetntStarUI(commentStar);
        } else if (action == ACTION_COLLECT_COMPOSITION) {
            ToastUtils.showToast(getContext(), "收藏成功");
            // Updating the local flag keeps the next click on cancel. FriendNotifier then passes
            // the id, 1 and the new state to other fragments.
            mCompositionInfo.collected = true;
            mCollectIV.setImageResource(R.drawable.compsition_detail_collect_light);
            // 通知已收藏
            FriendNotifier.notifyMaterialCollectFields(this, mCompositionId, 1, true);
        } else if (action == ACTION_CANCEL_COLLECT) {
            ToastUtils.showToast(getContext(), "取消收藏成功");
            mCompositionInfo.collected = false;
            mCollectIV.setImageResource(R.drawable.compsition_detail_collect_normal);
            // 通知删除该收藏
            FriendNotifier.notifyMaterialCollectFields(this, mCompositionId, 1, false);
        }
    }


    private void setUI() {
        if (mCompositionInfo == null) {
            return;
        }
        mTitleTV.setText(mCompositionInfo.title);
        // Two full-width spaces are put before the text and after every newline, so that each
        // paragraph is indented.
        String content = "　　" + mCompositionInfo.content;
        content = content.replace("\n", "\n　　");
        mContentTV.setText(content);
        if (mCompositionInfo.wavePositions != null) {
            // Locate each underlined segment in the indented text
            for (WaveSegment segment : mCompositionInfo.wavePositions) {
                int start = content.indexOf(segment.text);
                int end = start + segment.text.length();
                segment.start = start;
                segment.end = end - 1;
            }
            mContentTV.setUnderline(mCompositionInfo.wavePositions);
            // A hardware layer is set for the underlined text view only when underline segments
            // exist.
            mContentTV.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        mCollectIV.setImageResource(mCompositionInfo.collected ?
                R.drawable.compsition_detail_collect_light : R.drawable.compsition_detail_collect_normal);
        mScoreTV.setText(mCompositionInfo.recommendNum);
        mStarPeopleCountTV.setText(mCompositionInfo.starPersonCount + "人已打分");
        mReadCountTV.setText(Html.fromHtml("阅读量：<font color='#7a8299'>"
                + mCompositionInfo.readCount));
        int recommendStar = mCompositionInfo.recommendStar;

        // Lights the first recommendStar score stars. With 3 and five children, stars 0–2 are lit
        // and 3–4 are plain.
        for (int i = 0; i < mScoreLayout.getChildCount(); i++) {
            ImageView starView = (ImageView) mScoreLayout.getChildAt(i);
            starView.setImageResource(recommendStar > i ?
                    R.drawable.compsition_detail_star_light : R.drawable.compsition_detail_star_normal);
        }

        ArrayList<String> tags = mCompositionInfo.tags;
        if (tags != null && !tags.isEmpty()) {
            // One styled tag view is added per tag. The margins are set on the same params object
            // the view already holds, so they still take effect when the view is added.
            for (String tag : tags) {
                TextView tagView = new TextView(getContext());
                tagView.setTextColor(getContext().getResources().getColor(R.color.color_7a8299));
                tagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f);
                tagView.setText(tag);
                tagView.setGravity(Gravity.CENTER);
                tagView.setBackgroundResource(R.drawable.bg_corner_4_f3f3fb);
                tagView.setPadding(DimenUtils.dpToPx(10f), 0, DimenUtils.dpToPx(10f), 0);
                AutoFlowLayout.LayoutParams params = new AutoFlowLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, DimenUtils.dpToPx(22f));
                tagView.setLayoutParams(params);
                params.setMargins(0, DimenUtils.dpToPx(6f), DimenUtils.dpToPx(8f), 0);
                mTagLayout.addView(tagView);
            }
        }
        // hasStar is the user's earlier rating, and 0 leaves the stars open for a new rating.
        setCommetntStarUI(mCompositionInfo.hasStar);

        // The idiom section shows only when there is at least one idiom. Each row opens the detail
        // dialog through detailClickListener.
        if (mIdiomList != null && !mIdiomList.isEmpty()) {
            mIdiomLayout.setVisibility(View.VISIBLE);
            for (IdiomInfo idiomInfo : mIdiomList) {
                IdiomItemView itemView = new IdiomItemView(getContext());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.bottomMargin = DimenUtils.dpToPx(8f);
                itemView.setLayoutParams(layoutParams);
                itemView.setData(idiomInfo);
                itemView.setOnClickListener(detailClickListener);
                mIdiomContainer.addView(itemView);
            }
        } else {
            mIdiomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A value of 0 shows the submit button and the prompt, and leaves the stars clickable. Any
     * other value hides submit, shows the score caption and disables every star, lighting the
     * first commnetStar of them.
     */
    private void setCommetntStarUI(int commnetStar) {
        if (commnetStar == 0) {
            mSubmitTV.setVisibility(View.VISIBLE);
            mCommentTipTV.setText("给文章打个分呗");
        } else {
            mSubmitTV.setVisibility(View.GONE);
            mCommentTipTV.setText("文章得分");
            for (int i = 0; i < commentStarViewList.size(); i++) {
                commentStarViewList.get(i).setEnabled(false);
                commentStarViewList.get(i).setImageResource(commnetStar > i ?
                        R.drawable.compsition_detail_comment_star_light : R.drawable.compsition_detail_comment_star_normal);
            }
        }
    }

    private View.OnClickListener starClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            mSubmitTV.setEnabled(true);
            // The tag is the star's index from onViewCreatedImpl, so the rating is one higher. A
            // tap on tag 2 sets commentStar to 3 and lights stars 0–2.
            int index = (int) v.getTag();
            commentStar = index + 1;
            for (int i = 0; i < commentStarViewList.size(); i++) {
                commentStarViewList.get(i).setImageResource(commentStar > i ?
                        R.drawable.compsition_detail_comment_star_light : R.drawable.compsition_detail_comment_star_normal);
            }

            // Plays the Lottie view at the same index as the tapped star. This relies on there
            // being at least as many Lottie views as stars.
            LottieAnimationView view = commentAnimViewList.get(index);
            view.setVisibility(View.VISIBLE);
            view.playAnimation();
        }
    };

    private AnimatorListenerAdapter animatorListenerAdapter = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // When any animation ends, every Lottie view is hidden. INVISIBLE keeps the container
            // layout unchanged.
            for (View child : commentAnimViewList) {
                child.setVisibility(View.INVISIBLE);
            }
        }
    };

    private View.OnClickListener detailClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Expects the row's IdiomInfo in the view tag. A row without one does nothing.
            IdiomInfo idiomInfo = (IdiomInfo) v.getTag();
            if (idiomInfo == null) {
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putSerializable("idiomInfo", idiomInfo);
            // Passes the idiom as a serializable argument to a bottom dialog, which is then shown
            // over this fragment.
            IdiomDetailDialog dialog = (IdiomDetailDialog) FrameDialog.showBottomWithArgs(getActivity(), IdiomDetailDialog.class, 0, bundle);
            dialog.show(OcrCompositionDetailFragment.this);
        }
    };

    @Override
    public Class<? extends BaseUIFragment<?>>[] getFriendsTags(Bundle data) {
        // Names the main and search composition fragments for the framework's friend mechanism.
        return new Class[]{
                CompositionMainFragment.class,
                CompositionSearchFragment.class
        };
    }

    @Override
    protected Animation getAnimationOut() {
        // No exit animation is returned before the fragment is initialised.
        if (!isInited()) {
            return null;
        }
        // Slides right by its own width, with no vertical movement, linearly over 300 ms.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, 1,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);
        animation.setDuration(300);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }

}
