/*
 * Guards Spring MVC controller methods in two phases around each request. preHandle publishes page
 * attributes, works out the required permission through requiredPermission and asks
 * ConsoleSecurity whether the caller holds it, answering 403 otherwise. afterCompletion then
 * records refused edges and one audit event per completed state-changing action, typing the event
 * from ConsoleAudit and deriving its outcome with outcome. violations and auditViolations check
 * every mapping against the same rules, so a missing or misused annotation can be reported without
 * sending a request.
 */
package org.lanvaren.console.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Enforces {@link ConsolePermit} on controller handlers before they run, and records an audit event for
 * state-changing actions after they complete. A handler without the annotation is refused unless the
 * request is GET or HEAD, which then needs the {@code view} permission.
 */
public class ConsolePermissionInterceptor implements HandlerInterceptor {

	private static final Logger logger = LoggerFactory.getLogger(ConsolePermissionInterceptor.class);

	private final ConsoleSecurity security;

	public ConsolePermissionInterceptor(final ConsoleSecurity security) {
		this.security = security;
	}

	/**
	 * Exposes the caller's permissions, role and scope menu to the pages, then refuses the request unless
	 * the caller holds the permission the handler requires.
	 */
	@Override
	public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler)
			throws Exception {
		if (handler instanceof HandlerMethod method) {
			// The page attributes are set before the permission check, so they are on the request
			// even when it is refused.
			request.setAttribute(ConsoleSecurity.PERMITS_REQUEST_ATTRIBUTE, this.security.permitsView(request));

			// The page's role badge.
			ConsolePrincipal principal = ConsoleSecurity.principal(request);
			if (null != principal && null != principal.role()) {
				request.setAttribute(ConsoleSecurity.ROLE_REQUEST_ATTRIBUTE, principal.role());
			}

			// The scope switcher, when the binding offers one.
			ScopeMenu scopeMenu = this.security.scopeMenu(request);
			if (null != scopeMenu) {
				request.setAttribute(ConsoleSecurity.SCOPE_MENU_REQUEST_ATTRIBUTE, scopeMenu);
			}

			// Null means a state-changing method with no ConsolePermit; GET and HEAD fall back to
			// view.
			String permission = requiredPermission(method, request.getMethod());
			if (null == permission) {
				// A state-changing action that declares no permission is refused.
				logger.error("{} {} is handled by {} which declares no @ConsolePermit - refused",
					request.getMethod(), request.getRequestURI(), method.getShortLogMessage());
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "This action declares no permission");
				return false;
			}

			ConsolePermit permit = method.getMethodAnnotation(ConsolePermit.class);
			// With the default edgeParameter, the edge URL comes from the "edge" request
			// parameter. A blank edgeParameter means no edge, so the check is not edge-scoped.
			String edge = (null == permit || permit.edgeParameter().isEmpty()) ? null
				: request.getParameter(permit.edgeParameter());

			if (!this.security.permits(request, permission, edge)) {
				// Spring calls afterCompletion only for interceptors whose preHandle returned
				// true, so the refusal must be recorded here.
				this.security.audit(ConsoleAuditEvent.about(request, "permission.denied").permission(permission)
					.detail("edge", edge).outcome(ConsoleAuditor.REFUSED).status(HttpServletResponse.SC_FORBIDDEN));
				// no-store keeps the 403 response from being cached.
				response.setHeader("Cache-Control", "no-store");
				response.sendError(HttpServletResponse.SC_FORBIDDEN,
					"Forbidden: this needs the '" + permission + "' permission");
				return false;
			}
			return true;
		}
		// Handlers other than controller methods pass.
		return true;
	}

	/**
	 * Records refused edges and, for a state-changing action that is not anonymous, one event with the
	 * status the handler produced.
	 */
	public void afterCompletion(final HttpServletRequest request, final HttpServletResponse response, final Object handler,
			final Exception ex) {

		// Runs after the response is complete. ex holds an exception the handler threw and Spring
		// did not resolve, which makes outcome report failed.
		if (!this.security.auditing() || !(handler instanceof HandlerMethod method)) {
			return;
		}

		// Refused edges are recorded for every controller request, reads included, before the
		// state-changing filter below.
		Set<String> refusedEdges = ConsoleSecurity.refusedEdges(request);
		for (String edge : refusedEdges) {
			this.security.audit(ConsoleAuditEvent.about(request, "edge.denied").detail("edge", edge)
				.outcome(ConsoleAuditor.REFUSED).status(response.getStatus()));
		}

		String permission = requiredPermission(method, request.getMethod());
		// Reads, undeclared actions and anonymous actions such as login get no event of their own.
		if (!changesState(request.getMethod()) || null == permission || ConsolePermissions.ANONYMOUS.equals(permission)) {
			return;
		}

		ConsoleAudit audit = method.getMethodAnnotation(ConsoleAudit.class);
		ConsolePermit permit = method.getMethodAnnotation(ConsolePermit.class);
		// Example: a POST with @ConsolePermit("cache.invalidate") and no ConsoleAudit value is
		// recorded with type "cache.invalidate".
		String type = (null == audit || audit.value().isBlank()) ? permission : audit.value();

		ConsoleAuditEvent.Builder event = ConsoleAuditEvent.of(request, type)
			.permission(permission).status(response.getStatus());
		if (null != permit && !permit.edgeParameter().isEmpty()) {
			event.detail(permit.edgeParameter(), parameter(request, permit.edgeParameter()));
		}
		if (null != audit) {
			for (String name : audit.parameters()) {
				// Names are compared in lower case, so a parameter listed as "Password" is skipped
				// too.
				if (!NEVER_RECORDED.contains(name.toLowerCase(Locale.ROOT))) {
					event.detail(name, parameter(request, name));
				}
			}
		}
		// outcomeUnlessSet keeps an outcome the handler declared through ConsoleAuditor.outcome.
		// Otherwise the outcome is derived from the status, the exception and the edge results.
		event.outcomeUnlessSet(outcome(response.getStatus(), ex, !refusedEdges.isEmpty(), event.edges()));
		this.security.audit(event);
	}

	/**
	 * Whether the HTTP method may change state - everything but GET and HEAD.
	 */
	private static boolean changesState(final String httpMethod) {
		return !"GET".equalsIgnoreCase(httpMethod) && !"HEAD".equalsIgnoreCase(httpMethod);
	}

	/**
	 * Reads a request parameter for the record; an unreadable request yields {@code null}.
	 */
	private static String parameter(final HttpServletRequest request, final String name) {
		// If reading the parameter throws, for instance while parsing the body, the event is still
		// recorded with a null, which detail then drops.
		try {
			return request.getParameter(name);
		} catch (final RuntimeException unreadable) {
			return null;
		}
	}

	/**
	 * The outcome derived from the completed request: failed on an exception or a 5xx, refused on a 4xx or
	 * a refused edge, otherwise ok - or, with per-edge results, ok, partial or failed by how many were ok.
	 */
	static String outcome(final int status, final Exception ex, final boolean edgeRefused, final Map<String, String> edges) {
		// An exception fails the action even when the status is 200.
		if (null != ex || status >= 500) {
			return ConsoleAuditor.FAILED;
		}
		// 3xx statuses, such as a redirect after a form post, fall through and count as ok.
		if (status >= 400 || edgeRefused) {
			return ConsoleAuditor.REFUSED;
		}
		if (edges.isEmpty()) {
			return ConsoleAuditor.OK;
		}
		long ok = edges.values().stream().filter(result -> ConsoleAuditor.OK.equals(result)).count();
		// Example: edges {a: ok, b: failed} give 1 of 2 ok, so partial; {a: failed} gives failed;
		// {a: ok} gives ok.
		return ok == edges.size() ? ConsoleAuditor.OK : 0L == ok ? ConsoleAuditor.FAILED : ConsoleAuditor.PARTIAL;
	}

	/**
	 * The permission contract: every mapping that is not GET/HEAD-only declares a non-blank
	 * {@link ConsolePermit}, and {@code anonymous} is declared only by the given handler types.
	 */
	public static List<String> violations(final RequestMappingHandlerMapping mapping, final Set<Class<?>> anonymousHandlers) {

		List<String> violations = new ArrayList<>();

		for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : mapping.getHandlerMethods().entrySet()) {
			HandlerMethod method = entry.getValue();
			ConsolePermit permit = method.getMethodAnnotation(ConsolePermit.class);
			Set<RequestMethod> methods = entry.getKey().getMethodsCondition().getMethods();
			String where = methods + " " + entry.getKey().getPatternValues() + " -> " + method.getShortLogMessage();
			// A mapping that names no HTTP method matches all of them, so it is not read-only and
			// needs a ConsolePermit.
			boolean readOnly = !methods.isEmpty()
				&& methods.stream().allMatch(m -> RequestMethod.GET == m || RequestMethod.HEAD == m);
			// The continue statements report at most one of the first two problems per mapping.
			if (null == permit && !readOnly) {
				violations.add(where + ": not GET-only and declares no @ConsolePermit");
				continue;
			}
			if (null != permit && permit.value().isBlank()) {
				violations.add(where + ": an empty @ConsolePermit");
				continue;
			}
			// ANONYMOUS on a handler type outside anonymousHandlers is reported, which keeps
			// unauthenticated access to the listed classes.
			if (null != permit && ConsolePermissions.ANONYMOUS.equals(permit.value())
				&& !anonymousHandlers.contains(method.getBeanType())) {
				violations.add(where + ": anonymous outside the login controller");
			}
		}

		return violations;
	}

	/**
	 * Parameter names never transcribed into an audit event, as they may hold a secret or content.
	 */
	public static final Set<String> NEVER_RECORDED =
		Set.of("password", "content", "apikey", "api-key", "key-hash", "token", "secret", "code", "authorization",
			"cookie", "session", "body");

	/**
	 * The audit contract: every {@link ConsoleAudit} is on a state-changing mapping and names no parameter
	 * in {@link #NEVER_RECORDED}.
	 */
	public static List<String> auditViolations(final RequestMappingHandlerMapping mapping) {

		List<String> violations = new ArrayList<>();

		for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : mapping.getHandlerMethods().entrySet()) {
			ConsoleAudit audit = entry.getValue().getMethodAnnotation(ConsoleAudit.class);
			if (null == audit) {
				continue;
			}
			Set<RequestMethod> methods = entry.getKey().getMethodsCondition().getMethods();
			// Unlike violations, here a mapping with no method condition is reported as a read.
			if (methods.isEmpty() || methods.stream().allMatch(m -> RequestMethod.GET == m || RequestMethod.HEAD == m)) {
				violations.add(entry.getValue().getShortLogMessage()
					+ ": @ConsoleAudit on a read - reads are not recorded");
			}
			// Parameters are checked even on a mapping already reported above, so one annotation
			// can yield several entries.
			for (String parameter : audit.parameters()) {
				if (NEVER_RECORDED.contains(parameter.toLowerCase(Locale.ROOT))) {
					violations.add(entry.getValue().getShortLogMessage()
						+ ": records '" + parameter + "', which may hold a secret or content");
				}
			}
		}

		return violations;
	}

	/**
	 * The permission a handler requires: its {@link ConsolePermit}, else {@code view} for GET/HEAD, else
	 * {@code null}.
	 */
	static String requiredPermission(final HandlerMethod method, final String httpMethod) {
		// A ConsolePermit wins even on GET, so a read can demand more than view, for example
		// cache.read.
		ConsolePermit permit = method.getMethodAnnotation(ConsolePermit.class);
		if (null != permit) {
			return permit.value();
		}
		if (changesState(httpMethod)) {
			return null;
		}
		return ConsolePermissions.VIEW;
	}
}
