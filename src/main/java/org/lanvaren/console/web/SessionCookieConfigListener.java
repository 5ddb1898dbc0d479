package org.lanvaren.console.web;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.SessionCookieConfig;

import org.lanvaren.console.service.LanvarenService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Applies the session cookie attributes on the servlet context:
 * SameSite=Lax, and Secure when the service configuration asks for it.
 *
 * Setting the attributes is best-effort: if the container rejects the change
 * with an IllegalStateException, a warning is logged and the console still starts
 * with the container's default cookie attributes.
 */
public class SessionCookieConfigListener implements ServletContextListener {

    private static final Logger logger = LoggerFactory.getLogger(SessionCookieConfigListener.class);

    @Override
    public void contextInitialized(ServletContextEvent event) {
        WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(event.getServletContext());
        LanvarenService lanvarenService = context.getBean(LanvarenService.class);
        SessionCookieConfig cookieConfig = event.getServletContext().getSessionCookieConfig();
        try {
            cookieConfig.setAttribute("SameSite", "Lax");
            cookieConfig.setSecure(lanvarenService.isSessionCookieSecure());
        } catch (IllegalStateException e) {
            logger.warn("Could not set the session cookie attributes ({}). The session cookie will carry the container's defaults.", e.getMessage());
            return;
        }
        if (!lanvarenService.isSessionCookieSecure()) {
            logger.info(" -- Session cookie: SameSite=Lax, HttpOnly. Set session-cookie-secure = true in lanvaren-console.conf when the console is reached over HTTPS.");
        }
    }

}
