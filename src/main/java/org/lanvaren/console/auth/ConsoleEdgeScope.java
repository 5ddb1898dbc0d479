/*
 * Maps a principal to the EdgeScope of edges it may see, optionally using the request. It also
 * offers an optional ScopeMenu and a flag for edge-list editing; only scopeFor(who) and everyEdge
 * must be implemented.
 */
package org.lanvaren.console.auth;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Tells the console which edges a {@link ConsolePrincipal} may see.
 */
public interface ConsoleEdgeScope {

	/**
	 * The edges this principal may see.
	 */
	EdgeScope scopeFor(ConsolePrincipal who);

	/**
	 * The same, with the request at hand; the default ignores the request.
	 */
	default EdgeScope scopeFor(final ConsolePrincipal who, final HttpServletRequest request) {
		return scopeFor(who);
	}

	/**
	 * The scope menu offered to the user, or {@code null} for none (the default).
	 */
	default ScopeMenu menu(final ConsolePrincipal who, final EdgeScope current, final HttpServletRequest request) {
		return null;
	}

	/**
	 * Every configured edge.
	 */
	EdgeScope everyEdge();

	/**
	 * Whether the console may edit the edge list; off by default.
	 */
	default boolean edgeEditing() {
		return false;
	}
}
