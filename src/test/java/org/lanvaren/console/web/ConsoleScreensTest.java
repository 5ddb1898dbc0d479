/*
 * Drives the console's web screens over HTTP as a signed-in user. One running console and two test
 * edges are shared by every test in the class. Setup writes a configuration that names both edges
 * and turns on a user, password and the cache warmer, then starts the console and signs in once;
 * the same Browser makes every later request. page and json check for a 200 status before
 * returning text, and save acts like a form by reading the baseHash a screen embeds before posting
 * to /save-config. The last test inspects the handler mapping instead of going over HTTP.
 */
package org.lanvaren.console.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanvaren.console.ConsoleTestSupport;
import org.lanvaren.console.ConsoleTestSupport.Browser;
import org.lanvaren.console.ConsoleTestSupport.Console;
import org.lanvaren.console.auth.ConsolePermissionInterceptor;
import org.lanvaren.console.web.controllers.LoginController;
import org.lanvaren.edgestub.EdgeStandIn;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/** The screens of JOBS.md 10 to 16, signed in, against two stand-in edges. */
class ConsoleScreensTest {

    @TempDir
    static Path folder;

    static EdgeStandIn a;
    static EdgeStandIn b;
    static Console console;
    static Browser browser;

    @BeforeAll
    static void start() throws Exception {
        a = ConsoleTestSupport.edge(folder, "key-a", "seo");
        b = ConsoleTestSupport.edge(folder, null, "seo", "images");
        ConsoleTestSupport.conf(folder, ConsoleTestSupport.edgesConf(a, "key-a", b, null)
                + "user = admin\npassword = pw\ncache-warmer = true\n");
        console = ConsoleTestSupport.console(null);
        browser = new Browser(console.url());
        // A successful sign-in answers with a 302 redirect.
        assertEquals(302, browser.signIn("admin", "pw").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        console.stop();
        a.stop();
        b.stop();
    }

    static String page(HttpResponse<String> response) {
        // The body is the assertion message, so a failed status shows what the console returned.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    static String json(HttpResponse<String> response, String field) {
        // The value is read quoted or unquoted, up to the next quote, comma or brace:
        // "state":"RUNNING" gives RUNNING and "delayMs":500 gives 500. Only the first match is
        // used, and a value containing a comma is cut short.
        Matcher value = Pattern.compile("\"" + field + "\":\"?([^\",}]*)").matcher(page(response));
        assertTrue(value.find(), response.body());
        return value.group(1);
    }

    static String edgeParameter(EdgeStandIn edge) {
        // Built as "edge=" followed by ConsoleTestSupport.q applied to the edge's URL.
        return "edge=" + ConsoleTestSupport.q(edge.url());
    }

    @Test
    void cacheOtherDumpsPurgesAndBacksUpOneEdge() throws Exception {
        assertTrue(page(browser.get("/cache-other")).contains("<option >" + a.url() + "</option>"));
        assertTrue(page(browser.post("/cache-other", Map.of("edge", a.url(), "dumpKeys", "1")))
                .contains("keys into the warmer list dump-"));
        assertTrue(page(browser.post("/cache-other", Map.of("edge", a.url(), "purge", "1")))
                .contains("Purge of expired entries started on " + a.url()));
        assertTrue(page(browser.post("/cache-other", Map.of("edge", b.url(), "backupIndex", "1"))).contains("backed up to"));
        // An edge outside the scope is shown as an error paragraph on a 200 page, not as a failed
        // request.
        assertTrue(page(browser.post("/cache-other", Map.of("edge", "http://elsewhere.test/", "purge", "1")))
                .contains("<p class=\"error\">Unknown edge http://elsewhere.test/"));
    }

    @Test
    void replicationStartsReportsAndCancels() throws Exception {
        // Choosing the same edge as source and target is refused on the page before any
        // replication starts.
        assertTrue(page(browser.post("/cache-replication", Map.of("sourceEdge", a.url(), "targetEdge", a.url(),
                "startReplication", "1"))).contains("Source and target edge must be different"));
        assertTrue(page(browser.post("/cache-replication", Map.of("sourceEdge", b.url(), "targetEdge", a.url(),
                "startReplication", "1"))).contains("Replication started: " + b.url()));
        assertEquals(b.url(), json(browser.get("/cache-replication/status"), "source"));
        assertTrue(page(browser.post("/cache-replication", Map.of("cancelReplication", "1")))
                .contains("Replication cancellation requested"));
    }

    @Test
    void aWarmRunIsStartedPausedResumedAndStopped() throws Exception {
        String edge = edgeParameter(a);
        StringBuilder lines = new StringBuilder();
        // Fifty lines, with 100 ms between them in the start call below, keep the run going long
        // enough to pause, update, resume and stop it.
        for (int i = 0; i < 50; i++) {
            lines.append("/page-").append(i).append('\n');
        }
        assertEquals("OK", json(browser.postBody("/cache-warmer-save?" + edge + "&name=run.txt", lines.toString()), "responseStatus"));
        assertEquals("IDLE", json(browser.get("/cache-warmer-preflight.json?" + edge + "&list=run.txt&resumeFromLine=3"), "state"));
        assertEquals("RUNNING", json(browser.post("/cache-warmer-start?" + edge + "&list=run.txt&delayMs=100", Map.of()), "state"));
        assertEquals("PAUSED", json(browser.post("/cache-warmer-pause?" + edge, Map.of()), "state"));
        // The update answers with the new delay as an unquoted number, which json reads as "500".
        assertEquals("500", json(browser.post("/cache-warmer-update?" + edge + "&delayMs=500", Map.of()), "delayMs"));
        assertEquals("RUNNING", json(browser.post("/cache-warmer-resume?" + edge, Map.of()), "state"));
        assertEquals("STOPPED", json(browser.post("/cache-warmer-stop?" + edge, Map.of()), "state"));
        assertEquals("STOPPED", json(browser.get("/cache-warmer-status.json?" + edge), "state"));
        assertTrue(page(browser.get("/cache-warmer?" + edge)).contains("data-post=\"cache-warmer-start\""));
    }

    @Test
    void aWarmerListIsSavedDownloadedAndCopied() throws Exception {
        assertEquals("OK", json(browser.postBody("/cache-warmer-save?" + edgeParameter(a) + "&name=copy.txt", "/x\n/y\n"), "responseStatus"));
        assertEquals("/x\n/y\n", page(browser.get("/cache-warmer-download?" + edgeParameter(a) + "&name=copy.txt")));
        // The copy answer is JSON keyed by each target edge, and here it starts with b's result.
        assertTrue(page(browser.post("/cache-warmer-copy?" + edgeParameter(a) + "&name=copy.txt", Map.of()))
                .startsWith("{\"" + b.url() + "\":{\"action\":\"put-warmer-list\",\"responseStatus\":\"OK\""));
        assertEquals("[\"/y\"]", page(browser.get("/cache-warmer-list.json?" + edgeParameter(b) + "&name=copy.txt&grep=y"))
                .replaceAll(".*\"lines\":(\\[[^]]*]).*", "$1"));
        assertTrue(json(browser.post("/cache-warmer-dump-keys?" + edgeParameter(b), Map.of()), "listName").startsWith("dump-"));
    }

    /** Saves a config file from the screen's first edge block, as its form posts it. */
    static String save(String screen, String file, String content, String scope) throws Exception {
        // The first 64-hex-digit baseHash on the page belongs to the first edge block, which is
        // edge a because screens follow the configured order.
        Matcher hash = Pattern.compile("name=\"baseHash\" value=\"([0-9a-f]{64})\"").matcher(page(browser.get(screen)));
        assertTrue(hash.find());
        return page(browser.post("/save-config", Map.of("file", file, "content", content, "baseHash", hash.group(1),
                "edge", a.url(), "scope", scope)));
    }

    @Test
    void aConfigFileIsSavedToOneEdgeAndToAll() throws Exception {
        assertTrue(save("/resilience-configs", "resilience", "timeout = 1s", "edge").contains("written and applied"));
        // The hystrix screen shows the same file just saved through the resilience screen.
        assertTrue(page(browser.get("/hystrix-configs")).contains("timeout = 1s</textarea>"));
        String all = save("/resilience-configs", "resilience", "timeout = 2s", "all");
        // The "all" scope yields one result per edge, so the phrase has to appear at least twice
        // and b's URL must be present.
        assertTrue(all.contains(b.url()) && all.indexOf("written and applied") != all.lastIndexOf("written and applied"), all);

        String stale = page(browser.post("/save-config", Map.of("file", "resilience", "content", "late",
                "baseHash", "0".repeat(64), "edge", a.url(), "scope", "edge")));
        assertTrue(stale.contains("refused: the file changed since it was read"));
        // Plugin files are addressed as "plugin:" followed by the plugin name.
        assertTrue(save("/plugin-configs?plugin=seo", "plugin:seo", "robots = on", "edge").contains("written and applied"));
    }

    @Test
    void guardRulesAndVisitorTypesShowWhatTheirFilesSay() throws Exception {
        save("/guard-configs", "guard-rules", "block /wp-admin/*", "all");
        String refused = save("/guard-configs", "guard-rules", "allow /x\nexplode /y", "edge");
        assertTrue(refused.contains("written, not applied line 2 is not ") && 1 == refused.split("not applied").length - 1, refused);
        // The rule applied earlier is still shown after the rejected save.
        assertTrue(page(browser.get("/guard-rules")).contains("<td>block</td><td>/wp-admin/*</td>"));
        save("/bot-configs", "bots", "keyword spider\nrule crawler .*Spider.*", "all");
        String types = page(browser.get("/visitor-types"));
        assertTrue(types.contains("<code>spider</code>") && types.contains("<td>crawler</td><td>.*Spider.*</td>"));
    }

    @Test
    void anEdgePluginIsReloaded() throws Exception {
        assertTrue(page(browser.get("/plugins")).contains("<td>images</td><td>images.conf</td>"));
        assertTrue(page(browser.post("/plugins-reload", Map.of("edge", b.url(), "plugin", "images")))
                .contains("Reload of images on " + b.url() + ":\n  applied"));
        // Reloading a plugin that edge a does not serve is reported on the page, not as an error
        // status.
        assertTrue(page(browser.post("/plugins-reload", Map.of("edge", a.url(), "plugin", "images")))
                .contains("not applied no such plugin"));
    }

    @Test
    void theHandlerMappingKeepsThePermissionAndAuditContracts() {
        RequestMappingHandlerMapping mapping = console.mvc().getBean(RequestMappingHandlerMapping.class);
        // More than 30 handler methods confirms that the plugin's controllers and the console's
        // own are all mapped before the contract checks run.
        assertTrue(mapping.getHandlerMethods().size() > 30);
        // Every handler except those of LoginController must pass the permission check, and every
        // handler must pass the audit check; both lists of violations have to be empty.
        assertEquals(List.of(), ConsolePermissionInterceptor.violations(mapping, Set.of(LoginController.class)));
        assertEquals(List.of(), ConsolePermissionInterceptor.auditViolations(mapping));
    }
}
