/*
 * Builds a fixed table, when the class is first initialized, that maps each auto-bury subscriber
 * class to the names, event types and thread modes of its handler methods. getSubscriberInfo
 * answers lookups against that table by exact class. The one static handler, the SDK initialize
 * hook, is stored under StaticMethodSubscriber with its owning class named as a string, and
 * delegate turns the matching signature string into a direct call to it.
 */
package com.growingio.subscriber;

import com.growingio.android.sdk.autoburry.AutoBuryAppState;
import com.growingio.android.sdk.autoburry.AutoBuryMessageProcessor;
import com.growingio.android.sdk.autoburry.AutoBuryObservableInitialize;
import com.growingio.android.sdk.autoburry.PageMessageProcessor;
import com.growingio.android.sdk.autoburry.page.PageObserver;
import com.growingio.android.sdk.base.event.ActivityLifecycleEvent;
import com.growingio.android.sdk.base.event.FragmentLifecycleEvent;
import com.growingio.android.sdk.base.event.InitializeSDKEvent;
import com.growingio.android.sdk.base.event.RefreshPageEvent;
import com.growingio.android.sdk.base.event.ViewTreeStatusChangeEvent;
import com.growingio.android.sdk.base.event.message.MessageEvent;
import com.growingio.eventcenter.bus.ThreadMode;
import com.growingio.eventcenter.bus.meta.SimpleSubscriberInfo;
import com.growingio.eventcenter.bus.meta.StaticMethodSubscriber;
import com.growingio.eventcenter.bus.meta.SubscriberInfo;
import com.growingio.eventcenter.bus.meta.SubscriberInfoIndex;
import com.growingio.eventcenter.bus.meta.SubscriberMethodInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Subscriber index for the auto-bury classes.
 */
public class AutoBurySubscriberIndex implements SubscriberInfoIndex {
  /**
   * Keyed by subscriber class and written only by register inside the static block, so later code
   * only reads it.
   */
  private static final Map<Class<?>, SubscriberInfo> subscribers = new HashMap<>();

  static {
    // Method names are plain strings and must match the handlers' real names, because nothing here
    // checks them against the classes. ActivityLifecycleEvent is also listed for AutoBuryAppState,
    // and ViewTreeStatusChangeEvent for PageObserver, so one event can reach several subscribers.
    register(new SimpleSubscriberInfo(AutoBuryMessageProcessor.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onActivityLifeCycleChanged", ActivityLifecycleEvent.class),
        new SubscriberMethodInfo("onScrollChanged", ViewTreeStatusChangeEvent.class),
        new SubscriberMethodInfo("refreshPageIfNeeded", RefreshPageEvent.class, ThreadMode.MAIN),
        new SubscriberMethodInfo("onMessageEvent", MessageEvent.class, ThreadMode.MAIN),
    }));

    register(new SimpleSubscriberInfo(PageMessageProcessor.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onFragmentEvent", FragmentLifecycleEvent.class, ThreadMode.MAIN),
    }));

    register(new SimpleSubscriberInfo(AutoBuryAppState.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onActivityLifeCycleChange", ActivityLifecycleEvent.class),
    }));

    register(new SimpleSubscriberInfo(PageObserver.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onViewTreeChanged", ViewTreeStatusChangeEvent.class),
    }));

    // All static handlers share the StaticMethodSubscriber key, so this index can hold only one
    // such entry, and a second register with that key would replace it.
    register(new SimpleSubscriberInfo(StaticMethodSubscriber.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onSDKInitialize", InitializeSDKEvent.class, ThreadMode.POSTING, 1000, false, "com.growingio.android.sdk.autoburry.AutoBuryObservableInitialize"),
    }));

  }

  private static void register(SubscriberInfo info) {
    // put keeps only the last info per class, so registering a class twice silently drops the
    // earlier entry.
    subscribers.put(info.getSubscriberClass(), info);
  }

  @Override
  public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
    // The lookup uses the exact class, not a supertype, and an unregistered class yields null.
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
      // The label must equal the signature string character for character, or the call falls
      // through to default.
      case "#com.growingio.android.sdk.autoburry.AutoBuryObservableInitialize#onSDKInitialize(com.growingio.android.sdk.base.event.InitializeSDKEvent":
        // If the event is not an InitializeSDKEvent, this cast throws ClassCastException.
        AutoBuryObservableInitialize.onSDKInitialize((InitializeSDKEvent) event);
        break;
      default:
        // An unknown signature is only printed, and no exception reaches the caller.
        System.out.println("No such method to delegate");
    }
  }
}
