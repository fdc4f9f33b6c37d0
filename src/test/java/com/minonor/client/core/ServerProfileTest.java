package com.minonor.client.core;

import org.junit.jupiter.api.Test;

import java.net.URI;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ServerProfileTest {
    @Test
    void cleartextNeedsLoopbackOrAPrivateCidr() {
        assertDoesNotThrow(() -> new ServerProfile(URI.create("https://8.8.8.8:8443")));
        assertDoesNotThrow(() -> new ServerProfile(URI.create("http://localhost:8080")));
        assertDoesNotThrow(() -> new ServerProfile(URI.create("http://127.0.0.1")));

        URI lan = URI.create("http://10.0.0.5:8080");
        assertThrows(IllegalArgumentException.class, () -> new ServerProfile(lan));
        assertDoesNotThrow(() -> ServerProfile.debugCleartext(lan, "10.0.0.0/8"));
        assertThrows(IllegalArgumentException.class,
                () -> ServerProfile.debugCleartext(URI.create("http://8.8.8.8"), "8.8.0.0/16"));
    }

    @Test
    void apiPathsHangOffTheVersionedRoot() {
        ServerProfile profile = new ServerProfile(URI.create("https://minonor.example.org/"));

        assertEquals(URI.create("https://minonor.example.org"), profile.baseUri());
        assertEquals(URI.create("https://minonor.example.org/api/v1/campaigns"), profile.api("/campaigns"));
    }
}
