/*
 * The contract an SSO plugin bean implements to run a two-step federated sign-in. begin() stores
 * what the callback needs in the session it is handed and returns the redirect target. complete()
 * reads the returned request together with that same session and yields an Outcome pairing the
 * signed-in principal with the page to return to. ConsoleSecurity only offers SSO when such a bean
 * exists, and an identity SPI is also installed whenever the config sets {@code sso}. A failed
 * completion is signalled with the nested exception type, not with a null outcome.
 */
package org.lanvaren.console.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.net.URI;

/**
 * The SSO federation a deployment may attach to the console's sign-in, provided as a bean by a
 * console plugin. Its presence decides whether SSO is <em>offered</em>.
 * <p>
 * The provider drives the flow between two console endpoints (begin and callback) and keeps
 * whatever it carries across the redirect in the HTTP session handed to it; the flow's outcome
 * is a resolved {@link ConsolePrincipal}.
 *
 * @see ConsoleIdentityProvider
 * @see ConsoleAuthorizer
 * @see ConsoleEdgeScope
 * @see ConsoleSecurity
 */
public interface ConsoleSsoProvider {

  /** The outcome of a completed federation callback. */
  record Outcome(ConsolePrincipal principal, String next) {
  }

  /**
   * Button label for the sign-in page.
   *
   * @return the label
   */
  String label();

  /**
   * Starts the flow.
   *
   * @param request the sign-in request
   * @param session the session for carrying the correlation to the callback
   * @param next    the page to come back to
   * @return the IdP-facing redirect target
   */
  URI begin(HttpServletRequest request, HttpSession session, String next);

  /**
   * Completes the flow: consumes the IdP's response and returns who came back, and where to
   * return them. A failed flow throws {@link ConsoleSsoException}.
   *
   * @param request  the callback request (the IdP's response parameters)
   * @param session  the session carried over from {@link #begin}
   * @return the resolved principal and the page to return to
   */
  Outcome complete(HttpServletRequest request, HttpSession session);

  /**
   * A definite SSO failure.
   */
  class ConsoleSsoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message why the flow failed
     */
    public ConsoleSsoException(String message) {
      // Unchecked, so it passes through complete() without a throws clause.
      super(message);
    }

    /**
     * Creates the exception with a cause.
     *
     * @param message why the flow failed
     * @param cause   the underlying failure
     */
    public ConsoleSsoException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
