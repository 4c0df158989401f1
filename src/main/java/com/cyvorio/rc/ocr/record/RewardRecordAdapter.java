/*
 * Binds the rows of the honor wall on top of StickyRecyclerAdapter, which picks each row's view
 * type from its StickyItem. createItemView chooses one of three layouts. onBindChildViewHolder
 * fills either a certificate's image and texts or the footer text. One rewardName is shared by
 * every certificate.
 */
package com.cyvorio.rc.ocr.record;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.model.CertificateList;
import com.cyvorio.rc.ocr.record.stickyrecycler.StickyItem;
import com.cyvorio.rc.ocr.record.stickyrecycler.StickyRecyclerAdapter;
import com.cyvorio.rc.ocr.record.stickyrecycler.StickyViewHolder;

import java.util.List;

/**
 * Grid adapter of the honor wall. View types: 1 a certificate (a placeholder when its position
 * holds a drawable id), 2 the "no certificate yet" row, 4 the load-more footer.
 */
public class RewardRecordAdapter extends StickyRecyclerAdapter<CertificateList.Certificate> {

    /**
     * Used only to get a LayoutInflater.
     */
    private Context context;
    /**
     * The child's name written on each real certificate; empty hides it.
     */
    private String rewardName;

    public RewardRecordAdapter(Context context, List<StickyItem<CertificateList.Certificate>> items) {
        super(items);
        this.context = context;
    }

    /**
     * Takes effect at the next bind. No notify is sent, so rows already on screen keep the old
     * name until they are rebound.
     */
    public void setRewardName(String rewardName) {
        this.rewardName = rewardName;
    }

    @Override
    protected View createItemView(int viewType, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            case TYPE_STICKY_HEADER:
                // Sticky-header rows get the empty-state layout. The bind has no branch for them,
                // so they show the layout as inflated.
                return inflater.inflate(R.layout.item_reward_record_empty, parent, false);
            case TYPE_LOAD_MORE:
                return inflater.inflate(R.layout.item_load_more_foot, parent, false);
            // Type 1 and every other type, including TYPE_HEADER (3), get the certificate layout.
            default:
                return inflater.inflate(R.layout.item_reward_record, parent, false);
        }
    }

    @Override
    public void onBindChildViewHolder(StickyViewHolder holder, int headerPosition, int position, Object item) {
        switch (holder.getItemViewType()) {
            case TYPE_ITEM:
                // The base adapter passes the StickyItem's data here, and that data is typed
                // Certificate.
                CertificateList.Certificate certificate = (CertificateList.Certificate) item;
                ImageView image = holder.findImageView(R.id.id_reward_iv);
                TextView nameText = holder.findTextView(R.id.id_reward_name_tv);
                TextView dateText = holder.findTextView(R.id.id_reward_date_tv);
                // Zero marks a real certificate. Any other value is used as a drawable resource
                // id.
                if (certificate.position != 0) {
                    // A placeholder: its position is the drawable to show, and it has no texts.
                    image.setImageResource(certificate.position);
                    // Both texts are hidden explicitly because a recycled holder may have shown
                    // them for a real certificate.
                    nameText.setVisibility(View.GONE);
                    dateText.setVisibility(View.GONE);
                } else {
                    image.setImageResource(R.drawable.ocr_bg_certificate);
                    // A null name and an empty name both hide the text.
                    nameText.setVisibility(TextUtils.isEmpty(rewardName) ? View.GONE : View.VISIBLE);
                    nameText.setText(rewardName);
                    dateText.setVisibility(View.VISIBLE);
                    // thirdContent is shown as the date text exactly as stored.
                    dateText.setText(certificate.thirdContent);
                }
                break;
            case TYPE_LOAD_MORE:
                // The divider in the shared footer layout is always hidden in this grid.
                holder.findView(R.id.id_divider).setVisibility(View.GONE);
                // The fragment turns load-more off once the server has no further pages.
                holder.findTextView(R.id.correct_record_loadmore_tv)
                        .setText(isLoadMoreEnabled() ? "正在加载 ..." : "已全部加载");
                break;
            default:
                break;
        }
    }
}
