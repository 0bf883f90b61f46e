package cn.jallara.cfg;

import java.io.InputStream;
import java.util.Map;

/**
 * 基于文件加载的配置文件加载器
 */
public abstract class FileConfigLoader extends ConfigLoader {
	/**
	 * 加载配置
	 * @param in    输入流
	 * @param charset   编码字符串，可以为null
	 * @return  配置信息映射表
	 * @throws Exception 加载失败时抛出
	 */
	public abstract Map<String, Object> loadConfig(InputStream in, String charset) throws Exception;
	
	/**
	 * 加载配置
	 * @param in    输入流
	 * @return Map 配置信息映射表
	 * @throws Exception 加载失败时抛出
	 */
	public Map<String, Object> loadConfig(InputStream in) throws Exception {
		// A null charset is passed through. The subclass decides which encoding that means.
		return loadConfig(in, null);
	}
}
