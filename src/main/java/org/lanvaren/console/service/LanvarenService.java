/*
 * The console's one service: it reads lanvaren-console.conf once, at construction, from the path
 * in the system property lanvaren.console.conf, and carries out every screen's edge work through
 * LanvaRenClient. Reads fan out over the request scope's clients on an executor and come back in
 * scope order; an edge that fails or does not answer in time is shown as such. Writes go to the
 * one client the scope gives for an edge URL, so an edge outside the scope is never reached.
 */
package org.lanvaren.console.service;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.lanvaren.client.LanvaRenClient;
import org.lanvaren.console.auth.EdgeScope;
import org.lanvaren.console.model.EdgeConfigFile;
import org.lanvaren.console.model.EdgeWarmer;
import org.lanvaren.console.model.GuardRulesConfig;
import org.lanvaren.console.model.LanvaRenStatus;
import org.lanvaren.console.model.VisitorTypesConfig;
import org.lanvaren.console.plugin.ConsolePlugins;
import org.lanvaren.io.CacheActionResponse;
import org.lanvaren.io.ConfigFile;
import org.lanvaren.io.DumpKeysActionResponse;
import org.lanvaren.io.ListPluginsActionResponse;
import org.lanvaren.io.ReloadPluginConfigActionResponse;
import org.lanvaren.io.SetConfigActionResponse;
import org.lanvaren.replication.ReplicationResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * The console's configuration and its work on the edges.
 */
@Service
public class LanvarenService {

    private static final Logger logger = LoggerFactory.getLogger(LanvarenService.class);

    /** The system property naming the console's config file. */
    public static final String CONF_PROPERTY = "lanvaren.console.conf";

    /** How long a read waits for one edge. */
    private static final long EDGE_TIMEOUT_SECONDS = 15;

