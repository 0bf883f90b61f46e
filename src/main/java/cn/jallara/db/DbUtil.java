/*
 * Runs SQL and object-mapping calls through a ConnectionManager, which is a C3P0 pool, a
 * DefaultManager, a caller-supplied manager or a DataSource wrapper. Every operation builds a
 * fresh DbExecutorImpl from the current manager, timeout, dialect and exception handler and
 * delegates to it, so setter changes take effect on the next call. The query and update wrappers
 * time each call and, at debug level, log the elapsed milliseconds, the result size or count, and
 * the SQL, even when the executor throws.
 */
package cn.jallara.db;

import cn.jallara.db.exec.DbExecutor;
import cn.jallara.db.exec.DbExecutorImpl;
import cn.jallara.db.hdle.ExceptionHandler;
import cn.jallara.db.hdle.ResultData;
import cn.jallara.db.hdle.dialect.AnsiDialect;
import cn.jallara.db.hdle.dialect.Dialect;
import cn.jallara.db.hdle.dialect.MysqlDialect;
import cn.jallara.db.hdle.dialect.OracleDialect;
import cn.jallara.db.mgr.C3P0Manager;
import cn.jallara.db.mgr.ConnectionManager;
import cn.jallara.db.mgr.DataSourceManager;
import cn.jallara.db.mgr.DefaultManager;
import cn.jallara.log.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class DbUtil implements DbExecutor {
	
	public static final int QUERY_TIMEOUT = 120;

	private Logger log = Logger.getLogger(DbUtil.class);
	
	private int timeout = 0;
	private ConnectionManager connectionManager = null;
	
	private Dialect dialect;
	private ExceptionHandler exceptionHandler;

	/**
	 * Private, so instances come only from getInstance; a null manager fails here at once instead
	 * of on the first query.
	 */
	private DbUtil(ConnectionManager mgr) {
		if(mgr == null)
			throw new NullPointerException("初始化DbUtil必须要有一个ConnectionManager");
		this.connectionManager = mgr;
	}
	
	public static DbUtil getInstance(DB db) {
		return getInstance(db, false);
	}
	
	/**
	 * With usePool the manager comes from C3P0Manager.getIntance, otherwise a DefaultManager is
	 * built from the DB. The dialect is chosen from the driver class name: Oracle and MySQL get
	 * their own, and every other driver gets AnsiDialect.
	 */
	public static DbUtil getInstance(DB db, boolean usePool) {
		ConnectionManager mgr = null;
		if(usePool) {
			mgr = C3P0Manager.getIntance(db);
		} else {
			mgr = new DefaultManager(db);
		}
		DbUtil dbUtil = new DbUtil(mgr);
		if(DB.ORACLE_THIN_DRIVER.equals(db.getDriver())) {
			dbUtil.setDialect(new OracleDialect());
		} else if(DB.MYSQL_DRIVER.equals(db.getDriver())) {
			dbUtil.setDialect(new MysqlDialect());
		} else {
			dbUtil.setDialect(new AnsiDialect());
		}
		return dbUtil;
	}
	
	/**
	 * This factory and the DataSource one set no dialect, so dialect and exception handler stay
	 * null until their setters are called.
	 */
	public static DbUtil getInstance(ConnectionManager mgr) {
		return new DbUtil(mgr);
	}
	
	public static DbUtil getInstance(DataSource ds) {
		return new DbUtil(new DataSourceManager(ds));
	}
	
	/**
	 * get ConnectionManager
	 * @return ConnectionManager
	 */
	public ConnectionManager getConnectionManager() {
		return this.connectionManager;
	}
	
	/**
	 * 
	 * @see cn.jallara.db.mgr.ConnectionManager#destroy()
	 */
	public void destroy() {
		this.connectionManager.destroy();
	}
	
	/**
	 * 
	 * @see cn.jallara.db.mgr.ConnectionManager#isAvailable()
	 */
	public boolean isAvailable() {
		return this.connectionManager.isAvailable();
	}
	
	/**
	 * 
	 * @see cn.jallara.db.mgr.ConnectionManager#getDbInfo()
	 */
	public DB getDbInfo() {
		return this.connectionManager.getDbInfo();
	}
	
	/**
	 * 获取数据库执行器
	 */
	private DbExecutor getExecutor() {
		// A new executor per call means no executor state carries over between operations; only
		// the manager, and any pool it holds, is reused.
		DbExecutorImpl executor = new DbExecutorImpl(connectionManager, timeout);
		executor.setDialect(dialect);
		executor.setExceptionHandler(exceptionHandler);
		return executor;
	}
	
	/**
	 * 设置语句查询超时时间(秒)
	 * @param timeout 查询超时时间（单位：秒）默认为0
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public Dialect getDialect() {
		return dialect;
	}

	public void setDialect(Dialect dialect) {
		this.dialect = dialect;
	}

	public ExceptionHandler getExceptionHandler() {
		return exceptionHandler;
	}

	public void setExceptionHandler(ExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}


	/**
	 * 直接执行更新语句
	 * @param sql sql语句
	 * @return 返回true为更新执行成功，否则失败
	 */
	public boolean update(String...sql) {
		// Null or empty input returns false without touching the database. One statement goes
		// through the single executeUpdate and succeeds for any count of zero or more; several go
		// through the batch form and succeed when it returns an array.
		if(sql == null || sql.length == 0)
			return false;
		if(sql.length == 1)
			return executeUpdate(sql[0]) >= 0;
		return executeUpdate(sql) != null;
	}
	
	/**
	 * 直接执行单一查询语句
	 * @param sql 查询
	 * @return 返回查询结果集,为List[Map]格式
	 */
	public List<Map> query(String sql) {
		return executeQuery(sql);
	}
	
	public <T> List<T> executeQuery(Class<T> clazz, String sql) {
		long start = System.currentTimeMillis();
		List<T> result = null;
		try {
			result = getExecutor().executeQuery(clazz, sql);
		} finally {
			// Runs in finally, so a call that throws is still logged; result is then still null
			// and shows as -1.
			log.debug("<time: " + (System.currentTimeMillis() - start) + "ms, result: " + (result == null?-1:result.size()) + ">: " + sql);
		}
		return result;
	}

	public List<Map> executeQuery(String sql) {
		long start = System.currentTimeMillis();
		List<Map> result = null;
		try {
			result = getExecutor().executeQuery(sql);
		} finally {
			log.debug("<time: " + (System.currentTimeMillis() - start) + "ms, result: " + (result == null?-1:result.size()) + ">: " + sql);
		}
		return result;
	}
	
	public <T> List<T> prepareQuery(Class<T> clazz, String sql, Object...params) {
		long start = System.currentTimeMillis();
		List<T> result = null;
		try {
			result = getExecutor().prepareQuery(clazz, sql, params);
		} finally {
			log.debug("<time: " + (System.currentTimeMillis() - start) + "ms, result: " + (result == null?-1:result.size()) + ">: " + sql);
		}
		return result;
	}
	
	public List<Map> prepareQuery(String sql, Object...params) {
		long start = System.currentTimeMillis();
		List<Map> result = null;
		try {
			result = getExecutor().prepareQuery(sql, params);
		} finally {
			log.debug("<time: " + (System.currentTimeMillis() - start) + "ms, result: " + (result == null?-1:result.size()) + ">: " + sql);
		}
		return result;
	}
	/**
	 * queryResult, the object methods and the paging methods below delegate without timing or
	 * logging.
	 */
	public ResultData queryResult(String sql, Object...params) {
		return getExecutor().queryResult(sql, params);
	}
	
	public int executeUpdate(String sql) {
		long start = System.currentTimeMillis();
		// -1 is what gets logged if the executor throws before assigning a count.
		int result = -1;
		try {
			result = getExecutor().executeUpdate(sql);
		} finally {
			log.debug("<time: " + (System.currentTimeMillis() - start) + "ms, result: " + result + ">: " + sql);
		}
		return result;
	}

	public int[] executeUpdate(String...sqls) {
		long start = System.currentTimeMillis();
		int[] result = null;
		try {
			result = getExecutor().executeUpdate(sqls);
		} finally {
			// Logs the whole SQL array, and the count array or "null".
			log.debug("<time： " + (System.currentTimeMillis() - start) + "ms, result: " + (result==null?"null":Arrays.toString(result)) + ">: " + Arrays.toString(sqls));
		}
		return result;
	}
	
	public int prepareUpdate(String sql, Object...params) {
		long start = System.currentTimeMillis();
		int result = -1;
		try {
			result = getExecutor().prepareUpdate(sql, params);
		} finally {
			log.debug("<time: " + (System.currentTimeMillis() - start) + "ms, result: " + result + ">: " + sql);
		}
		return result;
	}
	
	public int[] prepareUpdate(String sql, Object[][] params) {
		long start = System.currentTimeMillis();
		int[] result = null;
		try {
			result = getExecutor().prepareUpdate(sql, params);
		} finally {
			log.debug("<time: " + (System.currentTimeMillis() - start) + "ms, result: " + (result==null?"null":Arrays.toString(result)) + ">: " + sql);
		}
		return result;
	}
	
	public <T> List<T> listObject(Class<T> clazz, String[] fields, Object[] params) {
		return getExecutor().listObject(clazz, fields, params);
	}
	
	public <T> T loadObject(Class<T> clazz, Object pk) {
		return getExecutor().loadObject(clazz, pk);
	}
	
	public boolean loadObject(Object obj) {
		return getExecutor().loadObject(obj);
	}
	
	public boolean saveObject(Object obj) {
		return getExecutor().saveObject(obj);
	}
	
	public boolean updateObject(Object obj, String...fields) {
		return getExecutor().updateObject(obj, fields);
	}

	public boolean deleteObject(Class<?> clazz, Object pk) {
		return getExecutor().deleteObject(clazz, pk);
	}
	
	public boolean deleteObject(Object obj) {
		return getExecutor().deleteObject(obj);
	}
	
	public int deleteObject(Class<?> clazz, String[] fields, Object[] params) {
		return getExecutor().deleteObject(clazz, fields, params);
	}
	
	public <T> List<T> getPageList(Class<?> clazz, String sql, int pageSize, int pageNo, Object... params) {
		return getExecutor().getPageList(clazz, sql, pageSize, pageNo, params);
	}
	
	public List<Map> getPageList(final String sql, final int pageSize, final int pageNo, final Object... params) {
		return getExecutor().getPageList(sql, pageSize, pageNo, params);
	}
	
	public ResultData getPageResult(final String sql, final int pageSize, final int pageNo, final Object... params) {
		return getExecutor().getPageResult(sql, pageSize, pageNo, params);
	}


}
