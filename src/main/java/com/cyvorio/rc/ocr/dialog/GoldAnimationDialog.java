/*
 * Shows a coin-reward overlay over an 80% black backdrop and fills in the coin count from per-user
 * preference flags. Tapping the content area finishes the dialog. showRewardCoin reads a one-shot
 * flag for reward type 0 or 1, keyed by the login id. When that flag is 1, it shows "+N金币" with
 * the stored count and resets the flag to 0. If coinText is still null, the call only resets the
 * flag.
 */
package com.cyvorio.rc.ocr.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.utils.AppPrefs;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.ocr.R;

public class GoldAnimationDialog extends FrameDialog {

    private TextView coinText;

    /**
     * Holds the last type passed to showRewardCoin; only 0 and 1 are acted on, and any other value
     * leaves coinText unchanged.
     */
    private int rewardType;

    private View contentView;

    @Override
    public View createContentView(Bundle bundle) {
        return null;
    }

    @Override
    public View createDefaultContentView() {
        View view = View.inflate(getHostActivity(), R.layout.dialog_gold_animation, null);
        coinText = (TextView) view.findViewById(R.id.id_gold_count);
        contentView = view.findViewById(R.id.id_content);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                finish();
            }
        });
        return view;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        getRootView().setBackgroundColor(getAppContext().getResources().getColor(R.color.color_black_80));
    }

    public void showRewardCoin(int type) {
        rewardType = type;
        if (rewardType == 0) {
            // The flag key is the prefix followed by the login id, so each user has a separate
            // flag; a missing key reads as 0, which means no reward.
            boolean reward = AppPrefs.getInt("recommend_coin" + LoginHelper.getLoginId(), 0) == 1;
            if (reward) {
                // Example: a stored count of 20 gives the text "+20金币".
                int count = AppPrefs.getInt("recommend_coin_counbt" + LoginHelper.getLoginId());
                if (coinText != null) {
                    coinText.setVisibility(View.VISIBLE);
                    coinText.setText("+" + count + "金币");
                }
                // Clearing the flag after it is shown makes the notice one-time; a second call
                // with type 0 finds 0 and hides the text.
                AppPrefs.putInt("recommend_coin" + LoginHelper.getLoginId(), 0);
            } else {
                if (coinText != null) {
                    coinText.setVisibility(View.GONE);
                }
            }
        } else if (rewardType == 1) {
            // Same one-shot pattern as type 0, using the share keys instead.
            boolean reward = AppPrefs.getInt("share_coin" + LoginHelper.getLoginId(), 0) == 1;
            if (reward) {
                int count = AppPrefs.getInt("share_coin_count" + LoginHelper.getLoginId());
                if (coinText != null) {
                    coinText.setVisibility(View.VISIBLE);
                    coinText.setText("+" + count + "金币");
                }
                AppPrefs.putInt("share_coin" + LoginHelper.getLoginId(), 0);
            } else {
                if (coinText != null) {
                    coinText.setVisibility(View.GONE);
                }
            }
        }
    }

}
