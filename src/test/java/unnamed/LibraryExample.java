/*
 * Prints how a few library pieces behave: a ConfigParcel round trip, the notification posted when
 * Play services are missing, and what Pigeon reply handlers log. ShadowLog.stream goes to
 * System.out first, so logged lines appear among the printed ones.
 */
package unnamed;

import android.app.Application;
import android.app.Notification;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Runs a few of the library pieces and prints what they do. */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // A mutable list and a null description show which values survive the parcel.
        ConfigParcel parcel = new ConfigParcel(new ArrayList<>(Arrays.asList("speaker", "mic")), true, "audio", null);
        ConfigParcel back = LibraryPiecesTest.roundTrip(parcel);
        System.out.println("parcel back: entries " + back.entries + ", enabled " + back.enabled + ", label "
            + back.label + ", description " + back.description + ", equal " + parcel.equals(back));
        for (Notification n : LibraryPiecesTest.availabilityCheck(app, null, true)) {
            System.out.println("Play services missing, posted: " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("Pigeon replies:");
        new PigeonUtils().reply(Arrays.asList("bad-url", "Not loaded", "no details"));
        // A null reply is logged as a connection failure on the handler's channel, while the empty
        // list that follows logs nothing.
        new PigeonCallbackHandler(8).reply(null);
        new PigeonUtils().reply(Arrays.asList());
        System.out.println("shared executor: " + new PigeonCallbackHandler(8).provide(null));
    }
}
