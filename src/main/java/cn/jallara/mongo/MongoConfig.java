/*
 * Collects the settings used to open a MongoDB connection: server addresses, driver options, and
 * per-database credentials keyed by database name. MongoUtil.initMongo reads all three and
 * authenticates each database whose stored user is non-empty. Credentials are normalised when
 * stored, so a null user or password becomes an empty string and other values are trimmed.
 */
package cn.jallara.mongo;

import com.mongodb.MongoOptions;
import com.mongodb.ServerAddress;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MongoConfig {
	
	/**
	 * Returned directly by getServerList, so callers add to or change this same list.
	 */
	private List<ServerAddress> serverList = new ArrayList<ServerAddress>();
	private MongoOptions options = new MongoOptions();
	private Map<String, DbInfo> dbInfoMap = new HashMap<String, DbInfo>();
	
	public MongoConfig() {
		// This applies only to the default options; an object passed to setMongoOptions replaces
		// it as given.
		options.autoConnectRetry = true;
	}
	
	/**
	 * The ServerAddress constructor declares UnknownHostException, so an unresolvable host fails
	 * here instead of at connect time.
	 */
	public void addServerAddress(String host, int port) throws UnknownHostException {
		serverList.add(new ServerAddress(host,port));
	}

	public List<ServerAddress> getServerList() {
		return serverList;
	}

	public void setMongoOptions(MongoOptions options) {
		this.options = options;
	}

	public MongoOptions getMongoOptions() {
		return options;
	}
	
	public void setAdminDbInfo(String user, String pwd) {
		setDbInfo("admin",user,pwd);
	}
	
	public void setDbInfo(String name, String user, String pwd) {
		// A repeated name updates the existing entry in place, so the latest call's user and
		// password win.
		DbInfo info = dbInfoMap.get(name);
		if(info == null) {
			info = new DbInfo();
		}
		
		// A user without a password is rejected, and a new entry is then not kept. A password
		// without a user is stored, but initMongo authenticates only when the user is non-empty.
		if( user != null && pwd == null ) {
			throw new IllegalArgumentException("数据库信息有误，当设置了用户名时，密码不允许为空，名称：" + name + "，用户名：" + user);
		}
		dbInfoMap.put(name, info);
		
		info.setDbName(name);
		// Example: user " app " is stored as "app", and a null user is stored as "".
		info.setUser(user == null ? "" : user.trim());
		info.setPassword(pwd == null ? "" : pwd.trim());
	}
	
	public void setDbInfo(String name) {
		setDbInfo(name,null,null);
	}
	
	public DbInfo getDbInfo(String name) {
		return dbInfoMap.get(name);
	}
	
	public List<DbInfo> getDbInfoList() {
		// A fresh list in HashMap order, so databases are processed in no fixed order; changing
		// the list does not change the map.
		return new ArrayList<DbInfo>(dbInfoMap.values());
	}
	
	/**
	 * A non-static inner class, so each DbInfo belongs to a MongoConfig instance.
	 */
	public class DbInfo {
		private String dbName;
		private String user;
		private String password;
		public String getDbName() {
			return dbName;
		}
		public void setDbName(String dbName) {
			this.dbName = dbName;
		}
		public String getUser() {
			return user;
		}
		public void setUser(String user) {
			this.user = user;
		}
		public String getPassword() {
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
		}
	}
}
