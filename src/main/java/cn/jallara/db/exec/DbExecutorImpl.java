/*
 * Runs SQL through a ConnectionManager. Each public method takes a connection, builds a Statement
 * or PreparedStatement, runs it through the DB helper, turns any ResultSet into maps, beans or
 * ResultData with a handler, and releases everything in close() from its finally block. The object
 * methods let a BeanHandler derive the SQL and its values from the class and dialect, then run
 * them the same way. The connection, statements and result set are instance fields shared by every
 * method, so one instance must finish one call before another starts. Every SQL method catches
 * Exception, hands it to the ExceptionHandler if one is set and otherwise logs it, then returns
 * -1, null or false.
 */
package cn.jallara.db.exec;

import cn.jallara.db.DB;
import cn.jallara.db.hdle.BeanHandler;
import cn.jallara.db.hdle.ExceptionHandler;
import cn.jallara.db.hdle.ExecuteParam;
import cn.jallara.db.hdle.MapHandler;
import cn.jallara.db.hdle.ResultData;
import cn.jallara.db.hdle.ResultDataHandler;
import cn.jallara.db.hdle.dialect.AnsiDialect;
import cn.jallara.db.hdle.dialect.Dialect;
import cn.jallara.db.hdle.key.PrimaryKeyGenerator;
import cn.jallara.db.mgr.ConnectionManager;
import cn.jallara.log.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DbExecutorImpl implements DbExecutor {
	/**
	 * Used when no dialect has been set, or a null one was passed to setDialect; it is static, so
	 * all instances share it.
	 */
	private static final Dialect DEFAULT_DIALECT = new AnsiDialect();
    private static Logger log = Logger.getLogger(DbExecutorImpl.class);
    /**
     * While this is null, failures are written to the log instead of being handed off.
     */
    private ExceptionHandler exceptionHandler;
    /**
     * These four fields hold one call's JDBC resources. They are assigned during the call, then
     * closed and set back to null by close(), so overlapping calls on one instance would close
     * each other's resources.
     */
    private PreparedStatement pstmt = null;
    private Statement stmt = null;
    private ResultSet rs = null;
    private ConnectionManager mgr = null;
	private Connection conn = null;
	/**
	 * Query timeout in seconds. Values of 0 or below leave the driver default; for example, 30
	 * makes every statement built here call setQueryTimeout(30).
	 */
	private int timeout = 0;
	private Dialect dialect = DEFAULT_DIALECT;

	/**
	 * Uses a timeout of 0, so no query timeout is set on statements.
	 */
	public DbExecutorImpl(ConnectionManager mgr) {
		this(mgr, 0);
	}

	public DbExecutorImpl(ConnectionManager mgr, int timeout) {
		this.mgr = mgr;
		this.timeout = timeout;
	}
	
	
	public Dialect getDialect() {
		return dialect;
	}

	/**
	 * A null argument restores the ANSI default, so later calls such as buildPageSql and
	 * isSupportAutoGenerateKey never run on null.
	 */
	public void setDialect(Dialect dialect) {
		if (dialect == null) {
			this.dialect = DEFAULT_DIALECT;
		} else {
			this.dialect = dialect;
		}
	}

	public ExceptionHandler getExceptionHandler() {
		return exceptionHandler;
	}

	public void setExceptionHandler(ExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}

	/**
	 * Applies the timeout only when it is positive, the same rule prepareStatement follows.
	 */
	private Statement createStatement(Connection conn) throws SQLException {
		Statement stmt = conn.createStatement();
		if (timeout > 0) {
			stmt.setQueryTimeout(timeout);
		}
		return stmt;
	}

	private PreparedStatement prepareStatement(Connection conn, String sql) throws SQLException {
		return prepareStatement(conn, sql, false);
	}

	/**
	 * With isAutoGenerateKey true, the statement is prepared with RETURN_GENERATED_KEYS so
	 * getGeneratedKeys can be read after execution. Only saveObject passes true; every other
	 * caller goes through the two-argument overload, which passes false.
	 */
	private PreparedStatement prepareStatement(Connection conn, String sql, boolean isAutoGenerateKey) throws SQLException {
		PreparedStatement pstmt = null;
		if (isAutoGenerateKey) {
			pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		} else {
			pstmt = conn.prepareStatement(sql);
		}
		if (timeout > 0) {
			pstmt.setQueryTimeout(timeout);
		}
		return pstmt;
	}

	@Override
    public int executeUpdate(String sql) {
        try {
        	conn = mgr.getConnection();
        	stmt = createStatement(conn);
            return stmt.executeUpdate(sql);
        } catch (Exception e) {
            if (exceptionHandler != null) {
                exceptionHandler.handleException(e);
            } else {
                log.error("executeUpdate failed,sql: " + sql, e);
            }
            return -1;
        } finally {
        	close();
        }
    }

	@Override
	public int[] executeUpdate(String... sqls) {
        try {
        	conn = mgr.getConnection();
        	stmt = createStatement(conn);
            return DB.executeUpdate(stmt, sqls);
        } catch (Exception e) {
            if (exceptionHandler != null) {
                exceptionHandler.handleException(e);
            } else {
                log.error("executeUpdate failed,sql: \n" + Arrays.toString(sqls), e);
            }
            return null;
        } finally {
        	close();
        }
	}

	@Override
    public List<Map> executeQuery(String sql) {
        try {
        	conn = mgr.getConnection();
        	stmt = createStatement(conn);
        	rs = stmt.executeQuery(sql);
        	// A null result set yields null, the same value a failure returns, so callers can't
        	// tell the two apart.
        	if (null == rs) {
                return null;
            }
            MapHandler handler = new MapHandler();
            return handler.handle(rs);
        } catch (Exception e) {
            if (exceptionHandler != null) {
                exceptionHandler.handleException(e);
            } else {
                log.error("executeQuery failed,sql: " + sql, e);
            }
            return null;
        } finally {
        	close();
        }
    }
	
	@Override
    public int prepareUpdate(String sql, Object... params) {
        try {
        	conn = mgr.getConnection();
        	pstmt = prepareStatement(conn, sql);
            return DB.executeUpdate(pstmt, params);
        } catch (Exception e) {
            if (exceptionHandler != null) {
                exceptionHandler.handleException(e);
            } else {
                log.error("prepareUpdate failed\nsql: " + sql + "\nparams: " + Arrays.toString(params), e);
            }
            return -1;
        } finally {
        	close();
        }
    }

    @Override
    public int[] prepareUpdate(String sql, Object[][] params) {
    	try {
            conn = mgr.getConnection();
            pstmt = prepareStatement(conn, sql);
            return DB.executeUpdate(pstmt, params);
        } catch (Exception e) {
            if (exceptionHandler != null) {
                exceptionHandler.handleException(e);
            } else {
            	// Puts each row on its own log line. For example, {{1,"a"},{2,"b"}} gives "[1, a]"
            	// and "[2, b]" on two lines. An empty params leaves str null, so the log shows
            	// "params: null".
            	String str = null;
            	for (Object[] array : params) {
            		if (str == null) {
            			str = Arrays.toString(array);
            		} else {
            			str += "\n" + Arrays.toString(array);
            		}
            	}
                log.error("prepareUpdate failed\nsql: " + sql + "\nparams: " + str, e);
            }
            return null;
        } finally {
        	close();
        }
    }

    @Override
    public List<Map> prepareQuery(String sql, Object... params) {
    	try {
            conn = mgr.getConnection();
            pstmt = prepareStatement(conn, sql);
            rs = DB.executeQuery(pstmt, params);
            if (null == rs) {
                return null;
            }
            MapHandler handler = new MapHandler();
            return handler.handle(rs);
        } catch (Exception e) {
            if (exceptionHandler != null) {
                exceptionHandler.handleException(e);
            } else {
                log.error("prepareQuery failed,sql: " + sql + "\nparams: " + Arrays.toString(params), e);
            }
            return null;
        } finally {
        	close();
        }
    }
    
	@Override
    public <T> List<T> executeQuery(Class<T> clazz, String sql) {
        try {
        	conn = mgr.getConnection();
        	stmt = createStatement(conn);
        	rs = stmt.executeQuery(sql);
        	if (null == rs) {
        		return null;
        	}
        	BeanHandler<T> handler = new BeanHandler<T>(clazz, dialect);
        	return handler.handle(rs);
        } catch (Exception e) {
        	if (exceptionHandler != null) {
        		exceptionHandler.handleException(e);
        	} else {
        		log.error("executeQuery failed,sql: " + sql, e);
        	}
        	return null;
        } finally {
        	close();
        }
	}

	@Override
	public <T> List<T> prepareQuery(Class<T> clazz, String sql, Object... params) {
		try {
            conn = mgr.getConnection();
            // With no params this falls back to a plain Statement, so SQL without placeholders
            // works whether or not an empty varargs array is passed.
            if (null == params || params.length == 0) {
            	stmt = createStatement(conn);
            	rs = stmt.executeQuery(sql);
            } else {
            	pstmt = prepareStatement(conn, sql);
            	rs = DB.executeQuery(pstmt, params);
            }
            if (null == rs) {
                return null;
            }
            BeanHandler<T> handler = new BeanHandler<T>(clazz, dialect);
            return handler.handle(rs);
        } catch (Exception e) {
            if (exceptionHandler != null) {
                exceptionHandler.handleException(e);
            } else {
                log.error("prepareQuery failed,sql: " + sql + "\nparams: " + Arrays.toString(params), e);
            }
            return null;
        } finally {
        	close();
        }
	}
	
	@Override
	public ResultData queryResult(String sql, Object... params) {
		ExecuteParam param = null;
		try {
			conn = mgr.getConnection();
			// Picks a Statement or PreparedStatement by the same empty-params rule as
			// prepareQuery, then wraps the rows with ResultDataHandler.
			if (null == params || params.length == 0) {
				stmt = createStatement(conn);
				rs = stmt.executeQuery(sql);
			} else {
				pstmt = prepareStatement(conn, sql);
				rs = DB.executeQuery(pstmt, params);
			}
			if (null == rs) {
				return null;
			}
			ResultDataHandler handler = new ResultDataHandler();
			return handler.handle(rs);
		} catch (Exception e) {
			if (exceptionHandler != null) {
				exceptionHandler.handleException(e);
			} else {
				log.error("query failed" + (param == null ? "" : ", " + param), e);
			}
			return null;
		} finally {
			close();
		}
	}

	@Override
	public <T> List<T> listObject(Class<T> clazz, String[] fields, Object[] params) {
		ExecuteParam param = null;
		try {
			conn = mgr.getConnection();
			// The same handler builds the query from fields and params and later maps the rows, so
			// both steps use one class and dialect.
			BeanHandler<T> handler = new BeanHandler<T>(clazz, dialect);
			param = handler.buildLoadParam(fields, params);
			pstmt = prepareStatement(conn, param.getSql());
			rs = DB.executeQuery(pstmt, param.getParams());
			if (null == rs) {
				return null;
			}
			return handler.handle(rs);
		} catch (Exception e) {
			if (exceptionHandler != null) {
				exceptionHandler.handleException(e);
			} else {
				log.error("load object failed" + (param == null ? "" : ", " + param), e);
			}
			return null;
		} finally {
			close();
		}
	}

	@Override
	public <T> T loadObject(Class<T> clazz, Object pk) {
		ExecuteParam param = null;
		try {
			// The SQL is built from pk before a connection is taken, so a failure here never
			// acquires one.
			BeanHandler handler = new BeanHandler<T>(clazz, dialect);
			param = handler.buildLoadParamByPk(pk);
			conn = mgr.getConnection();
			pstmt = prepareStatement(conn, param.getSql());
			rs = DB.executeQuery(pstmt, param.getParams());
			if (null == rs) {
				return null;
			}
			List<T> list = handler.handle(rs);
			// Zero rows returns null without an error.
			if (null == list || list.size() == 0) {
				return null;
			}
			// More than one row for a key counts as an error. The SQLException is caught below, so
			// the caller gets null, as with no row, and the handler or log receives the message.
			if (list.size() != 1) {
				throw new SQLException("Class[" + clazz.getName() + "] primary Key is not available, pk[" + pk + "] matched more than one value");
			}
			return list.get(0);
		} catch (Exception e) {
			if (exceptionHandler != null) {
				exceptionHandler.handleException(e);
			} else {
				log.error("load object failed" + (param == null ? "" : ", " + param), e);
			}
			return null;
		} finally {
			close();
		}
	}

	@Override
	public boolean loadObject(Object obj) {
		ExecuteParam param = null;
		try {
			// obj is filled in place, and the boolean comes from setObjectValues. A null obj fails
			// at getClass inside the try, which returns false.
			BeanHandler handler = new BeanHandler<>(obj.getClass(), dialect);
			param = handler.buildLoadParam(obj);
			conn = mgr.getConnection();
			pstmt = prepareStatement(conn, param.getSql());
			rs = DB.executeQuery(pstmt, param.getParams());
			if (null == rs) {
				return false;
			}
			return handler.setObjectValues(obj, rs);
		} catch (Exception e) {
			if (exceptionHandler != null) {
				exceptionHandler.handleException(e);
			} else {
				log.error("load object failed" + (param == null ? "" : ", " + param), e);
			}
			return false;
		} finally {
			close();
		}
	}

	@Override
	public boolean saveObject(Object obj) {
		ExecuteParam param = null;
		try {
			BeanHandler handler = new BeanHandler<>(obj.getClass(), dialect);
			PrimaryKeyGenerator pkGenerator = handler.getPkGenerator();
			// 主键生成从java层生成
			if (null != pkGenerator) {
				conn = mgr.getConnection();
				
				Object value = pkGenerator.generatePrimaryKey(conn);
				// A null key aborts the save through the catch block, so nothing is written and
				// false is returned.
				if (null == value) {
					throw new SQLException("cant get auto generated key");
				}
				handler.setObjectPk(obj, value);
				param = handler.buildSaveParam(obj);
			} else {
				// Without a generator, the parameters are built before a connection is taken, so a
				// build failure never acquires one.
				param = handler.buildSaveParam(obj);
				conn = mgr.getConnection();
			}
			// Generated keys are requested only when the dialect reports support for them.
			pstmt = prepareStatement(conn, param.getSql(), dialect.isSupportAutoGenerateKey());
			boolean result = (DB.executeUpdate(pstmt, param.getParams()) > 0);
			
			// This runs only after at least one row was written, whether or not a generator
			// already set the key. Any failure while reading keys is swallowed, so the save still
			// returns true.
			if (result && dialect.isSupportAutoGenerateKey()){
				try {
					rs = pstmt.getGeneratedKeys();
					if (null != rs) {
						handler.setObjectPk(obj, rs);  
					}
				} catch(Exception e) {
					// 获取自动生成主键失败时忽略，保存结果不受影响
				}
			}
			return result;
		} catch (Exception e) {
			if (exceptionHandler != null) {
				exceptionHandler.handleException(e);
			} else {
				log.error("save object failed" + (param == null ? "" : ", " + param), e);
			}
			return false;
		} finally {
			close();
		}
	}

	@Override
	public boolean updateObject(Object obj, String... fields) {
		ExecuteParam param = null;
		try {
			BeanHandler handler = new BeanHandler<>(obj.getClass(), dialect);
			// The named fields go to buildUpdateParam. The result is true only when the update
			// count is above 0, so an update that matches no row returns false.
			param = handler.buildUpdateParam(obj, fields);
			conn = mgr.getConnection();
			pstmt = prepareStatement(conn, param.getSql());
			return (DB.executeUpdate(pstmt, param.getParams()) > 0);
		} catch (Exception e) {
			if (exceptionHandler != null) {
				exceptionHandler.handleException(e);
			} else {
				log.error("update object failed" + (param == null ? "" : ", " + param), e);
			}
			return false;
		} finally {
			close();
		}
	}

	@Override
	public boolean deleteObject(Class<?> clazz, Object pk) {
		ExecuteParam param = null;
		try {
			BeanHandler handler = new BeanHandler<>(clazz, dialect);
			// True only when at least one row is deleted. A key that matches nothing gives false,
			// the same as a failure.
			param = handler.buildDeleteParamByPk(pk);
			conn = mgr.getConnection();
			pstmt = prepareStatement(conn, param.getSql());
			return DB.executeUpdate(pstmt, param.getParams()) > 0;
		} catch (Exception e) {
			if (exceptionHandler != null) {
				exceptionHandler.handleException(e);
			} else {
				log.error("delete object failed" + (param == null ? "" : ", " + param), e);
			}
			return false;
		} finally {
			close();
		}
	}

	@Override
	public boolean deleteObject(Object obj) {
		ExecuteParam param = null;
		try {
			BeanHandler handler = new BeanHandler<>(obj.getClass(), dialect);
			// The delete parameters are taken from obj, and a null obj fails at getClass and
			// returns false.
			param = handler.buildDeleteParam(obj);
			conn = mgr.getConnection();
			pstmt = prepareStatement(conn, param.getSql());
			return DB.executeUpdate(pstmt, param.getParams()) > 0;
		} catch (Exception e) {
			if (exceptionHandler != null) {
				exceptionHandler.handleException(e);
			} else {
				log.error("delete object failed" + (param == null ? "" : ", " + param), e);
			}
			return false;
		} finally {
			close();
		}
	}

	@Override
	public int deleteObject(Class<?> clazz, String[] fields, Object[] params) {
		ExecuteParam param = null;
		try {
			BeanHandler handler = new BeanHandler<>(clazz, dialect);
			param = handler.buildDeleteParam(fields, params);
			conn = mgr.getConnection();
			pstmt = prepareStatement(conn, param.getSql());
			// Returns the raw count, which may be 0 when nothing matches, so -1 is the only
			// failure value.
			return DB.executeUpdate(pstmt, param.getParams());
		} catch (Exception e) {
			if (exceptionHandler != null) {
				exceptionHandler.handleException(e);
			} else {
				log.error("delete object failed" + (param == null ? "" : ", " + param), e);
			}
			return -1;
		} finally {
			close();
		}
	}
	
	@Override
	public List<Map> getPageList(String sql, int pageSize, int pageNo, Object... params) {
		try {
			// sql is replaced by the dialect's paged form before anything runs. Because the
			// parameter itself is reassigned, the error log below shows the paged SQL, not the
			// caller's text.
			sql = dialect.buildPageSql(sql, pageSize, pageNo);
			conn = mgr.getConnection();
			if (null == params || params.length == 0) {
				stmt = createStatement(conn);
				rs = stmt.executeQuery(sql);
			} else {
				pstmt = prepareStatement(conn, sql);
				rs = DB.executeQuery(pstmt, params);
			}
			if (null == rs) {
				return null;
			}
			MapHandler handler = new MapHandler();
			return handler.handle(rs);
		} catch (Exception e) {
			if (exceptionHandler != null) {
				exceptionHandler.handleException(e);
			} else {
				log.error("executeQuery failed,sql: " + sql, e);
			}
			return null;
		} finally {
			close();
		}
	}
	
	@Override
	public <T> List<T> getPageList(Class<?> clazz, String sql, int pageSize, int pageNo, Object... params) {
		ExecuteParam param = null;
		try {
			sql = dialect.buildPageSql(sql, pageSize, pageNo);
			conn = mgr.getConnection();
			if (null == params || params.length == 0) {
				stmt = createStatement(conn);
				rs = stmt.executeQuery(sql);
			} else {
				pstmt = prepareStatement(conn, sql);
				rs = DB.executeQuery(pstmt, params);
			}
			if (null == rs) {
				return null;
			}
			// The BeanHandler is created only after the query succeeds, and the rows are mapped to
			// clazz with the executor's dialect.
			BeanHandler handler = new BeanHandler<>(clazz, dialect);
			return handler.handle(rs);
		} catch (Exception e) {
			if (exceptionHandler != null) {
				exceptionHandler.handleException(e);
			} else {
				log.error("load object failed" + (param == null ? "" : ", " + param), e);
			}
			return null;
		} finally {
			close();
		}
	}

	@Override
	public ResultData getPageResult(String sql, int pageSize, int pageNo, Object... params) {
		ExecuteParam param = null;
		try {
			// Pages with the dialect in the same way as getPageList, but returns the rows as a
			// ResultData.
			sql = dialect.buildPageSql(sql, pageSize, pageNo);
			conn = mgr.getConnection();
			if (null == params || params.length == 0) {
				stmt = createStatement(conn);
				rs = stmt.executeQuery(sql);
			} else {
				pstmt = prepareStatement(conn, sql);
				rs = DB.executeQuery(pstmt, params);
			}
			if (null == rs) {
				return null;
			}
			ResultDataHandler handler = new ResultDataHandler();
			return handler.handle(rs);
		} catch (Exception e) {
			if (exceptionHandler != null) {
				exceptionHandler.handleException(e);
			} else {
				log.error("query failed" + (param == null ? "" : ", " + param), e);
			}
			return null;
		} finally {
			close();
		}
	}

	/**
	 * Closes the result set first and the connection last, the reverse of the order they were
	 * opened. The connection is returned through the manager instead of being closed directly, and
	 * all four fields are then nulled so the next call never sees these objects.
	 */
	private void close() {
		DB.close(rs);
		DB.close(stmt);
		DB.close(pstmt);
		mgr.closeConnection(conn);
		rs = null;
		stmt = null;
		pstmt = null;
		conn = null;
	}


}
