/*
 * Reflection and class-loading helpers: compiling Java sources from disk or from a string in
 * memory, adding jar files to the system class loader, building class loaders, listing the classes
 * of a package from directories and jars, creating instances, and reading a class file's version.
 * The getter, setter and property-type maps that BeanUtil relies on are built here with java.beans
 * introspection and kept in per-class caches until a remove call evicts them. In-memory
 * compilation runs through three nested types: the source object feeds the compiler, the file
 * manager captures each emitted class in a byte buffer, and its loader defines classes from those
 * buffers.
 */
package cn.jallara.util;

import cn.jallara.file.FileUtil;
import cn.jallara.io.IOUtil;
import cn.jallara.log.Logger;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.security.SecureClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public abstract class ClassUtil {	
	private static Logger log = Logger.getLogger(ClassUtil.class);
	
	/*
	 * 编译类
	 * src: 源文件路径  类文件命名方式  com/abc/ClassUtil.java
	 * bin: 编译文件输出路径
	 */
	public static boolean compile(File src, File bin) {
		return compile(null, src, bin);
	}
	/**
	 * Every file under src that FileUtil.getAllFiles returns is handed to the compiler, and class
	 * files go under bin. The compiler's extra output goes to out, or to System.err when it is
	 * null. The method returns true only on success, and the finally block closes the file manager
	 * either way.
	 */
	public static boolean compile(Writer out, File src, File bin) {
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		//1.使用（标准配置方式）
		StandardJavaFileManager fileMgr = compiler.getStandardFileManager(null, null, null);
		//2.目标文件路径  输出编译文件的路径
		JavaCompiler.CompilationTask task = compiler.getTask(
				out, 
				null, 
				null, 
				Arrays.asList("-d", bin.getPath()), 
				null, 
				fileMgr.getJavaFileObjects(FileUtil.getAllFiles(src).toArray(new File[] {})));
		//task.call执行编译
		try {
			return task.call();
		} finally {
			IOUtil.close(fileMgr);
		}
	}
	
	/*
	 * 根据源代码字符串编译类  className如 com.abc.ClassUtil
	 */
	public static Class<?> compile(String className, CharSequence javaCode) throws Exception {
		// className must be the binary name of the public class in javaCode, because it becomes
		// the source file name that the compiler checks. Compiler errors go to System.err and make
		// the method return null. On success the class is defined from bytes held in memory, with
		// nothing written to disk.
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        JavaFileManager fileManager = new ClassFileManager(compiler.getStandardFileManager(null, null, null));
        JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, null, null, null, Arrays.asList(new CharSequenceJavaFileObject(className, javaCode)));
        boolean result = task.call();
        // The classes are kept in memory, so the loader below still finds them after close.
        fileManager.close();
        if (!result) {
            return null;
        }
        // getClassLoader builds a new loader on each call, so compiling the same name twice gives
        // two distinct Class objects. The loader asks its parent first, so a same-named class
        // already on the class path is returned instead.
        return fileManager.getClassLoader(null).loadClass(className);
	}
	
	/*
	 * 代码实现jar包类库动态加载
	 */
	public static void addExtLibPath(File path) {
		// A null or missing path is ignored. Every .jar file under path, at any depth and in any
		// letter case, is appended to the system class loader through its protected addURL method,
		// which is reached by reflection.
		if (path == null || !path.exists()) {
			return;
		}
		// The cast requires the system class loader to be a URLClassLoader; where it is not, this
		// throws ClassCastException.
		URLClassLoader loader = (URLClassLoader)ClassLoader.getSystemClassLoader();
		//采用反射方式获取URLClassLoader的addURL方法
		Method method = null;
		try {
		     method = URLClassLoader.class.getDeclaredMethod("addURL",URL.class);
		     //setAccessible 可取消访问检查，以便在反射对象上使用
		     method.setAccessible(true);
		} catch (Exception e) {
			log.error("init add url method failed",e);
			throw new RuntimeException("init add url method failed,exception:"+e.getMessage());
		}
		List<File> files = FileUtil.getAllFiles(path);
		for (File file : files) {
			String fileName = file.getName().toLowerCase();
			if (fileName.endsWith(".jar")) {
				try {
					method.invoke(loader, file.toURI().toURL());
				} catch (Exception e) {
					throw new RuntimeException("add jar file to class path failed,exception:"+e.getMessage());
				}
			}
		}
	}
	
	/*
	 * 获取新类加载器
	 * 指定目录下的所有类
	 */
	public static ClassLoader newClassLoader(String classPath) throws Exception {
		// Only the direct children of classPath become URLs. Subdirectories act as class-file
		// roots and plain files as jar archives, with no deeper recursion, so classes placed
		// directly in classPath itself are not found.
		if (classPath == null) {
			throw new NullPointerException();
		}
		File file = new File(classPath);
		if (!file.exists()) {
			throw new FileNotFoundException(classPath);
		}
		if (!file.isDirectory()) {
			throw new IllegalArgumentException("[" + classPath + "]不是一个文件夹");
		}
		File[] subFiles = file.listFiles();
		URL[] urls = new URL[subFiles.length];
		for (int i=0; i<urls.length; i++) {
			urls[i] = subFiles[i].toURI().toURL();
		}
		return new URLClassLoader(urls);
	}

	/*
	 * 根据类名加载类
	 * 加载额外的build路径下类
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> loadClass(File binPath, String className) {
		// Each call creates a new URLClassLoader rooted at binPath, so repeated calls load
		// separate copies of the class. Any failure is logged and returns null, and since the cast
		// is unchecked a wrong T shows up only where the result is used.
		Class<T> clazz = null;
		try {
			URLClassLoader loader = new URLClassLoader(new URL[] {binPath.toURI().toURL()});
			clazz = (Class<T>)loader.loadClass(className);
		} catch (Exception e) {
			log.error("cat not load class[" + className + "] from path: " + binPath.getAbsolutePath(), e);
		}
		return clazz;
	}
	
	/*
	 * 加载类   用法: Class<AbcClass> abcClass = ClassUtil.loadClass("com.abc.AbcClass");
	 * 直接加载build path路径下的类
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> loadClass(String className) {
		Class<T> clazz = null;
		try {
			clazz = (Class<T>)ClassUtil.class.getClassLoader().loadClass(className);
		} catch (Exception e) {
			log.error("cat not load class[" + className + "]", e);
		}
		return clazz;
	}
	
	/*
	 * 包名获取类名
	 * 获取所有类(不包括内部类)
	 */
	public static List<Class<?>> loadClassList(String packageName) throws IOException {
		return loadClassList(null, packageName, false);
	}
	
	/*
	 * 类加载器获取类名
	 * 不包括内部类
	 */
	public static List<Class<?>> loadClassList(ClassLoader loader, String packageName) throws IOException { 
		return loadClassList(loader, packageName, false);
	}
	
	/*
	 * 包名加载类
	 * boolean includeInnerClass: 是否包括内部类
	 */
	public static List<Class<?>> loadClassList(String packageName, boolean includeInnerClass) throws IOException { 
		return loadClassList(null, packageName, includeInnerClass);
	}
	
	/*loader: 类加载器
	 * packageName: 包名 包含子路径 如com.abc
	 * includeInnerClass: 是否包含内部类
	 */
	public static List<Class<?>> loadClassList(ClassLoader loader, String packageName, boolean includeInnerClass) throws IOException {
		// Separators are normalised, so com/abc, com\abc and .com.abc. all become com.abc; a run
		// of mixed separators collapses into one dot.
		packageName = packageName.replaceAll("[\\./\\\\]+", ".");
		if (packageName.startsWith(".")) {
			packageName = packageName.substring(1);
		}
		if (packageName.endsWith(".")) {
			packageName = packageName.substring(0, packageName.length() - 1);
		}
		
		//定义包名    com.abc
		String resource = packageName.replaceAll("[\\.]", "/");//转换成路径  com/abc
		String prefix = packageName;
		if (loader == null) {
			loader = ClassLoader.getSystemClassLoader();
		}
		// getResources returns the package from every class-path root that holds it, so a package
		// split across directories and jars is merged, and the set drops duplicate names. URLs
		// with protocols other than file and jar are skipped.
		Enumeration<URL> urls = loader.getResources(resource);
		Set<String> classNames = new HashSet<>();
		while(urls.hasMoreElements()){
			URL url = urls.nextElement();
			String protocol = url.getProtocol();
			if ("file".equalsIgnoreCase(protocol)) {
				// Percent-decoding turns %20 back into a space so the path names a real directory.
				String filePath = URLDecoder.decode(url.getFile(), "UTF-8");
				classNames.addAll(loadSubClassNames(prefix, new File(filePath)));
			} else if ("jar".equalsIgnoreCase(protocol)) {
				JarFile jar = null;
				try{
					 jar = ((JarURLConnection)url.openConnection()).getJarFile();
				     classNames.addAll(loadSubClassNames(prefix, jar));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}

		//默认不包括内部类
		if (includeInnerClass == false) {
			Iterator<String> itr = classNames.iterator();
			while (itr.hasNext()) {
				String className = itr.next();
				// Nested and anonymous classes have a $ in their binary name, such as Outer$Inner
				// or Outer$1.
				if (className.indexOf("$") > 0) {
					itr.remove();
				}
			}
		}
		
		//拿到包名下所有类
		List<Class<?>> classList = new ArrayList<>();
		// Classes that fail to load, for example because a dependency is missing, are dropped
		// silently, so the list can be shorter than the set of names.
		for(String className : classNames){
			try{
				Class<?> clazz = loader.loadClass(className);//获取类
				classList.add(clazz);
			} catch (Throwable e) {}
		}
		return classList;
	 }
	
	/**
	 * Walks the directory recursively and includes subpackages. The prefix gains a trailing dot,
	 * so prefix com.abc with directory dao recurses with com.abc.dao, and Foo.class there becomes
	 * com.abc.dao.Foo once the six-character .class suffix is cut.
	 */
	private static List<String> loadSubClassNames(String prefix, File file) {
		if (prefix == null || prefix.trim().length() == 0) {
			prefix = "";
		} else {
			prefix = prefix + ".";
		}
		File[] subFiles = file.listFiles();
		List<String> classNameList = new ArrayList<>();
		for (File subFile : subFiles) {
			String fileName = subFile.getName();
			if (subFile.isFile()) {
				if (fileName.toLowerCase().endsWith(".class")) {
					String className = prefix + fileName.substring(0, fileName.length() - 6);
					classNameList.add(className);
				}
			} else if (subFile.isDirectory()) {
				List<String> subClassNameList = loadSubClassNames(prefix + fileName, subFile);
				classNameList.addAll(subClassNameList);
			}
		}
		return classNameList;
	}
	// com/abc/Test ——>  com.abc.Test
	private static List<String> loadSubClassNames(String prefix, JarFile file) {
		// The whole jar is scanned, and a name is kept only if it starts with the prefix plus a
		// dot. The dot keeps package com.abcd out when listing com.abc, while subpackages stay in.
		// An empty prefix keeps every class in the jar.
		if (prefix == null || prefix.trim().length() == 0) {
			prefix = "";
		} else {
			prefix = prefix + ".";
		}
		Enumeration<JarEntry> e = file.entries();
		List<String> classNameList = new ArrayList<>();
		while (e.hasMoreElements()) {
			JarEntry entry = e.nextElement();
			String name = entry.getName();
			if (!name.toLowerCase().endsWith(".class")) {
				continue;
			}
			name = name.substring(0, name.length() - 6);
			name = name.replaceAll("/", ".");
			if (name.startsWith(prefix)) {
				classNameList.add(name);
			}
		}
		return classNameList;
	}
	
	/*
	 * 创建实例（带参数）
	 */
	public static <T> T newInstance(Class<T> clazz, Class<?>[] types,Object[] args) {
		// types must match the declared parameter types exactly, not supertypes. Any failure,
		// including an exception thrown by the constructor, is logged and returns null.
		T instance = null;
		try {
			//getConstructor 只能访问public 修饰符的构造方法
			Constructor<T> cst = clazz.getConstructor(types); 
			instance = cst.newInstance(args);
		} catch (Exception e) {
			log.error("cat not new instance", e);
		}
		return instance;
	}
	/*
	 * 创建实例（无参数）
	 */
	public static <T> T newInstance(Class<T> clazz) {
		// Needs an accessible no-argument constructor; failures are logged and return null instead
		// of propagating.
		T instance = null;
		try {
			instance = clazz.newInstance();
		} catch (Exception e) {
			log.error("cat not new instance", e);
		}
		return instance;
	}

	private static Map<Class<?>, Map<String, Method>> writeMethodMapCache = new ConcurrentHashMap<>();
	/*
	 * 获取类自身声明的setter方法，以大写属性名为键
	 */
	public static <T> Map<String, Method> getWriteMethodMap(Class<T> clazz) throws IntrospectionException {
		// On a miss, the map is built under the lock and keyed by upper-cased property name, so
		// setUserName is stored under USERNAME. Only setters declared by clazz itself are kept.
		// The lock does not check the cache again, so threads that miss together each rebuild it
		// and the last put stores an equal map. The cached map itself is returned, so a change one
		// caller makes is seen by all.
		Map<String, Method> map = writeMethodMapCache.get(clazz);
		if (map != null) {
			return map;
		}
		synchronized(writeMethodMapCache) {
			//Introspector 用于通过类、父类、接口的方法来分析目标类的事件、属性及方法
			BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
			PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
			map = new HashMap<>();
			for (PropertyDescriptor prop : props) {
				Method method = prop.getWriteMethod();
				if (method != null && clazz.equals(method.getDeclaringClass())) {
					map.put(prop.getName().toUpperCase(), method);
				}
			}
			writeMethodMapCache.put(clazz, map);
		}
		return map;
	}
	
	/**
	 * Returns the evicted map, or null if none was cached, and the next get rebuilds it.
	 */
	public static <T> Map<String, Method> removeWriteMethodMap(Class<T> clazz) {
		Map<String, Method> map;
		synchronized(writeMethodMapCache) {
			map = writeMethodMapCache.remove(clazz);
		}
		return map;
	}
	
	private static Map<Class<?>, Map<String, Method>> readMethodMapCache = new ConcurrentHashMap<>();
	public static <T> Map<String, Method> getReadMethodMap(Class<T> clazz) throws IntrospectionException {
		// Follows the same rules as the setter map. getClass is declared by Object, so it is
		// absent for every other class.
		Map<String, Method> map = readMethodMapCache.get(clazz);
		if (map != null) {
			return map;
		}
		synchronized(readMethodMapCache) {
			BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
			PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
			map = new HashMap<>();
			for (PropertyDescriptor prop : props) {
				Method method = prop.getReadMethod();
				if (method != null && clazz.equals(method.getDeclaringClass())) {
					map.put(prop.getName().toUpperCase(), method);
				}
			}
			readMethodMapCache.put(clazz, map);
		}
		return map;
	}
	
	public static <T> Map<String, Method> removeReadMethodMap(Class<T> clazz) {
		Map<String, Method> map;
		synchronized(readMethodMapCache) {
			map = readMethodMapCache.remove(clazz);
		}
		return map;
	}
	
	private static Map<Class<?>, Map<String, Class<?>>> fieldTypeMapCache = new ConcurrentHashMap<>();
	
	public static <T> Map<String, Class<?>> getFieldTypeMap(Class<T> clazz) throws IntrospectionException {
		// This map has no declaring-class filter: it holds every property the Introspector
		// reports, including inherited ones and CLASS from getClass.
		Map<String, Class<?>> map = fieldTypeMapCache.get(clazz);
		if (map != null) {
			return map;
		}
		synchronized(fieldTypeMapCache) {
			BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
			PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
			map = new HashMap<>();
			for (PropertyDescriptor prop : props) {
				map.put(prop.getName().toUpperCase(), prop.getPropertyType());
			}
			fieldTypeMapCache.put(clazz, map);
		}
		return map;
	}
	
	public static <T> Map<String, Class<?>> removeFieldTypeMap(Class<T> clazz) {
		Map<String, Class<?>> map;
		synchronized(fieldTypeMapCache) {
			map = fieldTypeMapCache.remove(clazz);
		}
		return map;
	}

	/**
	 * Returns major.minor from the header. Bytes 4 and 5 hold the minor version and bytes 6 and 7
	 * the major version, both big-endian, so bytes 00 00 00 34 give 52.0. Reading fewer than 8
	 * bytes, or a first four bytes that are not the class-file magic number, throws
	 * IllegalArgumentException.
	 */
	public static String getClassVersion(File classFile) throws Exception {
		byte[] bytes = new byte[8];
		int length = -1;
		InputStream input = null;
		try {
			input = new FileInputStream(classFile);
			length = input.read(bytes);
		} finally {
			IOUtil.close(input);
		}
		if (length != bytes.length || !(bytes[0] == (byte)0xCA && bytes[1] == (byte)0xFE 
				&& bytes[2] == (byte)0xBA && bytes[3] == (byte)0xBE)) {
			throw new IllegalArgumentException("Class文件无效");
		}
		// Masking with 0xFF makes each signed byte 0 to 255 before shifting, so 0x80 counts as 128
		// rather than -128.
		return (((bytes[6] & 0xFF) << 8) + (bytes[7] & 0xFF)) + "." + (((bytes[4] & 0xFF) << 8) + (bytes[5] & 0xFF));
	}
	
	/**
	 * Serves source text to the compiler from memory. For com.abc.Foo the URI path ends in
	 * com/abc/Foo.java, which is the file name the compiler matches against the public class.
	 */
	private static class CharSequenceJavaFileObject extends SimpleJavaFileObject {
		private CharSequence code;

		protected CharSequenceJavaFileObject(String className, CharSequence code) {
			super(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
			this.code = code;
		}

		@Override
		public CharSequence getCharContent(boolean ignoreEncodingErrors) {
			return code;
		}
	}

	private static class JavaClassObject extends SimpleJavaFileObject {
		protected final ByteArrayOutputStream bos = new ByteArrayOutputStream();

		public JavaClassObject(String name, Kind kind) {
			super(URI.create("string:///" + name.replace('.', '/') + kind.extension), kind);
		}

		public byte[] getBytes() {
			return bos.toByteArray();
		}

		@Override
		public OutputStream openOutputStream() throws IOException {
			return bos;
		}
	}

	/**
	 * Forwards all calls to the standard manager except class output. That output is kept in map
	 * by binary name, nested classes included, so the loader can define every class without
	 * touching disk.
	 */
	private static class ClassFileManager extends ForwardingJavaFileManager< StandardJavaFileManager> {

		private Map<String, JavaClassObject> map = new HashMap<>();

		public ClassFileManager(StandardJavaFileManager standardManager) {
			super(standardManager);
		}

		@Override
		public ClassLoader getClassLoader(Location location) {
			// location is ignored. findClass runs only after the parent, the system class loader,
			// fails to find the name.
			return new SecureClassLoader() {
				@Override
				protected Class<?> findClass(String name) throws ClassNotFoundException {
					JavaClassObject classObject = map.get(name);
					if (classObject == null) {
						throw new ClassNotFoundException(name);
					}
					byte[] b = classObject.getBytes();
					return super.defineClass(name, b, 0, b.length);
				}
			};
		}

		@Override
		public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) throws IOException {
			map.put(className, new JavaClassObject(className, kind));
			return map.get(className);
		}
	}
}
