/*
 * Device stand-in, not rebuilt: the phone's package installer sessions. Bytes written into a
 * session are kept in a file, commit only records the session and its status receiver, and
 * finish sends the result broadcast the real PackageInstaller sends; on success the written APK
 * becomes the installed build.
 */
package device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class Installer extends ShadowPackageInstaller.ShadowSession {
    /** The last committed session, or -1. */
    public static int committed = -1;
    private static IntentSender receiver;
    private static File written;

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offset, long length) throws IOException {
        OutputStream open = super.openWrite(name, offset, length);
        written = File.createTempFile("session", ".apk");
        return new FileOutputStream(written) {
            @Override
            public void close() throws IOException {
                super.close();
                open.close();
            }
        };
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        committed = ReflectionHelpers.getField(this, "sessionId");
        receiver = statusReceiver;
    }

    /** A session stays open when closed, as on the phone. */
    @Implementation
    @Override
    protected void close() {
    }

    /** Sends the committed session's result: a PackageInstaller.STATUS_* value. */
    public static void finish(Context context, int status) throws Exception {
        Intent result = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, committed)
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            result.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        }
        if (status == PackageInstaller.STATUS_SUCCESS) Packages.install(context, written.getPath());
        receiver.sendIntent(context, 0, result, null, null);
    }
}
