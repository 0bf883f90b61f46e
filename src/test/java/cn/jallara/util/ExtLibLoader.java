package cn.jallara.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Stand-in for the Java 8 runtime ClassUtil.addExtLibPath was written for, whose system class loader
 * is a URLClassLoader. Started with -Djava.system.class.loader=cn.jallara.util.ExtLibLoader and
 * --add-opens java.base/java.net=ALL-UNNAMED; main(dir, className) adds the jars under dir and loads
 * the class through the system class loader.
 */
public class ExtLibLoader extends URLClassLoader {
	public ExtLibLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}

	public static void main(String[] args) throws Exception {
		ClassLoader system = ClassLoader.getSystemClassLoader();
		try {
			Class.forName(args[1], true, system);
			System.out.println("before=found");
		} catch (ClassNotFoundException e) {
			System.out.println("before=missing");
		}
		ClassUtil.addExtLibPath(new File(args[0]));
		System.out.println("after=" + Class.forName(args[1], true, system).newInstance());
	}
}
