/*
 * Unchecked exception that CacheManager raises for a null name, a name already taken or an unknown
 * cache type.
 */
package cn.jallara.cache;

public class CacheException extends RuntimeException {

    private static final long serialVersionUID = 748155849430079711L;

    public CacheException() {

    }

    public CacheException(String s) {
        super(s);
    }
}
