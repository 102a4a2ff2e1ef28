/*
 * Drives MainActivity end to end under Robolectric, against Server and the device classes for
 * downloads, installs and packages. Each test sets what Server answers, creates or resumes the
 * activity, and waits with settle for worker threads and the main looper. It then checks the
 * banner, the "auto-update" preferences, the download records and the installer sessions. Server's
 * statics and Installer.committed are static state shared across tests, so installCurrentBuild
 * resets them before each test.
 */
package tech.syretra.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.syretra.games.MainActivityTest.settle;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import device.Installer;
import device.Packages;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/** The update jobs through MainActivity, against Server and the device stand-in in stubs/java. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * 64 lowercase hex digits pass validate's format check but match no served file.
     */
    private static final String SHA = "a".repeat(64);
    private static final String UNVERIFIED = "A atualização não passou na verificação. Toque para baixar novamente.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The updater's store, read here under the keys code, version, download, install-session and
     * needs-confirmation.
     */
    private final SharedPreferences saved = app.getSharedPreferences("auto-update", Context.MODE_PRIVATE);
    private final DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    /** Every text the banner was given, however briefly. */
    private final List<String> said = new ArrayList<>();
    private ActivityController<MainActivity> activity;

    interface Setup {
        void run() throws Exception;
    }

    /**
     * Installs target/current.apk through Packages so version codes and signers are compared
     * against a real archive. It also starts every test without install permission, with no
     * committed session and with nothing served at the APK path.
     */
    @Before
    public void installCurrentBuild() throws Exception {
        Packages.install(app, "target/current.apk");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        Installer.committed = -1;
        Server.apk = null;
        Server.version(1, "1.0", SHA, 10);
    }

    /** Creates MainActivity, closing the one before, and records what its banner says. */
    private void create() {
        // Running the old activity's onPause and onDestroy removes its ticker and closes its
        // updater before a second one starts.
        if (activity != null) activity.pause().stop().destroy();
        // Only onCreate runs here, so updater.start's silent check begins but onResume does not.
        activity = Robolectric.buildActivity(MainActivity.class).create();
        // Attached after onCreate, so any text set synchronously inside onCreate is not recorded.
        banner().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                said.add(s.toString());
            }
        });
    }

    private void show() throws Exception {
        // resume runs updater.resume and, the first time only, launcherReady, and then schedules
        // the one-second ticker.
        activity.start().postCreate(null).resume().visible();
        settle();
    }

    private void start() throws Exception {
        create();
        show();
    }

    private TextView banner() {
        return activity.get().findViewById(R.id.banner);
    }

    private String text() {
        return banner().getText().toString();
    }

    private void tap() throws Exception {
        banner().performClick();
        settle();
    }

    /** A resume's silent check finds the stored download and has it polled at once. */
    private void poll() throws Exception {
        activity.pause().resume();
        settle();
    }

    /** Lets two seconds of real time pass, past tick's gate, then MainActivity's ticker poll. */
    private void tick() throws Exception {
        // Real sleep is needed for the updater's time gate, while idleFor moves the looper clock
        // far enough that the ticker's 1000 ms post runs.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }

    private void grant() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @Test
    public void checkSaysUpToDateAndEachFailureOnlyWhenManual() throws Exception {
        // A stored record for code 1, which is not newer than the installed build, still lets the
        // silent check reach the server. This is unlike the stored code 2 download below.
        saved.edit().putInt("code", 1).putLong("download", 7).commit();
        int hits = Server.hits;
        start();
        assertEquals(View.GONE, banner().getVisibility());
        assertTrue(Server.hits > hits);
        // A manual check shows "Verificando…" briefly, so it is asserted through said rather than
        // the final text.
        tap();
        assertTrue(said.contains("Verificando atualização…"));
        assertEquals("Aplicativo atualizado · 1.0", text());

        // The JSON is padded with 65536 spaces, so it stays valid and only its size can make the
        // check fail.
        byte[] big = (new String(Server.body) + " ".repeat(65536)).getBytes();
        // Covers a dropped connection, a server error, a single redirect, an oversized body and a
        // version name that validate rejects.
        for (Setup failure : List.<Setup>of(() -> Server.status = 0, () -> Server.status = 500,
                () -> Server.status = 302, () -> Server.body = big, () -> Server.version(1, "v1", SHA, 10))) {
            failure.run();
            // The silent check at start meets the failure and must stay hidden.
            start();
            assertEquals(View.GONE, banner().getVisibility());
            // The start's check already used up the one-shot 302, and version also restores the
            // body. So the answer is reset and the failure armed again for the manual check.
            Server.version(1, "1.0", SHA, 10);
            failure.run();
            tap();
            assertEquals("Não foi possível verificar agora. Toque para tentar novamente.", text());
        }
    }

    @Test
    public void downloadIsStoredPolledAndResumedAfterRestart() throws Exception {
        Server.version(2, "2.0", SHA, 200);
        // Only create, so only start's check runs; it stores the offer and enqueues the download.
        create();
        settle();
        long id = saved.getLong("download", -1);
        assertEquals(2, saved.getInt("code", 0));
        assertEquals("2.0", saved.getString("version", ""));
        // Nothing is served at /baixar/launcher-android, so the download service's fetch has ended.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(
                ((ShadowDownloadManager) Shadow.extract(manager)).getRequest(id));
        // The file name carries the offered version code, here 2.
        assertTrue(request.getDestination().getPath().endsWith("/Syretra-update-2.apk"));
        // Fakes progress on the download record: 50 of 200 bytes gives the 25% below.
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(200);
        request.setBytesSoFar(50);
        show();
        assertEquals("Baixando atualização 2.0 · 25%", text());
        request.setStatus(DownloadManager.STATUS_PAUSED);
        poll();
        assertEquals("Atualização aguardando conexão…", text());

        // Restarting with a stored download resumes polling it without asking the server again.
        int hits = Server.hits;
        start();
        assertEquals(hits, Server.hits);
        assertEquals(id, saved.getLong("download", -1));

        // Removing the record makes the next poll report it and forget the stored offer.
        manager.remove(id);
        poll();
        assertEquals("O download foi removido. Toque para tentar novamente.", text());
        assertFalse(saved.contains("code"));

        // The tap starts a fresh check and download. Nothing is served at the APK path, so the
        // fetch gets 404 and the record fails; the ticker's poll then reports it and clears the
        // id.
        tap();
        tick();
        assertEquals("Não foi possível baixar a atualização. Toque para tentar novamente.", text());
        assertFalse(saved.contains("download"));
    }

    @Test
    public void verifiedUpdateIsReadyAndEachMismatchIsDiscarded() throws Exception {
        start();
        // In each case but the first, serve gives the correct hash and size. The second and third
        // change only the announced code or version, and the fourth announces a different archive.
        for (Setup mismatch : List.<Setup>of(
                () -> {
                    Server.serve("target/update.apk", 2, "2.0");
                    Server.version(2, "2.0", SHA, Server.apk.length);
                },
                () -> Server.serve("target/update.apk", 3, "2.0"),
                () -> Server.serve("target/update.apk", 2, "2.1"),
                () -> Server.serve("target/other.apk", 2, "2.0"))) {
            mismatch.run();
            tap();
            tick();
            // Each rejection clears the offer and leaves the downloads folder empty, so the next
            // tap starts from nothing.
            assertEquals(UNVERIFIED, text());
            assertFalse(saved.contains("code"));
            assertEquals(0, app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).list().length);
        }
        Server.serve("target/update.apk", 2, "2.0");
        tap();
        tick();
        // Checked through said because, without install permission, the ready text is followed by
        // the authorization prompt.
        assertTrue(said.contains("Atualização 2.0 pronta · Toque para instalar"));
    }

    @Test
    public void installAsksPermissionThenCommitsSessionAndAfterFailureOpensSystemInstaller() throws Exception {
        Server.serve("target/update.apk", 2, "2.0");
        start();
        tick();
        assertEquals("Atualização pronta · Toque para autorizar a instalação", text());
        // Nothing is opened until the user taps.
        assertNull(shadowOf(app).getNextStartedActivity());
        tap();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:tech.syretra.games", settings.getDataString());

        grant();
        // The second pause lands while the APK is still being copied into the session. The commit
        // then waits for the next resume, as the two checks below show.
        activity.pause().resume();
        activity.pause(); // during the copy
        settle();
        assertEquals("Atualização pronta · A instalação continuará no launcher.", text());
        assertEquals(-1, Installer.committed);
        activity.resume();
        settle();
        assertEquals("Instalando atualização… O aplicativo poderá fechar.", text());
        int session = Installer.committed;
        // The committed session id is stored, so a result broadcast can be matched to it.
        assertEquals(session, saved.getInt("install-session", -1));

        Installer.finish(app, PackageInstaller.STATUS_FAILURE);
        settle();
        assertTrue(saved.getBoolean("needs-confirmation", false));
        // A failed session is abandoned, and a tap then hands the downloaded file to the system
        // installer by its content Uri.
        assertNull(app.getPackageManager().getPackageInstaller().getSessionInfo(session));
        tap();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(manager.getUriForDownloadedFile(saved.getLong("download", -1)), view.getData());
    }

    @Test
    public void resultsReachDeliverThroughTheReceiver() throws Exception {
        // With permission granted before start, the verified update is committed on the first tick
        // without a tap.
        grant();
        Server.serve("target/update.apk", 2, "2.0");
        start();
        tick();
        int session = Installer.committed;
        assertNotEquals(-1, session);
        UpdateInstallReceiver receiver = new UpdateInstallReceiver();
        // A result for another session id and a result with no id are both ignored; the stored
        // session stays and no confirmation is flagged.
        receiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session + 1));
        receiver.onReceive(app, new Intent());
        assertFalse(saved.contains("needs-confirmation"));
        assertEquals(session, saved.getInt("install-session", -1));

        // A pending result starts the confirmation Intent it carries and keeps the session stored
        // until success clears it.
        Installer.finish(app, PackageInstaller.STATUS_PENDING_USER_ACTION);
        settle();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL",
                shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(session, saved.getInt("install-session", -1));
        Installer.finish(app, PackageInstaller.STATUS_SUCCESS);
        settle();
        assertFalse(saved.contains("install-session"));
    }

    @Test
    public void noPromptWhileLauncherHiddenOrPausedAndOneOfferOnResume() throws Exception {
        grant();
        Server.serve("target/update.apk", 2, "2.0");
        start();
        // Makes the next offer see the launcher as not shown; the ready text is still set, but the
        // banner stays hidden and nothing is committed.
        activity.get().launcherShown = false;
        tick();
        assertTrue(said.contains("Atualização 2.0 pronta · Toque para instalar"));
        assertEquals(View.GONE, banner().getVisibility());
        assertEquals(-1, Installer.committed);

        // The first resume shows the launcher and offers the update. The second must not open
        // another session, so exactly one exists.
        poll();
        poll();
        assertEquals(View.VISIBLE, banner().getVisibility());
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());

        activity.pause();
        // While paused, the confirmation Intent is not started; the banner asks for a tap instead.
        Installer.finish(app, PackageInstaller.STATUS_PENDING_USER_ACTION);
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Atualização pronta · Toque para confirmar a instalação.", text());
    }
}
