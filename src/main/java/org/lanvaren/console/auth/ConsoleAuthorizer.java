/*
 * Answers the permission question for a principal and an optional target edge. The four-argument
 * form lets an implementation also weigh the request's EdgeScope, and by default it falls back to
 * the three-argument one.
 */
package org.lanvaren.console.auth;

/**
 * Decides whether a {@link ConsolePrincipal} may exercise a named permission, optionally on a given edge.
 */
public interface ConsoleAuthorizer {

	/**
	 * May {@code who} exercise {@code permission} on the edge at {@code edgeURL} ({@code null} when the
	 * action targets no single edge).
	 */
	boolean permits(ConsolePrincipal who, String permission, String edgeURL);

	/**
	 * The same question with the scope the request was authorized against; the default ignores the scope.
	 */
	default boolean permits(final ConsolePrincipal who, final String permission, final String edgeURL, final EdgeScope scope) {
		return permits(who, permission, edgeURL);
	}
}
