/*
 * Builds the release-manifest verifier from two classpath resources: a PEM public key and a key
 * id. Both are handed to ReleaseKeyLoader. load returns empty when both are absent. It throws
 * IllegalStateException when only one is present, when either is oversized or when reading fails.
 * loadRequired also turns the empty case into that exception.
 */
package com.minonor.desktop;

import com.minonor.client.core.ReleaseKeyLoader;
import com.minonor.client.core.ReleaseManifestVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/** Loads only computer-local signed-release trust material. */
public final class DesktopReleaseUpdates {
    /**
     * Leading slashes make both paths absolute, so they resolve from the classpath root and not
     * from this package.
     */
    private static final String KEY_RESOURCE = "/com/minonor/desktop/release/manifest-public-key.pem";
    private static final String ID_RESOURCE = "/com/minonor/desktop/release/manifest-key-id.txt";

    private DesktopReleaseUpdates() {
    }

    public static ReleaseManifestVerifier loadRequired() {
        return load().orElseThrow(() ->
                new IllegalStateException("Production release-manifest trust resources are missing"));
    }

    public static Optional<ReleaseManifestVerifier> load() {
        try (InputStream key = DesktopReleaseUpdates.class.getResourceAsStream(KEY_RESOURCE);
             InputStream id = DesktopReleaseUpdates.class.getResourceAsStream(ID_RESOURCE)) {
            // Both resources absent means the build carries no release trust, which is not treated
            // as an error here.
            if (key == null && id == null) {
                return Optional.empty();
            }
            if (key == null || id == null) {
                throw new IllegalStateException("Production release-manifest trust resources are incomplete");
            }
            // Read one byte past each limit to detect oversized resources.
            byte[] publicKey = key.readNBytes(4097);
            byte[] keyId = id.readNBytes(129);
            // A 4096-byte key reads as 4096 bytes and passes, while a 5000-byte key reads as 4097
            // and is refused.
            if (publicKey.length > 4096
                    || keyId.length > 128) {
                throw new IllegalStateException("Production release-manifest trust resource is oversized");
            }
            // Trimming keeps a trailing newline in the text resource out of the key id.
            return Optional.of(ReleaseKeyLoader.verifier(
                    publicKey,
                    new String(keyId, StandardCharsets.US_ASCII).trim()));
        } catch (IOException error) {
            throw new IllegalStateException("Production release-manifest trust resources could not be read", error);
        }
    }
}
