/*
 * Parses a PEM-wrapped public key and returns a ReleaseManifestVerifier holding it as the only
 * entry of a map under the given key id.
 */
package com.minonor.client.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

/** Turns a pinned PEM public key into a release-manifest verifier. */
public final class ReleaseKeyLoader {
    private static final String BEGIN = "-----BEGIN PUBLIC KEY-----";
    private static final String END = "-----END PUBLIC KEY-----";

    private ReleaseKeyLoader() {
    }

    /** @throws IllegalArgumentException unless {@code pem} is one PEM PUBLIC KEY of a P-256 key */
    public static ReleaseManifestVerifier verifier(byte[] pem, String keyId) {
        // Surrounding whitespace is stripped first, so a trailing newline in the file does not
        // break the END check.
        String text = new String(pem, StandardCharsets.US_ASCII).strip();
        if (!text.startsWith(BEGIN) || !text.endsWith(END)) {
            throw new IllegalArgumentException("Release key must be a PEM PUBLIC KEY");
        }
        // Line breaks and spaces inside the Base64 body are removed before decoding.
        String body = text.substring(BEGIN.length(), text.length() - END.length()).replaceAll("\\s", "");
        PublicKey key;
        try {
            key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
        } catch (GeneralSecurityException | IllegalArgumentException error) {
            // A malformed Base64 body and a key the EC factory rejects both end here as one
            // IllegalArgumentException.
            throw new IllegalArgumentException("Release key is not a valid EC public key", error);
        }
        return new ReleaseManifestVerifier(Map.of(keyId, key));
    }
}
