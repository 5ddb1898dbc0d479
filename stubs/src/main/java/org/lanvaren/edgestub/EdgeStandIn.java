/*
 * Stand-in for a LanvaRen edge (the caching edge server, which cannot be had here): a small edge
 * that answers every action of LanvaRenClient's wire protocol (see the top of LanvaRenClient) on a
 * loopback port, with its state computed from what it is sent - config files and plugin configs
 * in its data folder, guard rules and bot rules parsed from their files, an in-memory cache of
 * keys with expiry times, warmer lists, warm runs, replication to another edge, and the dashboard
 * stream.
 *
 * Start: java org.lanvaren.edgestub.EdgeStandIn --port 9101 [--api-key KEY] [--name NAME]
 *        [--data DIR] [--plugin ID=CONFIG-FILE ...]
 */
package org.lanvaren.edgestub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.lanvaren.bots.BotRuleEntry;
import org.lanvaren.client.LanvaRenClient;
import org.lanvaren.guard.GuardRuleEntry;
import org.lanvaren.io.ActionResponse;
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
import org.lanvaren.warmer.WarmerListStore;
import org.lanvaren.warmer.WarmerRunParams;

/** One stand-in edge on one loopback port. */
public final class EdgeStandIn {

    /** How long a warmed entry stays fresh. */
    static final long ENTRY_TTL_MS = 3_600_000;

    /** The pause between two entries a replication copies. */
    static final long REPLICATION_PACE_MS = 10;

    private final HttpServer server;
    private final String apiKey;
    private final String name;
    private final Path data;
    private final Map<String, String> plugins;
    private final WarmerListStore lists;
    private final Map<String, Long> cache = new ConcurrentHashMap<>();
    private final Map<String, String> pluginConfigsInForce = new ConcurrentHashMap<>();
    private volatile List<GuardRuleEntry> guardRules = List.of();
    private volatile GetBotsActionResponse bots = new GetBotsActionResponse(Set.of(), List.of());
    private volatile boolean stopped;

    // the warm run, guarded by this
    private String runState = "IDLE";
    private WarmerRunParams run = new WarmerRunParams();
    private long runPosition;
    private long runTotal;
    private long runWarmed;

    // the replication, guarded by this
    private ReplicationResult replication = new ReplicationResult();
    private boolean replicationCancelled;

