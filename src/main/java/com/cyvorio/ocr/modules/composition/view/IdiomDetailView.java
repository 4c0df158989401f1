/*
 * Shows one idiom or material entry as a scrolling card list whose header holds either spelling
 * cells over word tiles or a title with its source, plus a horizontal strip of section titles that
 * floats above the list. setData fills the header, gives the full card list to the content adapter
 * and the body cards to the title adapter, then returns to the top. A scroll listener keeps the
 * strip's visibility and selected title in step with the list, and tapping a title scrolls the
 * list to its card. Both directions use one mapping: title index t is content adapter position t +
 * 2, with position 0 being the header.
 */
package com.cyvorio.ocr.modules.composition.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.model.IdiomInfo;
import com.cyvorio.ocr.modules.composition.adapter.IdiomCardAdapter;
import com.cyvorio.ocr.modules.composition.adapter.IdiomCardTitleAdapter;
import com.cyvorio.ocr.service.ScreenUtils;
import com.cyvorio.rc.ocr.widgets.FakeTextView;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseQuickAdapter;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseViewHolder;

public class IdiomDetailView extends RelativeLayout {

    /**
     * Screen-y limit (50 dp plus ScreenUtils.getStatusBarHeight()) for the card at adapter
     * position 1. The floating strip is shown once that card's nested list has its top at or above
     * this line. Both constants are computed once, when the class loads.
     */
    private static final int floatTitleThreshold = DimenUtils.dpToPx(50.0F) + ScreenUtils.getStatusBarHeight();
    /**
     * Line, 100 dp plus ScreenUtils.getStatusBarHeight(), that a card's root must reach to count
     * as current. scrollToCard scrolls a card's top exactly here, so the listener then selects
     * that card's title.
     */
    private static final int titleScrollOffset = DimenUtils.dpToPx(100.0F) + ScreenUtils.getStatusBarHeight();

    private RecyclerView contentList;
    private IdiomCardAdapter contentAdapter;
    private RecyclerView floatTitleList;
    private IdiomCardTitleAdapter titleAdapter;

    private View idiomLayout;
    private LinearLayout spellContainer, wordContainer;

    private View materialLayout;
    private TextView materialTitleText, materialSourceText;

    private View rootView;
    private View collectLayout;
    private TextView collectText;
    private View shareLayout;

    /**
     * Stays null until setData gets a non-null entry; setCollect writes the collected flag back
     * into it.
     */
    private IdiomInfo data;

    public IdiomDetailView(Context context) {
        super(context);
        initViews();
    }

