/*
 * Hands the console plugins' component classes to the two Spring contexts: web.xml names it as
 * the context initializer of both, and it tells them apart by the parent - the root context has
 * none. A class that cannot be loaded is logged and skipped, alone.
 */
package org.lanvaren.console.plugin;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.util.ClassUtils;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Registers {@link ConsolePlugins#rootComponentNames()} in the root context and
 * {@link ConsolePlugins#webComponentNames()} in the MVC context.
 */
public class ConsolePluginComponents implements ApplicationContextInitializer<AnnotationConfigWebApplicationContext> {

    private static final Logger logger = LoggerFactory.getLogger(ConsolePluginComponents.class);

    @Override
    public void initialize(AnnotationConfigWebApplicationContext context) {
        List<String> names = null == context.getParent()
                ? ConsolePlugins.rootComponentNames()
                : ConsolePlugins.webComponentNames();
        for (String name : names) {
            try {
                context.register(ClassUtils.forName(name, context.getClassLoader()));
            } catch (ClassNotFoundException | LinkageError e) {
                logger.error("Console plugin component {} could not be loaded - the console starts without it", name, e);
            }
        }
    }
}
