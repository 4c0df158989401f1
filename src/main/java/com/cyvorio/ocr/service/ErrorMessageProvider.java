/*
 * Turns a server error code and message into a user-facing hint, and runs side effects for certain
 * codes before the lookup. The code table is filled once in the constructor. getErrorHint returns
 * the server message for 10002, triggers an update check for 10005, logs out for 20003 and
 * broadcasts a dialog request for 90000, then looks the code up in the table. Any code missing
 * from the table gets a generic network-failure message.
 */
package com.cyvorio.ocr.service;

import android.content.Intent;
import android.text.TextUtils;

import com.solsabex.framework.error.ErrorMessageResolver;
import com.solsabex.framework.utils.BaseApp;
import com.solsabex.framework.utils.BroadcastUtils;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.cyvorio.rc.commons.service.account.LoginListener;
import com.cyvorio.rc.commons.update.UpdateService;

import java.util.HashMap;

public class ErrorMessageProvider implements ErrorMessageResolver {
    /**
     * Keyed by the error code as a string, so callers must pass codes such as "20003" rather than
     * numbers.
     */
    private HashMap<String, String> errorMessages = null;

    public ErrorMessageProvider() {
        initErrorMessages();
    }

    private void initErrorMessages() {
        this.errorMessages = new HashMap<>();
        this.errorMessages.put("10001", "服务器错误");
        this.errorMessages.put("10003", "操作无权限");
        this.errorMessages.put("10004", "不合法的请求");
        this.errorMessages.put("20000", "参数错误");
        this.errorMessages.put("20001", "用户名或者密码错误");
        this.errorMessages.put("20002", "手机号已注册");
        this.errorMessages.put("20003", "Token错误或失效");
        this.errorMessages.put("20004", "班群号错误");
        this.errorMessages.put("20005", "班群已经加入");
        this.errorMessages.put("20006", "密码错误，请重新填写");
        this.errorMessages.put("20007", "未加入班群");
        this.errorMessages.put("20008", "无关卡");
        this.errorMessages.put("20009", "关卡未开启");
        this.errorMessages.put("20010", "体力不足");
        this.errorMessages.put("20011", "关卡下没有题，自动开启此关，请选择下一关，此关不消耗体力");
        this.errorMessages.put("20012", "作业下没有题目");
        this.errorMessages.put("20013", "作业已经做过");
        this.errorMessages.put("20014", "被挑战者的排名发生了变化，请重新选择");
        this.errorMessages.put("20015", "被挑战者正在挑战中，请选择其他同学挑战");
        this.errorMessages.put("20016", "数据错误");
        this.errorMessages.put("20017", "被挑战者的排名发生了变化，本次挑战无效");
        this.errorMessages.put("20018", "时代还没有开启");
        this.errorMessages.put("20019", "手机号未注册");
        this.errorMessages.put("20020", "验证码已过期");
        this.errorMessages.put("20021", "验证码不正确");
        this.errorMessages.put("20022", "班级转移中，不能重复转移");
        this.errorMessages.put("20023", "班群已经关闭");
        this.errorMessages.put("20024", "手机号未注册");
        this.errorMessages.put("20025", "作业已删除");
        this.errorMessages.put("20026", "没有可用的体力卡");
        this.errorMessages.put("20027", "验证码错误");
        this.errorMessages.put("20028", "验证码发送失败");
        this.errorMessages.put("20060", "暂时无法删除该作业");
        this.errorMessages.put("20071", "班级下没有学生，不能开始比赛");
        this.errorMessages.put("20104", "作业册已存在");
        this.errorMessages.put("60001", "二维码已过期");
        this.errorMessages.put("70101", "对方已取消班群转让");
        this.errorMessages.put("70102", "对方已接收班群转让");
        this.errorMessages.put("70103", "对方已拒绝班群转让");
    }

    @Override
    public String getErrorHint(String error, String message) {
        // Only 10002 with a non-empty message returns the server text unchanged; 10002 with an
        // empty message falls through and, as it is absent from the table, gets the generic hint.
        if ("10002".equals(error) && !TextUtils.isEmpty(message)) {
            return message;
        }
        // These branches only perform side effects; the hint is still chosen by the table lookup
        // below.
        if ("10005".equals(error)) {
            ((UpdateService) BaseApp.getAppContext().getSystemService("cn.cyvorio.ocr_update")).checkUpdate(true, null);
        } else if ("20003".equals(error)) {
            AccountService accountService = (AccountService) BaseApp.getAppContext()
                    .getSystemService("com.knownbox.ocr_login_service");
            // Logout runs only for an active session, so repeated 20003 errors after logging out
            // do nothing further.
            if (accountService.isLoggedIn()) {
                accountService.logout((LoginListener) null);
            }
        } else if ("90000".equals(error)) {
            // The server message travels in the "description" extra of a local broadcast, for
            // whatever receiver handles this action.
            Intent intent = new Intent("com.cyvorio.rc.action_error_dialog");
            intent.putExtra("description", message);
            BroadcastUtils.sendLocalBroadcast(intent);
        }
        // A null or unknown code gets null from the map; 10005 and 90000 are not in the table, so
        // they also return the generic text.
        String errorMsg = this.errorMessages.get(error);
        if (TextUtils.isEmpty(errorMsg)) {
            return "网络连接异常，请稍候再试!";
        }
        return errorMsg;
    }
}
