/*
 * Maps ResultSet rows onto instances of a bean class and builds load, save, update, delete and
 * paged statements for it through a Dialect. The constructor takes the cached maps and key
 * definitions from DbBeanHolder, so every lookup here uses upper-case column names. handle and
 * setObjectValues read each column through getColumnValue, chosen by the setter's property type,
 * and give primitives a default when the value is null. The build methods turn field names into
 * column names before passing columns and values to the Dialect. cancel sets a volatile flag that
 * handle checks between rows.
 */
package cn.jallara.db.hdle;

import cn.jallara.db.hdle.dialect.Dialect;
import cn.jallara.db.hdle.key.PrimaryKey;
import cn.jallara.db.hdle.key.PrimaryKeyGenerator;
import cn.jallara.db.hdle.key.UnionKey;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 将一个ResultSet转换为List<T>,
 * 根据clazz对象的域名字与对应的列名来判断
 * 请保证ResultSet中的列名与clazz对象的域名对应
 * 支持域名与列名的不同
 * 此类可手动中断操作
 */
public class BeanHandler<T> implements ResultSetHandler<List<T>> {

    /**
     * A primitive setter gets this value when the column gives null, because reflective invoke
     * cannot unbox null into a primitive parameter.
     */
    private static final Map<Class<?>, Object> primitiveDefaults = new HashMap<>();

    static {
        primitiveDefaults.put(int.class, 0);
        primitiveDefaults.put(short.class, (short) 0);
        primitiveDefaults.put(byte.class, (byte) 0);
        primitiveDefaults.put(float.class, 0.0f);
        primitiveDefaults.put(double.class, 0.0);
        primitiveDefaults.put(long.class, 0L);
        primitiveDefaults.put(boolean.class, Boolean.FALSE);
        primitiveDefaults.put(char.class, '\0');
    }

    private Class<T> clazz;
    /**
     * These maps are shared with the cached DbBeanInfo for clazz. All their keys are upper-case
     * column names, except fieldNameMap, which maps upper-case field names to column names.
     */
    private Map<String, String> fieldNameMap = null;
    private Map<String, Method> readMethodMap = null;
    private Map<String, Method> writeMethodMap = null;
    private Map<String, Class<?>> fieldTypeMap = null;
    /**
     * Volatile so that a cancel from another thread is seen by the row loop.
     */
    private volatile boolean flag = true;
    private String tableName = null;
    private PrimaryKey primaryKey = null;
    private UnionKey unionKey = null;
    /**
     * Turns column lists and values into ExecuteParam SQL for every build method. It can be
     * replaced through setDialect.
     */
    private Dialect dialect;

    /**
     * 构造器
     *
     * @param clazz 需赋值的bean类
     */
    public BeanHandler(Class<T> clazz, Dialect dialect) {
        this.clazz = clazz;
        // The first construction for a class triggers the reflection. A mapping failure surfaces
        // from here as DbException.
        DbBeanInfo info = DbBeanHolder.getDbBeanInfo(clazz);
        this.fieldNameMap = info.getFieldNameMap();
        this.readMethodMap = info.getReadMethodMap();
        this.writeMethodMap = info.getWriteMethodMap();
        this.fieldTypeMap = info.getFieldTypeMap();
        this.primaryKey = info.getPrimaryKey();
        this.unionKey = info.getUnionKey();
        this.tableName = info.getTableName();

        this.dialect = dialect;
    }


    public Dialect getDialect() {
        return dialect;
    }


    public void setDialect(Dialect dialect) {
        this.dialect = dialect;
    }


