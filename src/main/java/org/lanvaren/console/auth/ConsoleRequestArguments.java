/*
 * Lets a controller method declare an EdgeScope or a ConsolePrincipal parameter and receive the
 * current caller's value, resolved through ConsoleSecurity from the underlying servlet request.
 */
package org.lanvaren.console.auth;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Supplies the caller's {@link EdgeScope} and {@link ConsolePrincipal} as controller method arguments.
 */
public class ConsoleRequestArguments implements HandlerMethodArgumentResolver {

	private final ConsoleSecurity security;

	public ConsoleRequestArguments(final ConsoleSecurity security) {
		this.security = security;
	}

	@Override
	public boolean supportsParameter(final MethodParameter parameter) {
		Class<?> type = parameter.getParameterType();
		// The match is on the exact declared type, so a parameter typed as a supertype or Object
		// is not resolved here.
		return EdgeScope.class == type || ConsolePrincipal.class == type;
	}

	@Override
	public Object resolveArgument(final MethodParameter parameter, final ModelAndViewContainer mavContainer,
								  final NativeWebRequest webRequest, final WebDataBinderFactory binderFactory) {
		HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
		// supportsParameter has already limited the type to these two, so anything that is not
		// EdgeScope is the principal.
		return EdgeScope.class == parameter.getParameterType() ? this.security.scope(request)
				: ConsoleSecurity.principal(request);
	}
}
