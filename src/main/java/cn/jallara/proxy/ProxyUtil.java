/*
 * Creates JDK dynamic proxies for interfaces through java.lang.reflect.Proxy, either as classes or
 * as instances that dispatch to an InvocationHandler. Classes from getProxyClass can later be
 * instantiated with proxyClassInstance, which calls their public constructor that takes a handler.
 */
package cn.jallara.proxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class ProxyUtil {

	private static final Class<?>[] constructorParams = { InvocationHandler.class };

	@SuppressWarnings("unchecked")
	public static <T> Class<T> getProxyClass(Class<T> intf) {
		return (Class<T>) Proxy.getProxyClass(intf.getClassLoader(), intf);
	}

	@SuppressWarnings("unchecked")
	public static <T> Class<T> getProxyClass(Class<T>[] intfs) {
		// An empty array gets a null loader, which Proxy treats as the bootstrap loader.
		ClassLoader loader = intfs.length > 0 ? intfs[0].getClassLoader() : null;
		return (Class<T>) Proxy.getProxyClass(loader, intfs);
	}

	@SuppressWarnings("unchecked")
	public static <T> T newProxyInstance(Class<T> intf, InvocationHandler handler)
			throws Throwable {
		// The handler's class loader defines the proxy, so intf must be visible from that loader.
		return (T) Proxy.newProxyInstance(handler.getClass()
				.getClassLoader(), new Class[] { intf }, handler);
	}

	public static <T> T newProxyInstance(Class<T>[] intfs, InvocationHandler handler)
			throws Throwable {
		@SuppressWarnings("unchecked")
		T proxy = (T) Proxy.newProxyInstance(
				handler.getClass().getClassLoader(), intfs, handler);
		return proxy;
	}

	public static <T> T proxyClassInstance(Class<T> proxyClass,
			InvocationHandler handler) throws Throwable {
		if (proxyClass == null)
			return null;
		if (!Proxy.isProxyClass(proxyClass))
			throw new IllegalArgumentException(proxyClass.getSimpleName()
					+ " is not a proxy class");
		Constructor<T> cons = proxyClass.getConstructor(constructorParams);
		return cons.newInstance(handler);
	}
}
