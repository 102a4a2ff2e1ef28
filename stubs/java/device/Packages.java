/*
 * Device stand-in, not rebuilt: the phone's package manager. Robolectric's framework parser reads
 * an archive's package and versions but not its signers (its JAR reader has no native part), so
 * getPackageArchiveInfo adds the signers read from the APK's v1 signature with java.util.jar.
 * install makes an APK's versions and signers those of the installed app.
 */
package device;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class Packages extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers(path);
        return info;
    }

    /** The certificates that signed every entry of the JAR signature, or null when unsigned. */
    private static Signature[] signers(String path) {
        try (JarFile jar = new JarFile(path, true)) {
            CodeSigner[] signers = null;
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) { }
                }
                if (entry.getCodeSigners() == null) return null;
                signers = entry.getCodeSigners();
            }
            if (signers == null) return null;
            List<Signature> out = new ArrayList<>();
            for (CodeSigner signer : signers) {
                Certificate cert = signer.getSignerCertPath().getCertificates().get(0);
                out.add(new Signature(cert.getEncoded()));
            }
            return out.toArray(new Signature[0]);
        } catch (Exception e) {
            return null;
        }
    }

    /** Makes the APK at path the installed build of the app, as the phone does after an update. */
    public static void install(Context context, String path) {
        PackageManager manager = context.getPackageManager();
        PackageInfo apk = manager.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        PackageInfo installed = ((ShadowPackageManager) Shadow.extract(manager))
                .getInternalMutablePackageInfo(context.getPackageName());
        installed.versionCode = apk.versionCode;
        installed.setLongVersionCode(apk.getLongVersionCode());
        installed.versionName = apk.versionName;
        installed.signatures = apk.signatures;
    }
}
