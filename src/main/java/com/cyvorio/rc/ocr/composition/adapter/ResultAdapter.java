/*
 * Shows result sentences as cards and turns taps on a card's text, collect or copy view into calls
 * on ResultActionListener. Each bound card sets its Sentence as the tag of all three clickable
 * views. The one shared onClick reads that tag back and picks the callback by view id.
 * cardScaleHelper is called for every card created and every card bound, and the bind call also
 * gets the position and item count.
 */
package com.cyvorio.rc.ocr.composition.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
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
 * 作文结果adapter
 */
public class ResultAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private Context context;

    /**
     * Held by reference; setResults swaps in a new list and redraws every card.
     */
    private List<Sentence> results;
    private ResultActionListener listener;
    private CardScaleHelper cardScaleHelper = new CardScaleHelper(32);


    public ResultAdapter(Context context, List<Sentence> sentences) {
        this.context = context;
        this.results = sentences;
    }

    public void setResults(List<Sentence> sentences) {
        results = sentences;
        notifyDataSetChanged();
    }

    public class ResultViewHolder extends RecyclerView.ViewHolder {

        public TextView sentenceText;
        public TextView collectText;
        public TextView copyText;

        public ResultViewHolder(View itemView) {
            super(itemView);
            sentenceText = itemView.findViewById(R.id.tv_sentence);
            collectText = itemView.findViewById(R.id.tv_collect);
            copyText = itemView.findViewById(R.id.tv_copy);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindResultViewHolder((ResultViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createResultViewHolder(parent, viewType);
    }

    /**
     * Inflates the card without attaching it, then passes it to cardScaleHelper along with parent
     * before the holder looks up its views.
     */
    public ResultViewHolder createResultViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(context).inflate(R.layout.compsition_keyword_result_item, parent, false);
        cardScaleHelper.onCreateViewHolder(parent,item);
        return new ResultViewHolder(item);
    }

    public void bindResultViewHolder(@NonNull ResultViewHolder holder, final int position) {
        cardScaleHelper.onBindViewHolder(holder.itemView,position,getItemCount());
        Sentence sentence = results.get(position);
        // Gives the sentence text its own scrolling, so long content can scroll inside the card.
        holder.sentenceText.setMovementMethod(new ScrollingMovementMethod());
        holder.sentenceText.setText(sentence.content);
        holder.sentenceText.setOnClickListener(this);
        holder.collectText.setOnClickListener(this);
        holder.copyText.setOnClickListener(this);

        // onClick dispatches on these three tags; a view whose tag is null is ignored there.
        holder.sentenceText.setTag(sentence);
        holder.collectText.setTag(sentence);
        holder.copyText.setTag(sentence);
    }


    @Override
    public int getItemCount() {
        // A null list shows no cards.
        if (results != null) {
            return results.size();
        }
        return 0;
    }


    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Taps before setListener are dropped, as are taps on a view without a Sentence tag.
        if (listener == null) {
            return;
        }
        Sentence sentence = (Sentence) v.getTag();
        if (sentence == null) {
            return;
        }
        // Any view id other than these three gets no callback.
        if (v.getId() == R.id.tv_collect) {
            listener.onCollectClick(sentence);
        } else if (v.getId() == R.id.tv_copy) {
            listener.onCopyClick(sentence);
        } else if (v.getId() == R.id.tv_sentence) {
            listener.onSentenceClick(sentence);
        }
    }


    public interface ResultActionListener {

        void onCollectClick(Sentence sentence);

        void onCopyClick(Sentence sentence);

        void onSentenceClick(Sentence sentence);
    }

    public void setListener(ResultActionListener listener) {
        this.listener = listener;
    }
}