    /**
     * Builds one new bean per row and sets each column that has a mapped setter. Columns without a
     * setter are ignored. Mapped properties missing from the result set keep whatever the no-arg
     * constructor left.
     */
    @SuppressWarnings("unchecked")
    public List<T> handle(ResultSet rs) throws SQLException {
        List<T> list = new ArrayList<>();
        try {
            ResultSetMetaData metaData = rs.getMetaData();
            int cols = metaData.getColumnCount();
            String[] colNames = new String[cols];

            for (int i = 0; i < cols; i++) { // colNames should be uppercase
                // Upper-cased because the setter and type maps are keyed by upper-case column
                // names. Reading by name later still works, because JDBC column-name lookup
                // ignores case.
                colNames[i] = metaData.getColumnName(i + 1).toUpperCase();
            }

            while (rs.next()) {
                if (!flag) { // 如果被要求中断，终止
                    break;
                }
                // Needs an accessible no-argument constructor. Any reflection failure is wrapped
                // into an SQLException by the catch below.
                T clazzObj = clazz.newInstance();

                for (String col : colNames) {
                    String key = col.toUpperCase();
                    Method method = writeMethodMap.get(key);
                    if (method == null) {
                        continue;
                    }
                    // This is present whenever the setter is, because DbBeanHolder fills both maps
                    // under the same key.
                    Class<?> type = fieldTypeMap.get(key);
                    // The typed getters for numeric and boolean types return zero or false on SQL
                    // NULL, so wasNull() turns that back into null for a wrapper type. The default
                    // below only applies to primitives read through getObject, such as char.
                    Object value = getColumnValue(rs, col, type);
                    if (rs.wasNull() && !type.isPrimitive()) {
                        value = null;
                    }
                    // Example: a NULL column bound to a char property reads null through
                    // getObject, and here becomes '\0', so the setter call does not fail on
                    // unboxing null.
                    if (type != null && value == null && type.isPrimitive()) {
                        value = primitiveDefaults.get(type);
                    }
                    // Throws IllegalArgumentException if the value's class does not fit the
                    // setter, for example a driver object from getObject for an unlisted type. It
                    // ends up wrapped below.
                    method.invoke(clazzObj, value);
                }

                list.add(clazzObj);
            }
        } catch (Exception e) {
            // Every failure, including reflection errors, becomes one SQLException that keeps the
            // original as its cause.
            SQLException ex = new SQLException("Exception happened when handle ResultSet");
            ex.initCause(e);
            throw ex;
        }

        // After a cancel, the rows read so far are dropped and null is returned instead of a
        // partial list.
        if (flag) {
            return list;
        }
        return null;
    }


    public void cancel() {
        flag = false;
    }

    /**
     * 从rSet中的第一条记录将值设置到obj中。如果没有数据则不设置
     */
    public boolean setObjectValues(Object obj, ResultSet rs) throws SQLException {
        try {
            ResultSetMetaData metaData = rs.getMetaData();
            int cols = metaData.getColumnCount();
            String[] colNames = new String[cols];

            for (int i = 0; i < cols; i++) { // colNames should be uppercase
                colNames[i] = metaData.getColumnName(i + 1).toUpperCase();
            }

            if (rs.next()) {

                for (String col : colNames) {
                    String key = col.toUpperCase();
                    Method method = writeMethodMap.get(key);
                    if (method == null) {
                        continue;
                    }
                    Class<?> type = fieldTypeMap.get(key);
                    Object value = getColumnValue(rs, col, type);
                    if (rs.wasNull() && !type.isPrimitive()) {
                        value = null;
                    }
                    if (type != null && value == null && type.isPrimitive()) {
                        value = primitiveDefaults.get(type);
                    }
                    method.invoke(obj, value);
                }
            } else {
                return false; // 没有记录可读
            }
        } catch (Exception e) {
            SQLException ex = new SQLException("Exception happened when handle ResultSet");
            ex.initCause(e);
            throw ex;
        }

        return true;
    }

