/*
 * Maps module names to FragmentRouters; register each module before calling navigate for it.
 */
package com.cyvorio.rc.commons.service.router;

import android.os.Bundle;

import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.service.Service;

public interface RouterService extends Service {

    void registerRoute(String module, FragmentRouter router);

    void navigate(BaseUIFragment currentFragment, String module, String className, Bundle args);

}
