/*
 * Starts the console on an embedded Jetty server. main reads its settings from system properties
 * and binds one connector. It then mounts the webapp built by webApp at the path normalised by
 * contextPath, and blocks until the server stops. webApp and contextPath are static and
 * package-visible, so they can be called without starting a server.
 */
package org.lanvaren.console;

import java.io.File;

import org.eclipse.jetty.ee10.annotations.AnnotationConfiguration;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Runs the console webapp on an embedded Jetty server with JSP support.
 *
 * <p>All settings are system properties ({@code -D...}): {@code lanvaren.jetty.port} (default 7080),
 * {@code lanvaren.jetty.host} (optional host/IP the connector binds to; unset binds all interfaces),
 * {@code lanvaren.jetty.context-path} (default {@code /}), {@code lanvaren.jetty.webapp} (WAR source -
 * an exploded dir or a {@code .war}), and {@code lanvaren.jetty.container-jars} (optional extra container
 * jar patterns for tag-library scanning, alternation appended).
 */
public class ConsoleJettyServer {

    public static void main(String[] args) throws Exception {

        // A non-numeric port property throws NumberFormatException here, before anything is
        // started.
        int port = Integer.parseInt(System.getProperty("lanvaren.jetty.port", "7080"));

        //war file or exploded app
        String webDir = System.getProperty("lanvaren.jetty.webapp");

        // An empty host after trimming leaves the connector's host unset, so it listens on all
        // interfaces.
        String host = System.getProperty("lanvaren.jetty.host", "").trim();

        String contextPath = contextPath(System.getProperty("lanvaren.jetty.context-path"));

        System.out.println("Starting Lanvaren Console Jetty Server (port=" + port
                + (host.isEmpty() ? "" : ", host=" + host) + ", context-path=" + contextPath
                + ", webapp=" + webDir + ") ...");

        Server server = new Server();

        ServerConnector connector = new ServerConnector(server);
        connector.setPort(port);
        if (!host.isEmpty()) {
            connector.setHost(host);
        }
        server.addConnector(connector);

        // The webapp property has no default; if it is unset, new File(null) throws
        // NullPointerException and the server never starts. A relative path is resolved against
        // the working directory.
        WebAppContext webapp = webApp(
                new File(webDir).getAbsolutePath(),
                contextPath,
                System.getProperty("lanvaren.jetty.container-jars", "").trim());

        server.setHandler(webapp);

        // Because webApp sets setThrowUnavailableOnStartupException, a webapp that fails to deploy
        // makes start throw, so main exits instead of serving an unavailable context.
        server.start();

        System.out.println("Lanvaren Console Jetty Server has been started successfully ...");

        // join keeps the main thread waiting while the server runs, so main does not return right
        // after start.
        server.join();
    }

    /**
     * The console WebAppContext: JSP-capable ({@link AnnotationConfiguration} plus the container jars
     * scanned for tag libraries), rooted at {@code contextPath}.
     */
    static WebAppContext webApp(String war, String contextPath, String extraJars) {
        WebAppContext webapp = new WebAppContext();

        webapp.setContextPath(contextPath);
        webapp.setWar(war);
        webapp.setThrowUnavailableOnStartupException(true);
        webapp.addConfiguration(new AnnotationConfiguration());
        webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
                ".*/jakarta\\.servlet\\.jsp\\.jstl-.*\\.jar$"
                        + "|.*/org\\.glassfish\\.web\\..*\\.jar$"
                        + "|.*/jetty-ee10-apache-jsp-.*\\.jar$"
                        + "|.*/org\\.mortbay\\.jasper\\..*\\.jar$"
                        + "|.*/jetty-ee10-glassfish-jstl-.*\\.jar$"
                        + "|.*/spring-webmvc-.*\\.jar$"
                        + "|.*/taglibs.*\\.jar$"
                        + (null == extraJars || extraJars.isEmpty() ? "" : "|" + extraJars));

        return webapp;
    }

    /**
     * Normalises a context path: trailing slashes stripped and one leading slash ensured; null or blank
     * becomes the root ({@code /}).
     */
    static String contextPath(String configured) {
        // Example: " console// " trims to "console//", loses both trailing slashes and becomes
        // "/console"; "/" strips to empty and so returns "/".
        String path = (null == configured ? "" : configured.trim());
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.isEmpty()) {
            return "/";
        }
        return path.startsWith("/") ? path : "/" + path;
    }
}
