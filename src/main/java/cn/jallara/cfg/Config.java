package cn.jallara.cfg;

import cn.jallara.file.FileEvent;
import cn.jallara.file.FileListener;
import cn.jallara.file.FileMonitor;
import cn.jallara.file.FileUtil;
import cn.jallara.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 属性配置类，用于读取配置文件而产生的属性配置对象
 *
 */
public class Config extends PropertyMap {
	/**
	 * The single shared instance. Every loadConfig call merges its file or map into this one
	 * object and returns it.
	 */
	private static final Config config = new Config();
	/**
	 * This flag is static and global. Each loader created in doConfigFromFile copies it, so
	 * changing it only takes effect on the next load or reload.
	 */
	private static boolean isIgnoreCase = true;//是否忽略键的大小写
	private Hashtable<String, ConfigContext> configCache = new Hashtable<String, ConfigContext>();
	private Set<ConfigListener> listeners = Collections.synchronizedSet(new HashSet<ConfigListener>());
	private FileMonitorListener fileMonitor = new FileMonitorListener();
	private Logger log = Logger.getLogger(Config.class);
	private Config() {
		if(propsMap==null) propsMap = new HashMap<String, Object>();
	}
	
	//加载指定配置文件
	// Static loads lock the class and reloads lock this object, so both change the shared maps
	// only under this object's lock. The file monitor is called outside that lock, as it holds
	// its own lock while it calls a reload.
	private void doConfigFromFile(ConfigContext ctx) throws ConfigException {
		String configFile = ctx.getConfigFile();
		File file = new File(configFile);
		if(file.exists()) {
			try {
				configFile = file.getCanonicalPath();
				file = new File(configFile);
				ctx.setConfigFile(configFile);
			} catch (IOException e) { }
		}
		ConfigContext old = configCache.get(configFile);
		// Reuse the previous key set for this file, so that a reload does not report the file's
		// own keys as duplicates.
		if(old != null) ctx.setKeySet(old.getKeySet());
		
		InputStream in = null;
		try {
			in = FileUtil.loadFile(configFile);
			if(in==null) throw new ConfigException("配置文件不存在，配置文件路径："+configFile);
			
			try {
				FileConfigLoader loader = null;
				// The suffix is checked without a dot, case-insensitively, so "a.XML" and "axml"
				// both use the XML loader.
				if(ctx.getConfigFile().toLowerCase().endsWith("xml")) {
					loader = new XmlConfigLoader();
				}else {
					loader = new TextConfigLoader();
				}
				loader.setIgnoreCase(isIgnoreCase);
				Map<String, Object> newValues = loader.loadConfig(in, ctx.getCharset());
				
				synchronized (this) {
					Map<String, Object> currentValues = propsMap;
					if(newValues != null) {
						//检查是否有重复的键
						for (Map.Entry<String, Object> entry: newValues.entrySet()) {
							String key = entry.getKey();
							// Every key is checked before anything is written. A key owned by another
							// file or loaded from a map fails the whole file and leaves propsMap
							// unchanged.
							if(!ctx.hasKey(key) && currentValues.containsKey(key)) {
								throw new ConfigException("多个配置文件含有重复的Key["
															+entry.getKey()+"]，错误发生在配置文件["
															+configFile+"]，键大小写设置[isIgnoreCase: "
															+isIgnoreCase+"]"
								);
							}
						}
					
						for(Map.Entry<String, Object> entry : newValues.entrySet()) {
							currentValues.put(entry.getKey(), entry.getValue());
						}
					
						// Keys that this file held before but no longer contains are removed from
						// propsMap. Afterwards the key set is rebuilt to match the new contents
						// exactly.
						Set<String> newKeys = newValues.keySet();
						Iterator<String> itr = ctx.iterator();
						while(itr.hasNext()) {
							String key = itr.next();
							if(!newKeys.contains(key)) {
								itr.remove();
								currentValues.remove(key);
							}
						}
						ctx.clearKeySet();
						for (String key : newKeys) ctx.addKey(key);
					}
					// The last file loaded supplies the loader behind getConfigKey. All loaders share
					// the same case rule.
					setLoader(loader);
				}
			} catch (ConfigException e) {
				throw e;
			}catch (Exception e) {
				throw new ConfigException("加载配置文件时发生异常", e);
			}
		}finally {
			if(in!=null) try {in.close();}catch(IOException e) {}
		}
		// A file is only cached once it has loaded without error, so a failed first load leaves
		// nothing to reload or watch.
		configCache.put(configFile, ctx);
		if(file.exists()) {
			// Watching changes only when the autoload setting changes. A reload with the same
			// setting does not register the file a second time.
			if(old == null) {
				if(ctx.isAutoLoad()) FileMonitor.addFile(file, fileMonitor);
			}else {
				if(ctx.isAutoLoad() && !old.isAutoLoad()) {
					FileMonitor.addFile(file, fileMonitor);
				}else if(!ctx.isAutoLoad() && old.isAutoLoad()) {
					FileMonitor.removeFile(file);
				}
			}
		}
	}
	
