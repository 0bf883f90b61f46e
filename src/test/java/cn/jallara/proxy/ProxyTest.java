/*
 * Exercises ProxyUtil's JDK interface proxies and CglibHelper's subclass proxies. Each handler
 * records the method name and arguments in calls, so the tests check both return values and the
 * order of intercepted calls.
 */
package cn.jallara.proxy;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.junit.Test;

public class ProxyTest {
	public interface Greeter {
		String greet(String who);
	}

	public static class Counter {
		int n;
		public Counter() {}
		public Counter(int start) { n = start; }
		public int add(int d) { n += d; return n; }
	}

	private final List<String> calls = new ArrayList<String>();

	@Test
	public void jdkInterfaceProxy() throws Throwable {
		InvocationHandler h = new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				calls.add(m.getName() + Arrays.toString(args));
				// Returns "hi " plus the first argument, so greet("bob") gives "hi bob".
				return "hi " + args[0];
			}
		};
		assertEquals("hi bob", ProxyUtil.newProxyInstance(Greeter.class, h).greet("bob"));
		Greeter g = ProxyUtil.proxyClassInstance(ProxyUtil.getProxyClass(Greeter.class), h);
		assertEquals("hi amy", g.greet("amy"));
		assertEquals("[greet[bob], greet[amy]]", calls.toString());
		try {
			// String is not a proxy class, so creating an instance from it is refused.
			ProxyUtil.proxyClassInstance(String.class, h);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void cglibSubclassProxy() {
		MethodInterceptor mi = new MethodInterceptor() {
			public Object intercept(Object o, Method m, Object[] args, MethodProxy mp) throws Throwable {
				calls.add(m.getName() + Arrays.toString(args));
				// invokeSuper runs the real Counter.add, so n goes 0, 2, 5 across the two calls.
				return mp.invokeSuper(o, args);
			}
		};
		Counter c = CglibHelper.newProxyInstance(Counter.class, mi);
		assertEquals(2, c.add(2));
		assertEquals(5, c.add(3));
		// Uses the int constructor with 10, so add(5) returns 15.
		Counter d = CglibHelper.newProxyInstance(Counter.class, mi, new Class<?>[] { int.class }, new Object[] { 10 });
		assertEquals(15, d.add(5));
		assertEquals("[add[2], add[3], add[5]]", calls.toString());
		// The generated class directly extends Counter.
		assertSame(Counter.class, CglibHelper.generateProxyClass(Counter.class, null, mi).getSuperclass());

		Object g = CglibHelper.newProxyInstance(new Class<?>[] { Greeter.class }, new MethodInterceptor() {
			public Object intercept(Object o, Method m, Object[] args, MethodProxy mp) {
				// The proxy has only an interface and no superclass method to run, so the
				// interceptor returns its value directly.
				return "cg " + args[0];
			}
		});
		assertEquals("cg zed", ((Greeter) g).greet("zed"));
	}
}
