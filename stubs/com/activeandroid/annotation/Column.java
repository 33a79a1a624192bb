/* A working replacement of ActiveAndroid's @Column: marks a model field as a column of its table. */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	/** Actions of a foreign key; the SQL is the name with a space for the underscore. */
	enum ForeignKeyAction {
		SET_NULL, CASCADE, NO_ACTION
	}

	String name();

	boolean index() default false;

	boolean unique() default false;

	ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

	ForeignKeyAction onUpdate() default ForeignKeyAction.NO_ACTION;
}
