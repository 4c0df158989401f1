/*
 * Keeps one FragmentRouter per module name and sends navigation to it. For a module with no
 * router, it shows a toast instead.
 */
package com.cyvorio.rc.commons.service.router;

import android.os.Bundle;

import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.cyvorio.rc.commons.helper.ToastUtils;

import java.util.HashMap;

public class RouterServiceImpl implements RouterService {

    private HashMap<String, FragmentRouter> routers;

    public RouterServiceImpl() {
        routers = new HashMap<>();
    }

    @Override
    public void registerRoute(String module, FragmentRouter router) {
        // Registering the same module again replaces its router.
        routers.put(module, router);
    }

    @Override
    public void navigate(BaseUIFragment currentFragment, String module, String className, Bundle args) {
        FragmentRouter fragmentRouter = routers.get(module);
        // An unregistered module, including one never registered, shows the "not installed" toast
        // from the current fragment's context and does not navigate.
        if (fragmentRouter == null) {
            ToastUtils.showToast(currentFragment.getContext(), "该模块暂未安装或安装失败！");
            return;
        }

        fragmentRouter.showPage(currentFragment, className, args);
    }

}
