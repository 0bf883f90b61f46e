/*
 * Runtime-retained field annotation that marks a field and names a PrimaryKeyGenerator subclass,
 * which reflection can read from the field.
 */
package cn.jallara.db.annotation;

import cn.jallara.db.hdle.key.NullPrimaryKeyGenerator;
import cn.jallara.db.hdle.key.PrimaryKeyGenerator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记主键字段（不支持复合主键）；
 * 如果设置了主键生成器，保存时由主键生成器生成，
 * 否则由数据库保存生成，通过JDBC自动生成主键机制获取，如果JDBC不支持，则不可获取
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface PK {
	// When omitted this defaults to NullPrimaryKeyGenerator, so reading it always yields a class,
	// never null.
	public Class<? extends PrimaryKeyGenerator> generator() default NullPrimaryKeyGenerator.class;
}
