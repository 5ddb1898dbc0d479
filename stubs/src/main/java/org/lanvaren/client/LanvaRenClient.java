/*
 * Stand-in for the LanvaRen edge library's client (no registry serves it): one method per edge
 * action the console sends, each a real HTTP request to the edge.
 *
 * Wire protocol (every path relative to the edge URL; the API key, when there is one, goes as
 * "Authorization: Bearer <key>"; JSON answers are the org.lanvaren.io types, and an edge refusal is
 * a 200 answer with responseStatus ERROR and the reason in errorDescription):
 *   GET    api/stats                            NodeStatsActionResponse
 *   GET    api/config?file=<id>                 the file's text
 *   POST   api/config?file=<id>&baseHash=<h>    body: the new text; SetConfigActionResponse
 *   GET    api/guard-rules                      JSON array of GuardRuleEntry
 *   GET    api/bots                             GetBotsActionResponse
 *   GET    api/plugins                          ListPluginsActionResponse
 *   GET    api/plugin-config?plugin=<id>        the plugin's config text
 *   POST   api/plugin-config?plugin=<id>&baseHash=<h>  body: the new text; SetConfigActionResponse
 *   POST   api/plugin-reload?plugin=<id>        ReloadPluginConfigActionResponse
 *   POST   api/dump-keys                        DumpKeysActionResponse
 *   POST   api/purge, api/backup-index          CacheActionResponse
 *   POST   api/cache-entries                    body: JSON {key: expiry millis}; ActionResponse
 *   POST   api/replication/start?target=<url>   body: the target's API key; ReplicationResult
 *   GET    api/replication                      ReplicationResult
 *   POST   api/replication/cancel               ReplicationResult
 *   GET    api/warmer/lists                     WarmerListActionResponse
 *   GET    api/warmer/list?name=<n>&grep=<g>    WarmerListActionResponse
 *   GET    api/warmer/download?name=<n>         the list's bytes (404 and the reason as text)
 *   PUT    api/warmer/list?name=<n>&baseHash=<h>  body: the list; WarmerListActionResponse
 *   DELETE api/warmer/list?name=<n>             WarmerListActionResponse
 *   POST   api/warmer/preflight, api/warmer/start  body: JSON WarmerRunParams; WarmerRunActionResponse
 *   POST   api/warmer/update?delayMs=<d>&concurrency=<c>  WarmerRunActionResponse
 *   POST   api/warmer/pause, api/warmer/resume, api/warmer/stop  WarmerRunActionResponse
 *   GET    api/warmer/status                    WarmerRunActionResponse
 *   GET    fc-dashboard.stream                  text/event-stream of NodeStatsActionResponse
 * Every call answers null when the edge cannot be reached or answers anything but 200.
 */
package org.lanvaren.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.lanvaren.guard.GuardRuleEntry;
import org.lanvaren.io.CacheActionResponse;
import org.lanvaren.io.ConfigFile;
import org.lanvaren.io.DumpKeysActionResponse;
import org.lanvaren.io.GetBotsActionResponse;
import org.lanvaren.io.ListPluginsActionResponse;
import org.lanvaren.io.NodeStatsActionResponse;
import org.lanvaren.io.ReloadPluginConfigActionResponse;
import org.lanvaren.io.SetConfigActionResponse;
import org.lanvaren.io.WarmerListActionResponse;
import org.lanvaren.io.WarmerRunActionResponse;
import org.lanvaren.replication.ReplicationResult;
import org.lanvaren.warmer.WarmerRunParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The client of one LanvaRen edge. */
public class LanvaRenClient {

    private static final Logger logger = LoggerFactory.getLogger(LanvaRenClient.class);

