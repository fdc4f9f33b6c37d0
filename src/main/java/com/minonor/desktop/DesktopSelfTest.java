/*
 * Runs a headless check that the packaged runtime holds what the desktop app needs. It checks the
 * FXML and CSS resources, a protocol codec round trip, construction of client-core types, the
 * SunEC provider with EC key generation and, on Windows only, a DPAPI token-store round trip. It
 * also checks that release trust material loads. Steps run in order, and the first
 * ProtocolException or RuntimeException stops the run. run prints pass or fail and returns 0 or 1,
 * and MinoNorLauncher uses a nonzero result as the process exit code.
 */
package com.minonor.desktop;

import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.UnsupportedPeerTransport;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.ProtocolException;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Exercises the packaged runtime's dependencies and resources headlessly. */
public final class DesktopSelfTest {
    private DesktopSelfTest() {
    }

    public static int run() {
        try {
            if (DesktopSelfTest.class.getResource("/com/minonor/desktop/minonor.fxml") == null
                    || DesktopSelfTest.class.getResource("/com/minonor/desktop/minonor.css") == null) {
                throw new IllegalStateException("desktop resources are missing");
            }
            ProtocolCodec codec = new ProtocolCodec();
            // Writes a sample request to the wire form and reads it back, so a codec or DTO
            // mapping failure in either direction fails the test.
            codec.read(codec.write(new ApiDtos.CreateCampaignRequest(
                            "The Glass Meridian", "Original system-neutral expedition.",
                            "minonor.freeform", Map.of("tone", "luminous"))),
                    ApiDtos.CreateCampaignRequest.class);
            // These objects are built only to prove the classes load and their constructors run,
            // and the results are discarded.
            new ServerProfile(URI.create("http://127.0.0.1:8000"));
            new UnsupportedPeerTransport();
            if (Security.getProvider("SunEC") == null) {
                throw new IllegalStateException("SunEC provider is missing from the packaged runtime");
            }
            try {
                // getInstance failing gives a GeneralSecurityException, which is wrapped here; an
                // unsupported size from initialize is a runtime exception caught by the outer
                // handler.
                KeyPairGenerator.getInstance("EC").initialize(256);
            } catch (GeneralSecurityException error) {
                throw new IllegalStateException("EC TLS capability is unavailable", error);
            }
            verifyDpapiRoundTrip();
            // Incomplete, oversized or unreadable trust resources throw and fail the test, while
            // fully absent ones leave the Optional empty and the test still passes.
            DesktopReleaseUpdates.load().ifPresent(Objects::requireNonNull);
            System.out.println("MinoNor desktop self-test passed");
            return 0;
        } catch (ProtocolException | RuntimeException error) {
            System.err.println("MinoNor desktop self-test failed: " + error.getMessage());
            return 1;
        }
    }

    private static void verifyDpapiRoundTrip() {
        // The empty default keeps a missing os.name from causing a null dereference, and that case
        // simply skips the check.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            return;
        }
        Path directory = null;
        char[] secret = "minonor-packaged-dpapi-self-test-0123456789".toCharArray();
        try {
            directory = Files.createTempDirectory("minonor-dpapi-self-test-");
            // If SystemRoot is unset, Path.of receives null and throws, and the catch below
            // reports that as DPAPI being unavailable.
            Path powershell = Path.of(System.getenv("SystemRoot"),
                    "System32", "WindowsPowerShell", "v1.0", "powershell.exe");
            WindowsDpapiRefreshTokenStore store = new WindowsDpapiRefreshTokenStore(
                    directory.resolve("refresh-token.dpapi"), powershell);
            store.store(secret);
            // A store that loads nothing counts as a failed round trip through orElseThrow.
            char[] restored = store.load().orElseThrow();
            try {
                if (!Arrays.equals(secret, restored)) {
                    throw new IllegalStateException("Current-user DPAPI did not round-trip");
                }
            } finally {
                // The restored copy is zeroed even when the comparison throws.
                Arrays.fill(restored, '\0');
            }
            store.clear();
        } catch (Exception error) {
            throw new IllegalStateException("Current-user DPAPI capability is unavailable", error);
        } finally {
            Arrays.fill(secret, '\0');
            if (directory != null) {
                try {
                    // The file is deleted first because deleteIfExists cannot remove a non-empty
                    // directory.
                    Files.deleteIfExists(directory.resolve("refresh-token.dpapi"));
                    Files.deleteIfExists(directory);
                } catch (IOException ignored) {
                    // Best-effort cleanup of the temporary directory.
                }
            }
        }
    }
}