	/**
	 * Keys loaded from a map belong to no file. removeConfigFile never removes them, and any later
	 * file that uses one of these keys is rejected as a duplicate.
	 */
	private synchronized void doConfigFromMap(Map<Object, Object> map) {
		MapConfigLoader loader = new MapConfigLoader();
		loader.setIgnoreCase(isIgnoreCase);
		Map<String, Object> newValues = loader.loadConfig(map);
		Map<String, Object> currentValues = propsMap;
		for (String key : newValues.keySet()) {
			if(currentValues.containsKey(key)) {
				throw new ConfigException("包含重复的Key["+key+"]");
			}
		}	
		currentValues.putAll(newValues);
	}
	
	/**
	 * 设置配置键是否忽略大小写设置，
	 * <p>如果设置为忽算大小写，则在读取配置的时候，配置键将统一转为小写</p>
	 * <p>忽略大小写设置将影响到所有配置文件，不需要独立设置每个配置文件。</p>
	 * <p>本方法调用后将强制重新加载所有配置文件，如果重新加载配置文件期间有任何错误发生，
	 * 则方法返回false，设置失败，原来配置仍不变。</p>
	 * @param isIgnoreCase true表示忽略配置键大小写，否则不忽略，默认为true。
	 * @return boolean 设置结果。true：表示成功；false：表示失败
	 */
	public synchronized static boolean setIgnoreCase(boolean isIgnoreCase) {
		// Returning early avoids a full reload when the value is unchanged.
		if(Config.isIgnoreCase == isIgnoreCase) return true;
		Config.isIgnoreCase = isIgnoreCase;
		if(config.reloadConfig()) {
			return true;
		}else {
			// Restores the previous flag when the reload fails, so later loads keep using the old
			// case rule.
			Config.isIgnoreCase = !isIgnoreCase;
		}
		return false;
	}
	
	/**
	 * 获取配置键是否忽略大小写
	 * @return boolean 忽略配置键返回true；否则返回false。
	 */
	public static boolean isIgnoreCase() {
		return Config.isIgnoreCase;
	}
	
	/**
	 * 加载配置文件。
	 * 
	 * @param path   配置文件的路径
	 * @param charset    读取配置文件字符集，可以为null
	 * @param isAutoLoad 是否自动加载配置文件。如果true则当文件更新后自动重新加载配置文件；如果是false，则不自动加载。
	 * @return Config 配置文件对象
	 * @throws ConfigException ConfigException 读取失败或配置文件有重复的Key
	 */
	public synchronized static Config loadConfig(String path, String charset, boolean isAutoLoad) {
		ConfigContext ctx = new ConfigContext();
		ctx.setAutoLoad(isAutoLoad);
		ctx.setCharset(charset);
		ctx.setConfigFile(path);
		config.doConfigFromFile(ctx);
		return config;
	}
	
	/**
	 * 装载配置文件，不自动重新加载。
	 *
	 * @param path          配置文件的路径
	 * @param character     配置文件字符集，可以为null
	 * @return Config 配置文件对象
	 * @throws ConfigException 读取失败或配置文件有重复的Key
	 */
	public synchronized static Config loadConfig(String path, String character) {
		return loadConfig(path, character, false);
	}
	
