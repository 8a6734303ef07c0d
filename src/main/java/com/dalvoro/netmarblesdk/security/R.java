package com.dalvoro.netmarblesdk.security;

/**
 * @exclude
 */
public final class R {
	private R() {}
}
