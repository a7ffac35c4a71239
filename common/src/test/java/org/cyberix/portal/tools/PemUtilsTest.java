/*
 * Writes a fresh RSA public key as PEM into a JUnit temporary directory and reads it back with
 * PemUtils. It checks that the encoded key bytes survive and that a missing file raises
 * FileNotFoundException.
 */
package org.cyberix.portal.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PemUtilsTest {

    @Test
    void readsPublicKeyAndReportsMissingFile(@TempDir Path dir) throws Exception {
        PublicKey key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
        Path file = dir.resolve("public.pem");
        // The MIME encoder breaks lines at 76 characters, so the key body spans several lines, as
        // PEM files do.
        Files.writeString(file, "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(key.getEncoded())
                + "\n-----END PUBLIC KEY-----\n");

        // Comparing getEncoded bytes checks the key material itself, independent of the key
        // object's class.
        assertArrayEquals(key.getEncoded(), PemUtils.readPublicKeyFromFile(file.toString(), "RSA").getEncoded());
        // The token filters start without a key when the file is absent
        assertThrows(FileNotFoundException.class,
                () -> PemUtils.readPublicKeyFromFile(dir.resolve("none.pem").toString(), "RSA"));
    }
}
