/*
 * Finds the console plugins once, through ServiceLoader, and keeps them in one static list that
 * every other method reads through plugins(). The component-name queries, view() and
 * warnUnclaimedKeys() each walk that list and ask every plugin for one kind of contribution
 * through safe(). safe() turns a throwing or null answer into an empty list, so a faulty plugin
 * loses only that part. No call order is needed, because the first caller of any query triggers
 * discovery.
 */
package org.lanvaren.console.plugin;

import com.typesafe.config.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers the {@link ConsolePlugin}s on the console's classpath and merges them into the single
 * source each layer of the console reads from: the component names ({@link #rootComponentNames()} /
 * {@link #webComponentNames()}) and the views ({@link #view()}) with the top navigation, the cache
 * and guard navigation, the dashboard scripts and the stylesheets.
 *
 * <p>Discovery is over {@link ServiceLoader} and runs once, lazily, on first use. The component
 * listing is class names only.
 *
 * <p>A plugin that fails to load or to describe itself is logged and skipped, alone: the console
 * starts without that plugin rather than refusing to start.
 */
public final class ConsolePlugins {

    private static final Logger logger = LoggerFactory.getLogger(ConsolePlugins.class);

    /** Keys that only a console plugin ever reads: key - the part of the console it powers. */
    static final Map<String, String> PLUGIN_ONLY_KEYS = Map.of(
            "clusters", "the cluster request rate on the realtime monitor",
            "cache-warmer", "the Cache Warmer screen",
            "usage-dir", "the License screen's node count");

    /**
     * Volatile lets the double-checked load in plugins() publish the fully built list to other
     * threads. While it is null, discovery has not run yet.
     */
    private static volatile List<ConsolePlugin> plugins;

    private ConsolePlugins() {
    }

    /** The discovered plugins, in discovery order. */
    public static List<ConsolePlugin> plugins() {
        // Reading the volatile field once into a local keeps the fast path to a single volatile
        // read after the list is loaded.
        List<ConsolePlugin> local = plugins;
        if (null != local) {
            return local;
        }
        synchronized (ConsolePlugins.class) {
            // The check is repeated under the lock because another thread may have finished
            // loading after the first check. Without it, discovery would run twice and the first
            // list would be replaced.
            if (null == plugins) {
                // Providers are looked up through the class loader that loaded ConsolePlugin
                // itself, not through the thread's context loader.
                plugins = load(ServiceLoader.load(
                        ConsolePlugin.class,
                        ConsolePlugin.class.getClassLoader()));
            }
            return plugins;
        }
    }

    /**
     * Taking a plain Iterable keeps this independent of ServiceLoader. Any sequence of plugins
     * goes through the same error handling.
     */
    static List<ConsolePlugin> load(Iterable<ConsolePlugin> source) {
        var loaded = new ArrayList<ConsolePlugin>();
        Iterator<ConsolePlugin> it = source.iterator();
        // hasNext() sits inside the try because ServiceLoader's iterator can throw
        // ServiceConfigurationError from hasNext() as well as from next(). After logging, the loop
        // asks for the next provider instead of giving up on the rest.
        while (true) {
            try {
                if (!it.hasNext()) {
                    break;
                }
                ConsolePlugin plugin = it.next();
                loaded.add(plugin);
                logger.info(" -- Console plugin '{}' found ({})", plugin.id(), plugin.getClass().getName());
            } catch (ServiceConfigurationError | RuntimeException | LinkageError e) {
                logger.error("A console plugin could not be loaded - the console starts without it", e);
            }
        }
        // The cached list is shared by every caller, so it is wrapped read-only.
        return Collections.unmodifiableList(loaded);
    }

    /** Class names of the root components the discovered plugins contribute. */
    static List<String> rootComponentNames() {
        var names = new ArrayList<String>();
        for (ConsolePlugin plugin : plugins()) {
            // Names come out in discovery order, and duplicates across plugins are kept. A plugin
            // whose rootComponents() throws or returns null adds nothing.
            for (Class<?> c : safe(plugin::rootComponents)) {
                names.add(c.getName());
            }
        }
        return names;
    }

    /** Class names of the web components the discovered plugins contribute. */
    static List<String> webComponentNames() {
        var names = new ArrayList<String>();
        for (ConsolePlugin plugin : plugins()) {
            for (Class<?> c : safe(plugin::webComponents)) {
                names.add(c.getName());
            }
        }
        return names;
    }

    /** Everything the views render from, merged over the discovered plugins. */
    public static View view() {
        // Each call builds a fresh View, so callers can change its lists without touching other
        // results.
        var view = new View();
        for (ConsolePlugin plugin : plugins()) {
            for (NavEntry entry : safe(plugin::navEntries)) {
                // Putting the constant on the left means an entry with a null section falls
                // through to the warning instead of throwing.
                if (NavEntry.TOP.equals(entry.getSection())) {
                    view.topNav.add(entry);
                } else if (NavEntry.CACHE.equals(entry.getSection())) {
                    view.cacheNav.add(entry);
                } else if (NavEntry.GUARD.equals(entry.getSection())) {
                    view.guardNav.add(entry);
                } else {
                    logger.warn("Console plugin '{}': nav entry '{}' names an unknown section '{}' - not shown",
                            plugin.id(), entry.getLabel(), entry.getSection());
                }
            }
            // Scripts and stylesheets are appended in plugin discovery order with no
            // de-duplication.
            view.dashboardScripts.addAll(safe(plugin::dashboardScripts));
            view.stylesheets.addAll(safe(plugin::stylesheets));
        }
        return view;
    }

    /**
     * Warns for a {@link #PLUGIN_ONLY_KEYS} key the conf sets but no discovered plugin claims -
     * a warning, not a rejection.
     */
    public static void warnUnclaimedKeys(Config consoleConfig) {
        // A missing config has no keys to check.
        if (null == consoleConfig) {
            return;
        }
        // This is the union of every plugin's configKeys(). For example, if the conf sets
        // "clusters" and no plugin lists it, the loop below warns once for that key.
        Set<String> claimed = new LinkedHashSet<>();
        for (ConsolePlugin plugin : plugins()) {
            claimed.addAll(safe(plugin::configKeys));
        }
        for (Map.Entry<String, String> key : PLUGIN_ONLY_KEYS.entrySet()) {
            if (consoleConfig.hasPath(key.getKey()) && !claimed.contains(key.getKey())) {
                logger.warn("lanvaren-console.conf sets '{}', which is read by {} - a Pro console plugin this console does not have. It is ignored.",
                        key.getKey(), key.getValue());
            }
        }
    }

    /**
     * A null collection becomes an empty list. Any other result is copied into a new ArrayList, so
     * callers never iterate the plugin's own collection. RuntimeException and LinkageError, such
     * as a missing class, are logged and also yield an empty list.
     */
    private static <T> List<T> safe(Getter<? extends Collection<T>> getter) {
        try {
            Collection<T> value = getter.get();
            return null == value ? List.of() : new ArrayList<>(value);
        } catch (RuntimeException | LinkageError e) {
            logger.error("A console plugin failed to describe itself - that part of it is skipped", e);
            return List.of();
        }
    }

    /**
     * A private functional interface, so method references like plugin::rootComponents can be
     * passed to safe().
     */
    private interface Getter<T> {
        T get();
    }

    /**
     * The merged view of every discovered plugin.
     */
    public static final class View {

        /**
         * Only view() fills these lists. The getters hand out the live lists, not copies.
         */
        private final List<NavEntry> topNav = new ArrayList<>();
        private final List<NavEntry> cacheNav = new ArrayList<>();
        private final List<NavEntry> guardNav = new ArrayList<>();
        private final List<String> dashboardScripts = new ArrayList<>();
        private final List<String> stylesheets = new ArrayList<>();

        public List<NavEntry> getTopNav() {
            return topNav;
        }

        public List<NavEntry> getCacheNav() {
            return cacheNav;
        }

        public List<NavEntry> getGuardNav() {
            return guardNav;
        }

        public List<String> getDashboardScripts() {
            return dashboardScripts;
        }

        /** Stylesheets the discovered plugins contribute. */
        public List<String> getStylesheets() {
            return stylesheets;
        }
    }
}
