/*
 * Tests LanvarenService directly, through the calls the controllers make, against two local test
 * edges that are started once for the whole class. Edge a is set up with the API key "key-a" and
 * the seo plugin, and edge b with no key and the seo and images plugins. Before every test the
 * console configuration file is rewritten, and a fresh service and every-edge scope are built from
 * it. The edges keep their caches and files from one test to the next, so cache checks compare
 * against a count read at the start of each test, and await polls for states that change in the
 * background.
 */
package org.lanvaren.console.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanvaren.client.LanvaRenClient;
import org.lanvaren.console.ConsoleTestSupport;
import org.lanvaren.console.auth.ConsoleAuditor;
import org.lanvaren.console.auth.ConsoleSecurity;
import org.lanvaren.console.auth.EdgeScope;
import org.lanvaren.console.model.EdgeConfigFile;
import org.lanvaren.console.model.LanvaRenStatus;
import org.lanvaren.edgestub.EdgeStandIn;
import org.lanvaren.io.ConfigFile;
import org.lanvaren.io.ReloadPluginConfigActionResponse;
import org.lanvaren.io.SetConfigActionResponse;
import org.lanvaren.replication.ReplicationResult;
import org.lanvaren.warmer.WarmerRunParams;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** The service's jobs, as the controllers call them, against two stand-in edges. */
class LanvarenServiceTest {

    /**
     * Because the field is static, one temporary folder is shared by the whole class; it holds the
     * edges' files and the console configuration.
     */
    @TempDir
    static Path folder;

    static EdgeStandIn a;
    static EdgeStandIn b;

    LanvarenService service;
    EdgeScope scope;

    /**
     * The edges are started once, so entries, warmer lists and config files written by one test
     * are still there in later tests.
     */
    @BeforeAll
    static void startEdges() throws Exception {
        a = ConsoleTestSupport.edge(folder, "key-a", "seo");
        b = ConsoleTestSupport.edge(folder, null, "seo", "images");
    }

    /**
     * The configuration property is cleared because configuredScopeTakesPlainAndKeyedEdges points
     * it at a missing file, and a system property would otherwise outlive this class in the same
     * JVM.
     */
    @AfterAll
    static void stopEdges() {
        a.stop();
        b.stop();
        System.clearProperty(LanvarenService.CONF_PROPERTY);
    }

    @BeforeEach
    void configure() throws Exception {
        // The default setup names both edges, with a's key, and turns on sign-in and the cache
        // warmer; tests that need other settings call useConf again.
        useConf(ConsoleTestSupport.edgesConf(a, "key-a", b, null) + "user = admin\npassword = pw\ncache-warmer = true\n");
    }

    /**
     * The file is written first and the service is built after it, so the new service and scope
     * come from this text and not from the previous test's settings.
     */
    void useConf(String text) throws Exception {
        ConsoleTestSupport.conf(folder, text);
        service = new LanvarenService();
        scope = new ConfiguredEdgeScope(service).everyEdge();
    }

    static long cached(LanvarenService service, EdgeScope scope, EdgeStandIn edge) {
        // The status is picked by URL from the full status list; orElseThrow fails the test when
        // the edge is absent.
        return service.getEdgeList(scope).stream().filter(s -> s.getUrl().equals(edge.url())).findFirst()
                .orElseThrow().getCachedAmount();
    }

