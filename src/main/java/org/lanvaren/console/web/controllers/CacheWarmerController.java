/*
 * Serves the cache warmer page and its JSON endpoints, relaying each request to one configured
 * edge through a LanvaRenClient that LanvarenService resolves from the "edge" request parameter.
 * Every JSON handler resolves that edge and answers 400 through unknownEdge when it is not
 * configured; write handlers first pass refuseUnlessControl. Edge replies go through answer, which
 * turns a null reply into 502 and otherwise returns the edge's body with 200, while failures
 * raised by the console share the ERROR shape built by error. Lists move as streams: download
 * pipes edge bytes through CommitOnFirstByteStream, save pipes the request body to the edge, and
 * copy buffers to a temp file that is replayed to each other edge.
 */
package org.lanvaren.console.web.controllers;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lanvaren.client.LanvaRenClient;
import org.lanvaren.console.auth.ConsolePermit;
import org.lanvaren.console.model.EdgeWarmer;
import org.lanvaren.console.model.LanvaRenStatus;
import org.lanvaren.console.service.LanvarenService;
import org.lanvaren.io.ActionResponse;
import org.lanvaren.io.DumpKeysActionResponse;
import org.lanvaren.io.WarmerListActionResponse;
import org.lanvaren.warmer.WarmerListStore;
import org.lanvaren.warmer.WarmerRunParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * cache warmer screen. The browser never talks to a LanvaRen edge itself:
 * every action goes through the console api and answers with the same JSON
 * shapes the edge returns ({@link org.lanvaren.io.ActionResponse} subclasses).
 *
 * <p><b>Control actions (start, pause/resume, stop, update, the save verbs)
 * are gated by {@code cacheWarmerEnabled} (config {@code cache-warmer}).</b>
 * Reads (status, lists, preflight, download) work either way. The gate is
 * server-side, so an HTML form posted against the console gets the same
 * refusal as a button click.
 */
@Controller
public class CacheWarmerController {

    private static final Logger logger = LoggerFactory.getLogger(CacheWarmerController.class);

    /**
     * Filled by Spring injection; every handler reads edge clients, the edge list and the enable
     * switches from this service.
     */
    @Autowired
    private LanvarenService lanvarenService;

    /**
     * Package-private setter lets same-package code supply the service without Spring injection.
     */
    void setLanvarenService(LanvarenService lanvarenService) {
        this.lanvarenService = lanvarenService;
    }

    // ---- screen ----

    @RequestMapping(value = "/cache-warmer", method = RequestMethod.GET)
    public String page(ModelMap model, HttpServletRequest request) {
        // Feeds the edge picker on the page.
        List<LanvaRenStatus> edges = lanvarenService.getEdgeList();
        model.put("edges", edges);
        String selected = null;
        // A null client means the parameter is missing or names no configured edge. Then the first
        // listed edge is preselected, and with no edges at all selectedEdge stays null.
        LanvaRenClient requested = lanvarenService.configuredEdgeClient(request.getParameter("edge"));
        if (null != requested) {
            selected = requested.getLanvaRenURL();
        } else if (!edges.isEmpty()) {
            selected = edges.get(0).getUrl();
        }
        model.put("selectedEdge", selected);
        // Only tells the template whether to offer control buttons; the server-side refusal in
        // refuseUnlessControl applies regardless.
        model.put("warmerControl", lanvarenService.isCacheWarmerEnabled());
        return "cache_warmer";
    }

    // ---- ajax reads ----

