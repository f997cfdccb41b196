package org.selsavo.jxkbwayland;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks methods that are part of the public API and thus don't trigger 'unused' lint warnings / errors.
 */
@Retention(RetentionPolicy.SOURCE) // At runtime nothing checks for these annotations
@Target(ElementType.METHOD) // Not applicable anywhere else
@Documented
@interface Used {

}
