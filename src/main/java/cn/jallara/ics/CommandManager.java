/*
 * Registry that maps upper-cased command names to executor instances, filled from a Properties of
 * names and class names or by registExecutor calls. Names match regardless of case, and each
 * executor is created once and then shared by everyone who looks it up. unregistExecutor and
 * destroy call each removed executor's destroy hook.
 */
package cn.jallara.ics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class CommandManager {
    private Map<String, CommandExecutor> executorMap = new ConcurrentHashMap<String, CommandExecutor>();
    
    public CommandManager() {}
    
    public CommandManager(Properties prop) {
        if(prop != null) {
            // Each property maps a command name to an executor class name. Any failure to load or
            // create one destroys those already created and aborts the whole constructor with a
            // RuntimeException.
            for(Map.Entry<Object, Object> entry : prop.entrySet()) {
                String name = entry.getKey().toString();
                String className = entry.getValue().toString();
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends CommandExecutor> clazz = (Class<? extends CommandExecutor>)Class.forName(className);
                    registExecutor(name, clazz);
                } catch (Throwable e) {
                    destroy();
                    throw new RuntimeException("初始化命令执行器出现异常：" + e.getMessage());
                }
            }
        }
    }
    
    /**
     * 注册命令执行器
     * @param name
     * @param clazz
     */
    public void registExecutor(String name, Class<? extends CommandExecutor> clazz) throws Exception {
        // Names are stored upper-cased, so "login" and "LOGIN" collide; a duplicate throws
        // RuntimeException before any instance is created.
        name = name.toUpperCase();
        if(executorMap.containsKey(name)) throw new RuntimeException("command name is registed: " + name);
        
        CommandExecutor executor = null;
        try {
            // Needs a public no-argument constructor. A failure there or in onCreate is rethrown
            // with only its message, and the executor is not registered.
            executor = clazz.newInstance();
            executor.onCreate();
        } catch (Exception e) {
            throw new Exception("create command executor failed: " + e.getMessage());
        }
            
        synchronized (executorMap) {
            executorMap.put(name, executor);
        }
    }
    
    /**
     * 注销命令执行器
     * @param name
     */
    public void unregistExecutor(String name) {
        synchronized (executorMap) {
            CommandExecutor executor = executorMap.remove(name.toUpperCase());
            if(executor != null) executor.destroy();
        }
    }
    
    /**
     * 获取注册的命令名称列表
     * @return
     */
    public List<String> getCommandNameList() {
        synchronized (executorMap) {
            // Returns a copy, so later registrations do not change the returned list.
            return new ArrayList<String>(executorMap.keySet());
        }
    }
    
    /**
     * 根据命令名称获取命令执行器
     * @param name
     * @return
     */
    public CommandExecutor getCommandExecutor(String name) {
        // Matches regardless of case, e.g. "Login" finds "LOGIN". Returns null for unknown names;
        // the name must not be null.
        return executorMap.get(name.toUpperCase());
    }
    
    public void destroy() {
        synchronized (executorMap) {
            // An error from one executor's destroy is ignored, so the remaining executors are
            // still destroyed before the map is emptied.
            for(CommandExecutor executor : executorMap.values()) {
                try {
                    executor.destroy();
                } catch (Exception e) {}
            }
            executorMap.clear();
        }
    }
}
