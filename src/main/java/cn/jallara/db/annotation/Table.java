/*
 * Runtime-retained type annotation that carries one required string, which reflection can read
 * from an annotated class.
 */
package cn.jallara.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库表名标记
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Table {
	// This has no default, so every use must supply it.
	public String value();
}
