// The start example (see README): launches the main activity under Robolectric with the billing
// stand-in installed, asks what the engine asks at start, and prints what the engine received.
package standin;


import org.robolectric.RuntimeEnvironment;

import com.belnovik.gaturro.AndroidUtils;
import com.belnovik.gaturro.Gaturro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        BillingStore.install(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Gaturro.class).setup();

        AndroidUtils utils = Gaturro.getAndroidUtils();
        System.out.println("engine got: version " + utils.getAppVersion() + ", build " + utils.getBuildVersion()
                + ", density " + utils.getDensity() + ", text \"" + utils.getLocalizedString("Compartir historieta") + "\"");
        for (String call : NativeEngine.calls()) {
            System.out.println("engine received: " + call);
        }
    }
}
