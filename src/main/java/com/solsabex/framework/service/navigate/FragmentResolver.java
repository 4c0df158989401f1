package com.solsabex.framework.service.navigate;

import com.solsabex.framework.app.fragment.BaseFragment;
import com.solsabex.framework.app.fragment.FragmentHelper;
import com.solsabex.framework.service.Service;

/**
 * Makes the FragmentHelper of a screen (key ui_helper_svs).
 */
public interface FragmentResolver extends Service {

    <T extends FragmentHelper> T resolve(BaseFragment fragment);
}
