package it.dalreren.stamps.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives the names used within the annotated class a namespace (see {@link it.dalreren.stamps.util.MVCUtils#addNamespace}).
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Namespace {

	/**
	 * The namespace prepended to the names. An empty value means no namespace is given.
	 */
	String value() default "";

	/**
	 * If true, the package name of the annotated class is used as namespace, whatever the value.
	 */
	boolean usePackage() default false;
}
