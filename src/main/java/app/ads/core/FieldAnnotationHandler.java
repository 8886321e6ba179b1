/*
 * Callback for handling one annotated field of an object; implementations may throw
 * IllegalAccessException on reflective access.
 */
package app.ads.core;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public interface FieldAnnotationHandler<A extends Annotation> {
    void handle(Object instance, Field field, A annotation) throws IllegalAccessException;
}
