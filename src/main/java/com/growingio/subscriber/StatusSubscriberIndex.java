/*
 * Holds a single entry, the static SDK initialize hook of StatusObservableInitialize, stored under
 * StaticMethodSubscriber during class initialization, looked up through getSubscriberInfo and
 * invoked through delegate.
 */
package com.growingio.subscriber;

import com.growingio.android.sdk.base.event.InitializeSDKEvent;
import com.growingio.android.sdk.status.StatusObservableInitialize;
import com.growingio.eventcenter.bus.ThreadMode;
import com.growingio.eventcenter.bus.meta.SimpleSubscriberInfo;
import com.growingio.eventcenter.bus.meta.StaticMethodSubscriber;
import com.growingio.eventcenter.bus.meta.SubscriberInfo;
import com.growingio.eventcenter.bus.meta.SubscriberInfoIndex;
import com.growingio.eventcenter.bus.meta.SubscriberMethodInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Subscriber index for the status classes.
 */
public class StatusSubscriberIndex implements SubscriberInfoIndex {
  private static final Map<Class<?>, SubscriberInfo> subscribers = new HashMap<>();

  static {
    // This uses the shorter constructor, with only thread mode and owning class name and no extra
    // numeric or boolean arguments.
    register(new SimpleSubscriberInfo(StaticMethodSubscriber.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onSDKInitialize", InitializeSDKEvent.class, ThreadMode.MAIN, "com.growingio.android.sdk.status.StatusObservableInitialize"),
    }));

  }

  private static void register(SubscriberInfo info) {
    // A second register with the same class would overwrite this one.
    subscribers.put(info.getSubscriberClass(), info);
  }

  @Override
  public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
    // The lookup is by exact class, and any class other than StaticMethodSubscriber yields null
    // here.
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
      // The match is on the whole signature string, so any change to the class or method name must
      // be made here too.
      case "#com.growingio.android.sdk.status.StatusObservableInitialize#onSDKInitialize(com.growingio.android.sdk.base.event.InitializeSDKEvent":
        // Casting throws ClassCastException for an event of another type.
        StatusObservableInitialize.onSDKInitialize((InitializeSDKEvent) event);
        break;
      default:
        // An unmatched signature is only printed.
        System.out.println("No such method to delegate");
    }
  }
}
