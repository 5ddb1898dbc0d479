package org.lanvaren.console.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import jakarta.servlet.SessionCookieConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanvaren.console.ConsoleTestSupport;
import org.lanvaren.console.ConsoleTestSupport.Browser;
import org.lanvaren.console.ConsoleTestSupport.Console;
import org.lanvaren.edgestub.EdgeStandIn;

/** The webapp as ConsoleJettyServer mounts it (at /console): sign-in, the gate, the dashboard and its stream. */
class ConsoleWebAppTest {

    @TempDir
    static Path folder;

    static EdgeStandIn edge;
    static Console console;

    /** An edge that answers every request with 401 and keeps the connection; the connections that asked for its stream. */
    static ServerSocket refusingEdge;
    /**
     * A concurrent set because each refused connection is served on its own daemon thread; being a
     * set of sockets, a connection that asks for the stream several times counts once.
     */
    static final Set<Socket> streamConnections = ConcurrentHashMap.newKeySet();

    /**
     * The Basic credentials for the admin/pw pair in the config, for tests that pass the gate
     * without a session.
     */
    static final String BASIC = "Basic " + Base64.getEncoder().encodeToString("admin:pw".getBytes(StandardCharsets.UTF_8));

    @BeforeAll
    static void start() throws Exception {
        edge = ConsoleTestSupport.edge(folder, "key-a");
        // Port 0 takes any free port, the backlog is 50, and only loopback is bound.
        refusingEdge = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The accept loop ends when stop() closes the server socket: accept then throws, and
        // daemon swallows it.
        daemon(() -> {
            while (true) {
                Socket connection = refusingEdge.accept();
                // One thread per connection, so a connection the console keeps open never blocks
                // the accept loop.
                daemon(() -> refuse(connection));
            }
        });
        ConsoleTestSupport.conf(folder, "user = admin\npassword = pw\nedges = [\"" + edge.url() + "\"]\napi-key = key-a\n"
                + "keyed-edges = [{ url = \"http://localhost:" + refusingEdge.getLocalPort() + "/\" }]\n");
        // The "console/" context is why every expected URL and form action starts with /console.
        console = ConsoleTestSupport.console("console/");
    }

    @AfterAll
    static void stop() throws Exception {
        console.stop();
        edge.stop();
        refusingEdge.close();
    }

    interface Io {
        void run() throws IOException;
    }

