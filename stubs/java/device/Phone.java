/*
 * Device stand-in, not rebuilt: the phone and its user. Runs MainActivity under Robolectric with
 * the installed build read from target/current.apk and takes commands from standard input, one a
 * line: tap, pause, resume, restart, grant, wait S, offline, online, remove,
 * result success|pending|failure, quit. It prints the banner whenever its text or visibility
 * changes, and each Activity the app starts. Run by stubs/phone.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import tech.syretra.games.MainActivity;
import tech.syretra.games.R;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> activity;
    private String shown = "";

    @Test
    public void run() throws Exception {
        Packages.install(app, "target/current.apk");
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] word = line.trim().split("\\s+");
            switch (word[0]) {
                case "tap" -> banner().performClick();
                case "pause" -> activity.pause();
                case "resume" -> activity.resume();
                case "restart" -> {
                    activity.pause().stop().destroy();
                    start();
                }
                case "grant" -> shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                case "wait" -> {
                    for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(word[1]) * 1000);
                         System.currentTimeMillis() < end; ) {
                        Thread.sleep(50);
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                        report();
                    }
                }
                case "offline" -> Downloads.offline = true;
                case "online" -> Downloads.offline = false;
                case "remove" -> ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE))
                        .remove(Downloads.last);
                case "result" -> Installer.finish(app, switch (word[1]) {
                    case "success" -> PackageInstaller.STATUS_SUCCESS;
                    case "pending" -> PackageInstaller.STATUS_PENDING_USER_ACTION;
                    default -> PackageInstaller.STATUS_FAILURE;
                });
                case "quit" -> {
                    return;
                }
                default -> System.out.println("unknown command: " + line);
            }
            shadowOf(Looper.getMainLooper()).idle();
            report();
        }
    }

    /** Creates MainActivity and reports each text the banner is given, however briefly. */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).create();
        banner().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                report();
            }
        });
        activity.start().postCreate(null).resume().visible();
        report();
    }

    private TextView banner() {
        return activity.get().findViewById(R.id.banner);
    }

    private void report() {
        TextView banner = banner();
        String now = banner.getText() + (banner.getVisibility() == View.VISIBLE ? "" : " (hidden)");
        if (!now.equals(shown)) System.out.println("banner: " + (shown = now));
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("activity: " + started.getAction() + " " + started.getData());
        }
    }
}