	/**
	 * 装载配置文件。
	 * 
	 * @param path           配置文件的路径
	 * @param isAutoLoad 是否自动加载配置文件
	 * @return Config 配置文件对象
	 * @throws ConfigException 读取失败或配置文件有重复的Key
	 */
	public synchronized static Config loadConfig(String path, boolean isAutoLoad) {
		return loadConfig(path, null, isAutoLoad);
	}
	
	/**
	 * 装载配置文件。
	 * 
	 * @param path     配置文件的路径
	 * @return Config 配置文件对象
	 * @throws ConfigException 读取失败或配置文件有重复的Key
	 */
	public synchronized static Config loadConfig(String path) {
		return loadConfig(path, null);
	}
	
	/**
	 * 使用指定的属性映射表对象，作为配置文件的配置
	 * @param map       属性映射表对象
	 * @return Config 配置文件对象
	 */
	public synchronized static Config loadConfig(Map map) {
		config.doConfigFromMap(map);
		return config;
	}
	
	/**
	 * 销毁该配置对象，清除所有侦听并不再重新加载配置文件。
	 * 
	 */
	public synchronized static void destroy() {
		// getConfigFiles returns an array copy, so removeConfigFile can shrink the cache while
		// this loop runs.
		String[] configFiles = config.getConfigFiles();
		if(configFiles != null) {
			for(String path : configFiles) {
				config.removeConfigFile(path);
			}
		}
		config.listeners.clear();
		// This also clears keys that were loaded from maps.
		synchronized(config) {config.propsMap.clear();}
	}
	
	/**
	 * 移除指定的配置文件，并取消侦听
	 * @param path 配置文件
	 */
	public void removeConfigFile(String path) {
		File file = new File(path);
		// The path is canonicalized the same way as in doConfigFromFile, so it finds the cached
		// entry.
		if(file.exists())
			try {
				path = file.getCanonicalPath();
				file = new File(path);
			}catch(IOException e) {}
		ConfigContext ctx = configCache.remove(path);
		if(ctx != null) {
			// The file monitor is called outside this object's lock, as it holds its own lock
			// while it calls a reload.
			synchronized (this) {
				Iterator<String> itr = ctx.iterator();
				while(itr.hasNext()) {
					propsMap.remove(itr.next());
					itr.remove();
				}
			}
			if(file.isFile() && ctx.isAutoLoad()) {
				FileMonitor.removeFile(file);
			}
		}
	}
	
	/**
	 * 获取Config配置对象来读取配置文件内容。
	 * @return Config 配置文件对象
	 */
	public static Config getInstance() {
		return config;
	}
	
	/**
	 * 获取配置文件的路径。如果没装载配置文件，返回null
	 * @return String 配置文件的绝对路径
	 */
	public String getConfigFile() {
		String[] files = getConfigFiles();
		// Hashtable key order is not load order, so this is not necessarily the first file loaded.
		if(files!=null && files.length>0) return files[0];
		return null;
	}
	
	/**
	 * 获取该配置对象加载的所有配置文件
	 * @return String[] 配置文件路径集合
	 */
	public String[] getConfigFiles() {
		if(configCache.size()>0) {
			return configCache.keySet().toArray(new String[configCache.size()]);
		}
		// Returns null, not an empty array, when nothing is loaded.
		return null;
	}
	
	/**
	 * 判断是否有配置文件被加载
	 * @return boolean 如果已经加载过配置文件，返回true; 否则返回false。
	 */
	public boolean hasConfigFiles() {
		return configCache.size() > 0;
	}
	
	/**
	 * 获取变换后的键值
	 * @param key 键值
	 * @return String 返回加载器变换后的键值名
	 */
	public String getConfigKey(String key) {
		// Before any load there is no loader, and keys are returned unchanged.
		if(loader == null) return key;
		return loader.getConfigKey(key);
	}
	