    /**
     * Runs the work on a daemon thread so blocked reads and accepts cannot keep the JVM alive; an
     * IOException only means the socket closed.
     */
    static void daemon(Io work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (IOException ended) {
                // the socket closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads request lines as ISO-8859-1 and answers 401 at each blank line, which ends a GET's
     * headers. The Content-Length of 2 and the open socket let the same connection carry the next
     * request.
     */
    static void refuse(Socket connection) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1));
        for (String line; null != (line = in.readLine()); ) {
            if (line.startsWith("GET /fc-dashboard.stream")) {
                streamConnections.add(connection);
            } else if (line.isEmpty()) {
                connection.getOutputStream().write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 2\r\n\r\nno".getBytes(StandardCharsets.ISO_8859_1));
            }
        }
    }

    @Test
    void formSignInLandsOnTheDashboard() throws Exception {
        Browser browser = new Browser(console.url());
        HttpResponse<String> wrong = browser.signIn("admin", "nope");
        // A wrong password gets 200 with the login form again, not a redirect.
        assertEquals(200, wrong.statusCode());
        assertTrue(wrong.body().contains("Wrong user or password") && wrong.body().contains("action=\"/console/login\""));

        // The next field holds both a path and a query, and the redirect keeps both under the
        // context path.
        HttpResponse<String> right = browser.post("/login", Map.of("user", "admin", "password", "pw", "next", "/plugins?x=1"));
        assertEquals(302, right.statusCode());
        assertTrue(right.headers().firstValue("Location").orElseThrow().endsWith("/console/plugins?x=1"));
        String cookie = right.headers().firstValue("Set-Cookie").orElseThrow();
        // Secure is absent because this config does not set session-cookie-secure.
        assertTrue(cookie.contains("SameSite=Lax") && cookie.contains("HttpOnly") && !cookie.contains("Secure"), cookie);

        HttpResponse<String> dashboard = browser.get("/");
        assertEquals(200, dashboard.statusCode());
        assertTrue(dashboard.body().contains("<td>" + edge.url() + "</td>"), dashboard.body());
        assertTrue(dashboard.body().contains("/console/proxy.stream?origin="));
        assertTrue(dashboard.body().contains("action=\"/console/logout\""));
    }

    @Test
    void theGateRedirectsBrowsersAndChallengesOtherCallers() throws Exception {
        Browser browser = new Browser(console.url());
        HttpResponse<String> page = browser.get("/cache-other?tab=1", "Accept", "text/html");
        assertEquals(302, page.statusCode());
        // The original path and query arrive URL-encoded in next: "/cache-other?tab=1" becomes
        // "%2Fcache-other%3Ftab%3D1".
        assertTrue(page.headers().firstValue("Location").orElseThrow().endsWith("/console/login?next=%2Fcache-other%3Ftab%3D1"));

        // Without Accept text/html the gate answers 401 with a Basic challenge instead of
        // redirecting.
        HttpResponse<String> api = browser.get("/cache-replication/status");
        assertEquals(401, api.statusCode());
        assertTrue(api.headers().firstValue("WWW-Authenticate").orElseThrow().startsWith("Basic realm="));
        assertEquals(200, browser.get("/cache-replication/status", "Authorization", BASIC).statusCode());
        // The login stylesheet is served without credentials.
        assertEquals(200, browser.get("/static/css/fc-login.css").statusCode());
    }

    @Test
    void logoutEndsTheSessionAndForeignOriginsAreRefused() throws Exception {
        Browser browser = new Browser(console.url());
        browser.signIn("admin", "pw");
        // A foreign Origin is refused while the session is signed in.
        assertEquals(403, browser.post("/logout", Map.of(), "Origin", "http://evil.test").statusCode());
        // A POST with no Origin header at all is refused too.
        assertEquals(403, browser.send(HttpRequest.newBuilder(URI.create(console.url() + "/logout")).POST(HttpRequest.BodyPublishers.noBody())).statusCode());
        // Neither refusal ended the session.
        assertEquals(200, browser.get("/").statusCode());

        HttpResponse<String> out = browser.post("/logout", Map.of());
        assertEquals(302, out.statusCode());
        assertEquals(302, browser.get("/", "Accept", "text/html").statusCode());
    }

    @Test
    void theStreamProxyRelaysOnlyTheScopesEdges() throws Exception {
        Browser browser = new Browser(console.url());
        // A request with no origin gives 400; an origin that is not a configured edge gives 403.
        assertEquals(400, browser.get("/proxy.stream", "Authorization", BASIC).statusCode());
        assertEquals(403, browser.get("/proxy.stream?origin=" + ConsoleTestSupport.q("http://localhost:1/"),
                "Authorization", BASIC).statusCode());

        // A separate client with ofLines, so only the first event is read before the stream is
        // closed.
        HttpResponse<Stream<String>> relay = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                console.url() + "/proxy.stream?origin=" + ConsoleTestSupport.q(edge.url()))).header("Authorization", BASIC).build(),
                HttpResponse.BodyHandlers.ofLines());
        assertEquals(200, relay.statusCode());
        assertEquals("text/event-stream", relay.headers().firstValue("Content-Type").orElseThrow().split(";")[0]);
        try (Stream<String> lines = relay.body()) {
            assertTrue(lines.findFirst().orElseThrow().matches("data: \\{.*\"cachedAmount\":\\d+.*"));
        }

        // The edge's own status is passed on, and the connection it came on is released for the next request.
        for (int i = 0; i < 3; i++) {
            // Each of the three 401s from the refusing server is passed on as is. A
            // streamConnections size of 1 then shows that all three requests reached it over one
            // connection.
            assertEquals(401, browser.get("/proxy.stream?origin=" + ConsoleTestSupport.q("http://localhost:" + refusingEdge.getLocalPort() + "/"),
                    "Authorization", BASIC).statusCode());
            Thread.sleep(200);
        }
        assertEquals(1, streamConnections.size());
    }

    @Test
    void warmRunControlNeedsTheCacheWarmerFlag() throws Exception {
        HttpResponse<String> refused = new Browser(console.url()).post("/cache-warmer-start?edge=" + ConsoleTestSupport.q(edge.url()),
                Map.of(), "Authorization", BASIC);
        assertEquals(403, refused.statusCode());
        // The refusal body names the setting that blocks warm-run control.
        assertTrue(refused.body().contains("cache-warmer = false"));
    }

    @Test
    void withoutAUserEveryRequestPassesAndTheCookieIsSecureWhenConfigured() throws Exception {
        // This config has no user and turns the secure cookie on.
        ConsoleTestSupport.conf(folder, "edges = [\"" + edge.url() + "\"]\napi-key = key-a\nsession-cookie-secure = true\n");
        Console open = ConsoleTestSupport.console("/");
        try {
            Browser browser = new Browser(open.url());
            HttpResponse<String> dashboard = browser.get("/");
            assertEquals(200, dashboard.statusCode());
            assertTrue(dashboard.body().contains(edge.url()));
            // With no user configured, /login gives a 302.
            assertEquals(302, browser.get("/login").statusCode());
            // Read from the webapp's servlet context, since this console signs no one in.
            SessionCookieConfig cookie = open.webapp().getServletContext().getSessionCookieConfig();
            assertTrue(cookie.isSecure() && cookie.isHttpOnly());
        } finally {
            open.stop();
        }
    }
}
