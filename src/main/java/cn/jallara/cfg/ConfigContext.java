/*
 * Holds one configuration file's load settings (path, charset, auto-reload flag) and the keys it
 * last supplied; on reload these keys tell its own entries from duplicates in other files and show
 * which keys vanished.
 */
package cn.jallara.cfg;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ConfigContext {
	/**
	 * Handed out and replaced by reference, not copied, so a caller of getKeySet or setKeySet
	 * shares this set.
	 */
	private Set<String> keySet = new HashSet<String>();
	private String configFile;
	private String charset;
	
	private boolean isAutoLoad;
	
	public String getConfigFile() {
		return configFile;
	}

	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public boolean isAutoLoad() {
		return isAutoLoad;
	}

	public void setAutoLoad(boolean isAutoLoad) {
		this.isAutoLoad = isAutoLoad;
	}
	
	public void addKey(String key) {
		keySet.add(key);
	}
	
	public Iterator<String> iterator() {
		return keySet.iterator();
	}
	
	public boolean hasKey(String key) {
		return keySet.contains(key);
	}
	
	public Set<String> getKeySet() {
		return keySet;
	}

	public void setKeySet(Set<String> keySet) {
		this.keySet = keySet;
	}
	
	public void clearKeySet() {
		keySet.clear();
	}
}
