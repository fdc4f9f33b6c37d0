/*
 * Holds the signed fields of a release and allows none of them to be null; the Jackson property
 * order fixes the field sequence of the serialized JSON, so reordering or adding a property
 * changes the signed bytes.
 */
package com.minonor.client.core;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.net.URI;
import java.util.Objects;

/** A published release; the property order fixes the canonical JSON bytes that are signed. */
@JsonPropertyOrder({"version", "compatibility", "apkUrl"})
public record ReleaseManifest(String version, Compatibility compatibility, URI apkUrl) {
    public ReleaseManifest {
        Objects.requireNonNull(version, "version");
        Objects.requireNonNull(compatibility, "compatibility");
        Objects.requireNonNull(apkUrl, "apkUrl");
    }

    @JsonPropertyOrder({"apiVersion", "minimumAndroidSdk"})
    public record Compatibility(String apiVersion, int minimumAndroidSdk) {
        public Compatibility {
            Objects.requireNonNull(apiVersion, "apiVersion");
        }
    }
}
