/*
 * Method marker annotation with no attributes, retained at runtime so reflection can find it, and
 * included in Javadoc.
 */
package com.yy.ent.mobile.log;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface LogDetect {

}
