/*
 * Sets up one test implementation of each console security hook, plus a web controller, navigation
 * entries, a script, a stylesheet and one claimed config key, all as fixed values. Each
 * ConsolePlugin method builds and returns an immutable list. The provider and controller classes
 * are handed over as classes, not instances, so creating them and injecting Scope's service is up
 * to whoever reads rootComponents and webComponents. Auditor keeps events in a static list that
 * tests can read directly, Identity counts failures per user for as long as the instance lives,
 * and Sso needs begin and complete to share one HTTP session.
 */
package org.lanvaren.console.plugin;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lanvaren.console.auth.ConsoleAuditEvent;
import org.lanvaren.console.auth.ConsoleAuditor;
import org.lanvaren.console.auth.ConsoleAuthorizer;
import org.lanvaren.console.auth.ConsoleEdgeScope;
import org.lanvaren.console.auth.ConsoleIdentityProvider;
import org.lanvaren.console.auth.ConsolePrincipal;
import org.lanvaren.console.auth.ConsoleSignInThrottledException;
import org.lanvaren.console.auth.ConsoleSsoProvider;
import org.lanvaren.console.auth.EdgeScope;
import org.lanvaren.console.auth.ScopeMenu;
import org.lanvaren.console.service.ConfiguredEdgeScope;
import org.lanvaren.console.service.LanvarenService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The console plugin of the tests, found through its service file in test-plugin/: one provider
 * of each security kind, a controller, a nav entry in each section, a script, a stylesheet and a
 * claimed config key.
 */
public class TestPlugin implements ConsolePlugin {

    @Override
    public String id() {
        return "test-plugin";
    }

    @Override
    public Collection<Class<?>> rootComponents() {
        return List.of(Auditor.class, Authorizer.class, Scope.class, Sso.class, Identity.class);
    }

    @Override
    public Collection<Class<?>> webComponents() {
        return List.of(Reports.class);
    }

    @Override
    public Collection<NavEntry> navEntries() {
        // The third entry takes an extra "secret.read" argument, the same permission that
        // Authorizer grants only to the operator role; the other two entries pass nothing more.
        return List.of(new NavEntry(NavEntry.TOP, "reports", "Reports", "/test-reports", null),
                new NavEntry(NavEntry.CACHE, "warmer", "Cache warmer", "/cache-warmer", null),
                new NavEntry(NavEntry.GUARD, "secrets", "Secrets", "/test-reports?secret", null, "secret.read"));
    }

    @Override
    public Collection<String> dashboardScripts() {
        return List.of("/static/test-plugin.js");
    }

    @Override
    public Collection<String> stylesheets() {
        return List.of("/static/test-plugin.css");
    }

    @Override
    public Collection<String> configKeys() {
        return List.of("clusters");
    }

    /** A plugin that fails to describe its navigation. */
    public static class Faulty implements ConsolePlugin {

        @Override
        public String id() {
            return "faulty";
        }

        @Override
        public Collection<NavEntry> navEntries() {
            // Only id and navEntries are overridden, and every call to navEntries throws
            // IllegalStateException.
            throw new IllegalStateException("broken");
        }
    }

    /** Keeps every event. */
    public static class Auditor implements ConsoleAuditor {

        /**
         * The list is static, so every Auditor instance adds to the same list and events build up
         * across tests; the copy-on-write list lets request threads add events while a test
         * iterates over it.
         */
        public static final List<ConsoleAuditEvent> EVENTS = new CopyOnWriteArrayList<>();

        @Override
        public void record(ConsoleAuditEvent event) {
            EVENTS.add(event);
        }
    }

    /** Refuses cache.invalidate to everyone, and secret.read to all but operators. */
    public static class Authorizer implements ConsoleAuthorizer {

        @Override
        public boolean permits(ConsolePrincipal who, String permission, String edgeURL) {
            // Two checks joined by &&: cache.invalidate is always refused, secret.read passes only
            // for the operator role, and any other permission passes. A viewer asking secret.read
            // gets false, an operator asking cache.invalidate gets false, and a viewer asking any
            // third permission gets true. edgeURL is not consulted.
            return !"cache.invalidate".equals(permission)
                    && (!"secret.read".equals(permission) || "operator".equals(who.role()));
        }
    }

