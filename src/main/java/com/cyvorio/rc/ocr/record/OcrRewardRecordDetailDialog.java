package com.cyvorio.rc.ocr.record;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.ocr.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * 获奖记录详情对话框
 */
public class OcrRewardRecordDetailDialog extends FrameDialog {
    private TextView nameText;
    private TextView contentText;
    private TextView dateText;
    private TextView getDateText;
    private View closeButton;

    private String rewardName;
    private String rewardTime;
    private String questionCount;

    @Override
    public View createContentView(Bundle bundle) {
        return null;
    }

    @Override
    public View createDefaultContentView() {
        View view = View.inflate(getHostActivity(), R.layout.dialog_reward_record_detail_layout, null);
        nameText = (TextView) view.findViewById(R.id.id_name_tv);
        contentText = (TextView) view.findViewById(R.id.id_content_tv);
        dateText = (TextView) view.findViewById(R.id.id_date_tv);
        getDateText = (TextView) view.findViewById(R.id.id_get_date);
        closeButton = view.findViewById(R.id.id_close);
        return view;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        getRootView().setBackgroundColor(getHostActivity().getResources().getColor(R.color.color_black_60));
        if (getArguments() != null) {
            rewardName = getArguments().getString("reward_name");
            rewardTime = getArguments().getString("reward_time");
            questionCount = getArguments().getString("reward_question_count");
        }
        nameText.setText(rewardName + " 同学：");
        try {
            if (!TextUtils.isEmpty(questionCount)) {
                // questionCount must parse as an integer. Otherwise NumberFormatException is
                // caught and the content text stays as the layout sets it.
                String tip = String.format(getContext().getString(R.string.ocr_share_reward_content), Integer.valueOf(questionCount), "「口算小达人」");
                // The leading &nbsp entities indent the first line when rendered as HTML.
                contentText.setText(Html.fromHtml(" &nbsp &nbsp &nbsp &nbsp " + tip));
            }
        } catch (NumberFormatException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        dateText.setText(rewardTime);
        // If no arguments were given, rewardTime is null and the text shows "null获得".
        getDateText.setText(rewardTime + "获得");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });
    }

    public View onCreateTopView(Bundle savedInstanceState) {
        return null;
    }
}
