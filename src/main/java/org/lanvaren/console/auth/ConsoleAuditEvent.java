/*
 * Describes one audited console action as an immutable record and assembles it through a mutable
 * Builder. about fills the builder from the servlet request alone: principal, scope, channel,
 * address, headers and request line. of(request, type) also adds what a handler left on request
 * attributes through ConsoleAuditor, so its notes, per-edge results and declared outcome travel
 * into the event. build stamps the current time, and the constructor freezes copies of the maps,
 * so an event no longer changes with the builder or the request.
 */
package org.lanvaren.console.auth;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One auditable console action - who, which scope and what outcome.
 */
public record ConsoleAuditEvent(
	Instant at,
	String type,
	String outcome,
	ConsolePrincipal principal,
	String scopeId,
	String channel,
	String remoteAddress,
	String forwardedFor,
	String userAgent,
	String request,
	int status,
	String permission,
	Map<String, Object> details,
	/** Per-edge results of a fanned-out action - edge URL to outcome. */
	Map<String, String> edges) {

	/** Request attribute naming the channel the request authenticated through. */
	public static final String CHANNEL_ATTRIBUTE = "fc.audit.channel";

	public static final String CHANNEL_FORM = "form";
	public static final String CHANNEL_SSO = "sso";
	public static final String CHANNEL_BASIC = "basic";
	public static final String CHANNEL_SESSION = "session";

	/** Values longer than this are truncated by {@link #shorten(String)}. */
	public static final int MAX_VALUE_LENGTH = 512;

	/**
	 * Both maps are copied into insertion-ordered, unmodifiable maps, and a null map becomes an
	 * empty one. Readers therefore never see null, and later changes to the passed maps do not
	 * reach the event.
	 */
	public ConsoleAuditEvent {
		Objects.requireNonNull(at, "at");
		Objects.requireNonNull(type, "type");
		details = null == details ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(details));
		edges = null == edges ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(edges));
	}

	/**
	 * A builder that already carries {@code request}'s who and where, plus the notes, per-edge outcomes
	 * and outcome the handler recorded through {@link ConsoleAuditor}.
	 */
	public static Builder of(final HttpServletRequest request, final String type) {
		Builder builder = about(request, type);
		if (null == request) {
			return builder;
		}

		// Notes go straight into the builder's map without shorten, unlike detail; detail calls
		// made afterwards on the same key replace them.
		if (request.getAttribute(ConsoleAuditor.NOTES_ATTRIBUTE) instanceof Map<?, ?> notes) {
			notes.forEach((key, value) -> builder.details.put(String.valueOf(key), value));
		}
		if (request.getAttribute(ConsoleAuditor.EDGES_ATTRIBUTE) instanceof Map<?, ?> edges) {
			edges.forEach((edge, value) -> builder.edge(String.valueOf(edge), String.valueOf(value)));
		}
		// The declared outcome is set here, and the interceptor only calls outcomeUnlessSet
		// afterwards, so a handler's declaration wins over the status-derived one.
		if (request.getAttribute(ConsoleAuditor.OUTCOME_ATTRIBUTE) instanceof String declared) {
			builder.outcome(declared);
		}

		return builder;
	}

	/**
	 * A builder carrying who, where and the request line of {@code request}, and nothing the handler noted.
	 */
	public static Builder about(final HttpServletRequest request, final String type) {
		Builder builder = new Builder(type);
		if (null == request) {
			return builder;
		}

		builder.principal = ConsoleSecurity.principal(request);
		// The anonymous marker is "no one", not a principal.
		if (null != builder.principal && builder.principal.isUnauthenticated()) {
			builder.principal = null;
		}

		// A scope is taken only when the scope attribute holds an EdgeScope; otherwise scopeId
		// stays null.
		if (request.getAttribute(ConsoleSecurity.SCOPE_REQUEST_ATTRIBUTE) instanceof EdgeScope scope) {
			builder.scopeId = scope.id();
		}
		if (request.getAttribute(ConsoleAuditEvent.CHANNEL_ATTRIBUTE) instanceof String channel) {
			builder.channel = channel;
		}
		builder.remoteAddress = request.getRemoteAddr();
		builder.forwardedFor = shorten(request.getHeader("X-Forwarded-For"));
		builder.userAgent = shorten(request.getHeader("User-Agent"));
		// For example, a POST to /edges/add yields "POST /edges/add"; the query string never
		// appears, because path leaves it out.
		builder.request = request.getMethod() + " " + shorten(path(request));

		return builder;
	}

	/** For actions outside a request. */
	public static Builder of(final String type) {
		return new Builder(type);
	}

	/** {@linkplain #MAX_VALUE_LENGTH Truncates} a single value for transcription into the stream. */
	public static String shorten(final String value) {
		if (null == value) {
			return null;
		}
		// A 600-character value becomes its first 512 characters plus "...", 515 in all; a value
		// of exactly 512 characters is kept whole.
		return value.length() > MAX_VALUE_LENGTH ? value.substring(0, MAX_VALUE_LENGTH) + "..."
			: value;
	}

	/** The action path within the context, without the query. */
	private static String path(final HttpServletRequest request) {
		// servletPath + pathInfo, falling back to the request URI minus the context path.
		String path = (null == request.getServletPath() ? "" : request.getServletPath())
			+ (null == request.getPathInfo() ? "" : request.getPathInfo());
		// Example of the fallback: URI "/console/edges;v=1" with context "/console" gives
		// "/edges;v=1", which is cut at the semicolon to "/edges".
		if (path.isEmpty()) {
			String uri = null == request.getRequestURI() ? "" : request.getRequestURI();
			String context = null == request.getContextPath() ? "" : request.getContextPath();
			// If the URI does not start with the context path, it is kept whole.
			path = uri.startsWith(context) ? uri.substring(context.length()) : uri;
		}
		// Matrix parameters are cut off.
		int semicolon = path.indexOf(';');
		return semicolon > -1 ? path.substring(0, semicolon) : path;
	}

	/**
	 * Collects the event's fields in plain mutable state until build; fields never set stay null,
	 * and status stays 0.
	 */
	public static final class Builder {

		private final String type;
		private String outcome;
		private ConsolePrincipal principal;
		private String scopeId;
		private String channel;
		private String remoteAddress;
		private String forwardedFor;
		private String userAgent;
		private String request;
		private int status;
		private String permission;
		private final Map<String, Object> details = new LinkedHashMap<>();
		private final Map<String, String> edges = new LinkedHashMap<>();

		private Builder(final String type) {
			this.type = Objects.requireNonNull(type, "type");
		}

		public Builder outcome(final String outcome) {
			this.outcome = outcome;
			return this;
		}

		/** Sets the outcome only if none has been set yet. */
		public Builder outcomeUnlessSet(final String outcome) {
			// The interceptor uses this so that an outcome already set, for example one declared
			// by the handler, is kept.
			if (null == this.outcome) {
				this.outcome = outcome;
			}
			return this;
		}

		/** Overrides the request principal; the unauthenticated marker counts as none. */
		public Builder principal(final ConsolePrincipal principal) {
			this.principal = null != principal && principal.isUnauthenticated() ? null : principal;
			return this;
		}

		/** Overrides the request channel. */
		public Builder channel(final String channel) {
			this.channel = channel;
			return this;
		}

		public Builder status(final int status) {
			this.status = status;
			return this;
		}

		public Builder permission(final String permission) {
			this.permission = permission;
			return this;
		}

		/**
		 * Null keys or values are dropped silently, so callers can pass a possibly missing request
		 * parameter directly.
		 */
		public Builder detail(final String key, final Object value) {
			if (null != key && null != value) {
				// Strings are truncated to MAX_VALUE_LENGTH.
				details.put(key, value instanceof String string ? shorten(string) : value);
			}
			return this;
		}

		/** Records one edge's outcome for a fanned-out action. */
		public Builder edge(final String edgeURL, final String outcome) {
			if (null != edgeURL && null != outcome) {
				// A later outcome for the same edge URL replaces the earlier one.
				this.edges.put(edgeURL, outcome);
			}
			return this;
		}

		public String outcome() {
			return this.outcome;
		}

		public Map<String, String> edges() {
			return this.edges;
		}

		/**
		 * Each call makes a new event with a fresh timestamp, so one builder can be built more
		 * than once.
		 */
		public ConsoleAuditEvent build() {
			return new ConsoleAuditEvent(Instant.now(), this.type, this.outcome, this.principal, this.scopeId, this.channel,
				this.remoteAddress, this.forwardedFor, this.userAgent, this.request, this.status,
				this.permission, nonNull(this.details), this.edges);
		}

		/**
		 * Drops null keys and values before the record constructor copies the map.
		 */
		private static Map<String, Object> nonNull(final Map<String, Object> details) {
			Map<String, Object> copy = new LinkedHashMap<>();
			details.forEach((key, value) -> {
				if (null != key && null != value) {
					copy.put(key, value);
				}
			});
			return copy;
		}
	}
}
