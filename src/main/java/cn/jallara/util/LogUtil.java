/*
 * Creates extra log4j Loggers that each write to their own file, built by copying a FileAppender
 * already present in the log4j configuration, so existing appenders are left as they are.
 * createLogger finds a template appender, builds a copy with the new name, layout and file, and
 * attaches it to a Logger obtained through MyLoggerFactory. It then caches that Logger in loggers,
 * and destroyLogger removes cache entries and detaches the appenders. The create and destroy
 * methods are synchronized on the class, so cache lookups and updates do not interleave.
 */
package cn.jallara.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/** 为同一个应用创建输出到独立日志文件的Logger，不影响原有已存在的日志输出
 */
public class LogUtil {
	private static LoggerFactory loggerFactory=new MyLoggerFactory();
	private static Map<String, Logger> loggers=new Hashtable<String, Logger>();
	
	/** 根据默认的log4j的配置文件创建一个新的Logger用于记录日志到指定的文件
	 * @param name
	 * @param file
	 * @return
	 */
	public static synchronized Logger createLogger(String name,String file){
		return createLogger(null,name,file);
	}
	
	/**根据提供的className和目标文件创建一个新的Logger来记录日志
	 * @param clazz
	 * @param file
	 * @return
	 */
	public static synchronized Logger createLogger(Class<?> clazz,String file){
		return createLogger(null,clazz.getName(), file);
	}
	
	/**创建一个新的Logger来记录日志到指定的文件file上，程序中新创建或修改的Appender都不影响原有的日志配置
	 * @param template 用作模板的FileAppender的名称
	 * @param name     给定LoggerFactory中的唯一名称
	 * @param file     待写入的日志文件
	 * @return
	 */
	public static synchronized Logger createLogger(String template,String name,String file){
		String logKey=(name+"@"+file).toLowerCase();
		if(loggers.containsKey(logKey)){
			return loggers.get(logKey);
		}
		/*查找系统中已经配置的FileAppender*/
		FileAppender templateAppender=null;
		if(template!=null){
			// A template name that matches no appender leaves templateAppender null and ends in the
			// exception below; a match that is not a FileAppender fails here.
			Appender appender=getAppender(template);
			if(appender!=null){
				if(appender instanceof FileAppender){
					templateAppender=(FileAppender)appender;
				}else{
					throw new IllegalStateException("["+template+"]对应的日志Appender必须是FileAppender");
				}
			}
		}else{
			//获取系统中已经存在的Loggers
			Enumeration enu=LogManager.getCurrentLoggers();
			//遍历获取一个有效的FileAppender
			while(templateAppender==null && enu.hasMoreElements()){
				templateAppender=findFileAppender((Logger)enu.nextElement());
			}
			//如果没有，就查看当前rootLogger中有没有FileAppender
			if(templateAppender==null){
				// getCurrentLoggers does not include the root logger, so root is searched only
				// here, after every other logger had no FileAppender.
				templateAppender=findFileAppender(Logger.getRootLogger());
			}
		}
		if(templateAppender==null){
			//如果这里都找不到合适的要抛异常的
			throw new IllegalStateException("无法找到任意一个FileAppender，请在Log4j的配置文件里面配置");
		}
		//模板复制
		Layout layout=ClassUtil.newInstance(templateAppender.getLayout().getClass());
		try {
			BeanUtil.beanFieldCopy(layout, templateAppender.getLayout());
		} catch (Exception e) {
			throw new RuntimeException("从FileAppender模板获取Layout拷贝失败，异常信息："+e.getMessage());
		}
		
		FileAppender appender=ClassUtil.newInstance(templateAppender.getClass());
		try {
			BeanUtil.beanFieldCopy(appender, templateAppender);
		} catch (Exception e) {
			throw new RuntimeException("从FileAppender模板拷贝创建新的FileAppender失败，异常信息："+e.getMessage());
		}
		// These setters run after the field copy, so they override the name, layout and file
		// copied from the template.
		appender.setName(name);
		appender.setLayout(layout);
		appender.setFile(file);
		
		// LogManager.getLogger returns the Logger already registered under this name if there is
		// one, so the same name with a different file adds a second appender to that same Logger;
		// the factory is used only for a new name.
		Logger logger=LogManager.getLogger(name,loggerFactory);
		logger.addAppender(appender);
		
		// In log4j a FileAppender opens its file in activateOptions, so this call must come after
		// setFile and the other setters.
		appender.activateOptions();
		loggers.put(logKey, logger);
		
		return logger;
	}
	/**查找当前Logger下配置的第一个FileAppender
	 * @param logger
	 * @return 没有找到时返回null
	 */
	private static FileAppender findFileAppender(Logger logger) {
		Enumeration e=logger.getAllAppenders();
		while(e.hasMoreElements()){
			Object next=e.nextElement();
			if(next instanceof FileAppender){
				return (FileAppender)next;
			}
		}
		
		return null;
	}

	/**删除已创建的Logger
	 * @param log
	 */
	public static synchronized void destroyLogger(Logger log){
		Map.Entry<String, Logger> entry;
		// The loop goes on after a match, so every key pointing to this Logger (same name, several
		// files) is removed through the iterator. The Logger stays registered in LogManager, and a
		// later createLogger with that name gets it back.
		for(Iterator<Map.Entry<String, Logger>> itr=loggers.entrySet().iterator();itr.hasNext();){
			entry=itr.next();
			Logger value=entry.getValue();
			if(value==log){
				itr.remove();
				
				/*清理Appender*/
				log.removeAllAppenders();
			}
		}
	}
	
	/**获取rootLogger中FileAppender的日志文件所在目录
	 * @return
	 */
	public static String getRootLoggerFilePath(){
		Logger root=Logger.getRootLogger();
		Enumeration e=root.getAllAppenders();
		while(e.hasMoreElements()){
			Object next=e.nextElement();

			if(next instanceof FileAppender){
				FileAppender fa=(FileAppender)next;
				String logFile=fa.getFile();
				if(logFile==null){
					return null;
				}
				
				//查找文件分隔符位置
				int idx=logFile.lastIndexOf('/');
				// The path is cut at its last '/' if it has one, otherwise at its last '\':
				// "/var/log/app.log" gives "/var/log", "/app.log" gives "/", "C:\logs\a.log" gives
				// "C:\logs", and "app.log" falls through to ".".
				if(idx<0){
					idx=logFile.lastIndexOf('\\');
				}
				
				//根目录情况
				if(idx==0){
					return "/";
				}else if(idx>0){
					return logFile.substring(0, idx);
				}
				
				return ".";
			}
		}
		return null;
	}
	
	/**根据Appender的名称获取系统log4j配置中的Appender。
	 * @param name Appender的名称
	 * @return 
	 */
	public static Appender getAppender(String name){
		// Searches only the non-root loggers and returns the first appender with that name, so an
		// appender attached only to the root logger is not found.
		Enumeration enu=LogManager.getCurrentLoggers();
		while(enu.hasMoreElements()){
			Logger logger=(Logger)enu.nextElement();
			Appender ap=logger.getAppender(name);
			if(ap!=null){
				return ap;
			}
		}
		
		return null;
	}
	
	static class MyLogger extends Logger{

		protected MyLogger(String name) {
			super(name);
		}
		
	}
	/**
	 * Makes MyLogger instances for names LogManager does not know yet; MyLogger only exposes
	 * Logger's protected constructor.
	 */
	static class MyLoggerFactory implements LoggerFactory{
		public Logger makeNewLoggerInstance(String name) {
			return new MyLogger(name);
		}
	}
}
