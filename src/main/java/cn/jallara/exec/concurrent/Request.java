/*
 * Base class for submitted work: each instance gets a sequential id at construction and a
 * parameter map, and subclasses supply the key that decides which requests must run one after
 * another.
 */
package cn.jallara.exec.concurrent;

import java.util.HashMap;
import java.util.Map;

public abstract class Request
{
    private static long requestCount = 0;

    /**
     * Synchronized so concurrent constructors get distinct ids, starting at 1.
     */
    private static synchronized long generateRequestId()
    {
        return ++requestCount;
    }

    private long requestId;

    private Map<String, Object> paramsMap;

    public Request()
    {
        requestId = generateRequestId();
        paramsMap = new HashMap<String, Object>();
    }

    public long getRequestId()
    {
        return requestId;
    }

    /**
     * Keys are looked up in a Hashtable, so equal keys need consistent equals and hashCode;
     * requests with equal keys share one worker at a time.
     */
    protected abstract Object getRequestKey();

    public Object putParameter(String key, Object obj)
    {
        return paramsMap.put(key, obj);
    }

    public Object getParameter(String key)
    {
        return paramsMap.get(key);
    }

    public Object removeParameter(String key)
    {
        return paramsMap.remove(key);
    }
}