	/**
	 * 添加侦听器
	 * @param listener ConfigListener
	 */
	public void addConfigListener(ConfigListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * 移除指定的侦听器
	 * @param listener ConfigListener
	 * 
	 */
	public void removeConfigListener(ConfigListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * 移除所有侦听器
	 */
	public void removeAllConfigListener() {
		listeners.clear();
	}
	
	/**
	 * 获取所有的配置值。
	 * @return Map 配置文件的键值对
	 */
	public Map<String, Object> getAllValues() {
		return new HashMap<String, Object>(getPropsMap());
	}

	/**
	 * 通过键名获取属性映射表对象
	 * @param key  属性映射表的名称
	 * @return PropertyMap 属性映射表对象
	 */
	public PropertyMap getPropertyMap(String key) {
		Object value = getValue(key);
		if(value != null) {
			// The nested map is shared, not copied, so putValue on the result changes this
			// configuration. A value that is not a Map throws ClassCastException.
			return new PropertyMap(getLoader(), (Map)value);
		}
		return null;
	}
	
	/**
	 * 获取指定的属性映射表的属性映射表对象
	 * <p>注意：子映射表的键处理规则将采用当前配置映射表对象的键名处理规则</p>
	 * @param map 属性映射表
	 * @return PropertyMap 属性映射表对象
	 */
	public PropertyMap getPropertyMap(Map map) {
		return new PropertyMap(getLoader(), map);
	}
	
	/**
	 * 重新加载所有的配置文件，不管配置文件有没有更新过。
	 * @return boolean 如果成功，则返回true；否则返回false。
	 */
	public synchronized boolean reloadConfig() {
		log.debug("重新加载所有配置文件");
		// A snapshot of all values is taken so they can be restored if any file fails.
		Map<String, Object> oldValues = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : propsMap.entrySet()) {
			oldValues.put(entry.getKey(), entry.getValue());
		}
		// Key sets and loader are kept as well, so a failed reload also keeps the old case rule.
		ConfigLoader oldLoader = getLoader();
		Map<ConfigContext, Set<String>> oldKeys = new HashMap<ConfigContext, Set<String>>();
		for (ConfigContext ctx: configCache.values()) oldKeys.put(ctx, new HashSet<String>(ctx.getKeySet()));
		boolean isFailed = false;
		for (ConfigContext ctx: configCache.values()) {
			try{
				doConfigFromFile(ctx);
			}catch(Exception e) {
				isFailed = true;
				log.error("更新配置文件出现异常，文件名称："+ctx.getConfigFile(), e);
				// The first failure stops the loop. Any files after it are not reloaded.
				break;
			}
		}
		if(isFailed) {
			propsMap.clear();
			for (Map.Entry<String, Object> entry : oldValues.entrySet()) {
				propsMap.put(entry.getKey(), entry.getValue());
			}
			setLoader(oldLoader);
			for (ConfigContext ctx: configCache.values()) ctx.setKeySet(oldKeys.get(ctx));
		}
		return !isFailed;
	}
	
	/**
	 * Errors are logged and turned into false instead of being thrown, because this is called from
	 * the file monitor callback.
	 */
	private synchronized boolean reloadConfig(ConfigContext ctx) {
		try {
			doConfigFromFile(ctx);
			return true;
		}catch(Exception e) {
			log.error("更新配置文件出现异常，文件名称："+ctx.getConfigFile(), e);
		}
		return false;
	}
	
	//配置文件更新侦听器
	private class FileMonitorListener implements FileListener {

		@Override
		public void fileChanged(FileEvent e) {
			//只处理事件类型2和3
			if(e.getType() == 2 || e.getType() == 3) {
				File src = e.getSource();
				log.debug("重新读取配置文件："+src.getPath());
				// Lookup by path works because files were registered under their canonical path.
				ConfigContext ctx = configCache.get(src.getPath());
				if(ctx != null) {
					// Listeners are notified only after a successful reload. A listener that
					// throws stops the ones after it.
					if(Config.this.reloadConfig(ctx)) {
						try {
							for (ConfigListener listener : Config.this.listeners) {
								listener.configChanged();
							}
						}catch(Exception ex) {
							log.error("通知监听器配置文件已更新出现异常", ex);
						}
					}
				}else {
					log.warn("丢失配置文件信息："+src.getPath());
				}
			}
		}
	}
}
