/*
 * Maps an annotation to a field handler: a g_2 annotation yields an AnnotationHandlerImpl, and any
 * other annotation yields null.
 */
package app.ads.core;

import java.lang.annotation.Annotation;

public class AnnotationAdapters {
    public static FieldAnnotationHandler toHandler(Annotation annotation) {
        if (annotation instanceof com.huawei.openalliance.ad.ppskit.annotations.g_2) {
            return new AnnotationHandlerImpl();
        }
        return null;
    }
}
