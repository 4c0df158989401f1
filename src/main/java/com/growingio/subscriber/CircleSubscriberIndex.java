/*
 * Registers, in one static block, ten CircleSubscriber handlers and one static SDK initialize hook
 * in CircleSubscriberInitialize, keyed by subscriber class. The event side reads these entries
 * through getSubscriberInfo and reaches the static hook through delegate, which matches a
 * signature string and calls the method directly.
 */
package com.growingio.subscriber;

import com.growingio.android.sdk.base.event.AppStateFragmentEvent;
import com.growingio.android.sdk.base.event.CircleEvent;
import com.growingio.android.sdk.base.event.CircleGotWebSnapshotNodeEvent;
import com.growingio.android.sdk.base.event.CircleWebPageEvent;
import com.growingio.android.sdk.base.event.InitializeSDKEvent;
import com.growingio.android.sdk.base.event.SnapShotEvent;
import com.growingio.android.sdk.base.event.ViewTreeStatusChangeEvent;
import com.growingio.android.sdk.circle.CircleSubscriber;
import com.growingio.android.sdk.circle.CircleSubscriberInitialize;
import com.growingio.android.sdk.debugger.event.CircleResumeEvent;
import com.growingio.android.sdk.debugger.event.FirstLaunchCircleEvent;
import com.growingio.android.sdk.debugger.event.MultiProcessCircleEvent;
import com.growingio.android.sdk.debugger.event.RemoveFloatEvent;
import com.growingio.eventcenter.bus.ThreadMode;
import com.growingio.eventcenter.bus.meta.SimpleSubscriberInfo;
import com.growingio.eventcenter.bus.meta.StaticMethodSubscriber;
import com.growingio.eventcenter.bus.meta.SubscriberInfo;
import com.growingio.eventcenter.bus.meta.SubscriberInfoIndex;
import com.growingio.eventcenter.bus.meta.SubscriberMethodInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Subscriber index for the circle classes.
 */
public class CircleSubscriberIndex implements SubscriberInfoIndex {
  /**
   * Filled once during class initialization and not changed afterwards by anything in this class.
   */
  private static final Map<Class<?>, SubscriberInfo> subscribers = new HashMap<>();

  static {
    // Four of the ten entries name ThreadMode.MAIN. The rest pass no thread mode and take whatever
    // the two-argument SubscriberMethodInfo constructor supplies. Each name string must match a
    // CircleSubscriber method exactly.
    register(new SimpleSubscriberInfo(CircleSubscriber.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onViewTreeChange", ViewTreeStatusChangeEvent.class),
        new SubscriberMethodInfo("onRemoveView", RemoveFloatEvent.class, ThreadMode.MAIN),
        new SubscriberMethodInfo("onShowCircle", CircleResumeEvent.class, ThreadMode.MAIN),
        new SubscriberMethodInfo("onFirstShowCircle", FirstLaunchCircleEvent.class, ThreadMode.MAIN),
        new SubscriberMethodInfo("onFragmentLifeCycleChange", AppStateFragmentEvent.class),
        new SubscriberMethodInfo("onMultiProcess", MultiProcessCircleEvent.class),
        new SubscriberMethodInfo("onCircleEvent", CircleEvent.class),
        new SubscriberMethodInfo("onWebEvent", CircleWebPageEvent.class, ThreadMode.MAIN),
        new SubscriberMethodInfo("onGotSnapShotEvent", CircleGotWebSnapshotNodeEvent.class),
        new SubscriberMethodInfo("onSnapShotEvent", SnapShotEvent.class),
    }));

    // This static hook names ThreadMode.MAIN, while the auto-bury and core hooks use POSTING. The
    // owning class is given as a string, and delegate must have a case for the same class and
    // method.
    register(new SimpleSubscriberInfo(StaticMethodSubscriber.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onSDKInitialize", InitializeSDKEvent.class, ThreadMode.MAIN, 100, false, "com.growingio.android.sdk.circle.CircleSubscriberInitialize"),
    }));

  }

  private static void register(SubscriberInfo info) {
    // A duplicate class key overwrites the earlier info, so only the last registration for a class
    // survives.
    subscribers.put(info.getSubscriberClass(), info);
  }

  @Override
  public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
    // The lookup uses the exact class and gives null for any class not registered above.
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
      // This must equal the signature string exactly, or nothing is called.
      case "#com.growingio.android.sdk.circle.CircleSubscriberInitialize#onSDKInitialize(com.growingio.android.sdk.base.event.InitializeSDKEvent":
        // The cast throws ClassCastException when the event is not an InitializeSDKEvent.
        CircleSubscriberInitialize.onSDKInitialize((InitializeSDKEvent) event);
        break;
      default:
        // An unmatched signature is printed and otherwise ignored, and the caller gets no error.
        System.out.println("No such method to delegate");
    }
  }
}