    /** Puts entries into an edge's cache through its API, as a replication does. */
    static void putEntries(EdgeStandIn edge, String apiKey, Map<String, Long> entries) throws Exception {
        // The entries map is sent as a JSON body to the edge's cache-entries API; edge.url() must
        // end in a slash for this path to join.
        HttpRequest.Builder put = HttpRequest.newBuilder(URI.create(edge.url() + "api/cache-entries"))
                .POST(HttpRequest.BodyPublishers.ofByteArray(LanvaRenClient.JSON.writeValueAsBytes(entries)));
        // The bearer header is added only when a key is given, as for edge a; edge b is called
        // without one.
        if (null != apiKey) {
            put.header("Authorization", "Bearer " + apiKey);
        }
        assertEquals(200, HttpClient.newHttpClient().send(put.build(), HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    static void await(Supplier<Boolean> condition) throws InterruptedException {
        // The condition is polled up to 100 times at 50 ms, about five seconds, and is then
        // checked once more so that a timeout fails the test.
        for (int i = 0; i < 100 && !condition.get(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.get());
    }

    // ---- configuration ----

    @Test
    void configuredScopeTakesPlainAndKeyedEdges() throws Exception {
        // A blank entry in edges is dropped, so only three URLs remain. x takes the shared
        // api-key, y keeps its own key and label, and z has no key.
        useConf("edges = [\"http://x.test:1\", \" \"]\napi-key = shared\n"
                + "keyed-edges = [{ url = \"http://y.test:2/\", api-key = own, label = Y }, { url = \"http://z.test:3/\" }]\n");
        assertEquals(List.of("http://x.test:1", "http://y.test:2/", "http://z.test:3/"), scope.edgeURLs());
        assertEquals("shared", scope.edge("http://x.test:1/").apiKey());
        assertEquals(new EdgeScope.Edge("http://y.test:2/", "own", "Y"), scope.edge("http://y.test:2"));
        assertNull(scope.edge("http://z.test:3/").apiKey());
        assertFalse(service.isAuthEnabled());

        // With the property pointing at a file that does not exist, the service has no console
        // config and its every-edge scope is empty.
        System.setProperty(LanvarenService.CONF_PROPERTY, folder.resolve("missing.conf").toString());
        LanvarenService none = new LanvarenService();
        assertNull(none.getConsoleConfig());
        assertTrue(new ConfiguredEdgeScope(none).everyEdge().isEmpty());
    }

    @Test
    void cacheWarmerControlNeedsTheSignIn() throws Exception {
        assertTrue(service.isAuthEnabled());
        assertTrue(service.isCacheWarmerEnabled());
        assertTrue(service.isConfigEditingEnabled());
        assertFalse(service.isEdgeEditingEnabled());
        // A user with no password turns sign-in off, and the cache warmer stays off with it even
        // though cache-warmer is true.
        useConf("user = admin\ncache-warmer = true\n");
        assertFalse(service.isAuthEnabled());
        assertFalse(service.isCacheWarmerEnabled());
    }

    @Test
    void securityRefusesTwoProvidersOfAKindAndAKeyNoPluginServes() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.register(LanvarenService.class, ConsoleSecurity.class);
            // Two beans of the same provider kind make the context refresh fail, with both bean
            // names listed in the cause's message.
            context.registerBean("first", ConsoleAuditor.class, () -> event -> { });
            context.registerBean("second", ConsoleAuditor.class, () -> event -> { });
            BeanCreationException refused = assertThrows(BeanCreationException.class, context::refresh);
            assertTrue(refused.getMostSpecificCause().getMessage().contains("provide a ConsoleAuditor (first, second)"));
        }
        // audit and tenants-file are keys that no plugin serves, so defaults refuses them and
        // names them together in its message.
        useConf("audit = true\ntenants-file = t.conf\n");
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> ConsoleSecurity.defaults(service));
        assertTrue(refused.getMessage().contains("audit, tenants-file"), refused.getMessage());
    }

    // ---- reads and writes ----

    @Test
    void statusOfEachEdgeAndAnUnreachableOne() throws Exception {
        // The anchored replaceFirst puts an unreachable URL at the front of the edges list, and
        // the status list keeps the configured order.
        useConf(ConsoleTestSupport.edgesConf(a, "key-a", b, null).replaceFirst("^edges = \\[", "edges = [\"http://localhost:1/\", "));
        List<LanvaRenStatus> edges = service.getEdgeList(scope);
        assertEquals(List.of("http://localhost:1/", a.url(), b.url()), edges.stream().map(LanvaRenStatus::getUrl).toList());
        assertFalse(edges.get(0).isAvailable());
        // An unreachable edge reports -1 as its cached amount, its config file is marked
        // unavailable, and saving to it returns null.
        assertEquals(-1L, edges.get(0).getCachedAmount());
        assertTrue(edges.get(1).isAvailable() && edges.get(2).isAvailable());
        assertTrue(edges.get(1).getCachedAmount() >= 0);
        assertFalse(service.getConfigFiles(scope, ConfigFile.FALLBACKS).get(0).isAvailable());
        assertNull(service.saveConfigFile(scope, "http://localhost:1/", ConfigFile.FALLBACKS, "x", null));
    }

    @Test
    void configFileSavedToOneEdgeAndToAllGuardedByTheBaseHash() throws Exception {
        // Index 0 is edge a, because results follow the configured order.
        EdgeConfigFile fromA = service.getConfigFiles(scope, ConfigFile.FALLBACKS).get(0);
        SetConfigActionResponse one = service.saveConfigFile(scope, a.url(), ConfigFile.FALLBACKS, "only a", fromA.getSha256());
        assertTrue(one.isWritten() && one.isApplied());

        // Reusing a hash read before the last save is refused, and the edge keeps "only a".
        SetConfigActionResponse stale = service.saveConfigFile(scope, a.url(), ConfigFile.FALLBACKS, "late", fromA.getSha256());
        assertFalse(stale.isWritten());
        assertEquals("only a", service.getConfigFiles(scope, ConfigFile.FALLBACKS).get(0).getContent());

        EdgeConfigFile current = service.getConfigFiles(scope, ConfigFile.FALLBACKS).get(0);
        // The last argument names the edge the base hash was read from; the results are keyed in
        // configured order, a then b.
        Map<String, SetConfigActionResponse> all = service.saveConfigFileToAllEdges(scope, ConfigFile.FALLBACKS,
                "everywhere", current.getSha256(), a.url());
        assertEquals(List.of(a.url(), b.url()), List.copyOf(all.keySet()));
        assertTrue(all.values().stream().allMatch(SetConfigActionResponse::isWritten));
        assertTrue(service.getConfigFiles(scope, ConfigFile.FALLBACKS).stream().allMatch(f -> "everywhere".equals(f.getContent())));

        Map<String, SetConfigActionResponse> staleAll = service.saveConfigFileToAllEdges(scope, ConfigFile.FALLBACKS,
                "again", current.getSha256(), a.url());
        // The base hash guards only edge a. Reusing the same hash, the write to a is refused
        // because a's content has changed, while the write to b is accepted.
        assertFalse(staleAll.get(a.url()).isWritten());
        assertTrue(staleAll.get(b.url()).isWritten());
    }

    @Test
    void guardRulesAndVisitorTypesFollowTheirSavedFiles() throws Exception {
        // A null base hash saves without the changed-since-read check. The second line becomes the
        // rule at index 1.
        service.saveConfigFile(scope, a.url(), ConfigFile.GUARD_RULES, "block /admin/*\nthrottle /api/*", null);
        assertEquals("throttle", service.getGuardRules(scope).get(a.url()).getConfig().get(1).getAction());

        // An unknown action is still written but not applied, and the edge goes on reporting the
        // two rules it applied earlier.
        SetConfigActionResponse broken = service.saveConfigFile(scope, a.url(), ConfigFile.GUARD_RULES, "explode /x", null);
        assertTrue(broken.isWritten());
        assertFalse(broken.isApplied());
        assertEquals(2, service.getGuardRules(scope).get(a.url()).getConfig().size());

        service.saveConfigFile(scope, b.url(), ConfigFile.BOTS, "keyword crawlerbot\nrule search .*Googlebot.*", null);
        assertTrue(service.getVisitorTypes(scope).get(b.url()).getConfig().contains("crawlerbot"));
        assertEquals("search", service.getVisitorTypes(scope).get(b.url()).getRules().get(0).getVisitorType());
    }

    @Test
    void pluginConfigsAreReadSavedAndReloaded() throws Exception {
        // getPluginConfigs joins the plugins of all edges, while getEdgePlugins shows that a
        // serves only seo; that is why images is unavailable at index 0 (a) and available at index
        // 1 (b).
        assertEquals(Map.of("seo", "seo.conf", "images", "images.conf"), service.getPluginConfigs(scope));
        assertEquals(Map.of("seo", "seo.conf"), service.getEdgePlugins(scope).get(a.url()));
        List<EdgeConfigFile> images = service.getPluginConfigFiles(scope, "images");
        assertFalse(images.get(0).isAvailable());
        assertTrue(images.get(1).isAvailable());

        Map<String, SetConfigActionResponse> saved = service.savePluginConfigFileToAllEdges(scope, "seo", "seo.conf",
                "sitemap = on", null, a.url());
        assertTrue(saved.values().stream().allMatch(SetConfigActionResponse::isApplied));
        assertEquals("sitemap = on", service.getPluginConfigFiles(scope, "seo").get(1).getContent());
        assertTrue(service.reloadPluginConfig(scope, b.url(), "images").isApplied());

        // Plugin reloads report a bad plugin or an edge outside the scope as an error description,
        // where the cache methods below throw UnknownEdgeException.
        ReloadPluginConfigActionResponse unknown = service.reloadPluginConfig(scope, a.url(), "images");
        assertFalse(unknown.isApplied());
        assertEquals("no such plugin", unknown.getErrorDescription());
        ReloadPluginConfigActionResponse outside = service.reloadPluginConfig(scope, "http://elsewhere.test/", "seo");
        assertFalse(outside.isApplied());
        assertTrue(outside.getErrorDescription().startsWith("Unknown edge"));
    }

    // ---- cache ----

    @Test
    void dumpPurgeAndBackupOfOneEdge() throws Exception {
        long before = cached(service, scope, a);
        // The two keys are given the values 1 and Long.MAX_VALUE; after the purge the count is
        // before + 1, so exactly one of them was removed.
        putEntries(a, "key-a", Map.of("dump-expired", 1L, "dump-fresh", Long.MAX_VALUE));
        // The dump counts every key, the two new ones included, so before + 2.
        assertTrue(service.dumpKeys(scope, a.url()).startsWith("Dumped " + (before + 2) + " keys into the warmer list dump-"));
        service.purgeEdge(scope, a.url());
        assertEquals(before + 1, cached(service, scope, a));
        String backup = service.backupEdge(scope, a.url());
        assertTrue(backup.startsWith("Index of " + (before + 1) + " entries backed up to "), backup);
        // The backup path is the text after " to " in the message; the file lists the kept key
        // followed by a tab.
        assertTrue(Files.readString(Path.of(backup.substring(backup.indexOf(" to ") + 4))).contains("dump-fresh\t"));

        // A URL outside the scope and a null URL are both refused by all three cache operations.
        for (String outside : new String[] {"http://elsewhere.test/", null}) {
            assertThrows(UnknownEdgeException.class, () -> service.dumpKeys(scope, outside));
            assertThrows(UnknownEdgeException.class, () -> service.purgeEdge(scope, outside));
            assertThrows(UnknownEdgeException.class, () -> service.backupEdge(scope, outside));
        }
    }

    @Test
    void replicationStartsReportsAndCancels() throws Exception {
        Map<String, Long> entries = new HashMap<>();
        // 200 entries make a copy long enough to cancel while it runs; the check below needs
        // copied to be less than total.
        for (int i = 0; i < 200; i++) {
            entries.put("rep-" + i, Long.MAX_VALUE);
        }
        putEntries(a, "key-a", entries);
        long onB = cached(service, scope, b);

        // A target outside the scope is refused before anything starts. A second start while one
        // runs is refused whatever its direction.
        assertThrows(IllegalArgumentException.class, () -> service.startReplication(scope, a.url(), "http://elsewhere.test/"));
        service.startReplication(scope, a.url(), b.url());
        ReplicationResult running = service.getReplicationStatus(scope);
        assertEquals(ReplicationResult.RUNNING, running.getState());
        assertEquals(a.url(), running.getSource());
        assertThrows(IllegalStateException.class, () -> service.startReplication(scope, b.url(), a.url()));

        service.cancelReplication(scope);
        await(() -> "CANCELLED".equals(service.getReplicationStatus(scope).getState()));
        ReplicationResult cancelled = service.getReplicationStatus(scope);
        assertTrue(cancelled.getCopied() < cancelled.getTotal());
        // Edge b grows by exactly the number of entries reported as copied before the cancel.
        assertEquals(onB + cancelled.getCopied(), cached(service, scope, b));
    }

    // ---- cache warmer ----

    @Test
    void warmerListsAndAWarmRunThatFillsTheCache() throws Exception {
        LanvaRenClient client = service.configuredEdgeClient(a.url());
        // URLs that are not configured give no client and no warmer status, rather than an error.
        assertNull(service.configuredEdgeClient("http://elsewhere.test/"));
        assertNull(service.getWarmerStatus("http://elsewhere.test/"));
        byte[] list = "/one\n/two\n/three\n".getBytes(StandardCharsets.UTF_8);
        String hash = client.putWarmerList("warm.txt", new ByteArrayInputStream(list), list.length, null).getSha256();
        assertEquals(3L, client.getWarmerLists().getLists().get("warm.txt"));
        // Filtering with "tw" returns only the lines that contain it.
        assertEquals(List.of("/two"), client.getWarmerList("warm.txt", "tw").getLines());
        // Putting the list again with a base hash whose first character is replaced by "0" reports
        // ERROR.
        assertEquals("ERROR", client.putWarmerList("warm.txt", new ByteArrayInputStream(list), list.length, "0" + hash.substring(1))
                .getResponseStatus());

        WarmerRunParams run = new WarmerRunParams();
        run.setList("warm.txt");
        run.setKeyBase("https://site.test");
        run.setResumeFromLine(4);
        assertEquals("ERROR", client.warmerPreflight(run).getResponseStatus());
        run.setResumeFromLine(1);
        long before = cached(service, scope, a);
        assertEquals("RUNNING", client.warmerStart(run).getState());
        await(() -> "DONE".equals(service.getWarmerStatus(a.url()).getRun().getState()));
        assertEquals(2, service.getWarmerStatus(a.url()).getRun().getWarmed());
        assertEquals(before + 2, cached(service, scope, a));
        assertEquals(List.of(a.url(), b.url()), service.getLanvaRenEdgeURLs());
        assertEquals(2, service.getWarmerEdges().size());
    }
}