    public static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3)).version(HttpClient.Version.HTTP_1_1).build();

    private final String url;
    private final String apiKey;

    public LanvaRenClient(String url, String apiKey) {
        this.url = url;
        this.apiKey = apiKey;
    }

    /** The edge's host and port. */
    public String getName() {
        URI uri = URI.create(url.trim());
        return null == uri.getHost() ? url : uri.getHost() + (uri.getPort() > -1 ? ":" + uri.getPort() : "");
    }

    public String getLanvaRenURL() {
        return url;
    }

    public NodeStatsActionResponse getNodeStatsActionResponse() {
        return json("GET", "api/stats", null, NodeStatsActionResponse.class);
    }

    public String getConfigFile(ConfigFile configFile) {
        return text("api/config?file=" + q(configFile.getId()));
    }

    public SetConfigActionResponse setConfigFile(ConfigFile configFile, String content, String baseHash) {
        return json("POST", "api/config?file=" + q(configFile.getId()) + "&baseHash=" + q(baseHash),
                body(content), SetConfigActionResponse.class);
    }

    public List<GuardRuleEntry> getGuardRules() {
        return json("GET", "api/guard-rules", null, JSON.getTypeFactory().constructCollectionType(List.class, GuardRuleEntry.class));
    }

    public GetBotsActionResponse getBotsActionResponse() {
        return json("GET", "api/bots", null, GetBotsActionResponse.class);
    }

    public ListPluginsActionResponse getPlugins() {
        return json("GET", "api/plugins", null, ListPluginsActionResponse.class);
    }

    public String getPluginConfigFile(String pluginId) {
        return text("api/plugin-config?plugin=" + q(pluginId));
    }

    public SetConfigActionResponse setPluginConfigFile(String pluginId, String content, String baseHash) {
        return json("POST", "api/plugin-config?plugin=" + q(pluginId) + "&baseHash=" + q(baseHash),
                body(content), SetConfigActionResponse.class);
    }

    public ReloadPluginConfigActionResponse reloadPluginConfig(String pluginId) {
        return json("POST", "api/plugin-reload?plugin=" + q(pluginId), null, ReloadPluginConfigActionResponse.class);
    }

    public DumpKeysActionResponse dumpKeys() {
        return json("POST", "api/dump-keys", null, DumpKeysActionResponse.class);
    }

    public CacheActionResponse purge() {
        return json("POST", "api/purge", null, CacheActionResponse.class);
    }

    public CacheActionResponse backupIndex() {
        return json("POST", "api/backup-index", null, CacheActionResponse.class);
    }

    public ReplicationResult replicationStart(String targetURL, String targetApiKey) {
        return json("POST", "api/replication/start?target=" + q(targetURL),
                body(null == targetApiKey ? "" : targetApiKey), ReplicationResult.class);
    }

    public ReplicationResult getReplicationStatus() {
        return json("GET", "api/replication", null, ReplicationResult.class);
    }

    public ReplicationResult replicationCancel() {
        return json("POST", "api/replication/cancel", null, ReplicationResult.class);
    }

    public WarmerListActionResponse getWarmerLists() {
        return json("GET", "api/warmer/lists", null, WarmerListActionResponse.class);
    }

    public WarmerListActionResponse getWarmerList(String name, String grep) {
        return json("GET", "api/warmer/list?name=" + q(name) + "&grep=" + q(grep), null, WarmerListActionResponse.class);
    }

    /** Streams a list into {@code out}: null when done, else the problem. */
    public String downloadWarmerList(String name, OutputStream out) {
        try {
            HttpResponse<InputStream> response = HTTP.send(request("api/warmer/download?name=" + q(name))
                    .GET().build(), HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream in = response.body()) {
                if (200 != response.statusCode()) {
                    return response.statusCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                in.transferTo(out);
            }
            return null;
        } catch (Exception e) {
            logger.warn("{} download of {} failed: {}", url, name, e.toString());
            return "not reachable (" + e.getMessage() + ")";
        }
    }

    public WarmerListActionResponse putWarmerList(String name, InputStream in, long length, String baseHash) {
        HttpRequest.BodyPublisher stream = HttpRequest.BodyPublishers.ofInputStream(() -> in);
        return json("PUT", "api/warmer/list?name=" + q(name) + "&baseHash=" + q(baseHash),
                length < 0 ? stream : HttpRequest.BodyPublishers.fromPublisher(stream, length),
                WarmerListActionResponse.class);
    }

    public WarmerListActionResponse deleteWarmerList(String name) {
        return json("DELETE", "api/warmer/list?name=" + q(name), null, WarmerListActionResponse.class);
    }

    public WarmerRunActionResponse warmerPreflight(WarmerRunParams run) {
        return json("POST", "api/warmer/preflight", body(run), WarmerRunActionResponse.class);
    }

    public WarmerRunActionResponse warmerStart(WarmerRunParams run) {
        return json("POST", "api/warmer/start", body(run), WarmerRunActionResponse.class);
    }

    public WarmerRunActionResponse warmerUpdate(Long delayMs, Integer concurrency) {
        return json("POST", "api/warmer/update?delayMs=" + q(delayMs) + "&concurrency=" + q(concurrency),
                null, WarmerRunActionResponse.class);
    }

    public WarmerRunActionResponse warmerPause() {
        return json("POST", "api/warmer/pause", null, WarmerRunActionResponse.class);
    }

    public WarmerRunActionResponse warmerResume() {
        return json("POST", "api/warmer/resume", null, WarmerRunActionResponse.class);
    }

    public WarmerRunActionResponse warmerStop() {
        return json("POST", "api/warmer/stop", null, WarmerRunActionResponse.class);
    }

    public WarmerRunActionResponse getWarmerStatus() {
        return json("GET", "api/warmer/status", null, WarmerRunActionResponse.class);
    }

    // ---- plumbing ----

    private HttpRequest.Builder request(String path) {
        String base = url.trim().endsWith("/") ? url.trim() : url.trim() + "/";
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(10));
        if (null != apiKey) {
            builder.header("Authorization", "Bearer " + apiKey);
        }
        return builder;
    }

    private String text(String path) {
        return send("GET", path, null);
    }

    private <T> T json(String method, String path, HttpRequest.BodyPublisher body, Class<T> type) {
        return json(method, path, body, JSON.constructType(type));
    }

    private <T> T json(String method, String path, HttpRequest.BodyPublisher body, JavaType type) {
        String answer = send(method, path, body);
        try {
            return null == answer ? null : JSON.readValue(answer, type);
        } catch (Exception e) {
            logger.warn("{} {} answered what is not a {}: {}", url, path, type, e.toString());
            return null;
        }
    }

    /** The answer's text, or null when the edge is not reached or answers other than 200. */
    private String send(String method, String path, HttpRequest.BodyPublisher body) {
        try {
            HttpResponse<String> response = HTTP.send(request(path)
                            .method(method, null == body ? HttpRequest.BodyPublishers.noBody() : body).build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (200 != response.statusCode()) {
                logger.warn("{} {} {} answered {}", method, url, path, response.statusCode());
                return null;
            }
            return response.body();
        } catch (Exception e) {
            logger.warn("{} {} {} failed: {}", method, url, path, e.toString());
            return null;
        }
    }

    private static HttpRequest.BodyPublisher body(String text) {
        return HttpRequest.BodyPublishers.ofString(null == text ? "" : text, StandardCharsets.UTF_8);
    }

    private static HttpRequest.BodyPublisher body(Object value) {
        try {
            return HttpRequest.BodyPublishers.ofByteArray(JSON.writeValueAsBytes(value));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String q(Object value) {
        return null == value ? "" : URLEncoder.encode(value.toString(), StandardCharsets.UTF_8);
    }
}
