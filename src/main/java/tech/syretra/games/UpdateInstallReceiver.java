/*
 * Receives install-session status broadcasts and passes each one unchanged to AutoUpdater.deliver.
 */
package tech.syretra.games;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AutoUpdater.deliver(context, intent);
    }
}
