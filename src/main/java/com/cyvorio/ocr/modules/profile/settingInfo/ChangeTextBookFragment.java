/*
 * Shows the user's chosen textbook version for Chinese, math and English and lets the user change
 * each one. Tapping a subject row runs action 1001, which fetches that subject's textbooks. onGet
 * then hands the subject's Textbook to showTextBookDialog, which picks the versions for the user's
 * grade, marks the current one and opens ChangeTextBookDialog. Picking a different version runs
 * action 1002, which posts the new id. On success, onGet stores the returned user info as the
 * login info, redraws the three labels and notifies friend pages. onProcess and onGet read the
 * subject or type code from pArgs in the order loadData was given them.
 */
package com.cyvorio.ocr.modules.profile.settingInfo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.utils.FriendNotifier;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.data.UserInfoResponse;
import com.cyvorio.rc.commons.lesson.Textbook;
import com.cyvorio.rc.commons.lesson.TextbookResponse;
import com.cyvorio.rc.commons.database.model.UserItem;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.ocr.OcrApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改教材页面
 */
public class ChangeTextBookFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {

    @AttachViewId(R.id.rl_chinese)
    private View rowChinese;
    @AttachViewId(R.id.rl_mathematics)
    private View rowMathematics;
    @AttachViewId(R.id.rl_english)
    private View rowEnglish;
    @AttachViewId(R.id.tv_chinese)
    private TextView textChinese;
    @AttachViewId(R.id.tv_mathematics)
    private TextView textMathematics;
    @AttachViewId(R.id.tv_english)
    private TextView textEnglish;
    /**
     * Type code of the last 1002 request (9 math, 10 Chinese, 11 English). It is kept between
     * calls, so a 1002 call without arguments reuses the previous type.
     */
    private int jiaoCaiType;

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setSlideable(true);
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        getTitleBar().setTitle("教材版本");
        return View.inflate(getActivity(), R.layout.fragment_change_text_book, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        getUIFragmentHelper().getTitleBar().setTitleMoreEnable(false);
        bindClickListeners();
        // Fills the labels from the stored login info. They are redrawn again only after a
        // successful 1002 update.
        showSelectedVersions(LoginHelper.getLoginInfo());
    }

    @Override
    public void onDestroyViewImpl() {
        super.onDestroyViewImpl();
        DimenUtils.hideKeyboard(getActivity());
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();
        // 1001: load the textbook list of a subject, 2: network request
        if (id == R.id.rl_chinese) {
            loadData(1001, 2, "chinese");
        } else if (id == R.id.rl_mathematics) {
            loadData(1001, 2, "math");
        } else if (id == R.id.rl_english) {
            loadData(1001, 2, "english");
        }

    }

    @Override
    public Class<? extends BaseUIFragment<?>>[] getFriendsTags(Bundle intent) {
        // SettingUserInfoFragment is the only friend page listed.
        return new Class[]{SettingUserInfoFragment.class};
    }

    @Override
    public HttpResult onProcess(int action, int type, Object... pArgs) {
        switch (action) {
            case 1001:
                // A missing or empty subject makes no request and falls through to the base
                // onProcess.
                String subject = "";
                if (pArgs.length > 0) {
                    subject = (String) pArgs[0];
                }
                if (TextUtils.isEmpty(subject)) {
                    break;
                }
                String url = OcrApi.getJiaoCaiUrl(subject);
                return new HttpRequest<>().get(url, new TextbookResponse());

            case 1002:
                url = OcrApi.getUpdateRoleInfoUrl();
                if (pArgs.length > 0) {
                    jiaoCaiType = ((int) pArgs[0]);
                }
                try {
                    JSONObject jsonObject = OcrApi.buildCommonParamsJson();
                    // 9: math, 10: chinese, 11: english
                    switch (jiaoCaiType) {
                        case 9:
                            jsonObject.put("identity", LoginHelper.getLoginInfo().identity);
                            // pArgs[1] is the id that the dialog listener has already turned into
                            // a String, so the cast holds for calls made from there.
                            jsonObject.put("mathJiaoCaiId", (String) pArgs[1]);
                            break;
                        case 10:
                            jsonObject.put("identity", LoginHelper.getLoginInfo().identity);
                            jsonObject.put("chineseJiaoCaiId", (String) pArgs[1]);
                            break;
                        case 11:
                            jsonObject.put("identity", LoginHelper.getLoginInfo().identity);
                            jsonObject.put("englishJiaoCaiId", (String) pArgs[1]);
                            break;
                    }
                    return new HttpRequest<>().post(url, jsonObject.toString(), new UserInfoResponse());
                } catch (JSONException e) {
                    // On a JSON error no request is made, and control reaches the base onProcess.
                    e.printStackTrace();
                }
                break;
        }
        return super.onProcess(action, type, pArgs);
    }

