/*
 * Stand-in for the Java 8 application class loader, which was a URLClassLoader: PluginObserver adds
 * plugin jars to the system class loader through URLClassLoader.addURL. Not part of the module;
 * the JVM takes it with -Djava.system.class.loader=launcher.UrlSystemClassLoader (see pom.xml).
 */
package launcher;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class UrlSystemClassLoader extends URLClassLoader {

	public UrlSystemClassLoader(ClassLoader parent) {
		super(classPath(), parent);
	}

	private static URL[] classPath() {
		String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[entries.length];
		for(int i = 0; i < entries.length; i ++) {
			try {
				urls[i] = new File(entries[i]).toURI().toURL();
			} catch (MalformedURLException e) {
				throw new IllegalStateException(e);
			}
		}
		return urls;
	}

	/**
	 * Own URLs first, so the program's classes are defined here and see the jars added later; the
	 * parent only for what they lack.
	 */
	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> clazz = findLoadedClass(name);
			if(null == clazz) {
				try {
					clazz = findClass(name);
				} catch (ClassNotFoundException e) {
					return super.loadClass(name, resolve);
				}
			}
			if(resolve) {
				resolveClass(clazz);
			}
			return clazz;
		}
	}
}
