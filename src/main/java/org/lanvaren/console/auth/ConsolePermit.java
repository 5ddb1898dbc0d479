package org.lanvaren.console.auth;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a controller action as needing {@code value} to execute; the {@link ConsolePermissionInterceptor}
 * checks it before the handler runs. A GET/HEAD handler without it needs {@code view}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ConsolePermit {

	/**
	 * The permission name - a {@link ConsolePermissions} constant or a provider-named one.
	 */
	String value();

	/**
	 * The request parameter naming the edge URL this action targets, or blank when the action is not
	 * edge-scoped.
	 */
	String edgeParameter() default "edge";
}
