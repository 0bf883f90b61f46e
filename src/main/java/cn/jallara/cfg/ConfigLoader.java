package cn.jallara.cfg;

/**
 * 配置文件加载器
 */
public abstract class ConfigLoader {
	protected boolean isIgnoreCase = true;
	
	/**
	 * 设置是否忽略键大小写设置
	 * @param isIgnoreCase true则忽略键大小写，否则不忽略
	 */
	public void setIgnoreCase(boolean isIgnoreCase) {
		this.isIgnoreCase = isIgnoreCase;
	}
	
	/**
	 * 获取变换后的键值名
	 * @param key 键名
	 * @return String 忽略大小写键名返回小写键名，否则返回原键名。
	 */
	public String getConfigKey(String key) {
		// Uses the default locale. A null key throws NullPointerException when case is ignored.
		if(isIgnoreCase) return key.toLowerCase();
		return key;
	}
}
