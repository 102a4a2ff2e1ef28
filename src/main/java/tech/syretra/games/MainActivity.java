/*
 * The launcher screen: shows the update banner and drives AutoUpdater through its lifecycle,
 * ticking it about once a second on the main thread while resumed.
 */
package tech.syretra.games;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public final class MainActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            updater.tick();
            main.postDelayed(this, 1000);
        }
    };
    private AutoUpdater updater;
    /**
     * True once the launcher screen has been shown.
     */
    boolean launcherShown;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.main);
        updater = new AutoUpdater(this, findViewById(R.id.banner));
        updater.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updater.resume();
        if (!launcherShown) {
            launcherShown = true;
            updater.launcherReady();
        }
        main.postDelayed(ticker, 1000);
    }

    @Override
    protected void onPause() {
        main.removeCallbacks(ticker);
        updater.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        updater.close();
        super.onDestroy();
    }

    boolean updateLauncherVisible() {
        return launcherShown;
    }
}
