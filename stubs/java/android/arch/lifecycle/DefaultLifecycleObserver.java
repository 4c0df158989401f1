// Stand-in for android.arch.lifecycle.DefaultLifecycleObserver from android.arch.lifecycle:common-java8 1.1.1,
// which no registry on hand serves (lifecycle common 1.1.1 itself is on the classpath).
package android.arch.lifecycle;

/**
 * Lifecycle observer with an empty default for every lifecycle callback, so implementers override
 * only the ones they need. Extends the package's FullLifecycleObserver, through which the lifecycle
 * runtime dispatches these callbacks.
 */
public interface DefaultLifecycleObserver extends FullLifecycleObserver {

    @Override
    default void onCreate(LifecycleOwner owner) {
    }

    @Override
    default void onStart(LifecycleOwner owner) {
    }

    @Override
    default void onResume(LifecycleOwner owner) {
    }

    @Override
    default void onPause(LifecycleOwner owner) {
    }

    @Override
    default void onStop(LifecycleOwner owner) {
    }

    @Override
    default void onDestroy(LifecycleOwner owner) {
    }
}