    @RequestMapping(value = "/cache-warmer-edges.json", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public List<EdgeWarmer> edges() {
        return lanvarenService.getWarmerEdges();
    }

    @RequestMapping(value = "/cache-warmer-status.json", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<Object> status(HttpServletRequest request) {
        // A null status is reported as an unknown edge (400), not as an unreachable one.
        EdgeWarmer edge = lanvarenService.getWarmerStatus(request.getParameter("edge"));
        if (null == edge) return unknownEdge(request);
        return ResponseEntity.ok(edge);
    }

    @RequestMapping(value = "/cache-warmer-lists.json", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<Object> lists(HttpServletRequest request) {
        LanvaRenClient client = lanvarenService.configuredEdgeClient(request.getParameter("edge"));
        if (null == client) return unknownEdge(request);
        return answer(client.getWarmerLists(), client);
    }

    @RequestMapping(value = "/cache-warmer-list.json", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<Object> list(HttpServletRequest request) {
        LanvaRenClient client = lanvarenService.configuredEdgeClient(request.getParameter("edge"));
        if (null == client) return unknownEdge(request);
        // Name and grep go to the edge as given; any filtering is done there.
        return answer(client.getWarmerList(request.getParameter("name"), request.getParameter("grep")), client);
    }

    @RequestMapping(value = "/cache-warmer-preflight.json", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<Object> preflight(HttpServletRequest request) {
        LanvaRenClient client = lanvarenService.configuredEdgeClient(request.getParameter("edge"));
        if (null == client) return unknownEdge(request);
        WarmerRunParams run;
        try {
            // Parsing happens before the edge is contacted, so a malformed number costs no
            // upstream call.
            run = runParams(request);
        } catch (NumberFormatException e) {
            return error(HttpStatus.BAD_REQUEST, "delay, concurrency and resume line must be numbers");
        }
        return answer(client.warmerPreflight(run), client);
    }

    /** streams a list to the browser as a plain download - bytes never buffered whole */
    @RequestMapping(value = "/cache-warmer-download", method = RequestMethod.GET)
    public void download(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
        // Order matters: the edge is checked first, then nameProblem, which returns null for an
        // acceptable name or the message to show.
        String name = request.getParameter("name");
        LanvaRenClient client = lanvarenService.configuredEdgeClient(request.getParameter("edge"));
        if (null == client) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "not one of this console's edges");
            return;
        }
        if (null != WarmerListStore.nameProblem(name)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, WarmerListStore.nameProblem(name));
            return;
        }
        // the upstream read runs BEFORE anything is committed to the client,
        // and it streams the edge's bytes straight into the response.
        // Once a body byte has gone out there is no clean place to send an
        // error page, so gone-upstream past that point means a truncated file.
        CommitOnFirstByteStream attachment = new CommitOnFirstByteStream(response, name);
        // Returns null on success or a problem text; the edge's bytes are written into attachment
        // as they arrive.
        String problem = client.downloadWarmerList(name, attachment);
        if (null != problem) {
            // An error page is only possible while nothing has been committed; if body bytes
            // already left, the method just returns and the browser keeps a truncated file.
            if (!response.isCommitted() && !attachment.started()) {
                response.sendError(HttpServletResponse.SC_BAD_GATEWAY, problem);
            }
            return;
        }
        // an empty-but-real list still downloads as an (empty) attachment
        attachment.ensureStarted();
        // Pushes any buffered bytes out, which also commits the empty attachment just opened.
        attachment.flush();
    }

    /**
     * Opens the attachment headers on the FIRST body byte - so an upstream
     * failure before anything arrived can still become a clean error page,
     * and a response that only fails mid-stream finds itself already
     * committed.
     */
    private static final class CommitOnFirstByteStream extends java.io.OutputStream {
        private final HttpServletResponse response;
        private final String name;
        /**
         * Stays null until the first write or ensureStarted, so the null check doubles as the
         * "started" flag.
         */
        private java.io.OutputStream out;

        CommitOnFirstByteStream(HttpServletResponse response, String name) {
            this.response = response;
            this.name = name;
        }

        /**
         * True once headers were set and the servlet stream was taken, i.e. an error page can no
         * longer replace the body.
         */
        boolean started() { return null != out; }

        /**
         * Headers are set before getOutputStream because they cannot change once body bytes are
         * sent; the early return makes repeated calls harmless, so every write can call it.
         */
        void ensureStarted() throws java.io.IOException {
            if (null != out) return;
            response.setContentType("text/plain; charset=UTF-8");
            response.setHeader("Content-Disposition",
                    "attachment; filename=\"" + name + "\"");
            out = response.getOutputStream();
        }

        /**
         * Both write overloads open the attachment lazily, so whichever the upstream copy uses
         * first sets the headers.
         */
        @Override
        public void write(int b) throws java.io.IOException {
            ensureStarted();
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws java.io.IOException {
            ensureStarted();
            out.write(b, off, len);
        }

        /**
         * Does nothing before the first byte, so a flush from the upstream copy cannot commit a
         * response that has no attachment headers yet.
         */
        @Override
        public void flush() throws java.io.IOException {
            if (null != out) out.flush();
        }
    }

    // ---- ajax writes (cache-warmer gated) ----

    @ConsolePermit("config.write")
    @RequestMapping(value = "/cache-warmer-save", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<Object> save(HttpServletRequest request) throws java.io.IOException {
        // The control gate runs before edge and name checks, so a console with cache-warmer off
        // answers 403 even for an unknown edge or bad name.
        ResponseEntity<Object> refused = refuseUnlessControl();
        if (null != refused) return refused;
        LanvaRenClient client = lanvarenService.configuredEdgeClient(request.getParameter("edge"));
        if (null == client) return unknownEdge(request);
        String name = request.getParameter("name");
        if (null != WarmerListStore.nameProblem(name)) {
            return error(HttpStatus.BAD_REQUEST, WarmerListStore.nameProblem(name));
        }
        // streams the request body (a large list would not fit in one html
        // form value) - the Content-Length header rides along to the edge
        try (java.io.InputStream body = request.getInputStream()) {
            // getContentLengthLong is -1 when the browser sent no length; baseHash is null when
            // the form omits it. Closing the body is left to the try-with-resources.
            return answer(client.putWarmerList(name, body, request.getContentLengthLong(),
                    request.getParameter("baseHash")), client);
        }
    }

    @ConsolePermit("config.write")
    @RequestMapping(value = "/cache-warmer-delete", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<Object> delete(HttpServletRequest request) {
        // Same gate and edge check as save; the name goes to the edge as given.
        ResponseEntity<Object> refused = refuseUnlessControl();
        if (null != refused) return refused;
        LanvaRenClient client = lanvarenService.configuredEdgeClient(request.getParameter("edge"));
        if (null == client) return unknownEdge(request);
        return answer(client.deleteWarmerList(request.getParameter("name")), client);
    }

    /** copy a list to every other edge - same name, same bytes */
    @ConsolePermit("config.write")
    @RequestMapping(value = "/cache-warmer-copy", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<Object> copyToAllEdges(HttpServletRequest request) throws java.io.IOException {
        // Gate, source edge and name are checked in that order before any temp file exists.
        ResponseEntity<Object> refused = refuseUnlessControl();
        if (null != refused) return refused;
        LanvaRenClient source = lanvarenService.configuredEdgeClient(request.getParameter("edge"));
        if (null == source) return unknownEdge(request);
        String name = request.getParameter("name");
        if (null != WarmerListStore.nameProblem(name)) {
            return error(HttpStatus.BAD_REQUEST, WarmerListStore.nameProblem(name));
        }
        // streamed: the bytes are read once to a throwaway temp file and
        // replayed to each target straight from disk - a big list never sits
        // in console heap or in a java String
        java.io.File temp = java.nio.file.Files.createTempFile("fc-warmer-copy-", ".txt").toFile();
        try {
            String problem;
            // The file stream is closed before replay, so temp.length() and the readers below see
            // every byte written.
            try (java.io.OutputStream out = new java.io.FileOutputStream(temp)) {
                problem = source.downloadWarmerList(name, out);
            }
            // A failed read of the source aborts the copy with 502 before any target is touched.
            if (null != problem) {
                return error(HttpStatus.BAD_GATEWAY,
                        "can't read " + name + " from " + source.getLanvaRenURL() + ": " + problem);
            }
            // LinkedHashMap keeps the order of getLanvaRenEdgeURLs in the JSON answer.
            Map<String, ActionResponse> results = new LinkedHashMap<>();
            // Example: edges A, B, C with A as source yields results for B and C only;
            // unconfigured URLs are skipped too.
            for (String edgeURL : lanvarenService.getLanvaRenEdgeURLs()) {
                LanvaRenClient target = lanvarenService.configuredEdgeClient(edgeURL);
                if (null == target || target.getLanvaRenURL().equals(source.getLanvaRenURL())) continue;
                WarmerListActionResponse put;
                // A fresh stream per target, since each put consumes its input to the end.
                try (java.io.InputStream in = new java.io.FileInputStream(temp)) {
                    // no base hash: "same list everywhere" wins over "fresher copy somewhere"
                    put = target.putWarmerList(name, in, temp.length(), null);
                }
                // A null put means the target did not answer; a refused placeholder keeps that
                // edge visible in the results instead of dropping it.
                results.put(target.getLanvaRenURL(), null != put ? put : new WarmerListActionResponse("put-warmer-list").refuse("not reachable"));
            }
            // The count includes targets that refused or were unreachable.
            logger.info("copied warmer list {} from {} to {} edge(s)", name, source.getLanvaRenURL(), results.size());
            return ResponseEntity.ok(results);
        } finally {
            // If the file cannot be removed now, deletion is retried when the JVM exits.
            if (!temp.delete()) temp.deleteOnExit();
        }
    }

    @ConsolePermit("cache.read")
    @RequestMapping(value = "/cache-warmer-dump-keys", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<Object> dumpKeys(HttpServletRequest request) {
        // Although it only reads keys, this handler also sits behind the warmer control switch.
        ResponseEntity<Object> refused = refuseUnlessControl();
        if (null != refused) return refused;
        LanvaRenClient client = lanvarenService.configuredEdgeClient(request.getParameter("edge"));
        if (null == client) return unknownEdge(request);
        DumpKeysActionResponse dump = client.dumpKeys();
        // Null means the edge did not answer, reported as 502 like answer does.
        if (null == dump) return error(HttpStatus.BAD_GATEWAY, client.getLanvaRenURL() + " is not reachable");
        return ResponseEntity.ok(dump);
    }

    @ConsolePermit("config.write")
    @RequestMapping(value = "/cache-warmer-start", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<Object> start(HttpServletRequest request) {
        ResponseEntity<Object> refused = refuseUnlessControl();
        if (null != refused) return refused;
        LanvaRenClient client = lanvarenService.configuredEdgeClient(request.getParameter("edge"));
        if (null == client) return unknownEdge(request);
        WarmerRunParams run;
        try {
            run = runParams(request);
        } catch (NumberFormatException e) {
            return error(HttpStatus.BAD_REQUEST, "delay, concurrency and resume line must be numbers");
        }
        // Logs the parsed values, including the 0 and 1 defaults filled in by runParams.
        logger.info("warm run requested on {}: list={}, mode={}, keyBase={}, clientType={}, delayMs={}, concurrency={}",
                client.getLanvaRenURL(), run.getList(), run.getMode(), run.getKeyBase(),
                run.getClientType(), run.getDelayMs(), run.getConcurrency());
        return answer(client.warmerStart(run), client);
    }

    @ConsolePermit("config.write")
    @RequestMapping(value = "/cache-warmer-update", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<Object> update(HttpServletRequest request) {
        ResponseEntity<Object> refused = refuseUnlessControl();
        if (null != refused) return refused;
        LanvaRenClient client = lanvarenService.configuredEdgeClient(request.getParameter("edge"));
        if (null == client) return unknownEdge(request);
        try {
            // Blank fields reach the edge as null; both values are parsed before the call, so a
            // bad number stops the request early.
            return answer(client.warmerUpdate(optionalLong(request, "delayMs"), optionalInt(request, "concurrency")), client);
        } catch (NumberFormatException e) {
            return error(HttpStatus.BAD_REQUEST, "delay and concurrency must be numbers");
        }
    }

    @ConsolePermit("config.write")
    @RequestMapping(value = "/cache-warmer-pause", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<Object> pause(HttpServletRequest request) { return control(request, "pause"); }

    @ConsolePermit("config.write")
    @RequestMapping(value = "/cache-warmer-resume", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<Object> resume(HttpServletRequest request) { return control(request, "resume"); }

    @ConsolePermit("config.write")
    @RequestMapping(value = "/cache-warmer-stop", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<Object> stop(HttpServletRequest request) { return control(request, "stop"); }

    private ResponseEntity<Object> control(HttpServletRequest request, String what) {
        ResponseEntity<Object> refused = refuseUnlessControl();
        if (null != refused) return refused;
        LanvaRenClient client = lanvarenService.configuredEdgeClient(request.getParameter("edge"));
        if (null == client) return unknownEdge(request);
        logger.info("warm run {} requested on {}", what, client.getLanvaRenURL());
        // Only pause, resume and stop are passed in, so default covers stop.
        switch (what) {
            case "pause":  return answer(client.warmerPause(), client);
            case "resume": return answer(client.warmerResume(), client);
            default:       return answer(client.warmerStop(), client);
        }
    }

    /**
     * Refuses warm-run CONTROL unless cache-warmer is enabled; the message
     * tells whether the switch is off or a console login is missing.
     */
    private ResponseEntity<Object> refuseUnlessControl() {
        // Null means control is allowed; callers return any non-null result unchanged.
        if (lanvarenService.isCacheWarmerEnabled()) return null;
        // With auth on, the only way to be here is the cache-warmer switch being off; without auth
        // the message points to the missing login.
        return error(HttpStatus.FORBIDDEN, lanvarenService.isAuthEnabled()
                ? "cache warmer control is disabled on this console (cache-warmer = false)"
                : "cache warmer control needs a console login - set user/password in lanvaren-console.conf");
    }

    // ---- helpers ----

    private static ResponseEntity<Object> unknownEdge(HttpServletRequest request) {
        // Echoes the raw parameter, so a missing edge shows up as 'null'.
        return error(HttpStatus.BAD_REQUEST,
                "'" + request.getParameter("edge") + "' is not one of this console's edges");
    }

    private static ResponseEntity<Object> answer(ActionResponse response, LanvaRenClient client) {
        // A null reply means the edge could not be reached, so the console answers 502 itself.
        if (null == response) {
            return error(HttpStatus.BAD_GATEWAY, client.getLanvaRenURL() + " is not reachable");
        }
        return ResponseEntity.ok(response);
    }

    /** the console's own error shape (never a partial LanvaRen body pretending to be one) */
    static ResponseEntity<Object> error(HttpStatus status, String message) {
        // Built by the console with status ERROR so the browser parses every failure like an
        // edge's ActionResponse.
        ActionResponse body = new ActionResponse();
        body.setResponseStatus("ERROR");
        body.setErrorDescription(message);
        return ResponseEntity.status(status).contentType(MediaType.APPLICATION_JSON).body(body);
    }

    /** run params from the form - same fields look the same everywhere */
    static WarmerRunParams runParams(HttpServletRequest request) {
        // Shared by preflight and start, so both read the same form fields and defaults.
        WarmerRunParams run = new WarmerRunParams();
        // The list name is taken as sent, without trimming.
        run.setList(request.getParameter("list"));
        run.setMode(emptyToNull(request.getParameter("mode")));
        run.setKeyBase(emptyToNull(request.getParameter("keyBase")));
        run.setClientType(emptyToNull(request.getParameter("clientType")));
        Long delay = optionalLong(request, "delayMs");
        run.setDelayMs(null == delay ? 0 : delay);
        Integer concurrency = optionalInt(request, "concurrency");
        run.setConcurrency(null == concurrency ? 1 : concurrency);
        Long resume = optionalLong(request, "resumeFromLine");
        run.setResumeFromLine(null == resume ? 0 : resume);
        return run;
    }

    private static String emptyToNull(String s) {
        // Example: " a " gives "a", "   " and null give null.
        return (null == s || s.trim().isEmpty()) ? null : s.trim();
    }

    private static Long optionalLong(HttpServletRequest request, String name) {
        String value = emptyToNull(request.getParameter(name));
        // Long.valueOf throws NumberFormatException for text such as "1.5" or a value past Long
        // range; callers map it to 400.
        return null == value ? null : Long.valueOf(value);
    }

    private static Integer optionalInt(HttpServletRequest request, String name) {
        String value = emptyToNull(request.getParameter(name));
        // Same as optionalLong but int-sized, so "3000000000" also throws NumberFormatException.
        return null == value ? null : Integer.valueOf(value);
    }
}
