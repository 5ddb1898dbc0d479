/*
 * The MVC context's configuration, named by web.xml for the DispatcherServlet: the console's
 * controllers, the permission interceptor and the request-argument resolver (both on the root
 * context's ConsoleSecurity), the JSP views, the static files and Jackson's JSON answers.
 */
package org.lanvaren.console.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.lanvaren.console.auth.ConsolePermissionInterceptor;
import org.lanvaren.console.auth.ConsoleRequestArguments;
import org.lanvaren.console.auth.ConsoleSecurity;
import org.lanvaren.console.plugin.ConsolePlugins;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebMvc
@ComponentScan("org.lanvaren.console.web.controllers")
public class ConsoleWebConfig implements WebMvcConfigurer {

    /** The request attribute the pages read the console plugins' navigation, scripts and stylesheets from. */
    public static final String PLUGINS_REQUEST_ATTRIBUTE = "fcPlugins";

    @Autowired
    private ConsoleSecurity security;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new HandlerInterceptor() {
            @Override
            public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
                request.setAttribute(PLUGINS_REQUEST_ATTRIBUTE, ConsolePlugins.view());
                return true;
            }
        });
        registry.addInterceptor(new ConsolePermissionInterceptor(security));
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        resolvers.add(new ConsoleRequestArguments(security));
    }

    @Override
    public void configureViewResolvers(ViewResolverRegistry registry) {
        registry.jsp("/WEB-INF/views/", ".jsp");
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        registry.addResourceHandler("/static/**").addResourceLocations("/static/");
    }
}
