/*
 * Robolectric tests of the splash step of MainActivity's start, run against the local StubServer.
 * MainThreadLayouts stands in for every RelativeLayout's requestLayout: it throws when the call
 * comes from a thread other than the main looper's, and otherwise runs the real framework code.
 * One test stores an unparseable opening-screen value before launch and expects home to appear
 * anyway. The other test launches twice and expects the second start to fetch and store the city
 * list version again.
 */
package com.cyvorio.ocr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import com.cyvorio.ocr.modules.MainFragment;
import com.cyvorio.ocr.modules.login.SplashFragment;
import com.solsabex.framework.utils.AppPrefs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SplashTest.MainThreadLayouts.class)
public class SplashTest {

    /**
     * The host's relative layouts (the screens' loading and content panels among them), refusing a
     * layout request off the main thread as a device does.
     */
    @Implements(RelativeLayout.class)
    public static class MainThreadLayouts extends ShadowViewGroup {
        /** Set while RelativeLayout's own request runs: View's, which it calls, comes here too. */
        private boolean inRelativeLayout;

        @Implementation
        protected void requestLayout() {
            // A background thread without a looper gets null from myLooper(), which also differs
            // from the main looper, so that thread throws too.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("Only the original thread that created a view hierarchy can touch its views.");
            }
            // RelativeLayout.requestLayout calls super, which comes back here; running View's own
            // body directly ends the chain instead of re-entering RelativeLayout's method forever.
            if (inRelativeLayout) {
                reflector(ViewLayout.class, realView).requestLayout();
                return;
            }
            inRelativeLayout = true;
            try {
                reflector(Layout.class, realView).requestLayout();
            } finally {
                inRelativeLayout = false;
            }
        }

        @ForType(RelativeLayout.class)
        interface Layout {
            @Direct
            void requestLayout();
        }

        @ForType(View.class)
        interface ViewLayout {
            @Direct
            void requestLayout();
        }
    }

    @Test
    public void aSavedOpeningScreenThatIsNoLongerReadableStillLeadsToTheMainScreen() throws Exception {
        StubServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The stored value is cut-off JSON, so any parse of it fails; the wait below passes only
        // if that failure doesn't stop the way to home.
        AppPrefs.putString("open_screen_content", "{\"banner\"");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartTest.idleUntil(() -> StartTest.shown(activity, MainFragment.class) && !StartTest.shown(activity, SplashFragment.class));
    }

    @Test
    public void aLaterStartAsksForTheCityListVersionAndKeepsTheServersList() throws Exception {
        StubServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The first start asks before the app has chosen its server (the splash sets it up after).
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartTest.idleUntil(() -> StartTest.shown(first, MainFragment.class) && !StartTest.shown(first, SplashFragment.class));
        // Emptying the version means the assertion below can pass only through a value stored by
        // the second start.
        AppPrefs.putString("cityListVersion", "");

        Robolectric.buildActivity(MainActivity.class).setup();
        // The looper's clock stands still, so the splash stays until the reply has come back.
        for (int i = 0; i < 400 && !"120".equals(AppPrefs.getString("cityListVersion")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("120", AppPrefs.getString("cityListVersion"));
    }
}
