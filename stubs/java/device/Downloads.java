/*
 * Device stand-in, not rebuilt: the phone's download service. Each enqueued request is fetched
 * over HTTP into its destination file on its own thread, and DownloadManager's query reports it
 * running with bytes so far and total, paused while offline, successful, or failed on an answer
 * other than 200. getUriForDownloadedFile gives a finished download's content Uri; remove deletes
 * the file as DownloadManager.remove does.
 */
package device;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class Downloads extends ShadowDownloadManager {
    /** While true, running downloads wait for a connection. */
    public static volatile boolean offline;
    /** The id of the last enqueued download. */
    public static long last = -1;

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = last = super.enqueue(request);
        ShadowRequest shadow = Shadow.extract(request);
        new Thread(() -> fetch(shadow), "PhoneDownload").start();
        return id;
    }

    @Implementation
    @Override
    protected int remove(long... ids) {
        for (long id : ids) {
            DownloadManager.Request request = getRequest(id);
            if (request != null) {
                new File(((ShadowRequest) Shadow.extract(request)).getDestination().getPath()).delete();
            }
        }
        return super.remove(ids);
    }

    /** A content Uri for a finished download, as the download provider gives one; else null. */
    @Implementation
    protected Uri getUriForDownloadedFile(long id) {
        DownloadManager.Request request = getRequest(id);
        return request != null && ((ShadowRequest) Shadow.extract(request)).getStatus()
                == DownloadManager.STATUS_SUCCESSFUL
                ? ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), id) : null;
    }

    private static void fetch(ShadowRequest request) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            if (c.getResponseCode() != 200) throw new java.io.IOException("HTTP " + c.getResponseCode());
            request.setTotalSize(c.getContentLengthLong());
            request.setStatus(DownloadManager.STATUS_RUNNING);
            try (InputStream in = c.getInputStream();
                 OutputStream out = new FileOutputStream(request.getDestination().getPath())) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    while (offline) {
                        request.setStatus(DownloadManager.STATUS_PAUSED);
                        Thread.sleep(100);
                    }
                    request.setStatus(DownloadManager.STATUS_RUNNING);
                    out.write(buffer, 0, read);
                    request.setBytesSoFar(request.getBytesSoFar() + read);
                }
            }
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (Exception e) {
            request.setStatus(DownloadManager.STATUS_FAILED);
        }
    }
}
