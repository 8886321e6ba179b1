/*
 * Makes every field it is handed accessible by reflection, whatever the annotation and the
 * instance.
 */
package app.ads.core;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

/** Opens an annotated field for reflection. */
public class AnnotationHandlerImpl implements FieldAnnotationHandler<Annotation> {
    @Override
    public void handle(Object instance, Field field, Annotation annotation) {
        field.setAccessible(true);
    }
}
