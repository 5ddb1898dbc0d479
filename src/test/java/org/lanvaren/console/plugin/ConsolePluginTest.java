/*
 * Runs the console with TestPlugin on its class path against two edges. Edge a is listed under
 * edges with the shared key key-a; edge b is a keyed edge with no key. The config turns sign-in on
 * with admin/pw and adds empty users, sso, tenants, audit and clusters entries. Each test drives
 * the console over HTTP and checks the pages it returns and the events collected in
 * TestPlugin.Auditor.EVENTS. That list is shared by every test in the class, so most checks look
 * for one matching event with anyMatch rather than assume the list is empty.
 */
package org.lanvaren.console.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanvaren.console.ConsoleTestSupport;
import org.lanvaren.console.ConsoleTestSupport.Browser;
import org.lanvaren.console.ConsoleTestSupport.Console;
import org.lanvaren.console.auth.ConsoleAuditEvent;
import org.lanvaren.edgestub.EdgeStandIn;

/** The console with the test plugin on its class path (a JVM of its own: plugins are found once). */
class ConsolePluginTest {

    /**
     * Static, so one directory serves the whole class: both edges and the config file live in it.
     */
    @TempDir
    static Path folder;

    static EdgeStandIn a;
    static EdgeStandIn b;
    static Console console;

    @BeforeAll
    static void start() throws Exception {
        // The edges start first because edgesConf needs their URLs, and conf must set the property
        // before the console starts.
        a = ConsoleTestSupport.edge(folder, "key-a");
        b = ConsoleTestSupport.edge(folder, null);
        ConsoleTestSupport.conf(folder, ConsoleTestSupport.edgesConf(a, "key-a", b, null)
                + "user = admin\npassword = pw\nusers = {}\nsso = {}\ntenants = {}\naudit = {}\nclusters = []\n");
        console = ConsoleTestSupport.console(null);
    }

    @AfterAll
    static void stop() throws Exception {
        // The console is stopped before the edges it calls.
        console.stop();
        a.stop();
        b.stop();
    }

    static List<ConsoleAuditEvent> events(String type) {
        return TestPlugin.Auditor.EVENTS.stream().filter(e -> e.type().equals(type)).toList();
    }

    /** Waits for an event recorded once its request completes, which may be just after the answer arrived. */
    static void awaitEvent(String type) throws InterruptedException {
        // Polls at most 50 times, 20 ms apart, about one second in all. It returns without failing
        // when no event shows up and leaves the next assertion to fail.
        for (int i = 0; i < 50 && events(type).isEmpty(); i++) {
            Thread.sleep(20);
        }
    }

    static Browser signedIn(String user, String password) throws Exception {
        Browser browser = new Browser(console.url());
        // A 302 means the credentials were accepted, and the session cookie now stays in this
        // Browser.
        assertEquals(302, browser.signIn(user, password).statusCode());
        return browser;
    }

    @Test
    void signInsAndStateChangingActionsAreAudited() throws Exception {
        // alice/secret is not the config's admin/pw pair. The wrong password must still record a
        // login.failure event that names the user in its details.
        new Browser(console.url()).signIn("alice", "wrong");
        assertTrue(events("login.failure").stream().anyMatch(e -> "alice".equals(e.details().get("user"))));
        Browser alice = signedIn("alice", "secret");
        assertTrue(events("login.success").stream().anyMatch(e -> "alice".equals(e.principal().name())));

        alice.post("/save-config", Map.of("file", "fallbacks", "content", "x", "edge", a.url(), "scope", "all"));
        awaitEvent("config.save");
        // The extra 100 ms gives any second config.save event time to arrive. The count of 1
        // therefore shows that a save to all edges records one event, not one per edge.
        Thread.sleep(100);
        assertEquals(1, events("config.save").size());
        ConsoleAuditEvent save = events("config.save").get(0);
        assertEquals("ok", save.outcome());
        // With scope "all" the save reaches both edges, and the event keeps each edge URL with its
        // outcome.
        assertEquals(Map.of(a.url(), "ok", b.url(), "ok"), save.edges());
        assertEquals("all", save.details().get("scope"));
    }

