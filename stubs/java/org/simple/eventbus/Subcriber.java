// Working replacement for AndroidEventBus's org.simple.eventbus.Subcriber: marks a method with
// one parameter that EventBus.post delivers matching events to.
package org.simple.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Has no tag or mode, unlike AndroidEventBus's annotation, so every matching method is called on
 * the main thread.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subcriber {
}
