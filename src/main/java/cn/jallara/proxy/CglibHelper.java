/*
 * Builds CGLIB proxies: an Enhancer gets an optional superclass, any non-empty interface set and
 * one MethodInterceptor as its callback, then yields either the generated class or a new instance.
 * Every newProxyInstance overload funnels into the five-argument one, passing null for whatever it
 * lacks.
 */
package cn.jallara.proxy;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;

public class CglibHelper {

	public static Class<?> generateProxyClass(Class<?> superClass,
			Class<?>[] interfaces, MethodInterceptor interceptor) {
		Enhancer enhancer = new Enhancer();
		if (superClass != null)
			enhancer.setSuperclass(superClass);
		if (interfaces != null && interfaces.length > 0)
			enhancer.setInterfaces(interfaces);
		enhancer.setCallback(interceptor);
		return enhancer.createClass();
	}

	public static Object newProxyInstance(Class<?> superClass,
			Class<?>[] interfaces, MethodInterceptor interceptor,
			Class<?>[] argTypes, Object[] args) {
		Enhancer enhancer = new Enhancer();
		if (superClass != null)
			enhancer.setSuperclass(superClass);
		if (interfaces != null && interfaces.length > 0)
			enhancer.setInterfaces(interfaces);
		enhancer.setCallback(interceptor);
		// Both arrays must be non-null to pick the matching superclass constructor. If either is
		// null, the no-argument constructor is used; e.g. argTypes {String.class} with null args
		// still calls create().
		if (argTypes != null && args != null)
			return enhancer.create(argTypes, args);
		else
			return enhancer.create();
	}

	@SuppressWarnings("unchecked")
	public static <T> T newProxyInstance(Class<T> superClass,
			MethodInterceptor interceptor, Class<?>[] argTypes, Object[] args) {
		return (T) newProxyInstance(superClass, null, interceptor, argTypes,
				args);
	}

	@SuppressWarnings("unchecked")
	public static <T> T newProxyInstance(Class<T> superClass,
			MethodInterceptor interceptor) {
		// Passes null interfaces, so the proxy only subclasses superClass, which is what makes the
		// cast to T hold.
		return (T) newProxyInstance(superClass, null, interceptor);
	}

	public static Object newProxyInstance(Class<?> superClass,
			Class<?>[] interfaces, MethodInterceptor interceptor) {
		return newProxyInstance(superClass, interfaces, interceptor, null, null);
	}

	public static Object newProxyInstance(Class<?>[] interfaces,
			MethodInterceptor interceptor) {
		return newProxyInstance(null, interfaces, interceptor);
	}

}