    @Test
    void aRefusedPermissionIsAnswered403AndRecorded() throws Exception {
        // alice may save config but not purge, so the purge is refused with 403 and recorded under
        // the permission cache.invalidate.
        HttpResponse<String> purge = signedIn("alice", "secret").post("/cache-other", Map.of("edge", a.url(), "purge", "1"));
        assertEquals(403, purge.statusCode());
        assertTrue(events("permission.denied").stream().anyMatch(e -> "cache.invalidate".equals(e.permission())));
    }

    @Test
    void pagesKeepToThePluginsScopeAndShowItsMenu() throws Exception {
        // bob's scope holds only edge a. His cache page omits b, the stream relay refuses b with
        // 403, and a dumpKeys on b is answered with "Unknown edge" in the page body.
        Browser bob = signedIn("bob", "pw");
        String page = bob.get("/cache-other").body();
        assertTrue(page.contains(a.url()));
        assertFalse(page.contains(b.url()));
        assertTrue(page.contains("Tenant:") && page.contains("tenant-viewers") && page.contains("<span class=\"role\">viewer</span>"));
        assertEquals(403, bob.get("/proxy.stream?origin=" + ConsoleTestSupport.q(b.url())).statusCode());
        assertTrue(bob.post("/cache-other", Map.of("edge", b.url(), "dumpKeys", "1")).body().contains("Unknown edge"));
        awaitEvent("edge.denied");
        assertTrue(events("edge.denied").stream().anyMatch(e -> b.url().equals(e.details().get("edge"))));
    }

    @Test
    void ssoSignsInThroughTheProvider() throws Exception {
        Browser browser = new Browser(console.url());
        assertTrue(browser.get("/login").body().contains(">Test SSO</a>"));
        String idp = browser.get("/login/sso?next=%2Fplugins").headers().firstValue("Location").orElseThrow();
        assertTrue(idp.startsWith("https://idp.test/authorize?state="));

        HttpResponse<String> refused = browser.get("/login/sso/callback?state=forged");
        assertEquals(200, refused.statusCode());
        assertTrue(refused.body().contains("the sign-in state does not match"));

        idp = browser.get("/login/sso?next=%2Fplugins").headers().firstValue("Location").orElseThrow();
        HttpResponse<String> back = browser.get("/login/sso/callback?state=" + idp.substring(idp.indexOf('=') + 1));
        assertEquals(302, back.statusCode());
        assertTrue(back.headers().firstValue("Location").orElseThrow().endsWith("/plugins"));
        assertEquals(200, browser.get("/plugins").statusCode());
        assertTrue(events("login.success").stream().anyMatch(e -> "carol".equals(e.principal().name())));
    }

    @Test
    void aThrottledSignInIsAnswered429() throws Exception {
        Browser browser = new Browser(console.url());
        // Each of the first three wrong sign-ins shows the form again with 200. The fourth is
        // answered 429 with Retry-After 30, and the same limit then refuses a Basic sign-in for
        // mallory.
        for (int i = 0; i < 3; i++) {
            assertEquals(200, browser.signIn("mallory", "guess").statusCode());
        }
        HttpResponse<String> form = browser.signIn("mallory", "guess");
        assertEquals(429, form.statusCode());
        assertEquals("30", form.headers().firstValue("Retry-After").orElseThrow());
        HttpResponse<String> basic = browser.get("/", "Authorization",
                "Basic " + Base64.getEncoder().encodeToString("mallory:x".getBytes(StandardCharsets.UTF_8)));
        assertEquals(429, basic.statusCode());
        assertEquals("30", basic.headers().firstValue("Retry-After").orElseThrow());
    }

    @Test
    void thePluginsNavigationScriptsAndStylesheetsShow() throws Exception {
        String alice = signedIn("alice", "secret").get("/").body();
        for (String part : new String[] {"href=\"/test-reports\" id=\"nav-reports\"", "href=\"/cache-warmer\" id=\"nav-warmer\"",
                "id=\"nav-secrets\"", "<script src=\"/static/test-plugin.js\">", "href=\"/static/test-plugin.css\""}) {
            assertTrue(alice.contains(part), part);
        }
        Browser bob = signedIn("bob", "pw");
        // Navigation entries are filtered per user: alice sees nav-secrets and bob does not, yet
        // bob still reaches the plugin's own controller.
        assertFalse(bob.get("/").body().contains("id=\"nav-secrets\""));
        assertEquals("reports of the test plugin", bob.get("/test-reports").body());
    }
}
