package com.minonor.client.core;

import java.net.URI;
import java.util.Objects;

/**
 * A server trust boundary. HTTPS is always accepted. Cleartext is accepted only for loopback hosts
 * or a literal address inside an explicitly supplied private IPv4 CIDR.
 */
public record ServerProfile(URI baseUri, String allowedDevelopmentCidr) {
    /** HTTPS always permitted; HTTP permitted only for loopback hosts. */
    public ServerProfile(URI baseUri) {
        this(baseUri, null);
    }

    /**
     * Construct with an explicit trust policy. A non-null private IPv4 CIDR additionally permits HTTP
     * for literal hosts inside it.
     *
     * @throws IllegalArgumentException if the URI is not a valid origin permitted by this policy
     */
    public ServerProfile(URI baseUri, String allowedDevelopmentCidr) {
        // normalize runs before the checks so the host and scheme tested are those of the stored
        // URI.
        URI uri = Objects.requireNonNull(baseUri, "baseUri").normalize();
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // URI.getHost() keeps the brackets around IPv6 literals.
        boolean loopback = "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host) || "[::1]".equals(host);
        // The CIDR only widens the plain-HTTP case; HTTPS is accepted for any host regardless of
        // it.
        boolean cidrPermitted = allowedDevelopmentCidr != null && ipv4InCidr(host, allowedDevelopmentCidr);
        if (!"https".equalsIgnoreCase(scheme) && !((loopback || cidrPermitted) && "http".equalsIgnoreCase(scheme))) {
            throw new IllegalArgumentException("MinoNor servers require HTTPS unless cleartext development is explicitly CIDR-restricted");
        }
        String text = uri.toString();
        if (text.endsWith("/")) uri = URI.create(text.substring(0, text.length() - 1));
        this.baseUri = uri;
        this.allowedDevelopmentCidr = allowedDevelopmentCidr;
    }

    /** Creates a profile that permits cleartext for literal hosts inside the supplied private IPv4 CIDR. */
    public static ServerProfile debugCleartext(URI baseUri, String allowedCidr) {
        return new ServerProfile(baseUri, Objects.requireNonNull(allowedCidr, "allowedCidr"));
    }

    /** Builds an API-v1 resource URI; {@code path} must start with '/'. */
    public URI api(String path) {
        if (!path.startsWith("/")) throw new IllegalArgumentException("API path must be absolute");
        // A leading slash in the resolved string replaces any path on the base URI, so only scheme
        // and authority are kept.
        return baseUri.resolve("/api/v1" + path);
    }

    private static boolean ipv4InCidr(String literal, String cidr) {
        if (literal == null || !cidr.contains("/")) return false;
        // Only a dotted four-part literal qualifies; hostnames fail here or in parsing, and the
        // NumberFormatException is turned into false.
        String[] hostParts = literal.split("\\.", -1);
        String[] cidrParts = cidr.split("/", -1);
        if (hostParts.length != 4 || cidrParts.length != 2) return false;
        String[] networkParts = cidrParts[0].split("\\.", -1);
        if (networkParts.length != 4) return false;
        try {
            int prefix = Integer.parseInt(cidrParts[1]);
            if (!privateNetwork(networkParts, prefix)) return false;
            long address = ipv4(hostParts), network = ipv4(networkParts);
            long mask = prefix == 32 ? 0xffffffffL : (0xffffffffL << (32 - prefix)) & 0xffffffffL;
            return (network & mask) == network && (address & mask) == (network & mask);
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private static long ipv4(String[] octets) {
        long out = 0;
        for (String octet : octets) {
            int value = Integer.parseInt(octet);
            if (value < 0 || value > 255) throw new NumberFormatException("IPv4 octet out of range");
            out = (out << 8) | value;
        }
        return out;
    }

    private static boolean privateNetwork(String[] octets, int prefix) {
        int first = Integer.parseInt(octets[0]);
        int second = Integer.parseInt(octets[1]);
        // Only network bases inside 10/8, 172.16/12 or 192.168/16 with a prefix at least that
        // narrow are accepted, so a CIDR can never cover public space.
        return (first == 10 && prefix >= 8 && prefix <= 32)
            || (first == 172 && second >= 16 && second <= 31 && prefix >= 12 && prefix <= 32)
            || (first == 192 && second == 168 && prefix >= 16 && prefix <= 32);
    }
}
