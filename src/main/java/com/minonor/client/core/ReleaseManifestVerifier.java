/*
 * Checks that a release manifest was signed by one of a fixed set of pinned P-256 keys, using a
 * compact JWS whose payload is carried separately. The constructor validates and copies the pinned
 * keys once. verify then decodes the protected header, round-trips it through the mapper and looks
 * up its key id. It round-trips the manifest the same way and range-checks the raw r and s values.
 * Finally it rebuilds the signing input from the header text and manifest bytes and converts the
 * signature to DER for the JDK verifier. Input counts as canonical only if writing the parsed
 * value with the one shared mapper reproduces the same bytes.
 */
package com.minonor.client.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.minonor.protocol.ProtocolCodec;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Verifies the detached ES256 JWS for an exact release-manifest byte sequence against pinned keys.
 */
public final class ReleaseManifestVerifier {
    public static final String TYPE = "minonor-release+jws";
    /**
     * Key ids are 1 to 64 characters from letters, digits, dot, underscore and hyphen. The same
     * pattern guards both the pinned map and the header.
     */
    private static final Pattern KEY_ID = Pattern.compile("^[A-Za-z0-9._-]{1,64}$");
    private static final BigInteger P256_ORDER = new BigInteger(
        "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);
    /**
     * Signatures whose s is above half the order are rejected, so each accepted signature has only
     * one (r, s) form.
     */
    private static final BigInteger P256_HALF_ORDER = P256_ORDER.shiftRight(1);

    /**
     * Canonical checks compare input against this mapper's own output, so any change to its
     * configuration changes which inputs are accepted.
     */
    private final ObjectMapper mapper = new ProtocolCodec().mapper().disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    private final Map<String, PublicKey> trustedKeys;

    /** Constructs a verifier with a non-empty set of pinned P-256 public keys. */
    public ReleaseManifestVerifier(Map<String, PublicKey> pinnedKeys) {
        Objects.requireNonNull(pinnedKeys, "trustedKeys");
        if (pinnedKeys.isEmpty()) throw new IllegalArgumentException("At least one pinned release key is required");
        Map<String, PublicKey> copy = new LinkedHashMap<>();
        pinnedKeys.forEach((kid, key) -> {
            if (kid == null || !KEY_ID.matcher(kid).matches()) throw new IllegalArgumentException("Invalid release key id");
            requireP256(key);
            copy.put(kid, key);
        });
        // Map.copyOf gives an immutable snapshot, so later changes to the caller's map do not
        // change which keys are trusted.
        trustedKeys = Map.copyOf(copy);
    }

    /**
     * Verifies the RFC 7515 compact detached form and strict manifest semantics.
     */
    public VerifiedRelease verify(byte[] manifestBytes, String detachedJws) {
        Objects.requireNonNull(manifestBytes, "manifestBytes");
        Objects.requireNonNull(detachedJws, "detachedJws");
        // Empty input and anything over 65,536 bytes are rejected before any parsing.
        if (manifestBytes.length == 0 || manifestBytes.length > 64 * 1024) throw invalid("Release manifest size is invalid", null);
        // The -1 limit keeps empty trailing parts, so "h..s" splits into three parts. The middle
        // part must be empty because the payload is detached.
        String[] parts = detachedJws.split("\\.", -1);
        if (parts.length != 3 || parts[0].isEmpty() || !parts[1].isEmpty() || parts[2].isEmpty()) {
            throw invalid("Release signature must be a compact detached JWS", null);
        }
        byte[] headerBytes = decodeCanonical(parts[0], "protected header");
        Header header = read(headerBytes, Header.class);
        // Comparing the re-serialized header with the decoded bytes rejects any encoding the
        // mapper would not produce itself, such as added whitespace or a different key order. A
        // wrong alg, kid or typ has already failed inside read.
        if (!Arrays.equals(headerBytes, write(header))) throw invalid("Release signature protected header is not canonical", null);
        PublicKey key = trustedKeys.get(header.kid());
        if (key == null) throw invalid("Release signature key id is not pinned", null);
        ReleaseManifest manifest = read(manifestBytes, ReleaseManifest.class);
        // The manifest gets the same round-trip check before the signature is examined, so a
        // non-canonical manifest fails even if its signature is valid.
        if (!Arrays.equals(manifestBytes, write(manifest))) throw invalid("Release manifest is not canonical exact UTF-8 JSON", null);

        byte[] signature = decodeCanonical(parts[2], "signature");
        // ES256 in JWS is the raw 32-byte r followed by the 32-byte s, not DER.
        if (signature.length != 64) throw invalid("ES256 signature must be 64 bytes", null);
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(signature, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
        // r must lie in 1..n-1 and s in 1..n/2, where n is P256_ORDER.
        if (r.signum() <= 0 || r.compareTo(P256_ORDER) >= 0 || s.signum() <= 0 || s.compareTo(P256_HALF_ORDER) > 0) {
            throw invalid("ES256 signature is out of range or not low-S", null);
        }
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(manifestBytes);
        // The signing input uses the header exactly as received. This matches the re-serialized
        // header only because of the canonical checks above.
        byte[] signingInput = (parts[0] + "." + payload).getBytes(StandardCharsets.US_ASCII);
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(signingInput);
            if (!verifier.verify(joseToDer(r, s))) throw invalid("Release signature verification failed", null);
        } catch (GeneralSecurityException ex) {
            // Provider and key failures surface as the same IllegalArgumentException type as every
            // other rejection.
            throw invalid("Release signature could not be verified", ex);
        }
        return new VerifiedRelease(manifest, header.kid());
    }

    /** Returns the exact UTF-8 bytes the publisher must have signed for a validated manifest. */
    public byte[] canonicalBytes(ReleaseManifest manifest) {
        // Uses the same mapper as verify, so these bytes pass verify's manifest round-trip check.
        return write(Objects.requireNonNull(manifest, "manifest"));
    }

    /** Cryptographically authenticated manifest identity. */
    public record VerifiedRelease(ReleaseManifest manifest, String keyId) {
        public VerifiedRelease {
            manifest = Objects.requireNonNull(manifest, "manifest");
            keyId = Objects.requireNonNull(keyId, "keyId");
        }
    }

    @JsonPropertyOrder({"alg", "kid", "typ"})
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    private record Header(String alg, String kid, String typ) {
        private Header {
            // This throws while Jackson builds the record, so read reports a bad header as invalid
            // JSON.
            if (!"ES256".equals(alg) || kid == null || !KEY_ID.matcher(kid).matches() || !TYPE.equals(typ)) {
                throw new IllegalArgumentException("invalid protected release header");
            }
        }
    }

    private <T> T read(byte[] bytes, Class<T> type) {
        try { return mapper.readValue(bytes, type); }
        catch (Exception ex) { throw invalid("Release JSON is invalid or not strict", ex); }
    }

    private byte[] write(Object value) {
        try { return mapper.writeValueAsBytes(value); }
        catch (Exception ex) { throw invalid("Release JSON could not be canonicalized", ex); }
    }

    private static byte[] decodeCanonical(String value, String name) {
        // Rejecting padding and then re-encoding the decoded bytes allows only one text form per
        // byte sequence. A string whose last character carries nonzero unused bits decodes, but it
        // re-encodes differently and is refused.
        if (value.indexOf('=') >= 0) throw invalid(name + " must not use Base64 padding", null);
        try {
            byte[] bytes = Base64.getUrlDecoder().decode(value);
            if (!Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).equals(value)) {
                throw invalid(name + " is not canonical Base64url", null);
            }
            return bytes;
        } catch (IllegalArgumentException ex) { throw invalid(name + " is not valid Base64url", ex); }
    }

