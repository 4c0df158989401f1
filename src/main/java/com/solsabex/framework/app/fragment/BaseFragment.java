/*
 * Most lifecycle callbacks call super and then a matching empty *Impl hook, so a subclass
 * overrides the hooks while the library callbacks still run. Before onCreateImpl, reflection sets
 * every SystemService field of the subclasses. Once the view exists, and before onViewCreatedImpl,
 * view-id fields are set the same way. Both scans go through setField, which also opens private
 * fields.
 */
package com.solsabex.framework.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solsabex.framework.annotation.AttachViewId;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.utils.BaseApp;

import java.lang.reflect.Field;

/**
 * Fragment base: maps the lifecycle onto the *Impl methods, injects {@link SystemService} fields
 * before onCreateImpl and {@link AttachViewStrId}/{@link AttachViewId} fields once the view exists.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        injectServices();
        onCreateImpl(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater and container are not passed on, so the hook builds its own view. With the
        // default null hook the fragment has no view, and the fragment library then does not call
        // onViewCreated.
        return onCreateViewImpl(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        injectViews(view);
        onViewCreatedImpl(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeImpl();
    }

    @Override
    public void onPause() {
        super.onPause();
        onPauseImpl();
    }

    @Override
    public void onStop() {
        super.onStop();
        onStopImpl();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        onDestroyViewImpl();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        onDestroyImpl();
    }

    public void onCreateImpl(Bundle savedInstanceState) {
    }

    public View onCreateViewImpl(Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
    }

    public void onResumeImpl() {
    }

    public void onPauseImpl() {
    }

    public void onStopImpl() {
    }

    public void onDestroyViewImpl() {
    }

    public void onDestroyImpl() {
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void onNewIntent(Intent intent) {
    }

    /**
     * Uses the activity while attached and the application context otherwise, so a lookup works
     * even without an activity.
     */
    public Object getSystemService(String name) {
        if (getActivity() != null) {
            return getActivity().getSystemService(name);
        }
        return BaseApp.getAppContext().getSystemService(name);
    }

    public Context getAppContext() {
        return BaseApp.getAppContext();
    }

    private void injectServices() {
        // Walks from the runtime class up to, but not into, BaseFragment: fields at every subclass
        // level are filled, and nothing declared in BaseFragment or above it is scanned.
        for (Class<?> cls = getClass(); cls != null && cls != BaseFragment.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                SystemService service = field.getAnnotation(SystemService.class);
                if (service != null) {
                    setField(field, getSystemService(service.value()));
                }
            }
        }
    }

    private void injectViews(View view) {
        if (view == null) {
            return;
        }
        String pkg = view.getContext().getPackageName();
        for (Class<?> cls = getClass(); cls != null && cls != BaseFragment.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                AttachViewStrId strId = field.getAnnotation(AttachViewStrId.class);
                AttachViewId id = field.getAnnotation(AttachViewId.class);
                int viewId = 0;
                // When a field carries both annotations, the string name is used and the numeric
                // id is ignored.
                if (strId != null) {
                    // A name with no matching id resource gives 0, and the field is then left as
                    // it was.
                    viewId = view.getResources().getIdentifier(strId.value(), "id", pkg);
                } else if (id != null) {
                    viewId = id.value();
                }
                if (viewId != 0) {
                    // An id that is absent from this view sets the field to null.
                    setField(field, view.findViewById(viewId));
                }
            }
        }
    }

    private void setField(Field field, Object value) {
        try {
            field.setAccessible(true);
            // If the field's type cannot hold the value, field.set throws
            // IllegalArgumentException, which passes through; only IllegalAccessException is
            // wrapped, with the field name as the message.
            field.set(this, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(field.getName(), e);
        }
    }
}
