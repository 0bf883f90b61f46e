package cn.jallara.db.exec;

import cn.jallara.db.hdle.ResultData;

import java.util.List;
import java.util.Map;

/**
 * Query and update operations on plain SQL and on annotated POJOs mapped by Table, PK, UK, Column
 * and Exclude. In DbExecutorImpl no method throws for a database failure: the error goes to the
 * exception handler or the log, and the method returns null, -1 or false (an array result becomes
 * null). Page numbering and page size are interpreted by the dialect's page SQL, so callers should
 * follow that dialect's convention.
 */
public interface DbExecutor {

	/**
	 * 执行无参数查询
	 * @param clazz
	 * @param sql
	 * @return
	 */
	public <T> List<T> executeQuery(Class<T> clazz ,String sql) ;
	
	/**
	 * 参数查询
	 * 
	 * @param clazz
	 * @param sql
	 * @param params
	 * @return
	 */
	public <T> List<T> prepareQuery(Class<T> clazz,String sql, Object... params);
	
	/**
	 * 执行无参数查询
	 * @param sql
	 * @return
	 */
	public List<Map> executeQuery(String sql) ;
	
	/**
	 * 参数查询
	 * 
	 * @param sql
	 * @param params
	 * @return
	 */
	public List<Map> prepareQuery(String sql, Object... params);
	
	/**
	 * 查询，返回ResultData对象
	 * @param sql
	 * @param params
	 * @return
	 */
	public ResultData queryResult(String sql, Object... params) ;
	
	/**
	 * 更新，不使用参数
	 * @param sql
	 * @return
	 */
	public int executeUpdate(String sql);

	/**
	 * 使用同一连接批量更新
	 * @param sqls
	 * @return
	 */
	public int[] executeUpdate(String... sqls);

	/**
	 * 通用更新，可能是插入、删除或更新
	 * @param sql
	 * @param params
	 * @return
	 */
	public int prepareUpdate(String sql, Object... params);

	/**
	 * 批量更新
	 * @param sql
	 * @param params
	 * @return
	 */
	public int[] prepareUpdate(String sql, Object[][] params);
	
	/**
	 * 列表POJO对象
	 * 
	 * @param clazz
	 * @param fields
	 * @param params
	 * @return
	 */
	public <T> List<T> listObject(Class<T> clazz, String[] fields, Object[] params);
	
	/**
	 * 由主键加载POJO对象
	 * 
	 * @param clazz
	 * @param pk
	 * @return
	 */
	public <T> T loadObject(Class<T> clazz, Object pk);

	/**
	 * 加载POJO对象
	 * 
	 * @param obj
	 * @return
	 */
	public boolean loadObject(Object obj);

	/**
	 * 保存POJO对象到数据库。
	 * 当主键由数据库自动生成且JDBC支持时，保存后会将生成的主键设置到对象中。
	 * @param obj
	 */
	public boolean saveObject(Object obj);

	/**
	 * 更新POJO对象到数据库
	 * 
	 * @param obj
	 * @param fields
	 * @return
	 */
	public boolean updateObject(Object obj, String... fields);

	/**
	 * 由主键删除POJO对象
	 * @param clazz
	 * @param pk
	 * @return
	 */
	public boolean deleteObject(Class<?> clazz, Object pk);

	/**
	 * 由POJO对象删除DB对象
	 * 
	 * @param obj
	 * @return
	 */
	public boolean deleteObject(Object obj);

	/**
	 * 按字段条件删除DB对象
	 * 
	 * @param clazz
	 * @param fields
	 * @param params
	 * @return
	 */
	public int deleteObject(Class<?> clazz, String[] fields, Object[] params);

	/**
	 * 分页列表查询Map对象
	 * @param sql
	 * @param pageSize 每页显示多少条
	 * @param pageNo 页码
	 * @param params 查询参数
	 * @return
	 */
	public List<Map> getPageList(String sql, int pageSize, int pageNo, Object... params);

	/**
	 * 分页列表查询POJO对象
	 * @param clazz
	 * @param sql
	 * @param pageSize 每页显示多少条
	 * @param pageNo 页码
	 * @param params 查询参数
	 * @return
	 */
	public <T> List<T> getPageList(Class<?> clazz, String sql, int pageSize, int pageNo, Object... params);
	
	/**
	 * 分页列表查询，返回ResultData结果对象
	 * @param sql
	 * @param pageSize 每页显示多少条
	 * @param pageNo 页码
	 * @param params 查询参数
	 * @return
	 */
	public ResultData getPageResult(String sql, int pageSize, int pageNo, Object... params);

}
