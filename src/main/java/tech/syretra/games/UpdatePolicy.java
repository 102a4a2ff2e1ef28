/*
 * Static rules for the updater: checks manifest fields, compares version codes, decides when an
 * install may be shown, and checks a downloaded file by size and SHA-256. Failures throw
 * IOException with a user-facing message.
 */
package tech.syretra.games;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

public final class UpdatePolicy {
    /**
     * Upper bound in bytes for the size a manifest may announce.
     */
    public static final long MAX_APK = 400_000_000;

    private UpdatePolicy() {
    }

    public static void validate(int code, String version, long size, String sha)
            throws IOException {
        // Accepts versions such as 1.2, 1.2.3 or 1.2.3-beta.1; the hash must be exactly 64
        // lowercase hex digits, so uppercase is rejected.
        if (code <= 0 || version == null
                || !version.matches("[0-9]+\\.[0-9]+(?:\\.[0-9]+)?(?:-[a-zA-Z0-9.-]+)?")
                || size <= 0 || size > MAX_APK || sha == null
                || !sha.matches("[a-f0-9]{64}")) {
            throw new IOException("Dados de atualização inválidos.");
        }
    }

    public static boolean newer(long installedCode, long availableCode) {
        return availableCode > installedCode;
    }

    public static boolean canOffer(boolean appResumed, boolean launcherForeground) {
        return appResumed && launcherForeground;
    }

    public static void verify(File file, long expectedSize, String expectedSha)
            throws Exception {
        // A cheap length check first, so an incomplete file is never hashed.
        if (!file.isFile() || file.length() != expectedSize) {
            throw new IOException("O download ficou incompleto. Toque para tentar novamente.");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder actual = new StringBuilder();
        for (byte value : digest.digest()) {
            // Masking makes each byte unsigned, e.g. -1 becomes 255 and prints "ff", in lowercase
            // to match the format validate enforces.
            actual.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        if (!actual.toString().equals(expectedSha)) {
            throw new IOException(
                    "O download não passou na verificação. Toque para tentar novamente.");
        }
    }
}
