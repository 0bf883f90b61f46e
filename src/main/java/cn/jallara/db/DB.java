/*
 * Holds JDBC connection settings and pool tuning values for one database, plus static helpers
 * around them. The createDB factories fill an instance from a PropertyMap, from a ready URL, or
 * from server, port and database parts routed through the create*Url builders, and setDriver
 * derives dbType from the driver class name. createConnection loads the driver class and opens a
 * DriverManager connection from the instance's url, username and password, and test uses it to
 * check that the database can be reached. The executeUpdate, executeQuery and fillStatement
 * helpers bind parameters to statements the caller creates and owns, and the close overloads
 * release JDBC resources while swallowing SQLException.
 */
package cn.jallara.db;

import cn.jallara.cfg.PropertyMap;

import java.net.ProxySelector;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Two DB instances are equal, and hash alike, when url and username match; driver, password and
 * pool values take no part, so one login on one target counts as one key.
 */
public class DB {
	
	/**
	 * Fully qualified driver class names; setDriver, createDB and DbUtil.getInstance compare
	 * against these with equals, so a driver string must match exactly, including case, to be
	 * recognised.
	 */
	public static final String MYSQL_DRIVER = "com.mysql.jdbc.Driver";
	public static final String SQLSERVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	public static final String ORACLE_THIN_DRIVER = "oracle.jdbc.driver.OracleDriver";
	public static final String DB2_DRIVER = "com.ibm.db2.jcc.DB2Driver";
	public static final String SYBASE_DRIVER = "com.sybase.jdbc3.jdbc.SybDriver";
	public static final String POSTGRESQL_DRIVER = "org.postgresql.Driver";
	public static final String JDBC_ODBC_DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";
	public static final String PARADOX_DRIVER = "com.hxtt.sql.paradox.ParadoxDriver";
	public static final String ACCESS_HXTT_DRIVER = "com.hxtt.sql.access.AccessDriver";
	public static final String ACCESS_HXTT_REMOTE_DRIVER = "com.hxtt.sql.remote.RemoteDriver";
	public static final String ACCESS_HXTT_EMBEDDED_DRIVER = "com.hxtt.sql.access.EmbeddedDriver";
	public static final String JTDS_DRIVER = "net.sourceforge.jtds.jdbc.Driver";
	
	//数据库类型
	private DbType dbType;
	
	// 用于连接数据库的驱动
	private String driver;
	// 连接字符串
	private String url;
	// 数据库用户名
	private String username;
	// 数据库密码
	private String password;
	
	// C3P0相关配置=========================
	// 当连接池初始连接数
	private int initPoolSize = 0;
	// 连接池保持的最小连接数.
	private int minPoolSize = 0;
	// 连接池中拥有的最大连接数.
	private int maxPoolSize = 5;
	// 最大空闲时间, 默认为60秒.
	private int maxIdleTime = 60;
	// 当前连接池缺少连接时,同时会获得的数量,默认值为1.
	private int acquireIncrement = 1;
	// 重新尝试的时间间隔, 默认为1000毫秒
	private int acquireRetryDelay = 1000;
	// 定义在从数据库获取新连接失败后重复尝试获取的次数, 默认为60次
	private int acquireRetryAttempts = 60;
	// 连接可用性测试SQL语句
	private String testQuery;
	
	/**
	 * Set only inside setDriver, so it stays null until setDriver is called.
	 */
	public DbType getDbType(){
		return dbType;
	}
	
	public String getDriver() {
		return this.driver;
	}

	public String getUrl() {
		return this.url;
	}

	public String getUsername() {
		return this.username;
	}

	public String getPassword() {
		return this.password;
	}
	
	public String getTestQuery() {
		return this.testQuery;
	}
	
	public void setTestQuery(String testQuery) {
		this.testQuery = testQuery;
	}
	
	public int getAcquireRetryDelay() {
		return this.acquireRetryDelay;
	}
	
