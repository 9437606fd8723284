/*
 * Runs the app by hand through JUnit. The rule is built with false, so the real app_data and
 * stubs/data are used and the run's changes stay after it ends.
 */
package it.bravalor.fit_sicim;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The app's start, not a test: `mvn test -Pavvio [-Davvio.secondi=N]` runs MainActivity and the service it starts
// against the stand-in of stubs/ on its data, for N seconds (75 by default), printing the app's log lines.
@RunWith(RobolectricTestRunner.class)
public class Avvio {

    @Rule
    public Ambiente ambiente = new Ambiente(false);

    @Test
    public void avvia() {
        ShadowLog.stream = System.out;
        Ambiente.apri();
        Ambiente.servizio();
        // The wait condition never holds, so the main looper keeps turning for the whole time. The
        // default is 75 × 1000 = 75000 ms.
        Ambiente.attendi(1000L * Integer.getInteger("avvio.secondi", 75), () -> false);
    }
}
