/*
 * Represents the caller as an immutable, serializable record of name, optional role and
 * attributes. A shared marker stands for nobody, so code can test isUnauthenticated instead of
 * handling null.
 */
package org.lanvaren.console.auth;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * Who an authenticated request speaks for.
 */
public record ConsolePrincipal(String name, String role, Map<String, String> attributes) implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The request attribute the principal is kept under. */
	public static final String REQUEST_ATTRIBUTE = "fc.principal";

	/** The session attribute the principal is kept under. */
	public static final String SESSION_ATTRIBUTE = "fc.principal";

	/** The marker for "nobody is logged in", so that is an object rather than a null. */
	private static final ConsolePrincipal UNAUTHENTICATED = new ConsolePrincipal("anonymous", null, Map.of());

	/**
	 * @param name       who - the account name
	 * @param role       the role, if any
	 * @param attributes provider-specific attributes
	 */
	public ConsolePrincipal {
		Objects.requireNonNull(name, "name");
		// Map.copyOf makes an immutable copy and throws NullPointerException on any null key or
		// value.
		attributes = null == attributes ? Map.of() : Map.copyOf(attributes);
	}

	public static ConsolePrincipal named(final String name) {
		return new ConsolePrincipal(name, null, Map.of());
	}

	/**
	 * The anonymous marker.
	 */
	public static ConsolePrincipal unauthenticated() {
		return UNAUTHENTICATED;
	}

	public boolean isUnauthenticated() {
		// The identity test is the fast path. equals also catches copies, such as one deserialized
		// from the session, and any principal named "anonymous" with no role and no attributes.
		return this == UNAUTHENTICATED || UNAUTHENTICATED.equals(this);
	}
}