    public IdiomDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    protected void initViews() {

        rootView = LayoutInflater.from(getContext()).inflate(R.layout.idiom_detail_card, this, true);
        contentList = (RecyclerView) rootView.findViewById(R.id.content_rv);
        floatTitleList = (RecyclerView) rootView.findViewById(R.id.float_title_rv);
        collectLayout = rootView.findViewById(R.id.layout_collect);
        collectText = (TextView) rootView.findViewById(R.id.tv_collect);
        shareLayout = rootView.findViewById(R.id.layout_share);

        contentList.setLayoutManager(new LinearLayoutManager(getContext()));
        floatTitleList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // Inflated without a parent so it can become the content adapter's header, which takes
        // position 0 and shifts every card down by one.
        View headerView = View.inflate(getContext(), R.layout.idiom_detail_card_header, null);

        //成语
        idiomLayout = headerView.findViewById(R.id.layout_idiom);
        spellContainer = (LinearLayout) headerView.findViewById(R.id.ll_spell_container);
        wordContainer = (LinearLayout) headerView.findViewById(R.id.ll_word_container);

        //素材
        materialLayout = headerView.findViewById(R.id.layout_material);
        materialTitleText = (TextView) headerView.findViewById(R.id.tv_material_title);
        materialSourceText = (TextView) headerView.findViewById(R.id.tv_material_source);

        titleAdapter = new IdiomCardTitleAdapter();
        titleAdapter.setOnItemClickListener(itemClickListener);
        titleAdapter.setEnableLoadMore(false);
        floatTitleList.setAdapter(titleAdapter);

        contentAdapter = new IdiomCardAdapter();
        contentAdapter.setEnableLoadMore(false);
        contentAdapter.addHeaderView(headerView);
        contentAdapter.setOnItemClickListener(itemClickListener);
        contentList.setAdapter(contentAdapter);

        contentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Returns null when position 1 is not laid out, for example after scrolling far
                // down, so the strip keeps its last visibility.
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(1);
                if (viewHolder != null && viewHolder instanceof BaseViewHolder) {
                    int location[] = new int[2];
                    ((BaseViewHolder) viewHolder).getView(R.id.recyclerview).getLocationOnScreen(location);
                    // A larger y is lower on screen, so the strip stays hidden while that card's
                    // list is still below the threshold.
                    if (location[1] > floatTitleThreshold) {
                        floatTitleList.setVisibility(View.GONE);
                    } else {
                        floatTitleList.setVisibility(View.VISIBLE);
                    }
                }
                int selectIndex = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // Position 0 is the header; while it is first visible, the previous selection is
                // kept.
                if (selectIndex < 1) {
                    return;
                }
                viewHolder = recyclerView.findViewHolderForAdapterPosition(selectIndex + 1);
                if (viewHolder != null && viewHolder instanceof BaseViewHolder) {
                    View rootView = ((BaseViewHolder) viewHolder).getView(R.id.root_view);
                    if (rootView == null) {
                        return;
                    }
                    int[] location = new int[2];
                    rootView.getLocationOnScreen(location);
                    // This looks at the card just below the first visible one. Example: if the
                    // first visible position is 5 and position 6 has reached the line, title 6 - 2
                    // = 4 is selected; otherwise title 5 - 2 = 3 is selected.
                    if (location[1] <= titleScrollOffset) {
                        titleAdapter.setSelect(selectIndex - 1);
                    } else {
                        // With selectIndex 1 the fallback would be -1, so the selection is left as
                        // it is.
                        if (selectIndex - 2 < 0) {
                            return;
                        }
                        titleAdapter.setSelect(selectIndex - 2);
                    }
                }

            }
        });
    }

    /**
     * Both adapters share this listener, which reads position as a title index; title 0, for
     * example, scrolls to adapter position 2.
     */
    BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            scrollToCard(position + 2);
        }
    };

    /**
     * The view never toggles this itself on click; the listener passed to setListener must call
     * it. Before setData has run, only the label and icon change.
     */
    public void setCollect(boolean collect) {
        if (data != null) {
            data.collected = collect;
        }
        if (collect) {
            collectText.setText("已收藏");
            collectText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.material_detail_collect_light, 0, 0, 0);
        } else {
            collectText.setText("收藏");
            collectText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.material_detail_collect_dark, 0, 0, 0);
        }
    }

    /**
     * A null entry is ignored and the old content stays. Type 4 selects the idiom header with word
     * tiles, and any other type selects the material header.
     */
    public void setData(IdiomInfo idiomInfo) {
        if (idiomInfo == null) {
            return;
        }
        data = idiomInfo;
        setCollect(idiomInfo.collected);
        if (idiomInfo.type == 4) {
            idiomLayout.setVisibility(View.VISIBLE);
            materialLayout.setVisibility(View.GONE);
            setIdiomWord(idiomInfo);
        } else {
            idiomLayout.setVisibility(View.GONE);
            materialLayout.setVisibility(View.VISIBLE);
            materialTitleText.setText(idiomInfo.name);
            // A null or empty source hides the line rather than showing the prefix alone.
            if (TextUtils.isEmpty(idiomInfo.source)) {
                materialSourceText.setVisibility(GONE);
            } else {
                materialSourceText.setVisibility(VISIBLE);
                materialSourceText.setText("一 " + idiomInfo.source);
            }

        }
        // The + 2 mapping takes the card at position 1 to have no entry in the title strip built
        // from buildBodyCards.
        contentAdapter.replaceData(idiomInfo.buildCards());
        contentAdapter.setIdiomInfo(idiomInfo);
        titleAdapter.replaceData(idiomInfo.buildBodyCards());
        contentList.scrollToPosition(0);
    }

    /**
     * Rebuilds both rows from scratch: one spelling cell over each word tile, with a 2 dp
     * separator between tiles. Because the rows are cleared first, an entry without words leaves
     * them empty.
     */
    private void setIdiomWord(IdiomInfo idiomInfo) {
        spellContainer.removeAllViews();
        wordContainer.removeAllViews();
        if (idiomInfo.words == null || idiomInfo.words.isEmpty()) {
            return;
        }
        int rowCount = idiomInfo.words.size();
        // Splits the screen width, less (n + 1) * 2 + 82 dp, evenly across n words. With 4 words,
        // 92 dp is reserved and each cell gets a quarter of the rest. The context must be an
        // Activity, or the cast throws ClassCastException.
        int width = (DimenUtils.getScreenWidth((Activity) getContext()) - DimenUtils.dpToPx((rowCount + 1) * 2 + 82)) / rowCount;
        int spellSize;
        int wordSize;
        // More than four words shrink the spelling and word text from 20/40 dp to 16/30 dp, to
        // suit the narrower cells.
        if (rowCount > 4) {
            spellSize = 16;
            wordSize = 30;
        } else {
            spellSize = 20;
            wordSize = 40;
        }
        for (int i = 0; i < idiomInfo.words.size(); i++) {
            IdiomInfo.IdiomWordPair idiomWordPair = idiomInfo.words.get(i);

            TextView spell = new TextView(getContext());
            spell.setGravity(Gravity.CENTER);
            spell.setTextColor(getContext().getResources().getColor(R.color.color_474F66));
            spell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, spellSize);
            // The spelling cell shares the tile's width so the columns line up, and the params are
            // kept so a margin can be added after the view is placed.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
            spell.setLayoutParams(layoutParams);
            spell.setText(idiomWordPair.spell);
            spell.setPadding(0, 0, 0, DimenUtils.dpToPx(5.0F));
            spellContainer.addView(spell);

            FakeTextView word = new FakeTextView(getContext());
            word.setGravity(Gravity.CENTER);
            word.setTextColor(getContext().getResources().getColor(R.color.white));
            word.setTextSize(TypedValue.COMPLEX_UNIT_DIP, wordSize);
            word.setLayoutParams(new LinearLayout.LayoutParams(width, width));

            word.setText(idiomWordPair.word);
            word.setBackgroundResource(R.drawable.idiom_word_bg_large);
            word.setShadowLayer(1.0f, 0F, DimenUtils.dpToPx(2.0F), Color.parseColor("#228EF6"));

            wordContainer.addView(word);

            if (i != idiomInfo.words.size() - 1) {
                View backgroundView = new View(getContext());
                backgroundView.setBackgroundColor(Color.parseColor("#1e90ff"));
                backgroundView.setLayoutParams(new LinearLayout.LayoutParams(DimenUtils.dpToPx(2.0F), ViewGroup.LayoutParams.MATCH_PARENT));
                wordContainer.addView(backgroundView);
                // keeps the spell row aligned with the separators of the word row
                layoutParams.rightMargin = DimenUtils.dpToPx(2.0F);
            }
        }
    }

    /**
     * Works only for a card that is laid out at the moment; otherwise no holder is found and
     * nothing scrolls. It scrolls by the gap between the card's root top and titleScrollOffset: a
     * top at 900 px with the offset at 300 px scrolls 600 px, and a negative gap scrolls back up.
     */
    private void scrollToCard(int position) {
        RecyclerView.ViewHolder viewHolder = contentList.findViewHolderForAdapterPosition(position);
        if (viewHolder != null && viewHolder instanceof BaseViewHolder) {
            View rootView = ((BaseViewHolder) viewHolder).getView(R.id.root_view);
            if (rootView == null) {
                return;
            }
            int[] location = new int[2];
            rootView.getLocationOnScreen(location);
            int scrollBy = location[1] - titleScrollOffset;
            contentList.smoothScrollBy(0, scrollBy);
        }

    }

    /**
     * Both controls get the same listener, which must tell them apart by the clicked view.
     */
    public void setListener(OnClickListener listener) {
        collectLayout.setOnClickListener(listener);
        shareLayout.setOnClickListener(listener);
    }

}
