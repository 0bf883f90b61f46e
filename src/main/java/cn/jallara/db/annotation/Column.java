/*
 * Runtime-retained field annotation that carries one required string, which reflection can read
 * from any annotated field.
 */
package cn.jallara.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用指定的别名查询属性值
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Column {
	public String value();
}
