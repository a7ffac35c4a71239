/*
 * Produces detached CMS signatures of text, using a key and certificate loaded from a PKCS#12
 * container kept in the ESIA module settings. reconfigure runs once after construction and again
 * on each reconfiguration. It rebuilds a CMSSignedDataGenerator from the current settings and
 * publishes it through a volatile field, which makeSignature only reads. When the module is
 * disabled or setup fails, the field is null. Every signing call then fails with
 * SignatureException until a later reconfigure succeeds.
 */
package org.cyberix.portal.app.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Objects;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.EsiaProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EsiaRequestSigner implements Reconfigurable {

    /**
     * The content signer is resolved from this name through the registered JCA providers, so it
     * relies on the Bouncy Castle provider set up in the constructor.
     */
    private static final String SIGNATURE_ALGORITHM = "GOST3411-2012-256WITHGOST3410-2012-256";

    private static final Logger logger = LogManager.getFormatterLogger(EsiaRequestSigner.class);

    private final PropertiesDao propertiesDao;

    /**
     * Replaced as a whole by reconfigure and read once per signature; null means signing is
     * unavailable.
     */
    private volatile CMSSignedDataGenerator signedDataGenerator;

    @Autowired
    public EsiaRequestSigner(PortalDatabase database) {
        // addProvider appends at the lowest preference. An already registered BC provider is
        // therefore removed and re-added, which moves it to the last position; otherwise a new
        // instance is appended. This runs before the @PostConstruct reconfigure builds the signer.
        Provider provider = Security.getProvider("BC");
        if (provider == null) {
            Security.addProvider(new BouncyCastleProvider());
        } else {
            Security.removeProvider(provider.getName());
            Security.addProvider(provider);
        }
        this.propertiesDao = database.getProperties();
    }

    @PostConstruct
    @Override
    public void reconfigure() {
        // No failure escapes, so a bad key store does not stop startup: the error is logged and
        // signing stays off. RuntimeException covers the requireNonNull checks, which sit outside
        // the inner catch.
        try {
            createSigner();
        } catch (RuntimeException | SignatureException e) {
            signedDataGenerator = null;
            logger.error("Failed to reinitialize ESIA module", e);
        }
    }

    private void createSigner() throws SignatureException {
        logger.debug("Creating ESIA request signer");

        Values properties = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.ESIA);
        boolean enabled = properties.getOrDefault(EsiaProperties.ENABLED);

        // A missing container or password throws NullPointerException before the inner try.
        // reconfigure catches it as a RuntimeException and clears the previous generator there.
        if (enabled) {
            byte[] keyStoreData = properties.get(EsiaProperties.KEY_CONTAINER);
            Objects.requireNonNull(keyStoreData, "ESIA key store is missing");
            String keyStorePassword = properties.get(EsiaProperties.KEY_PASSWORD);
            Objects.requireNonNull(keyStorePassword, "ESIA key store password is missing");

            try {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream is = new ByteArrayInputStream(keyStoreData)) {
                    keyStore.load(is, keyStorePassword.toCharArray());
                }

                // Only the first alias is used. An empty store makes nextElement throw, and the
                // catch below turns that into a SignatureException. The same password opens both
                // the store and the private key.
                String alias = keyStore.aliases().nextElement();
                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                PrivateKey key = (PrivateKey) keyStore.getKey(alias, keyStorePassword.toCharArray());

                ContentSigner contentSigner = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(key);
                DigestCalculatorProvider digestProvider = new BcDigestCalculatorProvider();
                SignerInfoGenerator signerInfoGenerator = new JcaSignerInfoGeneratorBuilder(digestProvider)
                        .build(contentSigner, certificate);

                // The generator is built in a local variable and assigned only when complete, so a
                // concurrent makeSignature never sees a half-configured one.
                CMSSignedDataGenerator signedDataGenerator = new CMSSignedDataGenerator();
                signedDataGenerator.addSignerInfoGenerator(signerInfoGenerator);
                signedDataGenerator.addCertificates(new JcaCertStore(Collections.singleton(certificate)));
                this.signedDataGenerator = signedDataGenerator;
            } catch (Exception e) {
                signedDataGenerator = null;
                logger.error("Error occurred during signer initialization: %s", e);
                throw new SignatureException(e);
            }
        } else {
            signedDataGenerator = null;
        }
    }

    public String makeSignature(String input) throws SignatureException {
        // Copying the field once keeps a single generator for the whole call, even if reconfigure
        // replaces or clears it meanwhile.
        CMSSignedDataGenerator signedDataGenerator = this.signedDataGenerator;
        if (signedDataGenerator == null) {
            throw new SignatureException("not configured");
        }

        byte[] signatureData;
        try {
            CMSProcessableByteArray content = new CMSProcessableByteArray(input.getBytes(StandardCharsets.UTF_8));
            // Passing false leaves the signed content out of the CMS structure, giving a detached
            // signature that is checked against the original text. The input is signed as its
            // UTF-8 bytes.
            signatureData = signedDataGenerator.generate(content, false).getEncoded();
        } catch (IOException | CMSException e) {
            throw new SignatureException("failed to sign message", e);
        }

        // The DER encoding is returned in the URL-safe Base64 alphabet, with '-' and '_' in place
        // of '+' and '/' and '=' padding kept.
        return Base64.getUrlEncoder().encodeToString(signatureData);
    }

    /**
     * A single checked type covers both setup and signing failures.
     */
    public static class SignatureException extends Exception {
        public SignatureException(String message) {
            super(message);
        }

        public SignatureException(String message, Throwable cause) {
            super(message, cause);
        }

        public SignatureException(Throwable cause) {
            super(cause);
        }
    }

}
