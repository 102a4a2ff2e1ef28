package tech.syretra.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Runs the main looper until the updater's and the download service's threads are done. */
    static void settle() throws InterruptedException {
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("SyretraUpdate") || t.getName().equals("PhoneDownload"))
                || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void startRunsSilentCheckAndHidesBannerWhenUpToDate() throws Exception {
        Server.version(1, "1.0", "a".repeat(64), 10);
        int before = Server.hits;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        TextView banner = activity.findViewById(R.id.banner);
        assertEquals(View.GONE, banner.getVisibility());
        // start and resume each run a silent check; the second may find the first still running.
        assertTrue(Server.hits > before);
    }
}