    /**
     * 从rSet中的第一个字段中获取数据并将值写到obj对象中的主键域中
     *
     * @param obj 需要写到的对象
     */
    public boolean setObjectPk(Object obj, ResultSet rs) throws SQLException {
        // Takes the key from column 1 of the next row, whatever its name, read by the type of the
        // primary key property. checkPrimaryKey runs outside the try, so its exception is not
        // wrapped again.
        checkPrimaryKey();


        try {
            String pk = primaryKey.columnName;
            Method method = writeMethodMap.get(pk);
            // Returns false rather than failing when the key column has no setter.
            if (method == null) {
                return false;
            }
            Class<?> type = fieldTypeMap.get(pk);


            if (rs.next()) {
                Object value = getColumnValue(rs, 1, type);
                // wasNull is needed because, for an int or long key, getInt or getLong returns 0
                // on SQL NULL. This exception is caught just below and becomes the cause of the
                // wrapping SQLException.
                if (value == null || rs.wasNull()) { // 没能获取到主键值
                    throw new SQLException("cant get auto generated key");
                }
                method.invoke(obj, value);
            } else { // 没有记录可读
                return false;
            }
        } catch (Exception e) {
            SQLException ex = new SQLException("Exception happened when handle ResultSet");
            ex.initCause(e);
            throw ex;
        }

        return true;

    }

    /**
     * 将给定的主键值赋予该对象实例
     *
     * @param value 主键的值
     */
    public boolean setObjectPk(Object obj, Object value) throws SQLException {
        // Passes value to the setter unconverted, so its class must fit the property type, for
        // example a Long for a Long key. A mismatch surfaces as a wrapped SQLException.
        checkPrimaryKey();


        try {
            String pk = primaryKey.columnName;
            Method method = writeMethodMap.get(pk);
            if (method == null) {
                return false;
            }

            method.invoke(obj, value);
        } catch (Exception e) {
            SQLException ex = new SQLException("Exception happened when handle ResultSet");
            ex.initCause(e);
            throw ex;
        }

        return true;

    }

    /**
     * Picks the typed JDBC getter for the property type so that the setter receives a matching
     * class. java.util.Date properties get a Timestamp, which is a subclass of Date, and unlisted
     * types fall back to getObject. Primitive and wrapper types share a getter, so SQL NULL comes
     * back as 0 or false and callers must check wasNull.
     */
    private static Object getColumnValue(ResultSet rs, int col, Class<?> propType) throws SQLException {
        if (propType.equals(String.class)) {
            return rs.getString(col);
        }
        if (propType.equals(int.class) || propType.equals(Integer.class)) {
            return rs.getInt(col);
        }
        if (propType.equals(boolean.class) || propType.equals(Boolean.class)) {
            return rs.getBoolean(col);
        }
        if (propType.equals(long.class) || propType.equals(Long.class)) {
            return rs.getLong(col);
        }
        if (propType.equals(double.class) || propType.equals(Double.class)) {
            return rs.getDouble(col);
        }
        if (propType.equals(float.class) || propType.equals(Float.class)) {
            return rs.getFloat(col);
        }
        if (propType.equals(short.class) || propType.equals(Short.class)) {
            return rs.getShort(col);
        }
        if (propType.equals(byte.class) || propType.equals(Byte.class)) {
            return rs.getByte(col);
        }
        if (propType.equals(Date.class) || propType.equals(Timestamp.class)) {
            return rs.getTimestamp(col);
        }

        return rs.getObject(col);
    }

    /**
     * Makes the same choice of getter as the index version, but reads the column by name.
     */
    private static Object getColumnValue(ResultSet rs, String colName, Class<?> propType) throws SQLException {
        if (propType.equals(String.class)) {
            return rs.getString(colName);
        }
        if (propType.equals(int.class) || propType.equals(Integer.class)) {
            return rs.getInt(colName);
        }
        if (propType.equals(boolean.class) || propType.equals(Boolean.class)) {
            return rs.getBoolean(colName);
        }
        if (propType.equals(long.class) || propType.equals(Long.class)) {
            return rs.getLong(colName);
        }
        if (propType.equals(double.class) || propType.equals(Double.class)) {
            return rs.getDouble(colName);
        }
        if (propType.equals(float.class) || propType.equals(Float.class)) {
            return rs.getFloat(colName);
        }
        if (propType.equals(short.class) || propType.equals(Short.class)) {
            return rs.getShort(colName);
        }
        if (propType.equals(byte.class) || propType.equals(Byte.class)) {
            return rs.getByte(colName);
        }
        if (propType.equals(Date.class) || propType.equals(Timestamp.class)) {
            return rs.getTimestamp(colName);
        }

        return rs.getObject(colName);
    }

