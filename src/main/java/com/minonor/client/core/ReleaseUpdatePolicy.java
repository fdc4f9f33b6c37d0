/*
 * Decides whether a verified release should be offered as an update. offer parses both the
 * installed and candidate version strings with the nested SemVer type. It returns an offer only
 * when the manifest's API version equals the supported one, the device SDK meets the manifest
 * minimum, and the candidate sorts strictly after the installed version. UpdateOffer's constructor
 * requires an https link, so a manifest link with another scheme makes offer throw rather than
 * return empty.
 */
package com.minonor.client.core;

import java.math.BigInteger;
import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Decides whether an already verified, compatible release is an unambiguously newer SemVer. */
public final class ReleaseUpdatePolicy {
    private ReleaseUpdatePolicy() {}

    /**
     * Returns an HTTPS update offer only when the API version, Android SDK, and
     * Semantic Version ordering all agree.
     */
    public static Optional<UpdateOffer> offer(
            ReleaseManifestVerifier.VerifiedRelease verified, String installedVersion, String supportedApiVersion, int androidSdk) {
        Objects.requireNonNull(verified, "verified");
        // A malformed installed or manifest version throws IllegalArgumentException instead of
        // giving an empty result.
        SemVer current = SemVer.parse(installedVersion);
        SemVer candidate = SemVer.parse(verified.manifest().version());
        ReleaseManifest.Compatibility compatibility = verified.manifest().compatibility();
        // Equal versions give no offer. With 1.4.0 installed, a 1.4.0 candidate compares as 0,
        // while 1.4.1 compares as positive. A device at SDK 26 gets nothing from a manifest
        // requiring 28.
        if (!compatibility.apiVersion().equals(supportedApiVersion)
            || androidSdk < compatibility.minimumAndroidSdk()
            || candidate.compareTo(current) <= 0) return Optional.empty();
        return Optional.of(new UpdateOffer(verified.manifest().version(), verified.manifest().apkUrl(), verified.keyId()));
    }

    /** Update information pointing at an HTTPS page. */
    public record UpdateOffer(String version, URI httpsPage, String verifiedKeyId) {
        public UpdateOffer {
            version = Objects.requireNonNull(version, "version");
            httpsPage = Objects.requireNonNull(httpsPage, "httpsPage");
            verifiedKeyId = Objects.requireNonNull(verifiedKeyId, "verifiedKeyId");
            if (!"https".equalsIgnoreCase(httpsPage.getScheme())) throw new IllegalArgumentException("Update offers must open HTTPS");
        }
    }

    private record SemVer(BigInteger major, BigInteger minor, BigInteger patch, String preRelease) implements Comparable<SemVer> {
        static SemVer parse(String value) {
            // Core numbers may not have leading zeros, and a "+build" suffix does not match, so
            // such strings are rejected.
            Matcher matcher = Pattern.compile("^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)"
                + "(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?$").matcher(Objects.requireNonNull(value, "version"));
            if (!matcher.matches()) throw new IllegalArgumentException("Invalid semantic version");
            String preRelease = matcher.group(4);
            if (preRelease != null) {
                for (String identifier : preRelease.split("\\.")) {
                    // Purely numeric pre-release identifiers may not have leading zeros, so
                    // 1.0.0-01 is rejected while 1.0.0-0a passes.
                    if (identifier.length() > 1 && identifier.charAt(0) == '0' && identifier.chars().allMatch(Character::isDigit)) {
                        throw new IllegalArgumentException("Invalid semantic version");
                    }
                }
            }
            // BigInteger keeps arbitrarily long version numbers from overflowing.
            return new SemVer(new BigInteger(matcher.group(1)), new BigInteger(matcher.group(2)), new BigInteger(matcher.group(3)), preRelease);
        }

        @Override public int compareTo(SemVer other) {
            int order = major.compareTo(other.major);
            if (order == 0) order = minor.compareTo(other.minor);
            if (order == 0) order = patch.compareTo(other.patch);
            if (order != 0) return order;
            if (Objects.equals(preRelease, other.preRelease)) return 0;
            if (preRelease == null) return 1; // A release sorts after a pre-release of the same core.
            if (other.preRelease == null) return -1;
            return comparePreRelease(preRelease, other.preRelease);
        }

        private static int comparePreRelease(String left, String right) {
            String[] leftParts = left.split("\\.");
            String[] rightParts = right.split("\\.");
            for (int i = 0; i < Math.min(leftParts.length, rightParts.length); i++) {
                // Numeric identifiers compare by value, so alpha.2 sorts before alpha.10. A
                // numeric identifier sorts before an alphanumeric one, and two alphanumeric ones
                // compare with String.compareTo.
                boolean leftNumeric = leftParts[i].matches("0|[1-9][0-9]*");
                boolean rightNumeric = rightParts[i].matches("0|[1-9][0-9]*");
                int order;
                if (leftNumeric && rightNumeric) order = new BigInteger(leftParts[i]).compareTo(new BigInteger(rightParts[i]));
                else if (leftNumeric != rightNumeric) order = leftNumeric ? -1 : 1;
                else order = leftParts[i].compareTo(rightParts[i]);
                if (order != 0) return order;
            }
            // When all shared identifiers are equal, the longer list sorts later, so 1.0.0-alpha
            // sorts before 1.0.0-alpha.1.
            return Integer.compare(leftParts.length, rightParts.length);
        }
    }
}
