/*
 * Sends one-off events through the given fragment's notifyFriendsDataChange. Each method builds a
 * fresh Bundle whose "friend_action" string names the event, and receivers must compare against
 * these exact strings. The two material methods share one action and add a serializable
 * MaterialInfo under "materialInfo", which is either passed in or built from separate fields.
 */
package com.cyvorio.ocr.modules.utils;

import android.os.Bundle;

import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.cyvorio.ocr.modules.model.MaterialInfo;

public class FriendNotifier {
    public static void notifyDictationStart(BaseUIFragment thisFragment) {
        Bundle params = new Bundle();
        params.putString("friend_action", "action_english_dictation_start");
        thisFragment.notifyFriendsDataChange(params);
    }

    public static void notifyDictationComplete(BaseUIFragment thisFragment) {
        Bundle params = new Bundle();
        params.putString("friend_action", "action_english_dictation_complete");
        thisFragment.notifyFriendsDataChange(params);
    }

    public static void notifyShowChinese(BaseUIFragment thisFragment) {
        Bundle params = new Bundle();
        params.putString("friend_action", "action_show_chinese_fragment");
        thisFragment.notifyFriendsDataChange(params);
    }

    /**
     * The user-info, login-skip and role actions use values without the action_ prefix that the
     * first three carry.
     */
    public static void notifyUserInfoChanged(BaseUIFragment thisFragment) {
        Bundle bundle = new Bundle();
        bundle.putString("friend_action", "friend_params_userinfo_change");
        thisFragment.notifyFriendsDataChange(bundle);
    }

    public static void notifyLoginSkipped(BaseUIFragment thisFragment) {
        Bundle bundle = new Bundle();
        bundle.putString("friend_action", "login_process_skip");
        thisFragment.notifyFriendsDataChange(bundle);
    }

    public static void notifyUserRoleChanged(BaseUIFragment thisFragment) {
        Bundle bundle = new Bundle();
        bundle.putString("friend_action", "friend_params_user_role_change");
        thisFragment.notifyFriendsDataChange(bundle);
    }

    public static void notifyMaterialCollectStatus(BaseUIFragment thisFragment, MaterialInfo mi) {
        Bundle bundle = new Bundle();
        bundle.putString("friend_action", "material_collect_status_change");
        bundle.putSerializable("materialInfo", mi);
        thisFragment.notifyFriendsDataChange(bundle);
    }

    /**
     * Sends the same action and key as notifyMaterialCollectStatus, so a receiver cannot tell
     * which of the two methods sent it.
     */
    public static void notifyMaterialCollectFields(BaseUIFragment thisFragment, String materialId, int role, boolean isCollected) {
        Bundle bundle = new Bundle();
        // Only id, type and collected are set here, with role stored in type; every other
        // MaterialInfo field keeps what the no-argument constructor gives it.
        MaterialInfo mi = new MaterialInfo();
        mi.id = materialId;
        mi.type = role;
        mi.collected = isCollected;
        bundle.putString("friend_action", "material_collect_status_change");
        bundle.putSerializable("materialInfo", mi);
        thisFragment.notifyFriendsDataChange(bundle);
    }
}
