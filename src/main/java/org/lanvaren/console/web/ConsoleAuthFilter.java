/*
 * Guards every console request. When authentication is off, each request is marked with an
 * unauthenticated principal and passed on. Otherwise the fixed login, SSO and asset paths pass
 * untouched, and every other request needs a principal. That principal comes first from the
 * session, re-checked by the identity provider, and then from an HTTP Basic header. The principal
 * and its channel are set as request attributes for the rest of the chain. A throttled Basic
 * sign-in gets 429. A request with no principal is redirected to login if it is a browser, or
 * challenged with 401 otherwise. init, or one of the setters, must run before doFilter.
 */
package org.lanvaren.console.web;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.lanvaren.console.auth.ConsoleAuditEvent;
import org.lanvaren.console.auth.ConsoleAuditor;
import org.lanvaren.console.auth.ConsoleIdentityProvider;
import org.lanvaren.console.auth.ConsolePrincipal;
import org.lanvaren.console.auth.ConsoleSecurity;
import org.lanvaren.console.auth.ConsoleSignInThrottledException;
import org.lanvaren.console.service.LanvarenService;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Gate for the console: everything but the login page and its assets needs a
 * principal.
 *
 * <ul>
 * <li>the <b>UI</b> signs in through {@code /login} and keeps a session;</li>
 * <li>other callers authenticate per request with HTTP Basic.</li>
 * </ul>
 *
 * <p>Credentials are verified by the {@link ConsoleIdentityProvider}. This filter
 * sets {@code fc.principal} on the request and audits failed Basic sign-ins, all
 * through {@link ConsoleSecurity}.
 */
public class ConsoleAuthFilter implements Filter {

    /**
     * Realm named in the WWW-Authenticate challenge sent with a 401.
     */
    static final String REALM = "Lanvaren Console";

    public static final String SESSION_USER_ATTRIBUTE = "fc.user";

    public static final String LOGIN_PATH = "/login";

    /** Starts a browser sign-in at the identity provider. */
    public static final String SSO_PATH = "/login/sso";

    /** Where the identity provider sends the browser back. */
    public static final String SSO_CALLBACK_PATH = "/login/sso/callback";

    /** Request paths requiring no authentication: the login page, its assets, and the SSO paths. */
    private static final Set<String> ANONYMOUS_PATHS = Set.of(
            LOGIN_PATH,
            SSO_PATH,
            SSO_CALLBACK_PATH,
            "/static/css/fc-login.css",
            "/static/images/lanvaren-logo.png",
            "/static/images/favicon.ico");