    private static void requireP256(PublicKey key) {
        // A key passes only if it is an EC key whose curve order equals P256_ORDER and whose field
        // size is 256 bits.
        if (!(Objects.requireNonNull(key, "key") instanceof ECPublicKey ec)
            || ec.getParams() == null || !P256_ORDER.equals(ec.getParams().getOrder())
            || ec.getParams().getCurve().getField().getFieldSize() != 256) {
            throw new IllegalArgumentException("Pinned release keys must be P-256 EC public keys");
        }
    }

    private static byte[] joseToDer(BigInteger r, BigInteger s) {
        byte[] br = unsignedDerInteger(r), bs = unsignedDerInteger(s);
        byte[] out = new byte[2 + 2 + br.length + 2 + bs.length];
        int i = 0;
        // Single-byte short-form lengths suffice here. Each INTEGER is at most 33 bytes, so the
        // sequence content is at most 2+33+2+33 = 70 bytes.
        out[i++] = 0x30; out[i++] = (byte) (out.length - 2);
        out[i++] = 0x02; out[i++] = (byte) br.length; System.arraycopy(br, 0, out, i, br.length); i += br.length;
        out[i++] = 0x02; out[i++] = (byte) bs.length; System.arraycopy(bs, 0, out, i, bs.length);
        return out;
    }

    private static byte[] unsignedDerInteger(BigInteger value) {
        // toByteArray returns minimal two's-complement bytes and adds a leading zero when the top
        // bit is set, keeping the DER INTEGER positive. For example, an r starting with byte 0x80
        // becomes 33 bytes.
        byte[] b = value.toByteArray();
        return b.length > 1 && b[0] == 0 && (b[1] & 0x80) == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private static IllegalArgumentException invalid(String message, Throwable cause) {
        return cause == null ? new IllegalArgumentException(message) : new IllegalArgumentException(message, cause);
    }
}
