/*
 * Proxies an edge's dashboard event stream to the browser. doGet checks the 'view' permission and
 * that the origin matches one of the request's scoped edges. It then goes async and opens the edge
 * stream with the JDK HttpClient. On a 200, a Relay subscribes to the body and writes its chunks
 * to the servlet output with non-blocking I/O, asking upstream for one more item only when its
 * queue is empty. Live relays sit in a static list that one daemon reaper scans every two seconds.
 * Every way a relay ends goes through Relay.close, which acts once.
 */
package org.lanvaren.console.web;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Flow;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lanvaren.console.auth.ConsoleAuditEvent;
import org.lanvaren.console.auth.ConsoleAuditor;
import org.lanvaren.console.auth.ConsolePermissions;
import org.lanvaren.console.auth.ConsoleSecurity;
import org.lanvaren.console.auth.EdgeScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Relays an edge's {@code fc-dashboard.stream} (a {@code text/event-stream}) through
 * the console, streamed chunk by chunk as the edge writes it.
 *
 * <p>The requested origin must be one of the request's edges; the edge's API key,
 * when there is one, is sent upstream as a bearer token. Relays that see no data
 * for a while are ended by a reaper thread.
 */
public class DashboardStreamProxyServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(DashboardStreamProxyServlet.class);

    /** The stream path on an edge. */
    static final String STREAM_PATH = "fc-dashboard.stream";

    /** Older stream path; stripped from a requested origin like {@link #STREAM_PATH}. */
    static final String LEGACY_STREAM_PATH = "hystrix.stream";

    /**
     * Bounds connection setup, and the wait for the edge's response headers; the stream itself
     * has no time limit.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);

    /** No upstream data for this long and the relay is ended. */
    private static final long IDLE_LIMIT_MS = 10_000;

    /** The reaper's tick - one thread, whatever the number of relays. */
    private static final long REAPER_PERIOD_MS = 2_000;

    // HTTP/1.1 to the edge; redirects are not followed.
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /** Every relay currently streaming - read by the idle reaper. */
    private static final CopyOnWriteArrayList<Relay> RELAYS = new CopyOnWriteArrayList<>();

    /**
     * Created by the first relay and cleared by destroy; volatile so that the unsynchronised check
     * in startReaper sees a fully built executor.
     */
    private static volatile ScheduledExecutorService reaper;

    /**
     * Filled by autowireBean in init, since the servlet is created by the container rather than by
     * Spring.
     */
    @Autowired
    private ConsoleSecurity consoleSecurity;

    @Override
    public void init() throws ServletException {
        // Unlike the filter's required lookup, this returns null when no root context is
        // registered.
        WebApplicationContext webApplicationContext = WebApplicationContextUtils
                .getWebApplicationContext(getServletContext());
        AutowireCapableBeanFactory beanFactory = webApplicationContext
                .getAutowireCapableBeanFactory();
        beanFactory.autowireBean(this);
    }

    @Override
    public void destroy() {
        stopReaper();
        // close removes each relay from RELAYS during this loop; iteration runs over a snapshot,
        // so every relay present when the loop began is closed.
        for (Relay relay : RELAYS) {
            relay.close();
        }
        super.destroy();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The origin is an edge base URL, with or without a trailing slash or stream path, since
        // normalisation ignores both.
        final String origin = req.getParameter("origin");
        if (null == origin) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Required parameter 'origin' missing");
            return;
        }
        // Only a viewer sees the metrics.
        if (!consoleSecurity.permits(req, ConsolePermissions.VIEW, origin)) {
            // The denial is audited with the requested edge and answered with 403 before any
            // upstream connection is made.
            consoleSecurity.audit(ConsoleAuditEvent.about(req, "permission.denied")
                    .permission(ConsolePermissions.VIEW).detail("edge", origin)
                    .outcome(ConsoleAuditor.REFUSED).status(HttpServletResponse.SC_FORBIDDEN));
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Forbidden: this needs the 'view' permission");
            return;
        }
        // Only edges in this request's scope are proxied, never an arbitrary URL.
        EdgeScope.Edge edge = resolveEdge(origin, consoleSecurity.scope(req));
        // Null means the origin normalised to no scoped edge's URL; this is audited as
        // edge.denied, separately from a permission denial.
        if (null == edge) {
            logger.warn("Refusing to proxy '{}' - not one of this request's edges", origin);
            consoleSecurity.audit(ConsoleAuditEvent.about(req, "edge.denied")
                    .detail("edge", origin).outcome(ConsoleAuditor.REFUSED)
                    .status(HttpServletResponse.SC_FORBIDDEN));
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Unknown edge");
            return;
        }

        final String streamUrl = normalize(edge.url()) + STREAM_PATH;

        // From here the response ends only through AsyncContext.complete, called from refuse or
        // Relay.close.
        final AsyncContext async = req.startAsync();
        // No async timeout - the reaper's idle limit is what ends an abandoned relay.
        async.setTimeout(0);

        // open returns at once; the upstream response is handled later in the HttpClient's
        // completion callback.
        open(streamUrl, edge.apiKey(), async, resp);
    }

    private void open(String streamUrl, String apiKey, final AsyncContext async, final HttpServletResponse resp) {
        HttpRequest.Builder upstream = HttpRequest.newBuilder(URI.create(streamUrl))
                .timeout(CONNECT_TIMEOUT)
                .GET();
        if (null != apiKey) {
            // Edges without a key are reached with no Authorization header.
            upstream.header("Authorization", "Bearer " + apiKey);
        }
        // ofPublisher hands the body over as a Flow.Publisher, so chunks flow only as the relay
        // requests them.
        HTTP.sendAsync(upstream.build(), HttpResponse.BodyHandlers.ofPublisher())
                .whenComplete((response, failure) -> {
                    if (null != failure) {
                        logger.error("Could not open " + streamUrl, failure);
                        refuse(async, resp, HttpServletResponse.SC_BAD_GATEWAY,
                                "Could not read the metrics stream");
                        return;
                    }
                    // Any status other than 200, including a 3xx since redirects are not followed,
                    // is passed to the client as that status.
                    if (HttpServletResponse.SC_OK != response.statusCode()) {
                        // The edge's status is passed on to the client.
                        logger.warn("Upstream {} returned {} - propagating to the client", streamUrl, response.statusCode());
                        // The body is read and dropped, which releases the upstream connection.
                        response.body().subscribe(HttpResponse.BodySubscribers.discarding());
                        refuse(async, resp, response.statusCode(),
                                "Metrics stream returned " + response.statusCode());
                        return;
                    }
                    // The event-stream headers are written only now, once the edge has answered
                    // 200.
                    start(streamUrl, async, resp, response.body());
                });
    }

    private static void refuse(AsyncContext async, HttpServletResponse resp, int status, String message) {
        // sendError can fail once the response is committed or the client is gone; that is only
        // logged, and the async context is completed in finally regardless.
        try {
            resp.sendError(status, message);
        } catch (Exception e) {
            logger.debug("Could not send " + status + " to the dashboard", e);
        } finally {
            try {
                async.complete();
            } catch (Exception e) {
                logger.debug("AsyncContext was already complete", e);
            }
        }
    }

    private void start(String streamUrl, AsyncContext async, HttpServletResponse resp, Flow.Publisher<List<ByteBuffer>> body) {
        try {
            // Event stream: never cached, not buffered by a proxy.
            resp.setContentType("text/event-stream");
            resp.setCharacterEncoding("UTF-8");
            resp.setHeader("Cache-Control", "no-cache, no-store");
            resp.setHeader("X-Accel-Buffering", "no");

            // Order matters: the relay is registered as async listener and in RELAYS, and the
            // reaper is running, before start arms the write listener. Subscribing comes last, so
            // no onNext can drain before that listener is set.
            Relay relay = new Relay(streamUrl, async, resp.getOutputStream());
            async.addListener(relay);
            RELAYS.add(relay);
            startReaper();
            relay.start();

            body.subscribe(relay);
        } catch (Exception e) {
            // Any failure during setup is answered with 502, and the async context is completed.
            logger.error("Could not start the dashboard relay", e);
            refuse(async, resp, HttpServletResponse.SC_BAD_GATEWAY, "Could not start the metrics stream");
        }
    }

    /**
     * @return the stream URL for the requested origin, or null when the origin is
     * not one of {@code edgeURLs}. Both sides are normalised, so a trailing slash or
     * stream path does not matter.
     */
    static String resolveStreamUrl(String origin, Collection<String> edgeURLs) {
        // Plain-URL matching that carries no key: the first edge URL whose normalised form equals
        // the requested one wins.
        String requested = normalize(origin);
        for (String edgeURL : edgeURLs) {
            if (normalize(edgeURL).equals(requested)) {
                return normalize(edgeURL) + STREAM_PATH;
            }
        }
        return null;
    }

    /**
     * The scoped variant - the resolved {@link EdgeScope.Edge} carries the API
     * key its URL was configured with.
     */
    static EdgeScope.Edge resolveEdge(String origin, EdgeScope scope) {
        // First match wins, so if two scope entries normalise to the same URL, the earlier entry's
        // key is used.
        String requested = normalize(origin);
        for (EdgeScope.Edge edge : scope.edges()) {
            if (normalize(edge.url()).equals(requested)) {
                return edge;
            }
        }
        return null;
    }

    private static String normalize(String url) {
        String normalized = url.trim();
        // Strip a trailing stream path, then trailing slashes.
        for (String path : new String[]{ STREAM_PATH, LEGACY_STREAM_PATH }) {
            if (normalized.endsWith(path)) {
                normalized = normalized.substring(0, normalized.length() - path.length());
            }
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized + "/";
    }

    // ------------------------------------------------------------------ reaper

    private static void startReaper() {
        // Unsynchronised fast check; the synchronized block repeats it, so relays starting
        // together create only one executor.
        if (null != reaper) {
            return;
        }
        synchronized (DashboardStreamProxyServlet.class) {
            if (null != reaper) {
                return;
            }
            // A daemon thread does not keep the JVM from exiting.
            ScheduledExecutorService local = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "fc-console-stream-reaper");
                    t.setDaemon(true);
                    return t;
                }
            });
            // scheduleAtFixedRate stops rescheduling a task after an uncaught exception, hence the
            // catch-all inside run.
            local.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With a 2 s tick and a 10 s limit, a relay is closed 10 to about 12 s
                        // after its last activity; for example, a relay last active at t=100000 ms
                        // is closed at the first tick after t=110000.
                        long cutoff = System.currentTimeMillis() - IDLE_LIMIT_MS;
                        for (Relay relay : RELAYS) {
                            if (relay.lastActivityMs() < cutoff) {
                                logger.warn("Ending a dashboard relay to {} - no data for over {} ms", relay.streamUrl(), IDLE_LIMIT_MS);
                                relay.close();
                            }
                        }
                    } catch (Throwable t) {
                        logger.error("Dashboard relay reaper failed", t);
                    }
                }
            }, REAPER_PERIOD_MS, REAPER_PERIOD_MS, TimeUnit.MILLISECONDS);
            // Assigned only after the task is scheduled, so the fast path never sees a half-set-up
            // executor.
            reaper = local;
        }
    }

    private static void stopReaper() {
        synchronized (DashboardStreamProxyServlet.class) {
            if (null != reaper) {
                // shutdownNow interrupts a sweep in progress but closes no relay; destroy closes
                // them itself, and a later relay starts a fresh reaper.
                reaper.shutdownNow();
                reaper = null;
            }
        }
    }

    /**
     * The number of live relays.
     */
    static int relayCount() {
        // Counts the static list, so it covers relays from every servlet instance of this class.
        return RELAYS.size();
    }

    // -------------------------------------------------------------------- relay

    /**
     * Pull-paced upstream-to-client pump: the next chunk is requested upstream
     * only once the queue is drained.
     *
     * <p>Buffers are copied in onNext. Upstream completion or failure ends the relay.
     */
    static final class Relay implements Flow.Subscriber<List<ByteBuffer>>, WriteListener, AsyncListener {

        private final String streamUrl;

        private final AsyncContext async;

        private final ServletOutputStream out;

        /**
         * Copied chunks waiting for the output to be ready; guarded by its own monitor, separate
         * from writeLock.
         */
        private final ArrayDeque<byte[]> queue = new ArrayDeque<byte[]>();

        /**
         * Flipped once by close; drain and requestIfDrained check it so that nothing is written or
         * requested after the end.
         */
        private final AtomicBoolean closed = new AtomicBoolean(false);

        /** A demand is outstanding at the upstream - never ask twice. */
        private final AtomicBoolean demanded = new AtomicBoolean(false);

        private final Object writeLock = new Object();

        /**
         * Null until onSubscribe; volatile because close and requestIfDrained read it from other
         * threads.
         */
        private volatile Flow.Subscription subscription;

        /**
         * Starts at construction and is refreshed on each upstream item and each written chunk, so
         * a relay whose upstream never sends is reaped after the idle limit.
         */
        private volatile long lastActivity = System.currentTimeMillis();

        Relay(String streamUrl, AsyncContext async, ServletOutputStream out) {
            this.streamUrl = streamUrl;
            this.async = async;
            this.out = out;
        }

        String streamUrl() {
            return streamUrl;
        }

        /** Arms the write listener. */
        void start() {
            // From here the container calls onWritePossible whenever the output can accept more.
            out.setWriteListener(this);
        }

        long lastActivityMs() {
            return lastActivity;
        }

        @Override
        public void onSubscribe(Flow.Subscription subscription) {
            this.subscription = subscription;
            // The queue is empty at this point, so the first request(1) goes out here.
            requestIfDrained();
        }

        @Override
        public void onNext(List<ByteBuffer> chunks) {
            // The single outstanding request has been met; clearing the flag before queueing lets
            // the requestIfDrained at the end of drain ask again.
            demanded.set(false);
            lastActivity = System.currentTimeMillis();
            synchronized (queue) {
                for (ByteBuffer chunk : chunks) {
                    // Each buffer's remaining bytes are copied into a new array, and empty buffers
                    // are dropped so they never reach the output.
                    byte[] bytes = new byte[chunk.remaining()];
                    chunk.get(bytes);
                    if (bytes.length > 0) {
                        queue.add(bytes);
                    }
                }
            }
            // drain runs here on the HttpClient's thread, and from onWritePossible on a container
            // thread.
            drain();
        }

        @Override
        public void onError(Throwable t) {
            logger.debug("Dashboard relay failed", t);
            // Both upstream end states close the relay, which completes the async response and
            // ends the client's stream.
            close();
        }

        @Override
        public void onComplete() {
            logger.debug("Dashboard relay upstream ended");
            close();
        }

        public void onWritePossible() {
            drain();
        }

        private void drain() {
            if (closed.get()) {
                return;
            }
            // onNext and onWritePossible may run at once on different threads;
            // writes are serialised so their chunks do not interleave.
            synchronized (writeLock) {
                try {
                    boolean wrote = false;
                    // When isReady is false the container calls onWritePossible later; chunks stay
                    // queued, and nothing more is requested upstream until they are written.
                    while (out.isReady()) {
                        byte[] chunk;
                        synchronized (queue) {
                            chunk = queue.poll();
                        }
                        if (null == chunk) {
                            if (wrote) {
                                // Flushed only after something was written, so each batch reaches
                                // the client promptly.
                                out.flush();
                            }
                            break;
                        }
                        out.write(chunk);
                        wrote = true;
                        lastActivity = System.currentTimeMillis();
                    }
                } catch (IOException e) {
                    // The client went away.
                    logger.debug("Dashboard relay connection ended", e);
                    close();
                    return;
                } catch (IllegalStateException e) {
                    // This arises when the output is used after the async context has completed.
                    logger.debug("Dashboard relay already completed", e);
                    close();
                    return;
                }
            }
            // Runs outside writeLock; it asks for the next item only when every queued chunk has
            // been written.
            requestIfDrained();
        }

        private void requestIfDrained() {
            Flow.Subscription current = subscription;
            if (null == current || closed.get()) {
                return;
            }
            synchronized (queue) {
                // Anything still queued means the output stalled; demand waits until
                // onWritePossible drains it.
                if (!queue.isEmpty()) {
                    return;
                }
            }
            // At most one request(1) is outstanding until onNext clears the flag, so drains from
            // onNext and onWritePossible running together send only one request.
            if (demanded.compareAndSet(false, true)) {
                current.request(1);
            }
        }

        void close() {
            // Only the first caller proceeds; later calls from the reaper, listener callbacks or
            // the upstream return at once.
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            RELAYS.remove(this);
            Flow.Subscription current = subscription;
            if (null != current) {
                try {
                    current.cancel();
                } catch (Exception e) {
                    logger.debug("Could not cancel upstream", e);
                }
            }
            try {
                // Completing fires this relay's onComplete listener, which calls close again and
                // returns at once on the flag.
                async.complete();
            } catch (Exception e) {
                logger.debug("AsyncContext was already complete", e);
            }
        }

        public void onComplete(AsyncEvent event) {
            close();
        }

        public void onTimeout(AsyncEvent event) {
            close();
        }

        public void onError(AsyncEvent event) {
            close();
        }

        /**
         * Nothing to do, since the relay is registered after startAsync.
         */
        public void onStartAsync(AsyncEvent event) {
        }

        int queueSize() {
            // Read under the queue's monitor, consistent with the writers above.
            synchronized (queue) {
                return queue.size();
            }
        }

        boolean isClosed() {
            return closed.get();
        }

        boolean hasOutstandingDemand() {
            return demanded.get();
        }
    }
}
