/*
 * Indexes the core collection subscribers: MessageProcessor's page-refresh handler, CoreAppState's
 * lifecycle, network and screen-status handlers, DeeplinkManager's lifecycle and schema-URL
 * handlers, and the static CoreInitialize.initialize hook. All entries go into a static map by
 * class during class initialization, getSubscriberInfo serves them, and delegate invokes the
 * static hook.
 */
package com.growingio.subscriber;

import com.growingio.android.sdk.base.event.ActivityLifecycleEvent;
import com.growingio.android.sdk.base.event.InitializeSDKEvent;
import com.growingio.android.sdk.base.event.RefreshPageEvent;
import com.growingio.android.sdk.base.event.ScreenStatusEvent;
import com.growingio.android.sdk.base.event.ValidUrlEvent;
import com.growingio.android.sdk.base.event.net.NetWorkChangedEvent;
import com.growingio.android.sdk.collection.CoreAppState;
import com.growingio.android.sdk.collection.CoreInitialize;
import com.growingio.android.sdk.collection.MessageProcessor;
import com.growingio.android.sdk.deeplink.DeeplinkManager;
import com.growingio.eventcenter.bus.ThreadMode;
import com.growingio.eventcenter.bus.meta.SimpleSubscriberInfo;
import com.growingio.eventcenter.bus.meta.StaticMethodSubscriber;
import com.growingio.eventcenter.bus.meta.SubscriberInfo;
import com.growingio.eventcenter.bus.meta.SubscriberInfoIndex;
import com.growingio.eventcenter.bus.meta.SubscriberMethodInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Subscriber index for the core collection classes.
 */
public class CoreSubscriberIndex implements SubscriberInfoIndex {
  /**
   * Populated only by register from the static block below.
   */
  private static final Map<Class<?>, SubscriberInfo> subscribers = new HashMap<>();

  static {
    // Unlike most entries here, this one passes the longer constructor with 1000 and false after
    // the thread mode.
    register(new SimpleSubscriberInfo(MessageProcessor.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("refreshPageIfNeed", RefreshPageEvent.class, ThreadMode.MAIN, 1000, false),
    }));

    // CoreAppState and DeeplinkManager both list ActivityLifecycleEvent, so each lifecycle change
    // is routed to both.
    register(new SimpleSubscriberInfo(CoreAppState.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onActivityLifeCycleChange", ActivityLifecycleEvent.class),
        new SubscriberMethodInfo("onNetworkChanged", NetWorkChangedEvent.class),
        new SubscriberMethodInfo("onScreenStatusChanged", ScreenStatusEvent.class),
    }));

    register(new SimpleSubscriberInfo(DeeplinkManager.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onActivityLifecycle", ActivityLifecycleEvent.class),
        new SubscriberMethodInfo("onValidSchemaUrlIntent", ValidUrlEvent.class),
    }));

    // The hook method is called initialize rather than onSDKInitialize. The delegate case below
    // names initialize too, so renaming only one side leaves the signature unmatched.
    register(new SimpleSubscriberInfo(StaticMethodSubscriber.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("initialize", InitializeSDKEvent.class, ThreadMode.POSTING, 2000, false, "com.growingio.android.sdk.collection.CoreInitialize"),
    }));

  }

  private static void register(SubscriberInfo info) {
    // put replaces any earlier info for the same class, which matters most for the shared
    // StaticMethodSubscriber key.
    subscribers.put(info.getSubscriberClass(), info);
  }

  @Override
  public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
    // The lookup uses the exact class, and an unregistered class gives null.
    SubscriberInfo info = subscribers.get(subscriberClass);
    if (info != null) {
      return info;
    } else {
      return null;
    }
  }

  // Calls the static subscriber method identified by its signature.
  public static void delegate(String methodSignature, Object event) {
    switch (methodSignature) {
      // The label is compared as a whole string and must match the registered class and method
      // name exactly.
      case "#com.growingio.android.sdk.collection.CoreInitialize#initialize(com.growingio.android.sdk.base.event.InitializeSDKEvent":
        // The cast fails with ClassCastException for any event that is not an InitializeSDKEvent.
        CoreInitialize.initialize((InitializeSDKEvent) event);
        break;
      default:
        // Unknown signatures are only printed, and nothing is thrown.
        System.out.println("No such method to delegate");
    }
  }
}
