/*
 * Drives console sign-in and sign-out through the servlet session. Form and SSO sign-ins both end
 * in signIn, which discards any earlier session before writing the principal under fc.principal,
 * the attribute that isSignedIn and logout later read. The SSO path needs two requests in order:
 * startSso creates a short-lived session marked with PRE_AUTH_ATTRIBUTE and hands it to the
 * provider. completeSso passes that session back only while the marker is still present, then
 * invalidates it whatever happens. Every redirect target taken from the request goes through
 * safeTarget, and each outcome is recorded through the ConsoleSecurity audit.
 */
package org.lanvaren.console.web.controllers;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.lanvaren.console.auth.ConsoleAuditEvent;
import org.lanvaren.console.auth.ConsoleAuditor;
import org.lanvaren.console.auth.ConsoleIdentityProvider;
import org.lanvaren.console.auth.ConsolePermit;
import org.lanvaren.console.auth.ConsolePrincipal;
import org.lanvaren.console.auth.ConsoleSecurity;
import org.lanvaren.console.auth.ConsoleSignInThrottledException;
import org.lanvaren.console.auth.ConsoleSsoProvider;
import org.lanvaren.console.service.LanvarenService;
import org.lanvaren.console.web.ConsoleAuthFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.server.ResponseStatusException;

/**
 * The authentication MVC surface.
 *
 * <ul>
 *   <li>{@code GET /login} — the landing page with every sign-in method on offer (a form, an SSO
 *       provider, or both). A signed-in visitor goes straight to {@code /}.</li>
 *   <li>{@code POST /login} — the form sign-in, audited ({@code login.failure} on a bad
 *       credential, {@code login.success} on a good one).</li>
 *   <li>{@code GET /login/sso} — start the federated sign-in; {@code GET /login/sso/callback} —
 *       finish it ({@code login.success} / {@code login.failure} with {@code channel=sso}).</li>
 *   <li>{@code POST /logout} — <em>anonymous</em>; invalidates the session, and writes a
 *       {@code logout} record when a principal was signed in.</li>
 * </ul>
 */
@Controller
public class LoginController {

//Fields////////////////////////////////////////////////////////////////////////////////////////////

  private static final Logger logger = LoggerFactory.getLogger(LoginController.class);

  /** The one form-login error message — never reveals which half of the credential was wrong. */
  static final String WRONG_CREDENTIAL = "Wrong user or password";

  /** The fallback post-sign-in target when the requested one is not safe. */
  static final String DEFAULT_TARGET = "/";

  /** How long an interrupted federated sign-in may stay half-open, in seconds. */
  static final int PRE_AUTH_SECONDS = 120;

  /** The marker a pre-auth session carries; it never carries a principal. */
  static final String PRE_AUTH_ATTRIBUTE = "fc.sso.pre-auth";

//Bean Fields///////////////////////////////////////////////////////////////////////////////////////

  @Autowired
  private ConsoleSecurity security;

//Setters///////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Builds the security facade through {@link ConsoleSecurity#defaults} for a controller created
   * outside a Spring context.
   *
   * @param lanvarenService the console service
   */
  void setLanvarenService(LanvarenService lanvarenService) {
    // Replaces any facade set before, so whichever of this and setConsoleSecurity runs last
    // decides which security is used.
    this.security = ConsoleSecurity.defaults(lanvarenService);
  }

  /**
   * @param security inject
   */
  void setConsoleSecurity(ConsoleSecurity security) {
    this.security = security;
  }


//Public////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * The landing page — or a bounce to {@code /} when enforcement is off or the visitor already
   * signed in.
   *
   * @param request the request
   * @param model view model
   * @return template name ({@code login}) or the redirect to the console
   */
  @ConsolePermit("anonymous")
  @RequestMapping(value = "/login", method = RequestMethod.GET)
  public String loginForm(HttpServletRequest request, ModelMap model) {
    // With enforcement off there is nothing to sign in to, and a session that already holds a
    // principal needs no second sign-in, so both cases bounce to the console root.
    if (!security.authRequired() || isSignedIn(request)) {
      return "redirect:/";
    }
    // The target is sanitised before it reaches the model, so the template is never handed a raw
    // request value.
    model.put("next", safeTarget(request.getParameter("next")));
    putSignInOptions(model);
    return "login";
  }

