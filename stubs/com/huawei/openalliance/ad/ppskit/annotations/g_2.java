// Stand-in for a Huawei PPS kit field annotation (annotations.g_2).
package com.huawei.openalliance.ad.ppskit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface g_2 {
}