    /**
     * Guards every operation that needs a single-column primary key. A union key does not satisfy
     * it.
     */
    private void checkPrimaryKey() throws SQLException {
        if (primaryKey == null) {
            throw new SQLException("[" + clazz.getName() + "]" + "找不到定义的主键");
        }
    }

    /**
     * 从obj中获取field所有域字段的值返回
     * field域字段不能为空，必须有对应的get方法。allowNull为false时返回值不能为空
     *
     * @param allowNull 是否允许空值
     */
    private Object[] readObjectValue(Object obj, String[] fields, boolean allowNull) throws SQLException {
        // fields must be column names, because readMethodMap is keyed by them. The returned values
        // keep the order of fields, so callers pair them by index.
        Object[] params = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            Method method = readMethodMap.get(field);
            if (method == null) {
                throw new SQLException("获取不到字段[" + field + "]的get方法");
            }
            Object param = null;
            try {
                param = method.invoke(obj);
            } catch (Exception e) {
                throw new SQLException("读取对象[" + this.clazz.getName() + ": " + obj + "]的值出现异常，field=" + field);
            }
            if (param == null && !allowNull) {
                throw new SQLException("对象[" + this.clazz.getName() + ": " + obj + "]字段[" + field + "]的值不允许为空");
            }
            params[i] = param;
        }