    @Override
    public void onGet(int action, int type, HttpResult httpResult, Object... pArgs) {
        super.onGet(action, type, httpResult, pArgs);
        switch (action) {
            case 1001:
                // The subject passed to loadData picks which field of the response is shown. Any
                // other subject opens no dialog.
                TextbookResponse response = (TextbookResponse) httpResult;
                String subject = "";
                if (pArgs.length > 0) {
                    subject = (String) pArgs[0];
                }
                if (subject.equals("chinese")) {
                    showTextBookDialog(subject, response.chinese);
                } else if (subject.equals("math")) {
                    showTextBookDialog(subject, response.math);
                } else if (subject.equals("english")) {
                    showTextBookDialog(subject, response.english);
                }
                break;

            case 1002:
                UserInfoResponse userInfoResponse = (UserInfoResponse) httpResult;
                // The server's copy becomes the login info, so later picks in the dialog are
                // compared against the new ids.
                LoginHelper.setLoginInfo(userInfoResponse.userInfo);
                showSelectedVersions(userInfoResponse.userInfo);
                FriendNotifier.notifyUserInfoChanged(this);
                break;

        }
    }

    @Override
    public void onFail(int action, int type, HttpResult httpResult, Object... pArgs) {
        super.onFail(action, type, httpResult, pArgs);
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
    }

    private void bindClickListeners() {
        rowChinese.setOnClickListener(this);
        rowMathematics.setOnClickListener(this);
        rowEnglish.setOnClickListener(this);
    }

    /**
     * A subject whose name is empty shows the placeholder 未选择 (not selected) in the lighter color.
     * Otherwise the name is shown in the darker color. A null user item leaves all three labels as
     * they are.
     */
    private void showSelectedVersions(UserItem userItem) {
        if (userItem == null) {
            return;
        }
        if (TextUtils.isEmpty(userItem.chineseJiaoCai)) {
            textChinese.setTextColor(0xffb8bdcc);
            textChinese.setText("未选择");
        } else {
            textChinese.setTextColor(0xff1f2433);
            textChinese.setText(userItem.chineseJiaoCai);
        }

        if (TextUtils.isEmpty(userItem.mathJiaoCai)) {
            textMathematics.setTextColor(0xffb8bdcc);
            textMathematics.setText("未选择");
        } else {
            textMathematics.setTextColor(0xff1f2433);
            textMathematics.setText(userItem.mathJiaoCai);
        }

        if (TextUtils.isEmpty(userItem.englishJiaoCai)) {
            textEnglish.setTextColor(0xffb8bdcc);
            textEnglish.setText("未选择");
        } else {
            textEnglish.setTextColor(0xff1f2433);
            textEnglish.setText(userItem.englishJiaoCai);
        }
    }

