package com.minonor.client.core;

/** The desktop client has no peer-to-peer transport; this marks its absence and does nothing. */
public final class UnsupportedPeerTransport {
}