        return params;
    }

    /**
     * 读取对象obj所有域的值，包括null
     * 返回的Map不包括Exclude的字段
     * key为列名称
     */
    private Map<String, Object> readObjectValue(Object obj) throws SQLException {
        // Collects every mapped column, key columns and nulls included, keyed by column name. An
        // empty map means the class has no mapped properties, and the call is rejected.
        Map<String, Object> params = new HashMap<>();
        for (Map.Entry<String, Method> entry : readMethodMap.entrySet()) {
            String field = entry.getKey();
            Method read = entry.getValue();

            Object param = null;
            try {
                param = read.invoke(obj);
            } catch (Exception e) {
                throw new SQLException("读取对象[" + this.clazz.getName() + ": " + obj + "]的值出现异常，field=" + field);
            }

            params.put(field, param);
        }
        if (params.size() == 0) {
            throw new SQLException("初始化SQL执行参数失败，对象[" + this.clazz.getName() + ": " + obj + "]");
        }

        return params;
    }


    /**
     * 构建一条select语句
     */
    public ExecuteParam buildLoadParam(String[] fields, Object[] params) throws SQLException {
        // Rewrites the caller's fields array in place: each name is upper-cased and, if it is a
        // field name, replaced by its column name. Example: {"userName"} with @Column("user_name")
        // on userName becomes {"USER_NAME"}. A name that is not a field name stays upper-cased.
        for (int i = 0; i < fields.length; i++) { // 设置了列名的映射，在sql中使用
            String field = fields[i].toUpperCase();
            if (fieldNameMap.containsKey(field)) {
                field = fieldNameMap.get(field);
            }

            fields[i] = field;
        }

        // Checked after the rewrite, so a mismatch message shows the translated column names.
        if (fields.length != params.length) {
            throw new SQLException("域与参数不匹配，域：" + Arrays.toString(fields) + "，参数：" + Arrays.toString(params));
        }

        // The select list is every mapped column, taken from the keys of the setter map.
        return this.dialect.buildSelect(dialect.buildSelectFields(writeMethodMap.keySet()), this.tableName,
                fields, params);

    }

    /**
     * 通过主键构建select语句
     */
    public ExecuteParam buildLoadParamByPk(Object pk) throws SQLException {
        checkPrimaryKey();
        if (pk == null) {
            throw new SQLException("pk is null");
        }

        String[] fields = new String[] {primaryKey.columnName};
        Object[] params = {pk};

        return buildLoadParam(fields, params);
    }

    /**
     * 通过主键值构建select语句
     */
    public ExecuteParam buildLoadParam(Object obj) throws SQLException {
        checkPrimaryKey();

        String[] fields = new String[] {primaryKey.columnName};
        // allowNull is false, so a null key value in obj throws instead of building a query on
        // null.
        Object[] params = readObjectValue(obj, fields, false);
        return buildLoadParam(fields, params);
    }

    /**
     * 该bean对应的主键生成器
     */
    public PrimaryKeyGenerator getPkGenerator() {
        // Null both when there is no primary key and when the key declared
        // NullPrimaryKeyGenerator, because DbBeanHolder stores no generator in that case.
        if (primaryKey == null) {
            return null;
        }
        return primaryKey.generator;
    }


    public ExecuteParam buildSaveParam(Object obj) throws SQLException {
        // Passes every column value, nulls and the key included. The Dialect decides which of them
        // go into the statement.
        Map<String, Object> params = readObjectValue(obj);
        return this.dialect.buildSave(this.tableName, this.primaryKey, params);
    }

    /**
     * 通过主键值构造update语句：
     * 先从对象中读取Key的值
     * 然后从对象中读取fields对应的值，若fields为空或无元素，则取出除Key之外的所有字段值
     * 如果通过fields中的任何一项字段名称，在对象中都找不到对应的值，则报错
     * 注意：不能更新对象中Key包含的字段
     */
    public ExecuteParam buildUpdateParam(Object obj, String... fields) throws SQLException {
        // The key is read first, so a bean whose key values are null fails before any named field
        // is checked.
        KeyInfo keyInfo = readKeyInfo(obj);

        Map<String, Object> allObjectValues = readObjectValue(obj);

        //主键相关的去掉
        String[] keyColumns = keyInfo.columnNames;
        Object[] keyValues = keyInfo.columnValues;
        Map<String, Object> keyParamMap = new HashMap<>();
        for (int i = 0; i < keyColumns.length; i++) {
            String keyName = keyColumns[i];
            keyParamMap.put(keyName, keyValues[i]);

            // Removing the key columns here makes an explicitly named key field fall through to
            // the error below.
            allObjectValues.remove(keyName);
        }

        Map<String, Object> setParamMap = new HashMap<>();
        // With no names given, every non-key column is set, nulls included, and setParamMap
        // becomes the same map object.
        if (fields == null || fields.length == 0) {
            fields = allObjectValues.keySet().toArray(new String[allObjectValues.size()]);
            setParamMap = allObjectValues;
        } else {

            for (int i = 0; i < fields.length; i++) { // 设置了列名的映射，在sql中使用
                String field = fields[i].toUpperCase();
                // A name that already matches a column is kept; otherwise it is treated as a field
                // name. Example: "name" with @Column("user_name") becomes "USER_NAME", while
                // "user_name" matches directly.
                if (!allObjectValues.containsKey(field) && fieldNameMap.containsKey(field)) {
                    //把域名转为对应的列名
                    field = fieldNameMap.get(field);
                }

                if (allObjectValues.containsKey(field)) {
                    Object value = allObjectValues.get(field);
                    setParamMap.put(field, value);
                } else if (keyParamMap.containsKey(field)) {
                    throw new SQLException("不能更新对象Key里面包含的字段：" + field);
                } else {
                    throw new SQLException("读取对象[" + this.clazz.getName() + ": " + obj + "]域[" + field + "]对应的值失败");
                }
            }
        }

        // setParamMap and keyParamMap share no column, because the key columns were removed above.
        return this.dialect.buildUpdate(this.tableName, setParamMap, keyParamMap);
    }

    /**
     * 根据主键的值删除数据对应的删除语句
     */
    public ExecuteParam buildDeleteParamByPk(Object pk) throws SQLException {
        checkPrimaryKey();
        if (pk == null) {
            throw new SQLException("primary key is null");
        }

        String[] fields = new String[] {primaryKey.columnName};
        Object[] params = {pk};

        return buildDeleteParam(fields, params);
    }

    /**
     * 根据对象主键字段的值删除数据对应的删除语句
     */
    public ExecuteParam buildDeleteParam(Object obj) throws SQLException {
        // Deletes by the primary key when obj holds a non-null value for it, otherwise by the
        // union key, as readKeyInfo chooses.
        KeyInfo info = readKeyInfo(obj);
        return buildDeleteParam(info.columnNames, info.columnValues);
    }

    /**
     * Prefers the primary key and falls back to the union key only when there is no primary key or
     * its value reads as null. Example: a bean with a null id but both union fields set yields the
     * union columns and their values. When both fail, the union key's exception is thrown, because
     * it overwrote the first.
     */
    private KeyInfo readKeyInfo(Object obj) throws SQLException {
        if (primaryKey == null && unionKey == null) {
            throw new SQLException("[" + clazz.getName() + "]" + "找不到定义的主键或者联合主键");
        }

        String[] fields = null;
        Object[] params = null;
        SQLException exception = null;

        //优先主键，其次联合主键
        if (primaryKey != null) {
            fields = new String[] {primaryKey.columnName};
            try {
                params = readObjectValue(obj, fields, false);
            } catch (SQLException e) {
                exception = e;
            }
        }

        if (params == null && unionKey != null) {
            fields = unionKey.getColumnNames();
            try {
                params = readObjectValue(obj, fields, false);
            } catch (SQLException e) {
                exception = e;
            }
        }

        if (params == null && exception != null) {
            throw exception;
        }
        if (params == null) {
            throw new SQLException("无法从对象读取相关信息，Key为：" + Arrays.toString(fields));
        }

        return new KeyInfo(fields, params);
    }


    /**
     * Applies the same in-place field-to-column rewrite and length check as buildLoadParam.
     */
    public ExecuteParam buildDeleteParam(String[] fields, Object[] params) throws SQLException {
        for (int i = 0; i < fields.length; i++) { // 设置了列名的映射，在sql中使用
            String field = fields[i].toUpperCase();
            if (fieldNameMap.containsKey(field)) {
                field = fieldNameMap.get(field);
            }

            fields[i] = field;
        }

        if (fields.length != params.length) {
            throw new SQLException("域与参数不匹配，域：" + Arrays.toString(fields) + "，参数：" + Arrays.toString(params));
        }

        return this.dialect.buildDelete(this.tableName, fields, params);
    }

    /**
     * 构建一条分页的查询语句
     *
     * @param pageNo   页码
     */
    public ExecuteParam buildPageParam(String[] fields, Object[] params, int pageSize, int pageNo) throws SQLException {
        // Only the SQL text is wrapped for paging. The where values from buildLoadParam stay as
        // they were.
        ExecuteParam param = buildLoadParam(fields, params);

        String sql = param.getSql();
        param.setSql(this.dialect.buildPageSql(sql, pageSize, pageNo));

        return param;
    }

    /**
     * 构建一个分页的select语句，以对象主键的值作为where的条件
     *
     * @param pageNo   页码
     */
    public ExecuteParam buildPageParam(Object obj, int pageSize, int pageNo) throws SQLException {
        // Pages over the rows that match obj's primary key value, which must not be null.
        ExecuteParam param = buildLoadParam(obj);

        String sql = param.getSql();
        param.setSql(this.dialect.buildPageSql(sql, pageSize, pageNo));

        return param;
    }

    /**
     * Parallel arrays: columnValues[i] is the value of key column columnNames[i].
     */
    private class KeyInfo {
        String[] columnNames;
        Object[] columnValues;

        public KeyInfo(String[] columnNames, Object[] columnValues) {
            this.columnNames = columnNames;
            this.columnValues = columnValues;
        }
    }
}
