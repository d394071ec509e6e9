// Stand-in for the platform's marker of an API's CompletableFuture form.
package net.ixralia.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BMPromiseApi {
	Class<?> value();
}
