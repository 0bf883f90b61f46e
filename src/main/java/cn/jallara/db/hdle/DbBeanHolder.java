/*
 * Builds and caches, for each bean class, its mapping to a table. The mapping holds the table name
 * from @Table or the simple class name, upper-case field names mapped to upper-case column names,
 * the primary and union key columns, and the setters, getters and property types found by bean
 * introspection, keyed by column. The first call for a class does the reflection and stores the
 * result; later calls return the same DbBeanInfo instance. The method holds the DbBeanHolder class
 * lock, so concurrent first calls cannot build two instances for one class.
 */
package cn.jallara.db.hdle;

import cn.jallara.db.annotation.Column;
import cn.jallara.db.annotation.Exclude;
import cn.jallara.db.annotation.PK;
import cn.jallara.db.annotation.Table;
import cn.jallara.db.annotation.UK;
import cn.jallara.db.expt.DbException;
import cn.jallara.db.hdle.key.NullPrimaryKeyGenerator;
import cn.jallara.db.hdle.key.PrimaryKey;
import cn.jallara.db.hdle.key.PrimaryKeyGenerator;
import cn.jallara.db.hdle.key.UnionKey;
import cn.jallara.util.ClassUtil;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 获取DbBeanInfo实例对象
 *
 */
public class DbBeanHolder {
    /**
     * Keyed by class. It is read and written only inside the synchronized getDbBeanInfo.
     */
    private static Map<Class<?>, DbBeanInfo> beanInfoCache = new HashMap<>();

    /**
     * 获取数据库中表与JAVA中实体对象之间的映射关系
     */
    public synchronized static DbBeanInfo getDbBeanInfo(Class<?> clazz) {
        DbBeanInfo dbBeanInfo = beanInfoCache.get(clazz);
        if (dbBeanInfo != null) {
            return dbBeanInfo;
        }

        dbBeanInfo = new DbBeanInfo();
        //包含类定义的映射解析信息

        try {
            // 获得表名
            String tableName = null;
            if (clazz.isAnnotationPresent(Table.class)) {
                Table t = clazz.getAnnotation(Table.class);
                // Used as written; only field and column names are upper-cased.
                tableName = t.value();
            } else {
                tableName = clazz.getSimpleName();
            }
            dbBeanInfo.setTableName(tableName);


            // ★★★获得域名与列名之间的映射关系
            //大写的field名 => 大写的db columnName
            Map<String, String> fieldNameMap = new HashMap<>();

            // Only fields declared by clazz itself are read. Fields of superclasses get no
            // mapping, so their properties are skipped below.
            Field[] fields = clazz.getDeclaredFields();
            PrimaryKey primaryKey = null;   //pk
            UnionKey unionKey = null;  //联合主键//联合唯一键 key
            for (Field field : fields) {
                String fieldName = field.getName().toUpperCase();
                String colName = fieldName;

                // Excluded fields never enter fieldNameMap, so they get no setter, getter or type
                // entry and are left out of every statement.
                if (field.isAnnotationPresent(Exclude.class)) {
                    continue;
                }

                if (field.isAnnotationPresent(Column.class)) {
                    Column col = field.getAnnotation(Column.class);
                    colName = col.value().toUpperCase();
                }

                fieldNameMap.put(fieldName, colName);

                // Allows at most one PK field, and that field may not also carry UK. Either
                // violation ends in DbException.
                if (field.isAnnotationPresent(PK.class)) {
                    if (field.isAnnotationPresent(UK.class)) {
                        // ★可以多个字段组成一个联合uk,但是pk必须单独一个字段
                        throw new Exception("PK and UK cannot exist at the same field: " + fieldName);
                    }

                    if (primaryKey != null) {// 已经存在主键
                        throw new Exception("already exists pk: " + primaryKey.columnName);
                    }

                    PK pk = field.getAnnotation(PK.class);
                    Class<? extends PrimaryKeyGenerator> generatorClass = pk.generator();
                    //创建PrimaryKey
                    PrimaryKeyGenerator pkGenerator = null;
                    // NullPrimaryKeyGenerator, or any subclass of it, means no generator, and the
                    // key is stored with a null one.
                    if ((generatorClass != null) && (!NullPrimaryKeyGenerator.class.isAssignableFrom(generatorClass))) {
                        //创建一个PrimaryKeyGenerator对象，NullPrimaryKeyGenerator时不创建
                        pkGenerator = ClassUtil.newInstance(generatorClass);
                        if (pkGenerator == null) {
                            throw new Exception("cannot create pk generator instance: " + generatorClass.getName());
                        }
                    }

                    primaryKey = new PrimaryKey(colName, pkGenerator);

                } else if (field.isAnnotationPresent(UK.class)) {
                    if (unionKey == null) {
                        unionKey = new UnionKey(colName);
                    } else {
                        unionKey.addColumnNames(colName);
                    }
                }
            }
            //主键的定义存入该类中
            dbBeanInfo.setPrimaryKey(primaryKey);
            dbBeanInfo.setUnionKey(unionKey);
            dbBeanInfo.setFieldNameMap(fieldNameMap);


            // 获得bean属性与别名的映射关系
            BeanInfo info = Introspector.getBeanInfo(clazz);//获取该clazz对象的BeanInfo实例{Introspector（自省器）：用于获取BeanInfo实例}
            PropertyDescriptor[] props = info.getPropertyDescriptors();//获取属性描述对象

            Map<String, Method> writeMethodMap = new HashMap<>();
            Map<String, Method> readMethodMap = new HashMap<>();
            Map<String, Class<?>> typeMap = new HashMap<>();
            for (PropertyDescriptor prop : props) {
                // Property names are upper-cased to match field names. Example: property userName
                // gives USERNAME, which is found in fieldNameMap and stored under its column name.
                // The class property from getClass has no declared field and is skipped. Read-only
                // or write-only properties store a null setter or getter.
                String key = prop.getName().toUpperCase();
                Method write = prop.getWriteMethod();
                Method read = prop.getReadMethod();
                Class<?> type = prop.getPropertyType();

                if (fieldNameMap.containsKey(key)) {
                    //fieldNameMap保存的有<fieldName,colName>属性,若无该键则代表FIELD被排除，标识符Exclude
                    key = fieldNameMap.get(key);//保存别名
                    //put进去的key为列名
                    writeMethodMap.put(key, write);
                    readMethodMap.put(key, read);
                    typeMap.put(key, type);
                }
            }

            //将如上解析后的结果保存入DbBeanInfo对象中
            dbBeanInfo.setWriteMethodMap(writeMethodMap);
            dbBeanInfo.setReadMethodMap(readMethodMap);
            dbBeanInfo.setFieldTypeMap(typeMap);

            // Cached only after success. A failure throws DbException with its cause and leaves
            // nothing cached, so the next call tries again.
            beanInfoCache.put(clazz, dbBeanInfo);//缓存该DbBeanInfo，通过<clazz,dbBeanInfo>方式

            return dbBeanInfo;
        } catch (Exception e) {
            throw new DbException("init class info failed,class name=" + clazz.getName(), e);
        }
    }

}
