/*
 * Unit tests for UpdatePolicy's static checks, with no Android runtime: field validation, version
 * comparison, offer gating and file verification.
 */
package tech.syretra.games;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Test;

public class UpdatePolicyTest {
    private static final String SHA = "a".repeat(64);

    @Test
    public void validateAcceptsGoodFieldsAndRejectsEachBadOne() throws Exception {
        UpdatePolicy.validate(2, "1.2.3-beta.1", 10, SHA);
        // MAX_APK itself is accepted and MAX_APK + 1 is rejected, so the size bound is inclusive.
        UpdatePolicy.validate(2, "1.2", UpdatePolicy.MAX_APK, SHA);
        assertThrows(IOException.class, () -> UpdatePolicy.validate(0, "1.2", 10, SHA));
        assertThrows(IOException.class, () -> UpdatePolicy.validate(2, "v1", 10, SHA));
        // The hash must be exactly 64 lowercase hex digits, so uppercase and 63 characters both
        // fail.
        assertThrows(IOException.class, () -> UpdatePolicy.validate(2, "1.2", 10, SHA.toUpperCase()));
        assertThrows(IOException.class, () -> UpdatePolicy.validate(2, "1.2", 10, "a".repeat(63)));
        assertThrows(IOException.class, () -> UpdatePolicy.validate(2, "1.2", 0, SHA));
        assertThrows(IOException.class,
                () -> UpdatePolicy.validate(2, "1.2", UpdatePolicy.MAX_APK + 1, SHA));
    }

    @Test
    public void newerAndCanOffer() {
        // Strictly greater: an equal version code is not newer.
        assertTrue(UpdatePolicy.newer(1, 2));
        assertFalse(UpdatePolicy.newer(2, 2));
        assertTrue(UpdatePolicy.canOffer(true, true));
        assertFalse(UpdatePolicy.canOffer(true, false));
        assertFalse(UpdatePolicy.canOffer(false, true));
    }

    @Test
    public void verifyChecksLengthThenHash() throws Exception {
        File file = File.createTempFile("apk", ".bin");
        Files.write(file.toPath(), "abc".getBytes());
        // The SHA-256 of the three bytes "abc", so verify is checked against a known digest.
        String abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        UpdatePolicy.verify(file, 3, abc);
        // The right hash with the wrong length still fails, so the length is checked on its own.
        assertThrows(IOException.class, () -> UpdatePolicy.verify(file, 4, abc));
        assertThrows(IOException.class, () -> UpdatePolicy.verify(file, 3, SHA));
    }
}