	public void setAcquireRetryDelay(int acquireRetryDelay) {
		this.acquireRetryDelay = acquireRetryDelay;
	}
	
	public int getAcquireRetryAttempts() {
		return this.acquireRetryAttempts;
	}
	
	public void setAcquireRetryAttempts(int acquireRetryAttempts) {
		this.acquireRetryAttempts = acquireRetryAttempts;
	}

	/**
	 * Maps the driver class name to a DbType before storing it; the three HXTT Access variants all
	 * map to ACCESS.
	 */
	public void setDriver(String driver) {
		//oracle驱动下清除默认代理选择器
		if (driver.equals(ORACLE_THIN_DRIVER)) {
			// This removes the process-wide default ProxySelector, so it affects every later
			// connection in this JVM that uses the default selector, not only this database.
			ProxySelector.setDefault(null);
		}
		// Drivers outside this chain, including jTDS and JDBC-ODBC, fall through to UNKNOWN.
		if(ORACLE_THIN_DRIVER.equals(driver))
			dbType = DbType.ORACLE;
		else if(MYSQL_DRIVER.equals(driver))
			dbType = DbType.MYSQL;
		else if(SQLSERVER.equals(driver))
			dbType = DbType.SQLSERVER;
		else if(POSTGRESQL_DRIVER.equals(driver))
			dbType = DbType.POSTGRESQL;
		else if(DB2_DRIVER.equals(driver))
			dbType = DbType.DB2;
		else if(SYBASE_DRIVER.equals(driver))
			dbType = DbType.SYBASE;
		else if(PARADOX_DRIVER.equals(driver))
			dbType = DbType.PARADOX;
		else if(ACCESS_HXTT_DRIVER.equals(driver))
			dbType = DbType.ACCESS;
		else if(ACCESS_HXTT_REMOTE_DRIVER.equals(driver))
			dbType = DbType.ACCESS;
		else if(ACCESS_HXTT_EMBEDDED_DRIVER.equals(driver))
			dbType = DbType.ACCESS;
		else
			dbType = DbType.UNKNOWN;
		this.driver = driver;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public int getInitPoolSize() {
		return this.initPoolSize;
	}

	public void setInitPoolSize(int initPoolSize) {
		this.initPoolSize = initPoolSize;
	}
	
	public int getMinPoolSize() {
		return this.minPoolSize;
	}

	public void setMinPoolSize(int minPoolSize) {
		this.minPoolSize = minPoolSize;
	}
	
	public int getMaxPoolSize() {
		return this.maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}
	
	public int getAcquireIncrement() {
		return this.acquireIncrement;
	}

	public void setAcquireIncrement(int acquireIncrement) {
		this.acquireIncrement = acquireIncrement;
	}
	
	public int getMaxIdleTime() {
		return this.maxIdleTime;
	}

	public void setMaxIdleTime(int maxIdleTime) {
		this.maxIdleTime = maxIdleTime;
	}
	
	/**
	 * Reads db_-prefixed keys; each getInteger default equals the field's initial value, e.g. a
	 * missing db_max_pool_size gives 5. Connection fields go through the four-argument factory
	 * first, so dbType is set before the pool values are applied.
	 */
	public static DB createDB(PropertyMap prop) {
		String driver = prop.getString("db_driver");
		String url = prop.getString("db_url");
		String user = prop.getString("db_user");
		String password = prop.getString("db_password");
		DB db = createDB(driver, url, user, password);
		
		int maxPoolSize = prop.getInteger("db_max_pool_size", 5);
		int initPoolSize = prop.getInteger("db_init_pool_size", 0);
		int minPoolSize = prop.getInteger("db_min_pool_size", 0);
		int maxIdleTime = prop.getInteger("db_max_idle_time", 60);
		int acquireIncrement = prop.getInteger("db_acquire_increment", 1);
		int acquireRetryDelay = prop.getInteger("db_acquire_retry_delay", 1000);
		int acquireRetryAttempts = prop.getInteger("db_acquire_retry_attempts", 60);
		// Unlike the integer keys, db_test_query is read without a default argument, so a missing
		// key gives whatever getString returns for it.
		String testQuery = prop.getString("db_test_query");
		db.setInitPoolSize(initPoolSize);
		db.setMinPoolSize(minPoolSize);
		db.setMaxPoolSize(maxPoolSize);
		db.setMaxIdleTime(maxIdleTime);
		db.setAcquireIncrement(acquireIncrement);
		db.setAcquireRetryDelay(acquireRetryDelay);
		db.setAcquireRetryAttempts(acquireRetryAttempts);
		db.setTestQuery(testQuery);
		return db;
	}

	/**
	 * setDriver runs here, so dbType and the Oracle proxy step take effect at creation; the other
	 * setters only assign, so their order does not matter.
	 */
	public static DB createDB(String driver, String url, String username,
			String password) {
		DB db = new DB();
		db.setDriver(driver);
		db.setPassword(password);
		db.setUrl(url);
		db.setUsername(username);
		return db;
	}

	public static DB createDB(String driver, String server, int port,
			String dbName, String username, String password) {
		String url = null;
		if (MYSQL_DRIVER.equals(driver))
			url = createMysqlUrl(server, port, dbName);
		else if (SQLSERVER.equals(driver))
			url = createSqlserverUrl(server, port, dbName);
		else if (ORACLE_THIN_DRIVER.equals(driver))
			url = createOracleUrl(server, port, dbName);
		else if (DB2_DRIVER.equals(driver))
			url = createDb2Url(server, port, dbName);
		else if (SYBASE_DRIVER.equals(driver))
			url = createSybaseUrl(server, port, dbName);
		else if (POSTGRESQL_DRIVER.equals(driver))
			url = createPostgresqlUrl(server, port, dbName);
		else
			throw new RuntimeException("该数据库不被支持，请通过其他方式创建");

		return createDB(driver, url, username, password);
	}

	public static String createMysqlUrl(String server, int port, String dbName) {
		String url = "jdbc:mysql://" + server + ":" + port + "/";
		if (dbName != null)
			url += dbName;
		return url;
	}

	public static String createSqlserverUrl(String server, int port,
			String dbName) {
		String url = "jdbc:sqlserver://" + server + ":" + port + ";";
		if (dbName != null)
			url += "DatabaseName=" + dbName;
		return url;
	}

	public static String createOracleUrl(String server, int port, String dbName) {
		// Uses the colon-separated host:port:name form, e.g. jdbc:oracle:thin:@host:1521:orcl.
		return "jdbc:oracle:thin:@" + server + ":" + port + ":" + dbName;
	}

	public static String createDb2Url(String server, int port, String dbName) {
		String url = "jdbc:db2://" + server + ":" + port + "/";
		if (dbName != null)
			url += dbName;
		return url;
	}

	public static String createSybaseUrl(String server, int port, String dbName) {
		String url = "jdbc:sybase:Tds:" + server + ":" + port + "/";
		if (dbName != null)
			url += dbName;
		return url;
	}

	public static String createPostgresqlUrl(String server, int port,
			String dbName) {
		String url = "jdbc:postgresql://" + server + ":" + port + "/";
		if (dbName != null)
			url += dbName;
		return url;
	}

	public static String createJdbcOdbcUrl(String datasource) {
		return "jdbc:odbc:" + datasource;
	}
	
	public static String createParadoxUrl(String path) {
		// The path is appended after a single slash exactly as passed; createAccessUrl below does
		// the same.
		return "jdbc:paradox:/" + path;
	}
	
	public static String createAccessUrl(String local) {
		return "jdbc:Access:/" + local;
	}

	/**
	 * Class.forName loads the driver class, which registers it, before DriverManager looks it up;
	 * a missing class is rethrown as SQLException so callers handle one exception type. Each call
	 * opens a new physical connection, which the caller must close.
	 */
	public static Connection createConnection(DB db) throws SQLException {
		try {
			Class.forName(db.getDriver());
		} catch (ClassNotFoundException e) {
			throw new SQLException("Driver class not found: " + db.getDriver());
		}
		return DriverManager.getConnection(db.getUrl(), db.getUsername(),
				db.getPassword());
	}
	
	/**
	 * Adds each SQL to the statement's batch and runs them together; the returned array holds one
	 * update count per statement, in order.
	 */
	public static int[] executeUpdate(Statement stmt, String[] sqls) throws SQLException {
		for(String sql : sqls) {
			stmt.addBatch(sql);
		}
		return stmt.executeBatch();
	}
	
	public static ResultSet executeQuery(PreparedStatement pstmt,
			Object[] params) throws SQLException {
		fillStatement(pstmt, params);
		return pstmt.executeQuery();
	}

	/**
	 * Each row is bound by index and then added to the batch, so two rows give a two-entry batch
	 * and a two-element count array.
	 */
	public static int[] executeUpdate(PreparedStatement pstmt,
			Object[][] params) throws SQLException {
		for (Object[] row : params) {
			fillStatement(pstmt, row);
			pstmt.addBatch();
		}
		return pstmt.executeBatch();
	}

	public static int executeUpdate(PreparedStatement pstmt, Object[] params)
			throws SQLException {
		fillStatement(pstmt, params);
		return pstmt.executeUpdate();
	}

	/**
	 * Binds params[i] to JDBC index i+1, so {"a", 5} sets parameters 1 and 2. Any java.util.Date,
	 * including its java.sql subclasses, is sent as a Timestamp built from getTime, keeping
	 * milliseconds; other values go through setObject and the driver's type mapping.
	 */
	public static void fillStatement(PreparedStatement stmt, Object[] params)
			throws SQLException {

		for (int i = 0; i < params.length; i++) {
			if (params[i] != null) {
				// 对java.util.Date的兼容
				if (params[i] instanceof Date) {
					stmt.setTimestamp(i + 1, new Timestamp(
							((Date) params[i]).getTime()));
				} else {
					stmt.setObject(i + 1, params[i]);
				}
			} else {
				// 对空值的兼容
				try {
					// Nulls are first declared as Types.NULL; if the driver throws for that type,
					// the catch retries with Types.INTEGER.
					stmt.setNull(i + 1, java.sql.Types.NULL);
				} catch (Exception e) {
					stmt.setNull(i + 1, java.sql.Types.INTEGER);
				}
			}
		}
	}

	/**
	 * Each close overload ignores null and swallows SQLException, so it can sit in a finally block
	 * without hiding an earlier exception.
	 */
	public static void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException ex) {
			}
		}
	}

	public static void close(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException ex) {
			}
		}
	}

	public static void close(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException ex) {
			}
		}
	}

	public static void close(Statement stmt, ResultSet rs) {
		// The result set is closed before the statement it came from.
		close(rs);
		close(stmt);
	}

	public static void close(Connection conn, Statement stmt,
			ResultSet rs) {
		close(conn);
		close(rs);
		close(stmt);
	}
	
	/**
	 * Opens and closes a direct connection through createConnection, not through any pool; any
	 * failure, including a missing driver class, is printed and reported as false.
	 */
	public boolean test(){
		Connection conn;
		try {
			conn = createConnection(this);
			if(conn == null)
				return false;
			close(conn);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, which keeps the equals and hashCode
		// contract.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		result = prime * result
				+ ((username == null) ? 0 : username.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DB other = (DB) obj;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The password is masked, so the instance can be logged.
		return "driver=" + this.driver + ", url=" + this.url + ", user="
				+ this.username + ", password=***";
	}
	
}
