/*
 * Builds the fixtures the console's integration tests share: edge servers started through
 * EdgeStandIn, a console config file whose path goes into the system property that LanvarenService
 * reads once at construction, a Jetty server running the console webapp, and a browser-like HTTP
 * client. The order of calls matters. conf must run before console, because the service is created
 * as the webapp's Spring context starts and never reads the config again. The Browser keeps its
 * cookies, so a session won by signIn carries over to its later requests.
 */
package org.lanvaren.console;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.lanvaren.console.service.LanvarenService;
import org.lanvaren.edgestub.EdgeStandIn;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.FrameworkServlet;

/**
 * Starts what the tests run against: edge stand-ins on free loopback ports, a console config, and
 * the console webapp mounted as ConsoleJettyServer mounts it; and a browser-like HTTP client.
 */
public final class ConsoleTestSupport {

    /**
     * Only static helpers and nested types; never instantiated.
     */
    private ConsoleTestSupport() {
    }

    public static EdgeStandIn edge(Path folder, String apiKey, String... plugins) throws IOException {
        // Each plugin name maps to a config file of the same name, e.g. edge(folder, "k", "geo")
        // declares geo -> geo.conf. LinkedHashMap keeps the order the names were given, and each
        // edge gets its own temp directory under folder.
        Map<String, String> declared = new LinkedHashMap<>();
        for (String plugin : plugins) {
            declared.put(plugin, plugin + ".conf");
        }
        return EdgeStandIn.start(0, apiKey, null, Files.createTempDirectory(folder, "edge"), declared);
    }

    /** Writes a console config and points the system property at it. */
    public static void conf(Path folder, String text) throws IOException {
        Path conf = Files.createTempFile(folder, "console", ".conf");
        Files.writeString(conf, text);
        System.setProperty(LanvarenService.CONF_PROPERTY, conf.toString());
    }

    /** The config for edge A, keyed by the shared key, and edge B, keyed on its own. */
    public static String edgesConf(EdgeStandIn a, String keyA, EdgeStandIn b, String keyB) {
        return "edges = [\"" + a.url() + "\"]\napi-key = \"" + keyA + "\"\n"
                + "keyed-edges = [{ url = \"" + b.url() + "\"" + (null == keyB ? "" : ", api-key = \"" + keyB + "\"") + " }]\n";
    }

    /** A running console. */
    public record Console(Server server, WebAppContext webapp, String url) {

        public void stop() throws Exception {
            server.stop();
        }

        /** The MVC context. */
        public WebApplicationContext mvc() {
            // The MVC context is stored under the servlet-context attribute made of
            // FrameworkServlet.SERVLET_CONTEXT_PREFIX plus the servlet's name, so this finds it
            // only for a DispatcherServlet named "console" and returns null otherwise.
            return WebApplicationContextUtils.getWebApplicationContext(webapp.getServletContext(),
                    FrameworkServlet.SERVLET_CONTEXT_PREFIX + "console");
        }
    }

    /** Starts the console on a free port, reading the config the system property names. */
    public static Console console(String contextPath) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        // Port 0 lets Jetty pick a free port; the real one is known only after server.start(),
        // which is why the URL is built last.
        connector.setPort(0);
        server.addConnector(connector);
        String path = ConsoleJettyServer.contextPath(contextPath);
        WebAppContext webapp = ConsoleJettyServer.webApp(Path.of("src/main/webapp").toAbsolutePath().toString(), path, "");
        server.setHandler(webapp);
        server.start();
        // For the root path "/" nothing is appended, so a test path such as "/login" does not
        // become "//login".
        return new Console(server, webapp, "http://localhost:" + connector.getLocalPort() + ("/".equals(path) ? "" : path));
    }

    /** A browser-like client: keeps cookies, follows no redirect, names its origin on a POST. */
    public static final class Browser {

        /**
         * Redirects are not followed so tests can assert a 302 and read its Location header.
         */
        private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NEVER).build();
        private final String base;

        public Browser(String base) {
            this.base = base;
        }

        public HttpResponse<String> get(String path, String... headers) throws Exception {
            return send(HttpRequest.newBuilder(URI.create(base + path)).GET(), headers);
        }

        public HttpResponse<String> post(String path, Map<String, String> form, String... headers) throws Exception {
            StringJoiner body = new StringJoiner("&");
            form.forEach((k, v) -> body.add(URLEncoder.encode(k, StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(v, StandardCharsets.UTF_8)));
            // Every form POST carries an Origin header, as a browser would send it.
            return send(HttpRequest.newBuilder(URI.create(base + path)).header("Origin", origin())
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())), headers);
        }

        public HttpResponse<String> postBody(String path, String body) throws Exception {
            return send(HttpRequest.newBuilder(URI.create(base + path)).header("Origin", origin()).header("Content-Type", "text/plain")
                    .POST(HttpRequest.BodyPublishers.ofString(body)));
        }

        public HttpResponse<String> send(HttpRequest.Builder request, String... headers) throws Exception {
            // Headers come as name/value pairs; the i + 1 bound drops a trailing unpaired name,
            // and setHeader replaces a header already set, such as Content-Type.
            for (int i = 0; i + 1 < headers.length; i += 2) {
                request.setHeader(headers[i], headers[i + 1]);
            }
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

        private String origin() {
            URI uri = URI.create(base);
            return uri.getScheme() + "://" + uri.getAuthority();
        }

        /** Signs in through the form; the answer's status is 302 on success. */
        public HttpResponse<String> signIn(String user, String password) throws Exception {
            return post("/login", Map.of("user", user, "password", password, "next", "/"));
        }
    }

    public static String q(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
