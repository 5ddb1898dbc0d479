package org.lanvaren.console.web;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

/**
 * Basic cross-site request forgery protection for the console.
 *
 * Requests with a method other than GET/HEAD/OPTIONS are only let through when
 * their "Origin" header (or, if that is missing, their "Referer" header) names the
 * same host and port as the request's "Host" header; otherwise they are answered
 * with 403. Safe methods (GET/HEAD/OPTIONS) are always let through.
 */
public class SameOriginFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        if (!isSafeMethod(httpRequest.getMethod()) && !isSameOrigin(httpRequest)) {
            ((HttpServletResponse)response).sendError(HttpServletResponse.SC_FORBIDDEN, "cross-origin request rejected");
            return;
        }
        chain.doFilter(request, response);
    }

    private boolean isSafeMethod(String method) {
        return "GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method) || "OPTIONS".equalsIgnoreCase(method);
    }

    private boolean isSameOrigin(HttpServletRequest request) {
        String origin = request.getHeader("Origin");
        if (null != origin) {
            // A literal "null" origin (sandboxed iframe, file page, ...) is rejected
            // explicitly, so it can never match however the comparison is done.
            return !"null".equals(origin) && matchesHost(origin, request);
        }
        String referer = request.getHeader("Referer");
        if (null != referer) {
            return matchesHost(referer, request);
        }
        // Neither Origin nor Referer present: nothing shows the request is
        // same-origin, so it is rejected; scripts send an Origin header.
        return false;
    }

    private boolean matchesHost(String url, HttpServletRequest request) {
        String hostHeader = request.getHeader("Host");
        if (null == hostHeader) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            if (null == host) {
                return false;
            }
            return normalize(host, uri.getPort(), uri.getScheme()).equals(normalizeHostHeader(hostHeader, request));
        } catch (Exception e) {
            return false;
        }
    }

    private String normalize(String host, int port, String scheme) {
        return host.toLowerCase(Locale.ROOT) + ":" + (port > -1 ? port : defaultPort(scheme));
    }

    private String normalizeHostHeader(String hostHeader, HttpServletRequest request) {
        String host = hostHeader.trim();
        int colon = host.lastIndexOf(':');
        if (colon > -1 && colon > host.lastIndexOf(']') && isNumeric(host.substring(colon + 1))) {
            return host.substring(0, colon).toLowerCase(Locale.ROOT) + ":" + host.substring(colon + 1);
        }
        String scheme = request.getHeader("X-Forwarded-Proto");
        if (null == scheme) {
            scheme = request.getScheme();
        }
        return host.toLowerCase(Locale.ROOT) + ":" + defaultPort(scheme);
    }

    private int defaultPort(String scheme) {
        return "https".equalsIgnoreCase(scheme) ? 443 : 80;
    }

    private boolean isNumeric(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }
}