  /**
   * The form sign-in. A bad credential re-renders the login page with a generic error; a good one
   * mints a fresh session and redirects to the sanitised target. Audited either way.
   *
   * @param request the request
   * @param response the response — status and {@code Retry-After} are set when a sign-in is
   *                 throttled
   * @param model view model
   * @return redirect to the target, or the login template on refusal
   */
  @ConsolePermit("anonymous")
  @RequestMapping(value = "/login", method = RequestMethod.POST)
  public String login(HttpServletRequest request, HttpServletResponse response, ModelMap model) {
    if (!security.authRequired()) {
      return "redirect:/";
    }
    String user = request.getParameter("user");
    String password = request.getParameter("password");
    String target = safeTarget(request.getParameter("next"));
    // The visitor only ever sees error, while reason goes to the audit record alone; both start as
    // the plain refusal and error changes only when the sign-in is throttled.
    String error = WRONG_CREDENTIAL;
    String reason = security.identityProvider().formLogin() ? "wrong user or password" : "form sign-in is off";
    Optional<ConsolePrincipal> principal;
    try {
      // When form sign-in is off the provider is never asked, so no credential is checked and the
      // request falls through to the refusal below with reason form sign-in is off.
      principal = security.identityProvider().formLogin()
        ? security.identityProvider().authenticate(user, password,
            ConsoleIdentityProvider.Channel.FORM)
        : Optional.empty();
    } catch (ConsoleSignInThrottledException throttled) {
      // Throttled sign-in: re-render the login page with 429 and Retry-After.
      principal = Optional.empty();
      // A throttled attempt shows the exception's own message instead of the generic one, and
      // Retry-After carries its wait in whole seconds, e.g. a wait of 30 becomes the header value
      // 30.
      error = throttled.getMessage();
      reason = "throttled";
      response.setStatus(429);
      response.setHeader("Retry-After", Long.toString(throttled.retryAfterSeconds()));
    }
    if (principal.isEmpty()) {
      security.audit(ConsoleAuditEvent.about(request, "login.failure").channel(ConsoleAuditEvent.CHANNEL_FORM)
          .detail("user", user).detail("reason", reason).outcome(ConsoleAuditor.REFUSED));
      model.put("error", error);
      // Echoes the submitted user name so the form can be refilled; a missing parameter becomes an
      // empty string, and the password is never put back.
      model.put("submittedUser", null == user ? "" : user);
      model.put("next", target);
      putSignInOptions(model);
      return "login";
    }
    signIn(request, principal.get());
    security.audit(ConsoleAuditEvent.about(request, "login.success").principal(principal.get())
        .channel(ConsoleAuditEvent.CHANNEL_FORM).outcome(ConsoleAuditor.OK));
    // target went through safeTarget, so this redirect can only land on a relative path inside the
    // console, never on another host.
    return "redirect:" + target;
  }

  /**
   * Start the federated sign-in: mark the session pre-auth, ask the provider where to send the
   * visitor. Not-found when no SSO provider contributes.
   *
   * @param request the request
   * @param model view model (the provider-error re-render)
   * @return redirect to the identity provider, or the login template when it refuses
   */
  @ConsolePermit("anonymous")
  @RequestMapping(value = "/login/sso", method = RequestMethod.GET)
  public String startSso(HttpServletRequest request, ModelMap model) {
    // The provider check comes first, so without an SSO provider this path answers 404 even when
    // enforcement is off.
    ConsoleSsoProvider sso = security.sso()
        .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
    if (!security.authRequired() || isSignedIn(request)) {
      return "redirect:/";
    }
    // Drop any stale session first, then create a clean, short-lived pre-auth session.
    HttpSession existing = request.getSession(false);
    // Any earlier session is dropped so the pre-auth marker lands in a new session that carries no
    // state from before.
    if (null != existing) {
      existing.invalidate();
    }
    HttpSession preAuth = request.getSession(true);
    // The pre-auth session expires after PRE_AUTH_SECONDS of inactivity, so a sign-in abandoned at
    // the identity provider leaves nothing behind after two minutes.
    preAuth.setMaxInactiveInterval(PRE_AUTH_SECONDS);
    preAuth.setAttribute(PRE_AUTH_ATTRIBUTE, Boolean.TRUE);
    String next = safeTarget(request.getParameter("next"));
    URI identityProvider;
    try {
      identityProvider = sso.begin(request, preAuth, next);
    } catch (ConsoleSsoProvider.ConsoleSsoException cannot) {
      // The provider could not start: re-render the login page with the error.
      logger.warn("SSO sign-in could not start: {}", cannot.getMessage());
      security.audit(ConsoleAuditEvent.about(request, "login.failure").channel(ConsoleAuditEvent.CHANNEL_SSO)
          .detail("reason", cannot.getMessage()).outcome(ConsoleAuditor.FAILED));
      // A start that failed must not leave a marked session that completeSso would accept, so it
      // is discarded before the page is re-rendered.
      invalidate(preAuth);
      model.put("error", cannot.getMessage());
      model.put("next", next);
      putSignInOptions(model);
      return "login";
    }
    // The one redirect here not built by safeTarget: the absolute URI comes from the provider, not
    // from the request.
    return "redirect:" + identityProvider.toString();
  }

