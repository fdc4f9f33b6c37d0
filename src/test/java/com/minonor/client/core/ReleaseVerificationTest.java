/*
 * Signs release manifests with a freshly generated EC key, pinned in the verifier under kid
 * release-2026, and checks what verify and ReleaseUpdatePolicy accept. The jws helper builds
 * tokens with an empty payload segment and a raw 64-byte r and s signature. Each refusal case
 * changes one thing: the signed bytes, their canonical form, the s value or the kid.
 */
package com.minonor.client.core;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReleaseVerificationTest {
    /**
     * N is used only to fold s: values above N/2 are replaced by N minus s, and the high-s case
     * flips that back.
     */
    private static final BigInteger N = new BigInteger(
            "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);
    private static final String HEADER =
            "{\"alg\":\"ES256\",\"kid\":\"release-2026\",\"typ\":\"minonor-release+jws\"}";

    private KeyPair keys;
    private ReleaseManifestVerifier verifier;
    private byte[] manifestBytes;

    @BeforeEach
    void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keys = generator.generateKeyPair();
        // Wraps the DER public key in PEM text with 64-character lines for ReleaseKeyLoader.
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
        verifier = ReleaseKeyLoader.verifier(pem.getBytes(StandardCharsets.US_ASCII), "release-2026");
        manifestBytes = verifier.canonicalBytes(new ReleaseManifest("1.2.0",
                new ReleaseManifest.Compatibility("v1", 26), URI.create("https://example.invalid/minonor-1.2.0.apk")));
    }

    @Test
    void correctlySignedManifestVerifiesAndIsOfferedOnlyWhenNewer() throws Exception {
        ReleaseManifestVerifier.VerifiedRelease verified = verifier.verify(manifestBytes, jws(HEADER, manifestBytes, false));

        assertEquals("1.2.0", verified.manifest().version());
        // Version 1.2.0 is offered over an installed 1.1.9 but not over 1.2.0 itself.
        assertTrue(ReleaseUpdatePolicy.offer(verified, "1.1.9", "v1", 30).isPresent());
        assertTrue(ReleaseUpdatePolicy.offer(verified, "1.2.0", "v1", 30).isEmpty());
    }

    @Test
    void tamperedNonCanonicalHighSAndUnpinnedSignaturesAreRefused() throws Exception {
        String signed = jws(HEADER, manifestBytes, false);
        byte[] tampered = new String(manifestBytes, StandardCharsets.UTF_8)
                .replace("\"version\":\"1.2.0\"", "\"version\":\"9.2.0\"").getBytes(StandardCharsets.UTF_8);
        // Swapping 1.2.0 for 9.2.0 changes exactly one byte and keeps the length, and the old
        // signature must no longer verify.
        assertEquals(1, mismatches(manifestBytes, tampered));
        assertThrows(IllegalArgumentException.class, () -> verifier.verify(tampered, signed));

        byte[] spaced = new String(manifestBytes, StandardCharsets.UTF_8)
                .replaceFirst("\\{", "{ ").getBytes(StandardCharsets.UTF_8);
        // One added space keeps the JSON meaning but breaks canonical form, and refusal is
        // expected even though spacedJws signs those exact bytes.
        String spacedJws = jws(HEADER, spaced, false);
        assertThrows(IllegalArgumentException.class, () -> verifier.verify(spaced, spacedJws));

        // The same signature with s replaced by N minus s, which verify must refuse.
        String highS = jws(HEADER, manifestBytes, true);
        assertThrows(IllegalArgumentException.class, () -> verifier.verify(manifestBytes, highS));

        // Signed by the pinned key itself, so only the kid lookup can refuse it.
        String unpinned = jws(HEADER.replace("release-2026", "release-2025"), manifestBytes, false);
        assertThrows(IllegalArgumentException.class, () -> verifier.verify(manifestBytes, unpinned));
    }

    private String jws(String headerJson, byte[] payload, boolean highS) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString(headerJson.getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update((header + "." + b64.encodeToString(payload)).getBytes(StandardCharsets.US_ASCII));
        byte[] der = signer.sign();
        // Reads the DER sequence at fixed offsets: byte 3 holds r's length, r starts at byte 4,
        // and s's length sits just before sStart. Example: with a 32-byte r, sStart is 38 and s's
        // length is read from byte 37.
        int rLength = der[3];
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(der, 4, 4 + rLength));
        int sStart = 4 + rLength + 2;
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(der, sStart, sStart + der[sStart - 1]));
        // Normalizing to low s first means highS=false always yields s at most N/2, and highS=true
        // always yields s above it.
        if (s.compareTo(N.shiftRight(1)) > 0) s = N.subtract(s);
        if (highS) s = N.subtract(s);
        byte[] raw = new byte[64];
        copyFixed(r, raw, 0);
        copyFixed(s, raw, 32);
        return header + ".." + b64.encodeToString(raw);
    }

    private static void copyFixed(BigInteger value, byte[] target, int offset) {
        // Left-pads to 32 bytes. A 33-byte toByteArray result with a leading sign zero keeps its
        // last 32 bytes, and a 31-byte value lands one byte in, with a zero before it.
        byte[] bytes = value.toByteArray();
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, target, offset + 32 - length, length);
    }

    private static int mismatches(byte[] left, byte[] right) {
        assertEquals(left.length, right.length);
        int count = 0;
        for (int i = 0; i < left.length; i++) if (left[i] != right[i]) count++;
        return count;
    }
}
