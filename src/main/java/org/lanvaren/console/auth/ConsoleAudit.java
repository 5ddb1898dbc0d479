package org.lanvaren.console.auth;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the audit event of a state-changing action, {@code value} being the event type (for example
 * {@code "api-key.created"}). The {@link ConsolePermissionInterceptor} records the event after the handler
 * has completed, with the outcome derived from the response status unless the handler set one.
 *
 * <p>A handler may {@linkplain ConsoleAuditor#note add a detail} the annotation could not name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ConsoleAudit {

	/** The event type, for example {@code "api-key.created"} - or blank, which keeps the required
	 * permission as the type. */
	String value() default "";

	/** Request parameters to transcribe into the event. Names listed in
	 * {@link ConsolePermissionInterceptor#NEVER_RECORDED} are never written. */
	String[] parameters() default {};
}