  /**
   * Finish the federated sign-in: let the provider verify the callback, mint a fresh session,
   * redirect to the post-sign-in target. The pre-auth session dies on every exit from this
   * handler, success or refusal.
   *
   * @param request the request
   * @param model view model (the refusal re-renders)
   * @return redirect to the target, or the login template on a verification failure
   */
  @ConsolePermit("anonymous")
  @RequestMapping(value = "/login/sso/callback", method = RequestMethod.GET)
  public String completeSso(HttpServletRequest request, ModelMap model) {
    ConsoleSsoProvider sso = security.sso()
        .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
    HttpSession session = request.getSession(false);
    // Only a session still carrying the marker set by startSso reaches the provider; a missing,
    // expired or unmarked session, or one invalidated meanwhile (attribute reads it as absent), is
    // passed as null.
    HttpSession preAuth = null != session && Boolean.TRUE.equals(attribute(session, PRE_AUTH_ATTRIBUTE))
        ? session
        : null;
    ConsoleSsoProvider.Outcome outcome;
    try {
      outcome = sso.complete(request, preAuth);
    } catch (ConsoleSsoProvider.ConsoleSsoException refused) {
      logger.warn("SSO sign-in refused: {}", refused.getMessage());
      security.audit(ConsoleAuditEvent.of(request, "login.failure").channel(ConsoleAuditEvent.CHANNEL_SSO)
          .detail("reason", refused.getMessage()).outcome(ConsoleAuditor.REFUSED));
      model.put("error", refused.getMessage());
      // No Outcome exists after a refusal, so there is no next to keep and the re-rendered form
      // uses the default root.
      model.put("next", DEFAULT_TARGET);
      putSignInOptions(model);
      return "login";
    } finally {
      // Runs on refusal and success alike, so each pre-auth session serves at most one callback;
      // on success it dies here before signIn mints the new session.
      invalidate(preAuth);
    }
    // signIn drops any lingering session first, then mints the authenticated one.
    signIn(request, outcome.principal());
    security.audit(ConsoleAuditEvent.of(request, "login.success").principal(outcome.principal())
        .channel(ConsoleAuditEvent.CHANNEL_SSO).outcome(ConsoleAuditor.OK));
    // The target round-trips through the provider, so it passes safeTarget again; anything that is
    // not an in-app path becomes /.
    return "redirect:" + safeTarget(outcome.next());
  }

  /**
   * Sign out: invalidate the session and write a {@code logout} record when a principal was
   * signed in.
   *
   * @param request the request
   * @return redirect to the login page
   */
  @ConsolePermit("anonymous")
  @RequestMapping(value = "/logout", method = RequestMethod.POST)
  public String logout(HttpServletRequest request) {
    HttpSession session = request.getSession(false);
    // The logout record is written only when the session held a principal; an anonymous or
    // already-invalidated session is still invalidated and redirected without a record.
    if (null != session && attribute(session, ConsolePrincipal.SESSION_ATTRIBUTE) instanceof ConsolePrincipal who) {
      security.audit(ConsoleAuditEvent.about(request, "logout").principal(who)
          .channel(ConsoleAuditEvent.CHANNEL_SESSION).outcome(ConsoleAuditor.OK));
    }
    invalidate(session);
    return "redirect:/login";
  }

//Implementation////////////////////////////////////////////////////////////////////////////////////