    private EdgeStandIn(int port, String apiKey, String name, Path data, Map<String, String> plugins) throws IOException {
        this.apiKey = apiKey;
        this.data = Files.createDirectories(data);
        this.plugins = plugins;
        this.lists = new WarmerListStore(data.resolve("warmer"));
        Files.createDirectories(data.resolve("config"));
        Files.createDirectories(data.resolve("plugins"));
        apply(ConfigFile.GUARD_RULES, read(configPath(ConfigFile.GUARD_RULES)));
        apply(ConfigFile.BOTS, read(configPath(ConfigFile.BOTS)));
        for (String plugin : plugins.keySet()) {
            pluginConfigsInForce.put(plugin, read(pluginPath(plugin)));
        }
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.name = null == name ? "edge-" + server.getAddress().getPort() : name;
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "edge-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts an edge on {@code port} (0: any free port). */
    public static EdgeStandIn start(int port, String apiKey, String name, Path data, Map<String, String> plugins)
            throws IOException {
        return new EdgeStandIn(port, apiKey, name, data, plugins);
    }

    public static void main(String[] args) throws IOException {
        int port = 9101;
        String apiKey = null;
        String name = null;
        Path data = null;
        Map<String, String> plugins = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--api-key" -> apiKey = args[i + 1];
                case "--name" -> name = args[i + 1];
                case "--data" -> data = Path.of(args[i + 1]);
                case "--plugin" -> plugins.put(args[i + 1].split("=", 2)[0], args[i + 1].split("=", 2)[1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        EdgeStandIn edge = start(port, apiKey, name, null == data ? Path.of("target", "edge-" + port) : data, plugins);
        System.out.println("Edge stand-in " + edge.name + " serves " + edge.url() + " (data in " + edge.data.toAbsolutePath() + ")");
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        stopped = true;
        synchronized (this) {
            replicationCancelled = true;
            runState = "STOPPED";
            notifyAll();
        }
        server.stop(0);
    }

    // ---- dispatch ----

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            if (null != apiKey && !("Bearer " + apiKey).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                send(x, 401, "text/plain", "missing or wrong API key".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            String route = x.getRequestMethod() + " " + x.getRequestURI().getPath();
            Object answer = switch (route) {
                case "GET /fc-dashboard.stream" -> stream(x);
                case "GET /api/stats" -> stats();
                case "GET /api/config" -> configText(ConfigFile.byId(q.get("file")), x);
                case "POST /api/config" -> saveConfig(ConfigFile.byId(q.get("file")), body(x), q.get("baseHash"));
                case "GET /api/guard-rules" -> guardRules;
                case "GET /api/bots" -> bots;
                case "GET /api/plugins" -> new ListPluginsActionResponse(plugins);
                case "GET /api/plugin-config" -> pluginText(q.get("plugin"), x);
                case "POST /api/plugin-config" -> savePluginConfig(q.get("plugin"), body(x), q.get("baseHash"));
                case "POST /api/plugin-reload" -> reloadPlugin(q.get("plugin"));
                case "POST /api/dump-keys" -> dumpKeys();
                case "POST /api/purge" -> purge();
                case "POST /api/backup-index" -> backupIndex();
                case "POST /api/cache-entries" -> putEntries(body(x));
                case "POST /api/replication/start" -> startReplication(q.get("target"), body(x));
                case "GET /api/replication" -> replicationStatus();
                case "POST /api/replication/cancel" -> cancelReplication();
                case "GET /api/warmer/lists" -> new WarmerListActionResponse("warmer-lists").lists(lists.lists());
                case "GET /api/warmer/list" -> readList(q.get("name"), q.get("grep"));
                case "GET /api/warmer/download" -> download(q.get("name"), x);
                case "PUT /api/warmer/list" -> putList(q.get("name"), x, q.get("baseHash"));
                case "DELETE /api/warmer/list" -> deleteList(q.get("name"));
                case "POST /api/warmer/preflight" -> preflight(params(x), "warmer-preflight");
                case "POST /api/warmer/start" -> startRun(params(x));
                case "POST /api/warmer/update" -> updateRun(q.get("delayMs"), q.get("concurrency"));
                case "POST /api/warmer/pause" -> changeRun("warmer-pause", "RUNNING", "PAUSED");
                case "POST /api/warmer/resume" -> changeRun("warmer-resume", "PAUSED", "RUNNING");
                case "POST /api/warmer/stop" -> changeRun("warmer-stop", null, "STOPPED");
                case "GET /api/warmer/status" -> runStatus("warmer-status");
                default -> {
                    send(x, 404, "text/plain", ("no such action: " + route).getBytes(StandardCharsets.UTF_8));
                    yield null;
                }
            };
            if (null != answer) {
                send(x, 200, "application/json", LanvaRenClient.JSON.writeValueAsBytes(answer));
            }
        } catch (Exception e) {
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- stats and stream ----

    private NodeStatsActionResponse stats() {
        return new NodeStatsActionResponse(name, cache.size());
    }

    /** Sends the stats about once a second until the client goes. */
    private Object stream(HttpExchange x) throws IOException, InterruptedException {
        x.getResponseHeaders().set("Content-Type", "text/event-stream");
        x.sendResponseHeaders(200, 0);
        OutputStream out = x.getResponseBody();
        try {
            while (!stopped) {
                out.write(("data: " + LanvaRenClient.JSON.writeValueAsString(stats()) + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException gone) {
            // the client went away
        }
        return null;
    }

    // ---- config files ----

    private Path configPath(ConfigFile file) {
        return data.resolve("config").resolve(file.getFileName());
    }

    private Path pluginPath(String plugin) {
        return data.resolve("plugins").resolve(plugins.get(plugin));
    }

    private static String read(Path file) throws IOException {
        return Files.isRegularFile(file) ? Files.readString(file) : "";
    }

    private Object configText(ConfigFile file, HttpExchange x) throws IOException {
        if (null == file) {
            send(x, 404, "text/plain", "no such config file".getBytes(StandardCharsets.UTF_8));
        } else {
            send(x, 200, "text/plain; charset=UTF-8", read(configPath(file)).getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    private Object pluginText(String plugin, HttpExchange x) throws IOException {
        if (!plugins.containsKey(plugin)) {
            send(x, 404, "text/plain", "no such plugin".getBytes(StandardCharsets.UTF_8));
        } else {
            send(x, 200, "text/plain; charset=UTF-8", read(pluginPath(plugin)).getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    /** Writes the text unless the base hash is stale; null when written, else the reason. */
    private static synchronized String write(Path file, String content, String baseHash) throws IOException {
        String current = WarmerListStore.sha256(read(file).getBytes(StandardCharsets.UTF_8));
        if (null != baseHash && !baseHash.isBlank() && !baseHash.trim().equals(current)) {
            return "the file changed since it was read (base hash " + baseHash.trim() + ", now " + current + ")";
        }
        Files.writeString(file, content);
        return null;
    }

    private SetConfigActionResponse saveConfig(ConfigFile file, String content, String baseHash) throws IOException {
        if (null == file) {
            return new SetConfigActionResponse().refuse("no such config file");
        }
        String stale = write(configPath(file), content, baseHash);
        if (null != stale) {
            return new SetConfigActionResponse().refuse(stale);
        }
        String problem = apply(file, content);
        SetConfigActionResponse answer = new SetConfigActionResponse(true, null == problem);
        answer.setErrorDescription(problem);
        return answer;
    }

    /**
     * Puts a written file in force: guard rules and bot rules only when they parse (the rules in
     * force stay otherwise). Null when applied, else why not.
     */
    private String apply(ConfigFile file, String content) {
        try {
            if (ConfigFile.GUARD_RULES == file) {
                guardRules = parseGuardRules(content);
            } else if (ConfigFile.BOTS == file) {
                bots = parseBots(content);
            }
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    /**
     * Parses a guard rules file: one rule a line, {@code <allow|block|throttle> <path pattern>};
     * blank lines and lines starting with {@code #} are skipped.
     *
     * @throws IllegalArgumentException on a line that is not a rule
     */
    static List<GuardRuleEntry> parseGuardRules(String text) {
        List<GuardRuleEntry> rules = new ArrayList<>();
        int number = 0;
        for (String line : text.split("\n")) {
            number++;
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            String[] parts = trimmed.split("\\s+");
            if (2 != parts.length || !List.of("allow", "block", "throttle").contains(parts[0])) {
                throw new IllegalArgumentException("line " + number + " is not '<allow|block|throttle> <pattern>': " + trimmed);
            }
            rules.add(new GuardRuleEntry(parts[0], parts[1]));
        }
        return rules;
    }

    /**
     * A bots file: {@code keyword <word>} and {@code rule <visitor type> <user agent pattern>}
     * lines; blank lines and {@code #} comments are skipped.
     */
    static GetBotsActionResponse parseBots(String text) {
        Set<String> keywords = new LinkedHashSet<>();
        List<BotRuleEntry> rules = new ArrayList<>();
        int number = 0;
        for (String line : text.split("\n")) {
            number++;
            String[] parts = line.trim().split("\\s+");
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            if ("keyword".equals(parts[0]) && 2 == parts.length) {
                keywords.add(parts[1]);
            } else if ("rule".equals(parts[0]) && 3 == parts.length) {
                rules.add(new BotRuleEntry(parts[1], parts[2]));
            } else {
                throw new IllegalArgumentException("line " + number + " is neither 'keyword <word>' nor 'rule <type> <pattern>': " + line.trim());
            }
        }
        return new GetBotsActionResponse(keywords, rules);
    }

    private SetConfigActionResponse savePluginConfig(String plugin, String content, String baseHash) throws IOException {
        if (!plugins.containsKey(plugin)) {
            return new SetConfigActionResponse().refuse("no such plugin");
        }
        String stale = write(pluginPath(plugin), content, baseHash);
        if (null != stale) {
            return new SetConfigActionResponse().refuse(stale);
        }
        pluginConfigsInForce.put(plugin, content);
        return new SetConfigActionResponse(true, true);
    }

    private ReloadPluginConfigActionResponse reloadPlugin(String plugin) throws IOException {
        if (!plugins.containsKey(plugin)) {
            return new ReloadPluginConfigActionResponse(plugin, false).refuse("no such plugin");
        }
        pluginConfigsInForce.put(plugin, read(pluginPath(plugin)));
        return new ReloadPluginConfigActionResponse(plugin, true);
    }

    // ---- cache ----

    private DumpKeysActionResponse dumpKeys() throws IOException {
        List<String> keys = new ArrayList<>(new TreeMap<>(cache).keySet());
        String list = "dump-" + System.currentTimeMillis() + ".txt";
        lists.write(list, new ByteArrayInputStream(String.join("\n", keys).getBytes(StandardCharsets.UTF_8)), null);
        return new DumpKeysActionResponse(list, keys.size());
    }

    private CacheActionResponse purge() {
        long now = System.currentTimeMillis();
        int before = cache.size();
        cache.values().removeIf(expiresAt -> expiresAt <= now);
        return new CacheActionResponse("purge", before - cache.size(), null);
    }

    private CacheActionResponse backupIndex() throws IOException {
        Map<String, Long> index = new TreeMap<>(cache);
        StringBuilder text = new StringBuilder();
        index.forEach((key, expiresAt) -> text.append(key).append('\t').append(expiresAt).append('\n'));
        Path file = Files.createDirectories(data.resolve("backup")).resolve("index-" + System.currentTimeMillis() + ".tsv");
        Files.writeString(file, text);
        return new CacheActionResponse("backup-index", index.size(), file.toAbsolutePath().toString());
    }

    private ActionResponse putEntries(String json) throws IOException {
        Map<String, Long> entries = LanvaRenClient.JSON.readValue(json,
                LanvaRenClient.JSON.getTypeFactory().constructMapType(Map.class, String.class, Long.class));
        cache.putAll(entries);
        return new ActionResponse("cache-entries");
    }

    // ---- replication ----

    private synchronized ReplicationResult startReplication(String target, String targetKey) {
        if (ReplicationResult.RUNNING.equals(replication.getState())) {
            return new ReplicationResult(replication.getState(), url(), replication.getTarget(), replication.getCopied(),
                    replication.getTotal()).refuse("a replication is already running");
        }
        if (null == target || target.isBlank()) {
            return new ReplicationResult().refuse("no target edge");
        }
        Map<String, Long> entries = new TreeMap<>(cache);
        replication = new ReplicationResult(ReplicationResult.RUNNING, url(), target, 0, entries.size());
        replicationCancelled = false;
        Thread copier = new Thread(() -> replicate(target, targetKey, entries), "edge-replication");
        copier.setDaemon(true);
        copier.start();
        return replication;
    }

    /** Copies the entries to the target edge one by one, through its API. */
    private void replicate(String target, String targetKey, Map<String, Long> entries) {
        HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
        String base = target.endsWith("/") ? target : target + "/";
        long copied = 0;
        String state = "DONE";
        String problem = null;
        for (Map.Entry<String, Long> entry : entries.entrySet()) {
            synchronized (this) {
                if (replicationCancelled) {
                    state = "CANCELLED";
                    break;
                }
            }
            try {
                HttpRequest.Builder put = HttpRequest.newBuilder(URI.create(base + "api/cache-entries"))
                        .POST(HttpRequest.BodyPublishers.ofByteArray(
                                LanvaRenClient.JSON.writeValueAsBytes(Map.of(entry.getKey(), entry.getValue()))));
                if (!targetKey.isEmpty()) {
                    put.header("Authorization", "Bearer " + targetKey);
                }
                int status = http.send(put.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
                if (200 != status) {
                    throw new IOException(base + " answered " + status);
                }
                Thread.sleep(REPLICATION_PACE_MS);
            } catch (Exception e) {
                state = "FAILED";
                problem = e.toString();
                break;
            }
            copied++;
            synchronized (this) {
                replication = new ReplicationResult(ReplicationResult.RUNNING, url(), target, copied, entries.size());
            }
        }
        synchronized (this) {
            replication = new ReplicationResult(state, url(), target, copied, entries.size());
            replication.setErrorDescription(problem);
        }
    }

    private synchronized ReplicationResult replicationStatus() {
        return replication;
    }

    private synchronized ReplicationResult cancelReplication() {
        if (!ReplicationResult.RUNNING.equals(replication.getState())) {
            return replication;
        }
        replicationCancelled = true;
        return new ReplicationResult("CANCELLING", url(), replication.getTarget(), replication.getCopied(),
                replication.getTotal());
    }

    // ---- warmer lists ----

    private WarmerListActionResponse readList(String list, String grep) throws IOException {
        WarmerListActionResponse answer = new WarmerListActionResponse("warmer-list");
        String problem = listProblem(list);
        if (null != problem) {
            return answer.refuse(problem);
        }
        List<String> lines = lists.lines(list);
        return answer.list(list, lists.sha256(list), lines.size(), null == grep || grep.isEmpty() ? lines
                : lines.stream().filter(line -> line.contains(grep)).toList());
    }

    private String listProblem(String list) {
        String problem = WarmerListStore.nameProblem(list);
        return null != problem ? problem : lists.exists(list) ? null : "no warmer list " + list;
    }

    private Object download(String list, HttpExchange x) throws IOException {
        String problem = listProblem(list);
        if (null != problem) {
            send(x, 404, "text/plain", problem.getBytes(StandardCharsets.UTF_8));
            return null;
        }
        x.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        x.sendResponseHeaders(200, Files.size(lists.file(list)));
        Files.copy(lists.file(list), x.getResponseBody());
        return null;
    }

    private WarmerListActionResponse putList(String list, HttpExchange x, String baseHash) throws IOException {
        WarmerListActionResponse answer = new WarmerListActionResponse("put-warmer-list");
        String problem = WarmerListStore.nameProblem(list);
        if (null == problem) {
            problem = lists.write(list, x.getRequestBody(), baseHash);
        }
        return null != problem ? answer.refuse(problem)
                : answer.list(list, lists.sha256(list), lists.lines(list).size(), null);
    }

    private WarmerListActionResponse deleteList(String list) throws IOException {
        WarmerListActionResponse answer = new WarmerListActionResponse("delete-warmer-list");
        String problem = listProblem(list);
        if (null == problem) {
            lists.delete(list);
        }
        return null != problem ? answer.refuse(problem) : answer;
    }

    // ---- warm runs ----

    private static WarmerRunParams params(HttpExchange x) throws IOException {
        return LanvaRenClient.JSON.readValue(x.getRequestBody(), WarmerRunParams.class);
    }

    private synchronized WarmerRunActionResponse runStatus(String action) {
        return new WarmerRunActionResponse(action, runState, run.getList(), runPosition, runTotal, runWarmed,
                run.getDelayMs(), run.getConcurrency());
    }

    /** Checks a run against its list: the list exists, and the resume line is within it. */
    private WarmerRunActionResponse preflight(WarmerRunParams params, String action) throws IOException {
        String problem = listProblem(params.getList());
        long lines = null == problem ? lists.lines(params.getList()).size() : 0;
        if (null == problem && (params.getResumeFromLine() < 0 || params.getResumeFromLine() > lines)) {
            problem = "resume line " + params.getResumeFromLine() + " is outside the list's " + lines + " lines";
        }
        if (null == problem && (params.getDelayMs() < 0 || params.getConcurrency() < 1)) {
            problem = "the delay must be 0 or more and the concurrency 1 or more";
        }
        WarmerRunActionResponse answer = new WarmerRunActionResponse(action, "IDLE", params.getList(),
                params.getResumeFromLine(), lines, 0, params.getDelayMs(), params.getConcurrency());
        return null == problem ? answer : answer.refuse(problem);
    }

    private synchronized WarmerRunActionResponse startRun(WarmerRunParams params) throws IOException {
        if ("RUNNING".equals(runState) || "PAUSED".equals(runState)) {
            return runStatus("warmer-start").refuse("a warm run is already " + runState.toLowerCase());
        }
        WarmerRunActionResponse checked = preflight(params, "warmer-start");
        if (ActionResponse.ERROR.equals(checked.getResponseStatus())) {
            return checked;
        }
        List<String> lines = lists.lines(params.getList());
        run = params;
        runState = "RUNNING";
        runPosition = params.getResumeFromLine();
        runTotal = lines.size();
        runWarmed = 0;
        Thread walker = new Thread(() -> walk(params, lines), "edge-warm-run");
        walker.setDaemon(true);
        walker.start();
        return runStatus("warmer-start");
    }

    /** Walks the list from the resume line, warming keyBase plus each line. */
    private void walk(WarmerRunParams params, List<String> lines) {
        String keyBase = null == params.getKeyBase() ? "" : params.getKeyBase();
        try {
            while (true) {
                long delay;
                synchronized (this) {
                    while ("PAUSED".equals(runState) && run == params) {
                        wait();
                    }
                    if (!"RUNNING".equals(runState) || run != params) {
                        return;
                    }
                    if (runPosition >= lines.size()) {
                        runState = "DONE";
                        return;
                    }
                    cache.put(keyBase + lines.get((int) runPosition), System.currentTimeMillis() + ENTRY_TTL_MS);
                    runPosition++;
                    runWarmed++;
                    delay = params.getDelayMs();
                }
                if (delay > 0) {
                    Thread.sleep(delay);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized WarmerRunActionResponse updateRun(String delayMs, String concurrency) {
        if (!"RUNNING".equals(runState) && !"PAUSED".equals(runState)) {
            return runStatus("warmer-update").refuse("no warm run to update");
        }
        if (null != delayMs && !delayMs.isEmpty()) {
            run.setDelayMs(Math.max(0, Long.parseLong(delayMs)));
        }
        if (null != concurrency && !concurrency.isEmpty()) {
            run.setConcurrency(Math.max(1, Integer.parseInt(concurrency)));
        }
        return runStatus("warmer-update");
    }

    /** Moves the run from {@code from} (null: running or paused) to {@code to}. */
    private synchronized WarmerRunActionResponse changeRun(String action, String from, String to) {
        boolean allowed = null == from ? "RUNNING".equals(runState) || "PAUSED".equals(runState) : from.equals(runState);
        if (!allowed) {
            return runStatus(action).refuse("the warm run is " + runState.toLowerCase());
        }
        runState = to;
        notifyAll();
        return runStatus(action);
    }

    // ---- plumbing ----

    private static String body(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (null != raw) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, 0 == body.length ? -1 : body.length);
        x.getResponseBody().write(body);
    }
}
