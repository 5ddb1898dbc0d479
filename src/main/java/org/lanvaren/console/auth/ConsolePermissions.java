/*
 * Holds the permission names as string constants that ConsolePermit values and the interceptor
 * compare against. CORE lists the six core names and leaves out ANONYMOUS, which marks a handler
 * open to unauthenticated callers rather than naming a right.
 */
package org.lanvaren.console.auth;

import java.util.Set;

/**
 * The permission names this console's own controllers use.
 */
public final class ConsolePermissions {

	/**
	 * Read the dashboard.
	 */
	public static final String VIEW = "view";

	/**
	 * Read cache content - the stored response itself.
	 */
	public static final String CACHE_READ = "cache.read";

	/**
	 * Invalidate cache entries and patterns.
	 */
	public static final String CACHE_INVALIDATE = "cache.invalidate";

	/**
	 * Replicate cache entries between nodes.
	 */
	public static final String CACHE_REPLICATE = "cache.replicate";

	/**
	 * Mutate what configures the cache.
	 */
	public static final String CONFIG_WRITE = "config.write";

	/**
	 * Mutate the edge list.
	 */
	public static final String EDGES_WRITE = "edges.write";

	/**
	 * Marks an action open to unauthenticated callers.
	 */
	public static final String ANONYMOUS = "anonymous";

	/** The core permission names. */
	public static final Set<String> CORE = Set.of(VIEW, CACHE_READ, CACHE_INVALIDATE, CACHE_REPLICATE, CONFIG_WRITE, EDGES_WRITE);

	/**
	 * The private constructor keeps this constants holder from being instantiated.
	 */
	private ConsolePermissions() {
	}
}
