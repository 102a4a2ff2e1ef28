/*
 * Checks a remote version manifest for a newer build, downloads the APK with DownloadManager,
 * verifies it and installs it. Progress survives restarts because the download id, version code,
 * version name, size, hash, session id and a needs-confirmation flag live in the "auto-update"
 * SharedPreferences. check runs on a worker thread and enqueues the download. tick runs on the
 * main thread, polls the download and starts verify on another worker, which checks size, SHA-256,
 * package, version and signers before setting ready. offer and install then act only while resumed
 * and owner.updateLauncherVisible() both hold, and deliver receives session results through a
 * static weak reference to the live instance.
 */
package tech.syretra.games;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AutoUpdater {

    static final String BASE =
            System.getProperty("syretra.base", "https://updates.example");
    /**
     * Static so deliver, which gets only a Context from the receiver, can reach the most recently
     * constructed updater; weak so it does not keep the activity alive.
     */
    private static WeakReference<AutoUpdater> active = new WeakReference<>(null);
    private final MainActivity owner;
    private final TextView banner;
    private final DownloadManager manager;
    private final SharedPreferences saved;
    /**
     * Each of these three flags lets only one check, verify or session-install thread run at a
     * time; each is claimed with compareAndSet and released in a finally block or on failure.
     */
    private final AtomicBoolean checking = new AtomicBoolean();
    private final AtomicBoolean validating = new AtomicBoolean();
    private final AtomicBoolean installing = new AtomicBoolean();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set only on the main thread after verify passes, cleared by forget; it decides whether a
     * banner tap installs or checks.
     */
    private volatile boolean ready;
    private volatile boolean closed;
    /**
     * Written by resume and pause; with updateLauncherVisible() it gates every install prompt
     * through UpdatePolicy.canOffer.
     */
    private boolean resumed;
    /**
     * Set when a tap sends the user to the unknown-sources settings, so the next resume retries
     * the install once instead of offering.
     */
    private boolean waitingPermission;
    /**
     * Version code whose install was last started; offer skips when it equals the stored code, so
     * the installer is not reopened on every tick or resume.
     */
    private int offered;
    /**
     * Wall-clock time in ms before which tick skips querying DownloadManager; writing 0 forces the
     * next tick to poll at once.
     */
    private volatile long nextPoll;
    /**
     * Banner text, written only on the main thread through tell; an empty string hides the banner.
     */
    private String message = "";

    AutoUpdater(MainActivity owner, TextView banner) {
        this.owner = owner;
        this.banner = banner;
        manager = (DownloadManager) owner.getSystemService(Context.DOWNLOAD_SERVICE);
        saved = owner.getSharedPreferences("auto-update", Context.MODE_PRIVATE);
        active = new WeakReference<>(this);
        // A tap installs once verification has set ready; before that it runs a manual check,
        // which reports its outcome on the banner.
        banner.setOnClickListener(v -> {
            if (ready) install(true);
            else check(true);
        });
    }

    private long installed() throws PackageManager.NameNotFoundException {
        PackageInfo info = owner.getPackageManager().getPackageInfo(owner.getPackageName(), 0);
        // From API 28 the long version code is read; older releases only expose the int
        // versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Builds the same name check gives the download target, from the stored version code, so
     * verify and installSession read the file that was downloaded.
     */
    private File file() {
        return new File(owner.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "Syretra-update-" + saved.getInt("code", 0) + ".apk");
    }

    void start() {
        check(false);
    }

    /**
     * Order matters: the banner is refreshed and the download polled first, then a pending
     * permission grant is retried or the update offered, and finally a silent check runs.
     */
    void resume() {
        resumed = true;
        refreshBanner();
        tick();
        if (waitingPermission) {
            waitingPermission = false;
            // Retries without the manual flag, so a permission still missing only updates the
            // banner instead of reopening settings.
            if (owner.getPackageManager().canRequestPackageInstalls()) install(false);
        } else offer();
        check(false);
    }

    void pause() {
        resumed = false;
    }

    void close() {
        closed = true;
        // Clears the static reference only if it still points here, so a newer updater stays
        // reachable by deliver.
        if (active.get() == this) active.clear();
        // Drops pending main-thread posts; posts that slip through also return early once closed
        // is true.
        main.removeCallbacksAndMessages(null);
    }

    void launcherReady() {
        refreshBanner();
        offer();
    }

    /**
     * Callable from any thread; the update is posted to the main looper because the TextView may
     * only be touched there.
     */
    private void tell(String value) {
        main.post(() -> {
            if (!closed) {
                message = value;
                refreshBanner();
            }
        });
    }

    private void refreshBanner() {
        banner.setText(message);
        // Hidden both for an empty message and while updateLauncherVisible() is false, even though
        // the text is kept.
        banner.setVisibility(message.isEmpty() || !owner.updateLauncherVisible() ? View.GONE : View.VISIBLE);
    }

    /**
     * DownloadManager.remove also deletes the downloaded file; clearing every key resets the code,
     * session and needs-confirmation state too, and commit writes synchronously before ready
     * drops.
     */
    private void forget() {
        long id = saved.getLong("download", -1);
        if (id != -1) manager.remove(id);
        saved.edit().clear().commit();
        ready = false;
    }

    void check(boolean manual) {
        // Returns at once when closed or a check is already running; the flag is released in the
        // finally block of the thread.
        if (closed || !checking.compareAndSet(false, true)) return;
        if (manual) tell("Verificando atualização…");
        new Thread(() -> {
            try {
                long current = installed();
                // Stored state is discarded once the installed build caught up, e.g. stored code
                // 42 and installed 42 makes newer false and forget runs.
                if (saved.getInt("code", 0) > 0 && !UpdatePolicy.newer(current, saved.getInt("code", 0))) {
                    forget();
                }
                // An existing download is resumed rather than requested again; the posted tick
                // polls it at once because nextPoll is reset.
                if (saved.getLong("download", -1) != -1) {
                    nextPoll = 0;
                    main.post(this::tick);
                    return;
                }

                URL url = new URL(BASE + "/android/version.json?t="
                        + System.currentTimeMillis());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Redirects are not followed, so a 3xx answer yields a non-200 code and the check
                // fails.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Cache-Control", "no-cache");
                JSONObject meta;
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Verificação indisponível.");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        int read;
                        // Limit example: after 61440 bytes a 4096-byte read reaches exactly 65536
                        // and is kept; one byte more throws.
                        while ((read = in.read(buffer)) != -1) {
                            // Reject oversized metadata responses
                            if (bytes.size() + read > 65536) {
                                throw new IOException("Resposta de atualização inválida.");
                            }
                            bytes.write(buffer, 0, read);
                        }
                    }
                    meta = new JSONObject(bytes.toString("UTF-8"));
                } finally {
                    connection.disconnect();
                }
                int code = meta.getInt("versionCode");
                String version = meta.getString("version");
                String sha = meta.getString("sha256");
                long size = meta.getLong("size");
                // Throws on malformed fields; like every failure here it ends in the catch, which
                // speaks only for manual checks.
                UpdatePolicy.validate(code, version, size, sha);

                // A manual check reports the server version as current; an automatic one clears
                // the banner.
                if (!UpdatePolicy.newer(current, code)) {
                    tell(manual ? "Aplicativo atualizado · " + version : "");
                    return;
                }
                File dir = owner.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) throw new IOException("Armazenamento indisponível.");
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IOException("Não foi possível preparar o download.");
                }
                File target = new File(dir, "Syretra-update-" + code + ".apk");
                // A leftover file with the same name is removed first so the download starts on an
                // empty target.
                if (target.exists() && !target.delete()) {
                    throw new IOException("Não foi possível reiniciar o download.");
                }
                DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(BASE + "/baixar/launcher-android"));
                request.setTitle("Atualização Syretra Games " + version);
                request.setDescription(
                        "Baixando a nova versão. Seus jogos e configurações serão preservados.");
                request.setMimeType("application/vnd.android.package-archive");
                request.setAllowedOverMetered(true);
                request.setAllowedOverRoaming(false);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationUri(Uri.fromFile(target));
                long id = manager.enqueue(request);
                // Saving fails only if commit returns false; the enqueued download is then
                // removed, since without its stored id nothing would poll or verify it.
                if (!saved.edit().putLong("download", id).putInt("code", code)
                        .putString("version", version).putLong("size", size)
                        .putString("sha", sha).commit()) {
                    manager.remove(id);
                    throw new IOException("Não foi possível salvar o download.");
                }
                tell("Baixando atualização " + version + "… Você pode usar o aplicativo.");
                nextPoll = 0;
            } catch (Exception ignored) {
                if (manual) {
                    tell("Não foi possível verificar agora. Toque para tentar novamente.");
                }
            } finally {
                checking.set(false);
            }
        }, "SyretraUpdateCheck").start();
    }

    /**
     * Runs on the main thread and polls at most every 2000 ms: a call at t=1000 sets nextPoll to
     * 3000, so a call at 2500 returns early, and none poll while verify runs.
     */
    void tick() {
        if (closed) return;
        refreshBanner();
        if (ready) {
            // A pending permission grant is retried by resume alone, so the installer opens once.
            if (!waitingPermission) offer();
            return;
        }
        long id = saved.getLong("download", -1);
        if (id == -1 || System.currentTimeMillis() < nextPoll || validating.get()) return;
        nextPoll = System.currentTimeMillis() + 2000;
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            // The id is unknown to DownloadManager, so only the preferences are cleared; there is
            // nothing left to remove.
            if (cursor == null || !cursor.moveToFirst()) {
                saved.edit().clear().commit();
                tell("O download foi removido. Toque para tentar novamente.");
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_FAILED) {
                forget();
                tell("Não foi possível baixar a atualização. Toque para tentar novamente.");
            } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                // Starts verification on a worker; the validating flag keeps later ticks from
                // polling and restarting it.
                verify();
            } else {
                long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                long done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                tell(status == DownloadManager.STATUS_PAUSED
                        ? "Atualização aguardando conexão…"
                        : "Baixando atualização " + saved.getString("version", "")
                        + (total > 0 ? " · " + Math.min(100, done * 100 / total) + "%" : "…"));
            }
        } catch (Exception ignored) {
            tell("Não foi possível consultar o download. Toque para tentar novamente.");
        }
    }

    private void verify() {
        if (!validating.compareAndSet(false, true)) return;
        tell("Conferindo atualização…");
        new Thread(() -> {
            try {
                File file = file();
                // Size and hash come from the values stored when the download was enqueued.
                UpdatePolicy.verify(file, saved.getLong("size", 0), saved.getString("sha", ""));
                PackageManager packages = owner.getPackageManager();
                PackageInfo downloaded = packages.getPackageArchiveInfo(
                        file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                PackageInfo current = packages.getPackageInfo(
                        owner.getPackageName(), PackageManager.GET_SIGNATURES);
                // The archive must be this same package, carry exactly the stored code and version
                // name, and still be newer than the installed build.
                if (downloaded == null || !owner.getPackageName().equals(downloaded.packageName)
                        || downloaded.versionCode != saved.getInt("code", 0)
                        || !saved.getString("version", "").equals(downloaded.versionName)
                        || !UpdatePolicy.newer(installed(), downloaded.versionCode)) {
                    throw new IOException("Versão do aplicativo incompatível.");
                }
                // Equal, non-zero signer counts are required before the two sets are compared.
                if (downloaded.signatures == null || current.signatures == null
                        || downloaded.signatures.length != current.signatures.length
                        || downloaded.signatures.length == 0) {
                    throw new IOException("Assinatura incompatível.");
                }
                // The downloaded APK must be signed by exactly the installed app's signers
                HashSet<Signature> downloadedSigners = new HashSet<>(
                        Arrays.asList(downloaded.signatures));
                HashSet<Signature> currentSigners = new HashSet<>(
                        Arrays.asList(current.signatures));
                if (!downloadedSigners.equals(currentSigners)) {
                    throw new IOException("Assinatura incompatível.");
                }
                // ready is set on the main thread, where the click listener and offer read it;
                // offer may launch the installer at once.
                main.post(() -> {
                    if (closed) return;
                    ready = true;
                    tell("Atualização " + saved.getString("version", "")
                            + " pronta · Toque para instalar");
                    offer();
                });
            } catch (Exception ignored) {
                // Any failed check discards the file and all state, so the next check downloads
                // afresh.
                forget();
                tell("A atualização não passou na verificação. Toque para baixar novamente.");
            } finally {
                validating.set(false);
            }
        }, "SyretraUpdateVerify").start();
    }

    /**
     * Starts an automatic install at most once per version code, only when verified, no session
     * install is running and the app is resumed with updateLauncherVisible() true.
     */
    private void offer() {
        if (!ready || installing.get()
                || offered == saved.getInt("code", 0)
                || !UpdatePolicy.canOffer(resumed, owner.updateLauncherVisible())) return;
        install(false);
    }

    private void install(boolean manual) {
        if (closed || !ready
                || !UpdatePolicy.canOffer(resumed, owner.updateLauncherVisible())) return;
        // Without install permission, only a tap opens the settings screen; automatic calls just
        // change the banner.
        if (!owner.getPackageManager().canRequestPackageInstalls()) {
            tell("Atualização pronta · Toque para autorizar a instalação");
            if (manual) {
                waitingPermission = true;
                try {
                    owner.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + owner.getPackageName())));
                } catch (Exception ignored) {
                    waitingPermission = false;
                    tell("Autorize Syretra Games em Configurações › Instalar apps desconhecidos.");
                }
            }
            return;
        }
        // Fall back to the system installer UI when silent session install is unavailable
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || saved.getBoolean("needs-confirmation", false)) {
            try {
                // A session left from an earlier attempt is abandoned first so it does not linger
                // beside the system installer.
                int stale = saved.getInt("install-session", -1);
                if (stale != -1) abandon(stale);
                long id = saved.getLong("download", -1);
                // DownloadManager hands out a content Uri; the read-permission flag lets the
                // installer open it.
                Uri downloaded = manager.getUriForDownloadedFile(id);
                if (downloaded == null) throw new IOException();
                // Marked before the launch so offer does not reopen the installer on the next tick
                // or resume.
                offered = saved.getInt("code", 0);
                Intent installer = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(downloaded,
                                "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                owner.startActivity(installer);
            } catch (Exception ignored) {
                tell("Atualização pronta · Toque para abrir o instalador novamente.");
            }
            return;
        }
        installSession();
    }

    /**
     * Errors from abandoning are ignored, and the stored session id is removed either way so it is
     * never reused.
     */
    private void abandon(int session) {
        try {
            owner.getPackageManager().getPackageInstaller().abandonSession(session);
        } catch (Exception ignored) {
        }
        saved.edit().remove("install-session").commit();
    }

    /**
     * Copies the APK into an install session on a worker thread, then commits on the main thread
     * only after rechecking that the app is still in the foreground.
     */
    private void installSession() {
        if (!installing.compareAndSet(false, true)) return;
        offered = saved.getInt("code", 0);
        tell("Preparando instalação da atualização…");
        new Thread(() -> {
            int id = -1;
            try {
                PackageInstaller installer = owner.getPackageManager().getPackageInstaller();
                int stale = saved.getInt("install-session", -1);
                if (stale != -1) abandon(stale);
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(owner.getPackageName());
                params.setSize(file().length());
                // Asks for no user prompt; if the system still needs one, deliver receives
                // STATUS_PENDING_USER_ACTION with a confirmation intent.
                params.setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                id = installer.createSession(params);
                // Stored so deliver can match result broadcasts to this session and later attempts
                // can abandon it.
                saved.edit().putInt("install-session", id).commit();
                try (PackageInstaller.Session session = installer.openSession(id);
                     InputStream in = new FileInputStream(file());
                     OutputStream out = session.openWrite(
                             "base.apk", 0, file().length())) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                    // fsync forces the written bytes to storage before the session is committed.
                    session.fsync(out);
                }
                // Effectively-final copy of id for the posted lambda.
                int committedId = id;
                main.post(() -> {
                    try {
                        // If the app left the foreground during the copy, the session is abandoned
                        // and offered reset to 0, so a later offer tries again.
                        if (closed
                                || !UpdatePolicy.canOffer(
                                resumed, owner.updateLauncherVisible())) {
                            abandon(committedId);
                            installing.set(false);
                            offered = 0;
                            tell("Atualização pronta · A instalação continuará no launcher.");
                            return;
                        }
                        Intent result = new Intent(owner, UpdateInstallReceiver.class)
                                .setAction("tech.syretra.games.UPDATE_RESULT");
                        // Using the session id as request code gives each session its own
                        // PendingIntent; FLAG_MUTABLE lets the installer add the status extras.
                        PendingIntent status = PendingIntent.getBroadcast(owner,
                                committedId, result,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                        try (PackageInstaller.Session session = installer.openSession(committedId)) {
                            session.commit(status.getIntentSender());
                        }
                        tell("Instalando atualização… O aplicativo poderá fechar.");
                    } catch (Exception ignored) {
                        abandon(committedId);
                        installing.set(false);
                        // After any failure the needs-confirmation flag routes later installs
                        // through the system installer.
                        saved.edit().putBoolean("needs-confirmation", true).commit();
                        tell("Atualização pronta · Toque para confirmar a instalação.");
                    }
                });
            } catch (Exception ignored) {
                if (id != -1) abandon(id);
                installing.set(false);
                saved.edit().putBoolean("needs-confirmation", true).commit();
                tell("Atualização pronta · Toque para confirmar a instalação.");
            }
        }, "SyretraUpdateInstall").start();
    }

    /**
     * Static because the receiver has only a Context; it ignores any session other than the stored
     * one, so a broadcast for an abandoned session changes nothing.
     */
    static void deliver(Context context, Intent intent) {
        SharedPreferences saved = context.getSharedPreferences(
                "auto-update", Context.MODE_PRIVATE);
        int id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        // Example: with 17 stored, an extra of 17 proceeds while 18 or a missing extra returns.
        if (id == -1 || id != saved.getInt("install-session", -1)) return;
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        AutoUpdater updater = active.get();
        // Success only forgets the session id and leaves needs-confirmation unset.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            saved.edit().remove("install-session").commit();
            return;
        }
        // Every non-success result switches later installs to the system installer.
        saved.edit().putBoolean("needs-confirmation", true).commit();
        if (updater != null && !updater.closed) {
            updater.installing.set(false);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null
                        && UpdatePolicy.canOffer(
                        updater.resumed, updater.owner.updateLauncherVisible())) {
                    try {
                        updater.owner.startActivity(confirm);
                        updater.tell("Confirme a instalação no Android.");
                        // Returning here keeps the session open while the user confirms it.
                        return;
                    } catch (Exception ignored) {
                    }
                }
            }
            updater.tell("Atualização pronta · Toque para confirmar a instalação.");
        }
        // Reached unless the confirmation screen was opened; the session is abandoned and its
        // stored id dropped.
        try {
            context.getPackageManager().getPackageInstaller().abandonSession(id);
        } catch (Exception ignored) {
        }
        saved.edit().remove("install-session").commit();
    }
}
