/*
 * Base servlet context listener that publishes itself as a static singleton and keeps the servlet
 * context from initialization until destruction. On shutdown it runs onShutdown, then each
 * registered hook, then clears the context and the singleton; the init parameter lookups fail once
 * the context is cleared.
 */
package cn.jallara.web;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public abstract class WebAppLoader implements ServletContextListener {

	/**
	 * Null before initialization and again after destruction.
	 */
	private static WebAppLoader instance;

	public static WebAppLoader getInstance() {
		return instance;
	}

	/**
	 * Duplicate adds keep one entry, and hooks run in hash order, not in the order they were
	 * added.
	 */
	private Set<Runnable> shutdownHookSet = new HashSet<Runnable>();
	private ServletContext servletContext;

	public void addShutdownHook(Runnable runnable) {
		synchronized (shutdownHookSet) {
			shutdownHookSet.add(runnable);
		}
	}

	public void removeShutdownHook(Runnable runnable) {
		synchronized (shutdownHookSet) {
			shutdownHookSet.remove(runnable);
		}
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public String getInitParameter(String name) {
		return servletContext.getInitParameter(name);
	}

	/**
	 * Returns deft only when the parameter is absent.
	 */
	public String getInitParameter(String name, String deft) {
		final String value = servletContext.getInitParameter(name);
		if (value == null) {
			return deft;
		}
		return value;
	}

	public Enumeration<String> getInitParameterNames() {
		return servletContext.getInitParameterNames();
	}

	public abstract void onStartup();

	public abstract void onShutdown();

	@Override
	public void contextInitialized(ServletContextEvent e) {
		// Both are set before onStartup so startup code can use getInstance and the parameter
		// lookups.
		instance = this;
		servletContext = e.getServletContext();
		this.onStartup();
	}

	@Override
	public void contextDestroyed(ServletContextEvent e) {
		try {
			this.onShutdown();
		} finally {
			// Runs in finally, so the hooks run and the state resets even when onShutdown throws.
			synchronized (shutdownHookSet) {
				for (Runnable hook : shutdownHookSet) {
					try {
						hook.run();
					} catch (Throwable ex) {
						// a failing hook must not keep the others from running
					}
				}
				shutdownHookSet.clear();
			}
			servletContext = null;
			instance = null;
		}
	}

}