    private void showTextBookDialog(final String subject, Textbook textbook) {
        List<Textbook.TextbookVersion> versionList = new ArrayList<>();
        // Takes the versions of the entry whose grade equals the user's grade. If several entries
        // match, the last one wins. If none match, the list stays empty and the dialog opens with
        // no rows.
        for (int i = 0; i < textbook.jiaoCaiList.size(); i++) {
            if (textbook.jiaoCaiList.get(i).getGradeNumber() == LoginHelper.getLoginInfo().grade) {
                versionList = textbook.jiaoCaiList.get(i).versions;
            }
        }
        // Index to scroll to: the last row whose id equals the user's current id for the subject,
        // or 0 when none does. For example, ids 5, 7 and 9 with a current Chinese id of 7 give the
        // flags false, true, false and a selectIndex of 1. A current id of 0 clears every flag and
        // keeps 0.
        int selectIndex = 0;
        // The flags are written onto the response's own version objects, which the dialog rows
        // then draw.
        for (int j = 0; j < versionList.size(); j++) {
            if ("chinese".equals(subject)) {
                if (LoginHelper.getLoginInfo().chineseJiaoCaiId == 0) {
                    versionList.get(j).selected = false;
                } else {
                    if (LoginHelper.getLoginInfo().chineseJiaoCaiId != versionList.get(j).jiaoCaiId) {
                        versionList.get(j).selected = false;
                    } else {
                        versionList.get(j).selected = true;
                        selectIndex = j;
                    }
                }
            } else if ("math".equals(subject)) {
                if (LoginHelper.getLoginInfo().mathJiaoCaiId == 0) {
                    versionList.get(j).selected = false;
                } else {
                    if (LoginHelper.getLoginInfo().mathJiaoCaiId != versionList.get(j).jiaoCaiId) {
                        versionList.get(j).selected = false;
                    } else {
                        versionList.get(j).selected = true;
                        selectIndex = j;
                    }
                }
            } else if ("english".equals(subject)) {
                if (LoginHelper.getLoginInfo().englishJiaoCaiId == 0) {
                    versionList.get(j).selected = false;
                } else {
                    if (LoginHelper.getLoginInfo().englishJiaoCaiId != versionList.get(j).jiaoCaiId) {
                        versionList.get(j).selected = false;
                    } else {
                        versionList.get(j).selected = true;
                        selectIndex = j;
                    }
                }
            }
        }
        ChangeTextBookDialog dialog = (ChangeTextBookDialog) FrameDialog.create(getActivity(), ChangeTextBookDialog.class, 0, null);
        // showBooks receives the marked versions, the scroll index and the listener that turns a
        // pick into a 1002 request.
        dialog.showBooks(selectIndex, versionList, new ChangeTextBookDialog.TextBookSelectListener() {
            @Override
            public void onTextBookSelected(Textbook.TextbookVersion version) {
                // Without login info, a pick does nothing.
                if (LoginHelper.getLoginInfo() != null) {
                    // 1002: update role info, 10: chinese, 9: math, 11: english
                    if ("chinese".equals(subject)) {
                        // Picking the version already saved sends no request.
                        if (version.jiaoCaiId == LoginHelper.getLoginInfo().chineseJiaoCaiId) {
                            return;
                        }
                        loadData(1002, 2, 10, String.valueOf(version.jiaoCaiId));
                    } else if ("math".equals(subject)) {
                        if (version.jiaoCaiId == LoginHelper.getLoginInfo().mathJiaoCaiId) {
                            return;
                        }
                        loadData(1002, 2, 9, String.valueOf(version.jiaoCaiId));
                    } else if ("english".equals(subject)) {
                        if (version.jiaoCaiId == LoginHelper.getLoginInfo().englishJiaoCaiId) {
                            return;
                        }
                        loadData(1002, 2, 11, String.valueOf(version.jiaoCaiId));
                    }
                }
            }
        });
        // With back blocked, ChangeTextBookDialog.onKeyDown passes the back key on to the base
        // dialog. Touches outside the dialog are set to cancel it.
        dialog.setBlockBackKey(true);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is shown with no owning fragment.
        dialog.show((BaseUIFragment) null);
    }
}
