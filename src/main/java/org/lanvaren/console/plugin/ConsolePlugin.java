/*
 * The service type a console plugin jar declares in
 * META-INF/services/org.lanvaren.console.plugin.ConsolePlugin. ConsolePlugins finds every such
 * plugin once and reads each contribution below through its own guard, so a plugin that throws
 * loses only that part. Every contribution but the id is optional.
 */
package org.lanvaren.console.plugin;

import java.util.Collection;
import java.util.List;

/**
 * A console plugin: the Spring components it adds to the root context (the security SPI beans,
 * say) and to the MVC context (its controllers), its navigation entries, dashboard scripts and
 * stylesheets, and the {@code lanvaren-console.conf} keys it reads.
 */
public interface ConsolePlugin {

    /** The plugin's id, for the logs. */
    String id();

    /** Component classes for the root context - ConsoleSecurity picks up the SPI beans among them. */
    default Collection<Class<?>> rootComponents() {
        return List.of();
    }

    /** Component classes for the MVC context, such as controllers. */
    default Collection<Class<?>> webComponents() {
        return List.of();
    }

    default Collection<NavEntry> navEntries() {
        return List.of();
    }

    /** Script URLs the dashboard includes. */
    default Collection<String> dashboardScripts() {
        return List.of();
    }

    /** Stylesheet URLs every page includes. */
    default Collection<String> stylesheets() {
        return List.of();
    }

    /** The config keys this plugin reads. */
    default Collection<String> configKeys() {
        return List.of();
    }
}