    /** Operators see every configured edge, viewers the first one; a menu of one tenant. */
    public static class Scope implements ConsoleEdgeScope {

        /**
         * Set by Spring field injection, so it is null when Scope is built outside a context.
         */
        @Autowired
        private LanvarenService lanvarenService;

        @Override
        public EdgeScope scopeFor(ConsolePrincipal who) {
            EdgeScope every = everyEdge();
            // Anyone who is not an operator gets a scope with id "viewers" that holds only the
            // first configured edge, which needs at least one edge because subList(0, 1) throws on
            // an empty list.
            return "operator".equals(who.role()) ? every : EdgeScope.of("viewers", every.edges().subList(0, 1));
        }

        @Override
        public EdgeScope everyEdge() {
            // Nothing is cached here; each call builds a new ConfiguredEdgeScope from the service.
            return new ConfiguredEdgeScope(lanvarenService).everyEdge();
        }

        @Override
        public ScopeMenu menu(ConsolePrincipal who, EdgeScope current, HttpServletRequest request) {
            // who and request are ignored. With a current id of "viewers" the menu holds the
            // heading "Tenants" and one entry labelled "tenant-viewers" that links to
            // "/?tenant=viewers".
            return new ScopeMenu("Tenant", List.of(ScopeMenu.Entry.heading("Tenants"),
                    new ScopeMenu.Entry("tenant-" + current.id(), "/?tenant=" + current.id(), true, true)));
        }
    }

    /** An identity provider that trusts a state it handed out itself. */
    public static class Sso implements ConsoleSsoProvider {

        @Override
        public String label() {
            return "Test SSO";
        }

        @Override
        public URI begin(HttpServletRequest request, HttpSession session, String next) {
            // The random state and the requested next target are stored in the session for
            // complete to check, so begin must run first on the same session.
            String state = UUID.randomUUID().toString();
            session.setAttribute("test.state", state);
            session.setAttribute("test.next", next);
            return URI.create("https://idp.test/authorize?state=" + state);
        }

        @Override
        public Outcome complete(HttpServletRequest request, HttpSession session) {
            // A missing session or a state that differs from the stored one fails with
            // ConsoleSsoException; a second begin on the same session overwrites the state, so a
            // state from the first begin no longer matches.
            if (null == session || !request.getParameter("state").equals(session.getAttribute("test.state"))) {
                throw new ConsoleSsoException("the sign-in state does not match");
            }
            return new Outcome(new ConsolePrincipal("carol", "operator", Map.of()), (String) session.getAttribute("test.next"));
        }
    }

    /** alice (operator) and bob (viewer); three failures in a row throttle a user. */
    public static class Identity implements ConsoleIdentityProvider {

        private final Map<String, Integer> failures = new ConcurrentHashMap<>();

        @Override
        public Optional<ConsolePrincipal> authenticate(String user, String password, Channel channel) {
            // The throttle check comes before the password check, so after three wrong passwords
            // even the right one throws, and nothing here resets the count.
            if (failures.getOrDefault(user, 0) >= 3) {
                throw new ConsoleSignInThrottledException(30);
            }
            // Users and passwords are looked up as one "user:password" key, so a wrong password
            // and an unknown user both give null.
            String role = Map.of("alice:secret", "operator", "bob:pw", "viewer").get(user + ":" + password);
            if (null == role) {
                // merge starts an absent user at 1 and adds 1 after that; the third failure brings
                // the count to 3, and the fourth attempt is throttled.
                failures.merge(user, 1, Integer::sum);
                return Optional.empty();
            }
            return Optional.of(new ConsolePrincipal(user, role, Map.of()));
        }
    }

    /** The plugin's own screen. */
    @Controller
    public static class Reports {

        @RequestMapping(value = "/test-reports", method = RequestMethod.GET)
        @ResponseBody
        public String reports() {
            return "reports of the test plugin";
        }
    }
}