    /**
     * Set in init or by the package-private setters; doFilter dereferences it without a null
     * check.
     */
    private ConsoleSecurity security;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // getRequiredWebApplicationContext throws IllegalStateException when no Spring root
        // context is registered, so the filter then fails to initialise.
        WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(filterConfig.getServletContext());
        setConsoleSecurity(context.getBean(ConsoleSecurity.class));
    }

    void setLanvarenService(LanvarenService lanvarenService) {
        // Builds default ConsoleSecurity from a LanvarenService instead of looking a bean up in
        // Spring.
        setConsoleSecurity(ConsoleSecurity.defaults(lanvarenService));
    }

    void setConsoleSecurity(ConsoleSecurity security) {
        this.security = security;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        // No authentication configured: an unauthenticated principal, and on through.
        if (!security.authRequired()) {
            request.setAttribute(ConsolePrincipal.REQUEST_ATTRIBUTE, ConsolePrincipal.unauthenticated());
            chain.doFilter(req, res);
            return;
        }
        // Only reached with authentication on, so anonymous paths pass without any fc.principal
        // attribute being set.
        if (isAnonymous(requestPath(request))) {
            chain.doFilter(req, res);
            return;
        }

        // Session first: with a valid session principal the Authorization header is never read,
        // and the channel stays "session".
        ConsolePrincipal allowed = sessionPrincipal(request);
        String channel = ConsoleAuditEvent.CHANNEL_SESSION;
        if (null == allowed) {
            channel = ConsoleAuditEvent.CHANNEL_BASIC;
            // basicCredentials returns null for a missing or malformed header; basicPrincipal then
            // returns null without consulting the identity provider.
            String[] credentials = ConsoleAuthenticator.basicCredentials(request.getHeader("Authorization"));
            try {
                allowed = basicPrincipal(credentials);
            } catch (ConsoleSignInThrottledException e) {
                // Throttling is audited as a failed Basic sign-in with status 429, and the
                // response is finished here, so the request reaches neither the chain nor refuse.
                auditBasicFailure(request, credentials, "throttled", 429);
                HttpServletResponse refused = (HttpServletResponse) res;
                // The wait is given in whole seconds; for example, retryAfterSeconds() of 30 sends
                // "Retry-After: 30".
                refused.setHeader("Retry-After", Long.toString(e.retryAfterSeconds()));
                refused.sendError(429, e.getMessage());
                return;
            }
            // Only a decodable header with wrong credentials is audited here; an absent header is
            // not audited and falls through to refuse.
            if (null == allowed) {
                auditBasicFailure(request, credentials, "wrong user or password", HttpServletResponse.SC_UNAUTHORIZED);
            }
        }
        if (null != allowed) {
            request.setAttribute(ConsolePrincipal.REQUEST_ATTRIBUTE, allowed);
            request.setAttribute(ConsoleAuditEvent.CHANNEL_ATTRIBUTE, channel);
            chain.doFilter(req, res);
            return;
        }

        // Reached when neither the session nor a Basic header yielded a principal.
        refuse(request, (HttpServletResponse) res);
    }

    /** The principal from the session, or null. One the identity provider no longer
     * resumes is dropped, the session invalidated and the end audited. */
    private ConsolePrincipal sessionPrincipal(HttpServletRequest request) {
        // getSession(false), so an unauthenticated request never creates a session.
        HttpSession session = request.getSession(false);
        if (null == session) {
            return null;
        }
        Object attribute;
        try {
            // getAttribute throws IllegalStateException on an invalidated session; that is treated
            // as having no session principal.
            attribute = session.getAttribute(ConsolePrincipal.SESSION_ATTRIBUTE);
        } catch (IllegalStateException e) {
            return null;
        }
        // A missing attribute, or any value that is not a ConsolePrincipal, counts as not signed
        // in.
        if (attribute instanceof ConsolePrincipal stored) {
            Optional<ConsolePrincipal> resumed = security.identityProvider()
                    .resume(stored, request);
            if (resumed.isEmpty()) {
                security.audit(ConsoleAuditEvent.of(request, "session.ended")
                        .principal(stored).channel(ConsoleAuditEvent.CHANNEL_SESSION));
                try {
                    session.invalidate();
                } catch (IllegalStateException ignored) {
                    // Already invalidated elsewhere.
                }
                return null;
            }
            // The identity provider may return an updated principal - keep the session copy current.
            if (!stored.equals(resumed.get())) {
                session.setAttribute(ConsolePrincipal.SESSION_ATTRIBUTE, resumed.get());
            }
            return resumed.get();
        }
        return null;
    }

    private ConsolePrincipal basicPrincipal(String[] credentials) {
        // Without a decodable header there is nothing to verify, so the identity provider is not
        // called.
        if (null == credentials) {
            return null;
        }
        // Index 0 is the user and index 1 the password, as split by
        // ConsoleAuthenticator.basicCredentials; an empty Optional means refused.
        return security.identityProvider()
                .authenticate(credentials[0], credentials[1],
                        ConsoleIdentityProvider.Channel.BASIC)
                .orElse(null);
    }

    private void auditBasicFailure(HttpServletRequest request, String[] credentials, String reason, int status) {
        // With no credentials there is no user to record, so such requests leave no failure event.
        if (null == credentials) {
            return;
        }
        security.audit(ConsoleAuditEvent.about(request, "login.failure").channel(ConsoleAuditEvent.CHANNEL_BASIC)
                .detail("user", credentials[0]).detail("reason", reason)
                .outcome(ConsoleAuditor.REFUSED).status(status));
    }

    private boolean isAnonymous(String path) {
        // Only exact matches pass, so "/login/" or "/static/css/other.css" still need a principal.
        return !path.contains("..") && ANONYMOUS_PATHS.contains(path);
    }

    /**
     * The path within the context, without query string or path parameters.
     */
    static String requestPath(HttpServletRequest request) {
        // Servlet path plus path info is tried first; for example, servlet path "/static" with
        // path info "/css/fc-login.css" gives "/static/css/fc-login.css".
        String servletPath = null == request.getServletPath() ? "" : request.getServletPath();
        String pathInfo = null == request.getPathInfo() ? "" : request.getPathInfo();
        String path = servletPath + pathInfo;
        if (path.isEmpty()) {
            String uri = null == request.getRequestURI() ? "" : request.getRequestURI();
            String contextPath = null == request.getContextPath() ? "" : request.getContextPath();
            // Fallback when both are empty: the request URI minus the context path, so
            // "/console/login" under context "/console" gives "/login".
            path = uri.startsWith(contextPath) ? uri.substring(contextPath.length()) : uri;
        }
        int semicolon = path.indexOf(';');
        // A path parameter is cut off, so "/login;jsessionid=abc" becomes "/login" and still
        // matches the anonymous set.
        if (semicolon > -1) {
            path = path.substring(0, semicolon);
        }
        return path;
    }

    /** Browsers go to the login page (carrying the destination); everything else gets 401. */
    private void refuse(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The choice rests on the Accept header alone.
        if (wantsHtml(request)) {
            // The browser must not keep this redirect.
            response.setHeader("Cache-Control", "no-store");
            // For example, a browser at /console/dashboard?tab=2 is sent to
            // /console/login?next=%2Fdashboard%3Ftab%3D2.
            response.sendRedirect(request.getContextPath() + LOGIN_PATH + nextQuery(request));
            return;
        }
        // Non-browser callers get a Basic challenge naming the realm and UTF-8, so they can retry
        // with credentials.
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + REALM + "\", charset=\"UTF-8\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    private boolean wantsHtml(HttpServletRequest request) {
        String accept = request.getHeader("Accept");
        // Case-insensitive substring test, so "Text/HTML" or "text/html;q=0.9" both count; a
        // missing header counts as not a browser.
        return null != accept && accept.toLowerCase(Locale.ROOT).contains("text/html");
    }

    /** {@code ?next=/dashboard} for the login page - nothing at the root path. */
    private String nextQuery(HttpServletRequest request) {
        String path = requestPath(request);
        // The root or an empty path yields no next parameter at all.
        if (path.isEmpty() || "/".equals(path)) {
            return "";
        }
        String query = request.getQueryString();
        String next = null != query && !query.isEmpty() ? path + "?" + query : path;
        // URLEncoder uses form encoding: "/" becomes "%2F", "?" becomes "%3F" and a space becomes
        // "+".
        return "?next=" + URLEncoder.encode(next, StandardCharsets.UTF_8);
    }
}
