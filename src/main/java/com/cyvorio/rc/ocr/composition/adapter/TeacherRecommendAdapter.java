/*
 * Shows teacher-recommended sentences as cards and reports a tap on a card's content area to
 * RecommendClickListener, along with that card's Sentence. Binding sets the sentence text, passes
 * the position and item count to cardScaleHelper, and stores the Sentence as the content view's
 * tag for onClick to read back. setRecommendations replaces the list reference and redraws every
 * card.
 */
package com.cyvorio.rc.ocr.composition.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.composition.bean.Sentence;
import com.cyvorio.rc.ocr.widgets.cardGallery.CardScaleHelper;

import java.util.List;

/**
 * 老师推荐adapter
 */
public class TeacherRecommendAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private Context context;
    private List<Sentence> recommendations;
    private RecommendClickListener listener;
    private CardScaleHelper cardScaleHelper = new CardScaleHelper(16);

    public TeacherRecommendAdapter(Context context, List<Sentence> recommendations) {
        this.context = context;
        this.recommendations = recommendations;
    }

    public void setRecommendations(List<Sentence> recommendations) {
        this.recommendations = recommendations;
        notifyDataSetChanged();
    }

    public class RecommendViewHolder extends RecyclerView.ViewHolder {

        public TextView sentenceText;
        public View contentLayout;

        public RecommendViewHolder(final View itemView) {
            super(itemView);
            contentLayout = itemView.findViewById(R.id.layout_content);
            sentenceText = itemView.findViewById(R.id.tv_sentence);
        }
    }


    public RecommendViewHolder createRecommendViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching to parent; cardScaleHelper sees the card before the holder
        // looks up layout_content and tv_sentence.
        View item = LayoutInflater.from(context).inflate(R.layout.teacher_recommend_item, parent, false);
        cardScaleHelper.onCreateViewHolder(parent,item);
        return new RecommendViewHolder(item);
    }

    public void bindRecommendViewHolder(RecommendViewHolder holder, final int position) {
        cardScaleHelper.onBindViewHolder(holder.itemView,position,getItemCount());
        Sentence sentence = recommendations.get(position);
        holder.sentenceText.setText(sentence.content);
        // Only the content area listens for taps, so taps elsewhere on the card send nothing.
        holder.contentLayout.setOnClickListener(this);
        holder.contentLayout.setTag(sentence);
    }

    @Override
    public int getItemCount() {
        // A null list shows no cards.
        if (recommendations != null) {
            return recommendations.size();
        }
        return 0;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // With no listener set, or no Sentence in the tag, the tap is ignored.
        if (listener == null) {
            return;
        }
        Sentence sentence = (Sentence) v.getTag();
        if (sentence == null) {
            return;
        }
        listener.onRecommendClick(sentence);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRecommendViewHolder((RecommendViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRecommendViewHolder(parent, viewType);
    }

    public interface RecommendClickListener {

        void onRecommendClick(Sentence sentence);
    }

    public void setListener(RecommendClickListener listener) {
        this.listener = listener;
    }
}
