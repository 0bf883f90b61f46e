/*
 * Static holder for one shared Mongo client. initMongo closes any previous client, connects with
 * the configuration's servers and options, authenticates every database whose user is non-empty,
 * and only then records the configuration. getMongoDB hands out databases from the current client
 * and throws until initMongo has run. The remaining helpers check write results and convert
 * between beans and DBObjects through BeanUtil.
 */
package cn.jallara.mongo;

import cn.jallara.util.BeanUtil;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoException;
import com.mongodb.WriteResult;

import java.util.Map;

public class MongoUtil {
	
	private static Mongo mongo = null;
	private static MongoConfig mongoConfig;
	
	public static synchronized void initMongo(MongoConfig cfg) {
		if(mongo != null) {
			mongo.close();
		}
		mongo = new Mongo(cfg.getServerList(), cfg.getMongoOptions());
		for(MongoConfig.DbInfo info : cfg.getDbInfoList()) {
			DB db = mongo.getDB(info.getDbName());
			if(info.getUser().length() > 0) {
				boolean result = db.authenticate(info.getUser(), info.getPassword().toCharArray());
				// A failed authenticate call alone is not treated as an error. The code reads
				// system.users to see whether the server actually requires a login, and it reports
				// a problem only when that read throws.
				if(!result) {
					try {
						db.getCollection("system.users").findOne();
					} catch (MongoException e) {
						throw new MongoException("数据库[" + info.getDbName() + "]需要登录后才能使用，请配置用户信息");
					}
				}
			}
		}
		// When authentication throws, mongo already refers to the new client while mongoConfig
		// still holds its previous value.
		mongoConfig = cfg;
	}
    
	public static synchronized void destroyMongo() {
		if(mongo != null) {
			mongo.close();
			mongo = null;
			mongoConfig = null;
		}
	}
	
	public static DB getMongoDB(String name) {
		if(mongo == null) {
			throw new RuntimeException("未初始化MongoManager");
		}
		return mongo.getDB(name);
	}
	
	public static MongoConfig getMongoConfig() {
		return mongoConfig;
	}
	
	public static int checkResult(WriteResult rs) throws MongoException{
		// A non-null error string from the server is thrown as an exception; otherwise the method
		// returns getN, the count of documents the write affected.
		if(rs.getError() != null) {
			throw new MongoException(rs.getError());
		} else {
			return rs.getN();
		}
	}
	
	public static BasicDBObject getDbObject(Object obj) throws Exception {
		Map<String,Object> value = BeanUtil.beanToMap(obj);
		BasicDBObject dbObj = new BasicDBObject();
		for(Map.Entry<String, Object> entry : value.entrySet()) {		
			// Keys are lowercased, so a bean property userName is stored under the field name
			// username.
			dbObj.put(entry.getKey().toLowerCase(), entry.getValue());
		}
		return dbObj;
	}	
	
	public static<T> T getDbBean(Class<T> clazz, DBObject obj) throws Exception {
		// Unchecked cast: the result is typed as T only by trusting BeanUtil.mapToBean to build an
		// instance of clazz.
		return (T) BeanUtil.mapToBean(clazz, obj.toMap());
	}
	
}