  private void putSignInOptions(ModelMap model) {
    // The landing page and every refusal path call this, so every login render offers the same
    // sign-in choices; ssoLabel is set only when a provider is present.
    model.put("formLogin", security.identityProvider().formLogin());
    security.sso().ifPresent(sso -> model.put("ssoLabel", sso.label()));
  }

  private boolean isSignedIn(HttpServletRequest request) {
    HttpSession session = request.getSession(false);
    return null != session && attribute(session, ConsolePrincipal.SESSION_ATTRIBUTE) instanceof ConsolePrincipal;
  }

  /**
   * Mint a fresh authenticated session: an inherited session is invalidated <em>first</em>, and
   * only then are the principal's attributes written.
   */
  private void signIn(HttpServletRequest request, ConsolePrincipal principal) {
    // Invalidating first means the principal is never written into a session that existed before
    // sign-in, so a session id known beforehand gains no access; invalidate tolerates a session
    // completeSso already killed.
    invalidate(request.getSession(false));
    HttpSession session = request.getSession();
    session.setAttribute(ConsolePrincipal.SESSION_ATTRIBUTE, principal);
    session.setAttribute(ConsoleAuthFilter.SESSION_USER_ATTRIBUTE, principal.name());
  }

  /**
   * Read a session attribute, tolerating an already-invalidated session: it reads as "no
   * attribute" instead of throwing.
   */
  private static Object attribute(HttpSession session, String name) {
    try {
      return session.getAttribute(name);
    } catch (IllegalStateException invalidated) {
      return null;
    }
  }

  /**
   * Idempotent session invalidation: a null or already-invalidated session is ignored quietly.
   */
  private static void invalidate(HttpSession session) {
    if (null == session) {
      return;
    }
    try {
      session.invalidate();
    } catch (IllegalStateException alreadyDead) {
      // Already invalidated — the session is in the state we wanted.
    }
  }

  /**
   * Sanitise the post-sign-in target: only an <em>in-app relative path</em> survives — a
   * single leading {@code /} (not {@code //} or {@code /\}, which browsers read as an authority),
   * no control characters, no braces, no backslash, no host, and never the {@code /login} page
   * itself. Anything else — an absolute http(s) URL, {@code javascript:}, {@code //host},
   * {@code /login?next=…} — collapses to {@code /}.
   *
   * @param next the raw {@code next} request parameter, may be null
   * @return a safe relative target, or {@code /}
   */
  static String safeTarget(String next) {
    if (null == next || next.isEmpty() || '/' != next.charAt(0)) {
      return DEFAULT_TARGET;
    }
    // Rejects authority-style and login-page prefixes; the prefix test also catches /loginx and
    // /login?next=/x, so a sign-in never redirects back to the form.
    if (next.startsWith("//") || next.startsWith("/\\") || next.startsWith("/login")) {
      return DEFAULT_TARGET;
    }
    // Scans every character, so a tab or newline anywhere in the path, not just at the front,
    // rejects the whole target.
    for (int i = 0; i < next.length(); i++) {
      char c = next.charAt(i);
      // no control characters, no '{' / '}', no backslash
      if (c < 0x20 || '{' == c || '}' == c || '\\' == c) {
        return DEFAULT_TARGET;
      }
    }
    // Catches what the character scan cannot: /a b passes the scan, since a space is 0x20, but
    // fails to parse here and becomes /; a parsed path with a host or authority is rejected as
    // well.
    try {
      URI uri = new URI(next);
      if (uri.isAbsolute() || null != uri.getHost() || null != uri.getAuthority()) {
        return DEFAULT_TARGET;
      }
    } catch (URISyntaxException notAUri) {
      return DEFAULT_TARGET;
    }
    // A path that passes every check is returned unchanged, query and fragment included, e.g.
    // /plugins?edge=1 stays as it is.
    return next;
  }
}
