package com.oracle.cie.wizard.tasks;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a setter taking a String as a task attribute; setFooBar is the attribute "fooBar".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TaskAttribute
{
    TaskAttributeType type() default TaskAttributeType.LITERAL;

    /**
     * A missing required attribute stops the run before the task is configured.
     */
    boolean required() default false;
}
