/*
 * Turns a username and password from the form or Basic channel into a principal, and re-validates
 * a principal restored from the session on later requests. Deciding what that principal may do is
 * left to ConsoleAuthorizer.
 */
package org.lanvaren.console.auth;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

/**
 * Yields a {@link ConsolePrincipal} from a presented credential. Whether that principal may do something
 * is {@link ConsoleAuthorizer}'s decision.
 */
public interface ConsoleIdentityProvider {

	/** The login channel: the HTML form or HTTP Basic. */
	enum Channel {
		FORM, BASIC
	}

	/**
	 * Resolves the principal for the presented credentials, empty when they are not accepted.
	 */
	Optional<ConsolePrincipal> authenticate(String username, String password, Channel channel);

	/**
	 * Re-checks a principal restored from the session: empty means it is no longer valid. The default
	 * accepts it unchanged.
	 */
	default Optional<ConsolePrincipal> resume(final ConsolePrincipal principal, final HttpServletRequest request) {
		// Optional.of throws NullPointerException on a null principal, so callers must pass one.
		return Optional.of(principal);
	}

	/**
	 * Whether the HTML sign-in form is offered; on by default.
	 */
	default boolean formLogin() {
		return true;
	}
}