    private static final ExecutorService EDGE_CALLS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fc-console-edge-call");
        t.setDaemon(true);
        return t;
    });

    /** The console config, or null when there is no config file. */
    private final Config consoleConfig;

    public LanvarenService() {
        String path = System.getProperty(CONF_PROPERTY);
        File file = null == path ? null : new File(path);
        if (null == file || !file.isFile()) {
            logger.warn(" -- No console config at {} (system property {}): no edges and no sign-in", path, CONF_PROPERTY);
            consoleConfig = null;
        } else {
            consoleConfig = ConfigFactory.parseFile(file).resolve();
            logger.info(" -- Console config read from {}", file.getAbsolutePath());
        }
        ConsolePlugins.warnUnclaimedKeys(consoleConfig);
    }

    // ---- configuration ----

    public Config getConsoleConfig() {
        return consoleConfig;
    }

    private String string(String key) {
        return null != consoleConfig && consoleConfig.hasPath(key) ? consoleConfig.getString(key) : null;
    }

    private boolean flag(String key, boolean fallback) {
        return null != consoleConfig && consoleConfig.hasPath(key) ? consoleConfig.getBoolean(key) : fallback;
    }

    public String getUser() {
        return string("user");
    }

    public String getPassword() {
        return string("password");
    }

    /** Sign-in is on when both a user and a password are configured. */
    public boolean isAuthEnabled() {
        return null != getUser() && !getUser().isEmpty() && null != getPassword() && !getPassword().isEmpty();
    }

    public boolean isSessionCookieSecure() {
        return flag("session-cookie-secure", false);
    }

    public boolean isConfigEditingEnabled() {
        return flag("config-editing", true);
    }

    public boolean isEdgeEditingEnabled() {
        return flag("edge-editing", false);
    }

    /** Warm-run control needs both a console sign-in and {@code cache-warmer = true}. */
    public boolean isCacheWarmerEnabled() {
        return isAuthEnabled() && flag("cache-warmer", false);
    }

    /** The {@code edges} URLs, which share {@link #configuredApiKey()}. */
    public List<String> configuredEdgeURLs() {
        return null != consoleConfig && consoleConfig.hasPath("edges") ? consoleConfig.getStringList("edges") : List.of();
    }

    public String configuredApiKey() {
        return string("api-key");
    }

    /** The {@code keyed-edges}: each with its own {@code url}, {@code api-key} and {@code label}. */
    public List<EdgeScope.Edge> configuredKeyedEdges() {
        List<EdgeScope.Edge> edges = new ArrayList<>();
        if (null != consoleConfig && consoleConfig.hasPath("keyed-edges")) {
            for (Config edge : consoleConfig.getConfigList("keyed-edges")) {
                if (edge.hasPath("url")) {
                    edges.add(new EdgeScope.Edge(edge.getString("url"),
                            edge.hasPath("api-key") ? edge.getString("api-key") : null,
                            edge.hasPath("label") ? edge.getString("label") : null));
                }
            }
        }
        return edges;
    }

    /** Every configured edge - the cache warmer's scope. */
    private EdgeScope configuredEdges() {
        return new ConfiguredEdgeScope(this).everyEdge();
    }

    // ---- reads, fanned out over the scope ----

    /**
     * One answer per client of the scope, in scope order; an edge that throws, answers null or does
     * not answer in time gets {@code failed}'s answer.
     */
    private static <T> List<T> fanOut(List<LanvaRenClient> clients, Function<LanvaRenClient, Callable<T>> task,
                                      Function<LanvaRenClient, T> failed) {
        List<Future<T>> calls = new ArrayList<>();
        for (LanvaRenClient client : clients) {
            calls.add(EDGE_CALLS.submit(task.apply(client)));
        }
        List<T> results = new ArrayList<>();
        for (int i = 0; i < clients.size(); i++) {
            T result = null;
            try {
                result = calls.get(i).get(EDGE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (Exception e) {
                calls.get(i).cancel(true);
                logger.warn("{} did not answer: {}", clients.get(i).getLanvaRenURL(), e.toString());
            }
            results.add(null != result ? result : failed.apply(clients.get(i)));
        }
        return results;
    }

    private static <T> Map<String, T> byEdge(List<LanvaRenClient> clients, List<T> results) {
        Map<String, T> byEdge = new LinkedHashMap<>();
        for (int i = 0; i < clients.size(); i++) {
            byEdge.put(clients.get(i).getLanvaRenURL(), results.get(i));
        }
        return byEdge;
    }

    private static LanvaRenStatus unavailable(LanvaRenClient client) {
        LanvaRenStatus status = new LanvaRenStatus();
        status.setName(client.getName());
        status.setUrl(client.getLanvaRenURL());
        status.setCachedAmount(-1L);
        return status;
    }

    public List<LanvaRenStatus> getEdgeList(EdgeScope scope) {
        return fanOut(scope.clients(), LanvaRenStatusCaller::new, LanvarenService::unavailable);
    }

    public List<EdgeConfigFile> getConfigFiles(EdgeScope scope, ConfigFile configFile) {
        return fanOut(scope.clients(), client -> new ConfigFileCaller(client, configFile),
                client -> EdgeConfigFile.unreachable(client.getName(), client.getLanvaRenURL()));
    }

    public Map<String, GuardRulesConfig> getGuardRules(EdgeScope scope) {
        List<LanvaRenClient> clients = scope.clients();
        return byEdge(clients, fanOut(clients, GuardRulesCaller::new, client -> new GuardRulesConfig(client.getName(), null)));
    }

    public Map<String, VisitorTypesConfig> getVisitorTypes(EdgeScope scope) {
        List<LanvaRenClient> clients = scope.clients();
        return byEdge(clients, fanOut(clients, VisitorTypesCaller::new,
                client -> new VisitorTypesConfig(client.getName(), null, null)));
    }

    /** Each edge's plugins (plugin id to config file), null for an edge that is not reachable. */
    public Map<String, Map<String, String>> getEdgePlugins(EdgeScope scope) {
        List<LanvaRenClient> clients = scope.clients();
        Map<String, Map<String, String>> plugins = new LinkedHashMap<>();
        byEdge(clients, fanOut(clients, client -> client::getPlugins, client -> new ListPluginsActionResponse()))
                .forEach((edge, answer) -> plugins.put(edge, answer.getPlugins()));
        return plugins;
    }

    /** Edge plugin id to its config file name, over the scope's edges. */
    public Map<String, String> getPluginConfigs(EdgeScope scope) {
        Map<String, String> configs = new LinkedHashMap<>();
        for (Map<String, String> plugins : getEdgePlugins(scope).values()) {
            if (null != plugins) {
                plugins.forEach(configs::putIfAbsent);
            }
        }
        return configs;
    }

    public List<EdgeConfigFile> getPluginConfigFiles(EdgeScope scope, String pluginId) {
        return fanOut(scope.clients(), client -> () -> {
            String content = client.getPluginConfigFile(pluginId);
            return null == content ? null : new EdgeConfigFile(client.getName(), client.getLanvaRenURL(), content, true);
        }, client -> EdgeConfigFile.unreachable(client.getName(), client.getLanvaRenURL()));
    }

    // ---- config writes ----

    /** Null for an edge outside the scope or not reachable. */
    public SetConfigActionResponse saveConfigFile(EdgeScope scope, String edgeURL, ConfigFile configFile,
                                                  String content, String baseHash) {
        LanvaRenClient client = scope.client(edgeURL);
        return null == client ? null : client.setConfigFile(configFile, content, baseHash);
    }

    public SetConfigActionResponse savePluginConfigFile(EdgeScope scope, String edgeURL, String pluginId,
                                                        String fileName, String content, String baseHash) {
        LanvaRenClient client = scope.client(edgeURL);
        return null == client ? null : client.setPluginConfigFile(pluginId, content, baseHash);
    }

    /**
     * Every edge of the scope, keyed by edge URL in scope order; the base hash guards only the edge
     * the file was edited from.
     */
    public Map<String, SetConfigActionResponse> saveConfigFileToAllEdges(EdgeScope scope, ConfigFile configFile,
                                                                         String content, String baseHash, String edgeURL) {
        Map<String, SetConfigActionResponse> results = new LinkedHashMap<>();
        for (String edge : scope.edgeURLs()) {
            results.put(edge, saveConfigFile(scope, edge, configFile, content, editedFrom(edge, edgeURL) ? baseHash : null));
        }
        return results;
    }

    public Map<String, SetConfigActionResponse> savePluginConfigFileToAllEdges(EdgeScope scope, String pluginId,
                                                                               String fileName, String content,
                                                                               String baseHash, String edgeURL) {
        Map<String, SetConfigActionResponse> results = new LinkedHashMap<>();
        for (String edge : scope.edgeURLs()) {
            results.put(edge, savePluginConfigFile(scope, edge, pluginId, fileName, content,
                    editedFrom(edge, edgeURL) ? baseHash : null));
        }
        return results;
    }

    private static boolean editedFrom(String edge, String edgeURL) {
        return EdgeScope.canonical(edge).equals(EdgeScope.canonical(edgeURL));
    }

    /** Never null: an edge outside the scope or not reachable gives a refused answer with the reason. */
    public ReloadPluginConfigActionResponse reloadPluginConfig(EdgeScope scope, String edgeURL, String pluginId) {
        LanvaRenClient client = scope.client(edgeURL);
        if (null == client) {
            return new ReloadPluginConfigActionResponse(pluginId, false).refuse(UnknownEdgeException.messageFor(edgeURL));
        }
        ReloadPluginConfigActionResponse answer = client.reloadPluginConfig(pluginId);
        return null != answer ? answer
                : new ReloadPluginConfigActionResponse(pluginId, false).refuse(edgeURL + " is not reachable");
    }

    // ---- cache ----

    private static LanvaRenClient client(EdgeScope scope, String edgeURL) {
        LanvaRenClient client = scope.client(edgeURL);
        if (null == client) {
            throw new UnknownEdgeException(edgeURL);
        }
        return client;
    }

    public String dumpKeys(EdgeScope scope, String edgeURL) {
        DumpKeysActionResponse dump = client(scope, edgeURL).dumpKeys();
        return null == dump ? edgeURL + " is not reachable"
                : "Dumped " + dump.getCount() + " keys into the warmer list " + dump.getListName();
    }

    public void purgeEdge(EdgeScope scope, String edgeURL) {
        CacheActionResponse purge = client(scope, edgeURL).purge();
        logger.info("Purge of {}: {}", edgeURL, null == purge ? "not reachable" : purge.getEntries() + " expired entries dropped");
    }

    public String backupEdge(EdgeScope scope, String edgeURL) {
        CacheActionResponse backup = client(scope, edgeURL).backupIndex();
        return null == backup ? "Not reachable"
                : "Index of " + backup.getEntries() + " entries backed up to " + backup.getFile();
    }

    // ---- replication ----

    /** The running replication among the scope's edges, else the latest one an edge reports; never null. */
    public ReplicationResult getReplicationStatus(EdgeScope scope) {
        ReplicationResult latest = new ReplicationResult();
        for (ReplicationResult status : fanOut(scope.clients(), client -> client::getReplicationStatus,
                client -> new ReplicationResult())) {
            if (ReplicationResult.RUNNING.equals(status.getState())) {
                return status;
            }
            if (ReplicationResult.IDLE.equals(latest.getState())) {
                latest = status;
            }
        }
        return latest;
    }

    public void startReplication(EdgeScope scope, String sourceURL, String targetURL) {
        LanvaRenClient source = scope.client(sourceURL);
        EdgeScope.Edge target = scope.edge(targetURL);
        if (null == source || null == target) {
            throw new UnknownEdgeException(null == source ? sourceURL : targetURL);
        }
        if (ReplicationResult.RUNNING.equals(getReplicationStatus(scope).getState())) {
            throw new IllegalStateException("A replication is already running");
        }
        ReplicationResult started = source.replicationStart(target.url(), target.apiKey());
        if (null == started) {
            throw new IllegalStateException(sourceURL + " is not reachable");
        }
        if (null != started.getErrorDescription()) {
            throw new IllegalStateException(started.getErrorDescription());
        }
    }

    public void cancelReplication(EdgeScope scope) {
        fanOut(scope.clients(), client -> client::replicationCancel, client -> new ReplicationResult());
    }

    // ---- cache warmer: the configured edges ----

    public List<LanvaRenStatus> getEdgeList() {
        return getEdgeList(configuredEdges());
    }

    /** The client of a configured edge, or null. */
    public LanvaRenClient configuredEdgeClient(String edgeURL) {
        return configuredEdges().client(edgeURL);
    }

    public List<String> getLanvaRenEdgeURLs() {
        return configuredEdges().edgeURLs();
    }

    public List<EdgeWarmer> getWarmerEdges() {
        List<LanvaRenClient> clients = configuredEdges().clients();
        return fanOut(clients, client -> () -> new EdgeWarmer(client.getName(), client.getLanvaRenURL(), client.getWarmerStatus()),
                client -> new EdgeWarmer(client.getName(), client.getLanvaRenURL(), null));
    }

    /** Null for an edge that is not configured. */
    public EdgeWarmer getWarmerStatus(String edgeURL) {
        LanvaRenClient client = configuredEdgeClient(edgeURL);
        return null == client ? null : new EdgeWarmer(client.getName(), client.getLanvaRenURL(), client.getWarmerStatus());
    }
}
