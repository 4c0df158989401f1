/*
 * Collects feedback about an image. The user picks a problem from a list loaded from the server,
 * can type a comment, and submits with the title bar's right button. Requests go through the
 * framework's loadData cycle: type 0 fetches the option list and type 1 posts the feedback, with
 * onProcess building each request and onGet handling its result. Submitting posts to the server
 * only when a point argument was supplied; otherwise it just records a statistics event. On both
 * paths the optional SubmitListener is notified and the screen finishes.
 */
package com.cyvorio.ocr.modules.dictation.english;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.FragmentHelper;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.cyvorio.ocr.R;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.commons.widgets.BoxTitleBar;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.adapter.FeedbackAdapter;
import com.cyvorio.rc.ocr.model.FeedbackOptionList;

import java.util.HashMap;

import org.json.JSONObject;

public class EnOcrFeedbackFragment extends BaseUIFragment<FragmentHelper> {
    @AttachViewStrId("id_feedback_problem")
    private RecyclerView feedbackRecycler;
    private FeedbackAdapter problemAdapter;
    @AttachViewStrId("id_content_et")
    private EditText contentEdit;
    @AttachViewStrId("id_content_count")
    private TextView contentCount;
    /**
     * Notified when a submission completes, on both submit paths.
     */
    private SubmitListener submitListener;
    private String imgId;
    private String imgUrl;
    private String questionId;
    private String point;
    private String taskId;

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        if (getArguments() != null) {
            // imgId and point default to empty strings when absent, while taskId, imgUrl and
            // questionId stay null.
            imgId = getArguments().getString("img_id", "");
            point = getArguments().getString("point_str", "");
            taskId = getArguments().getString("task_id");
            imgUrl = getArguments().getString("img_url");
            questionId = getArguments().getString("question_id");
        }
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getContext(), R.layout.fragment_en_ocr_feedback_layout, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        getUIFragmentHelper().getFragment().getTitleBar().setTitle("问题反馈");
        ((BoxTitleBar) getUIFragmentHelper().getFragment().getTitleBar()).setTitleColor(getContext().getResources().getColor(R.color.black));
        ((BoxTitleBar) getUIFragmentHelper().getFragment().getTitleBar()).setTitleBgColor(getContext().getResources().getColor(R.color.white));
        ((BoxTitleBar) getUIFragmentHelper().getFragment().getTitleBar()).setBackBtnResource(R.drawable.ic_en_ocr_back_blue);
        ((BoxTitleBar) getUIFragmentHelper().getFragment().getTitleBar()).setRightButton("提交",
                new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // A non-empty point sends the feedback with request type 1, and the screen
                        // closes in onGet after success. Without a point nothing goes over the
                        // network: the choice and the comment are only logged as a statistics
                        // event, and then the screen closes.
                        if(!TextUtils.isEmpty(point)){
                            loadData(1,1);
                        }else {
                            HashMap<String,String> values = new HashMap<>();
                            // Concatenating with an empty string turns a null imgUrl or questionId
                            // into the text "null" instead of failing.
                            values.put("pictureurl", "" + imgUrl);
                            values.put("questiontype", "" + questionId);
                            values.put("feedbacktype", "" + problemAdapter.getSelectedIndex());
                            values.put("feedbackcontent", "" + contentEdit.getText().toString());
                            StatLogger.logEventWithParams("ocrx0127", values);
                            if(submitListener != null) {
                                submitListener.onSubmit();
                            }
                            finish();
                        }

                    }
                });

        feedbackRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager
                .VERTICAL, false));
        // Each selection change rechecks whether submitting is allowed and redraws the list to
        // show the new choice.
        problemAdapter = new FeedbackAdapter(getContext());
        problemAdapter.setOnSelectListener(new FeedbackAdapter.OnSelectListener() {
            @Override
            public void onSelected() {
                refreshSubmitState();
                problemAdapter.notifyDataSetChanged();
            }
        });
        feedbackRecycler.setAdapter(problemAdapter);

        // The counter shows the typed length against 300 and starts at 0/300.
        contentCount.setText("0/" + 300);
        InputFilter inputFilter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                // Only a source that is exactly one space is dropped. Typing a single space has no
                // effect, but pasted text such as "a b" keeps its space. setFilters replaces any
                // filters set on the field before.
                if (source.equals(" ")) {
                    return "";
                }
                return source;
            }
        };
        contentEdit.setFilters(new InputFilter[]{inputFilter});
        contentEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            public void afterTextChanged(Editable editable) {
                String content = contentEdit.getText().toString();
                if (!TextUtils.isEmpty(content)) {
                    // For example, 12 typed characters show as 12/300.
                    contentCount.setText("" + content.length() + "/" + 300);
                } else {
                    contentCount.setText("0/" + 300);
                }
                refreshSubmitState();
            }
        });
        // Sets the starting button state from the empty field and the adapter's initial selection.
        refreshSubmitState();

        // Requests the problem options. The response is handled in onGet under type 0.
        loadData(0, 1);
    }

    @Override
    public HttpResult onProcess(int type, int action, Object... objects) {
        if (type == 0) {
            // The list URL gets 1 when no point was given and 0 otherwise, so the options offered
            // depend on which submit path applies.
            String url = OcrApi.getEnglishFeedbackListUrl(TextUtils.isEmpty(point) ? 1 : 0);
            HttpResult httpResult = new HttpRequest<FeedbackOptionList>().get(url, new FeedbackOptionList
                    ());
            return httpResult;
        } else if (type == 1) {
            // Builds the body from the common parameters plus the image id, the selected index as
            // text, the comment, the point and the task id.
            String url = OcrApi.getEnglishFeedbackUrl();
            try {
                int problemIndex = problemAdapter.getSelectedIndex();
                String content = contentEdit.getText().toString();
                JSONObject paramsJson = OcrApi.buildCommonParamsJson();
                paramsJson.put("imgId", imgId);
                paramsJson.put("feedbackIndex", "" + problemIndex);
                paramsJson.put("comment", content);
                paramsJson.put("point",point);
                paramsJson.put("taskId",taskId);
                HttpResult httpResult = new HttpRequest<HttpResult>().post(url, paramsJson.toString(), new HttpResult());
                return httpResult;
            } catch (Throwable e) {
            }
        }
        // For any other type, or when building or posting the body throws, the result comes from
        // the base class.
        return super.onProcess(type, action, objects);
    }

    @Override
    public void onGet(int type, int action, HttpResult result, Object... objects) {
        super.onGet(type, action, result, objects);
        if (type == 0) {
            // The result is cast to the list model requested in onProcess. A null result leaves
            // the adapter unchanged.
            FeedbackOptionList optionList = (FeedbackOptionList) result;
            if (optionList != null) {
                problemAdapter.setItems(optionList.items);
            }
        } else if (type == 1) {
            // A successful post notifies the listener and then closes, just like the no-point path
            // in the submit button.
            if(submitListener != null) {
                submitListener.onSubmit();
            }
            finish();
        }
    }

    @Override
    public void onFail(int type, int action, HttpResult result, Object... objects) {
        // Failures go only to the base class. Nothing here closes the screen, so a failed post
        // leaves the form open.
        super.onFail(type, action, result, objects);
    }

    private void refreshSubmitState() {
        BoxTitleBar titleBar = ((BoxTitleBar) getUIFragmentHelper().getFragment().getTitleBar());
        if (problemAdapter != null) {
            String content = contentEdit.getText().toString();
            // Submitting is enabled when the comment is not empty or the selected index is above
            // 0. With an empty comment and index 0, the button is disabled and grey.
            if (!TextUtils.isEmpty(content) || problemAdapter.getSelectedIndex() > 0) {
                titleBar.getFatherMenuTextView().setEnabled(true);
                titleBar.getFatherMenuTextView().setTextColor(getContext().getResources().getColor(R.color.color_01affe));
            } else {
                titleBar.getFatherMenuTextView().setEnabled(false);
                titleBar.getFatherMenuTextView().setTextColor(getContext().getResources().getColor(R.color.color_8f969e));
            }
        } else {
            // Without an adapter the button is always disabled.
            titleBar.getFatherMenuTextView().setEnabled(false);
            titleBar.getFatherMenuTextView().setTextColor(getContext().getResources().getColor(R.color.color_8f969e));
        }
    }
    /**
     * The listener is read only when a submission completes, so it must be set before then.
     */
    public void setSubmitListener(SubmitListener submitListener) {
        this.submitListener = submitListener;
    }

    public interface SubmitListener{
        void onSubmit();
    }
}
