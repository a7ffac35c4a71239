package org.cyberix.portal.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.cyberix.portal.exception.CyberixException;

/**
 * Чтение ключей в формате PEM.
 */
public final class PemUtils {

    private PemUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads a "PUBLIC KEY" PEM file (X.509 SubjectPublicKeyInfo).
     *
     * @param path      путь к файлу
     * @param algorithm алгоритм ключа, например "RSA"
     * @throws FileNotFoundException   если файла нет
     * @throws java.nio.file.AccessDeniedException если файл нельзя прочитать
     * @throws CyberixException        если в файле нет ключа этого алгоритма
     */
    public static PublicKey readPublicKeyFromFile(String path, String algorithm) throws IOException, CyberixException {
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        PemObject pem;
        try (PemReader reader = new PemReader(Files.newBufferedReader(file.toPath(), StandardCharsets.US_ASCII))) {
            pem = reader.readPemObject();
        }
        if (pem == null) {
            throw new CyberixException("No PEM object in " + path, null);
        }
        try {
            return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(pem.getContent()));
        } catch (GeneralSecurityException e) {
            throw new CyberixException("Invalid " + algorithm + " public key in " + path, e);
        }
    }
}
