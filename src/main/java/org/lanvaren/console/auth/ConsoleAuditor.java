/*
 * Defines the sink that receives finished audit events, plus static helpers a handler calls during
 * the request. The helpers leave notes, an outcome and per-edge results as request attributes.
 * ConsoleAuditEvent.of reads those attributes back when the interceptor builds the event after the
 * handler completes, so the helpers must be called before the handler returns.
 */
package org.lanvaren.console.auth;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Receives console audit events; its static helpers let a handler note details, the outcome and per-edge
 * results on the request, where {@link ConsoleAuditEvent#of(HttpServletRequest, String)} picks them up.
 */
public interface ConsoleAuditor {

	/** The request attribute a handler notes its details in. */
	String NOTES_ATTRIBUTE = "fc.audit.notes";

	/** The request attribute a handler may set the outcome in. */
	String OUTCOME_ATTRIBUTE = "fc.audit.outcome";

	/** The per-edge outcomes of a fanned-out action. */
	String EDGES_ATTRIBUTE = "fc.audit.edges";

	/** Outcome values. */
	String OK = "ok";
	String REFUSED = "refused";
	String FAILED = "failed";
	String PARTIAL = "partial";

	void record(ConsoleAuditEvent event);

	/** Adds a detail to the request's notes; ignored when any argument is null. */
	static void note(final HttpServletRequest request, final String key, final Object value) {
		if (null != request && null != key && null != value) {
			notes(request).put(key, value);
		}
	}

	/** Declares the action's outcome; ignored when any argument is null. */
	static void outcome(final HttpServletRequest request, final String outcome) {
		if (null != request && null != outcome) {
			// The last declared outcome wins, since each call overwrites the attribute.
			request.setAttribute(OUTCOME_ATTRIBUTE, outcome);
		}
	}

	/** Records one edge's outcome of a fanned-out action; ignored when any argument is null. */
	static void edgeOutcome(final HttpServletRequest request, final String edgeURL, final String outcome) {
		if (null != request && null != edgeURL && null != outcome) {
			@SuppressWarnings("unchecked")
			Map<String, String> edges = (Map<String, String>) request.getAttribute(EDGES_ATTRIBUTE);
			// The map is created on the first call and stored on the request, so later calls in
			// the same request add to it; a repeated edge URL replaces its earlier outcome.
			if (null == edges) {
				edges = new LinkedHashMap<>();
				request.setAttribute(EDGES_ATTRIBUTE, edges);
			}
			edges.put(edgeURL, outcome);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> notes(final HttpServletRequest request) {
		Map<String, Object> notes = (Map<String, Object>) request.getAttribute(NOTES_ATTRIBUTE);
		if (null == notes) {
			notes = new LinkedHashMap<>();
			request.setAttribute(NOTES_ATTRIBUTE, notes);
		}
		return notes;
	}
}
