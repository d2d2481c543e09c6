/*
 * At construction, finds every .jar under the relative directory plugins, makes its classes
 * reachable and registers beans from it through EnvUtil, then starts a PluginMonitor on that
 * directory so later created or changed jars go through the same load. For each jar the code adds
 * it to the system class loader, reads plugin.json for the "classes" and "packages" arrays, and
 * derives package names from its class entries. Component scanning then uses the declared packages
 * if any jar in the batch declared some, otherwise the derived ones, and afterwards each listed
 * class is loaded and registered one by one. The bean depends on envUtil because every
 * registration goes through EnvUtil's static methods.
 */
package com.lc.ibps.cloud.monitor.plugin;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * 插件监听器，主要用于加载 Bean
 *
 */
@Component
@DependsOn(value = "envUtil")
public class PluginObserver {
	private final static Logger logger = LoggerFactory.getLogger(PluginObserver.class);
	private final static String PLUGIN_DIR = "plugins";
	private final static String PLUGIN_JSON = "plugin.json";
	
	private final static String PLUGIN_NAME = "name";
	private final static String PLUGIN_CLASSES = "classes";
	private final static String PLUGIN_PACKAGES = "packages";
	
	/**
	 * Guards init so the directory scan and the monitor start happen once per instance, even if
	 * init is called again after the constructor.
	 */
	private AtomicBoolean initialized = new AtomicBoolean(false);

	public PluginObserver() {
		init();
	}
	
	protected void init() {
		if(!initialized.compareAndSet(false, true)){
			return;
		}
		logger.debug("Starting to load the ibps plugin.");
		
		// The initial jars are loaded synchronously here before the monitor starts, and the
		// directory is returned even when it holds no jars so it can still be watched.
		PluginMonitor.start(this, loadPlugin());
		
		logger.debug("Finishing of load the ibps plugin.");
	}

	/**
	 * 加载插件
	 *
	 * @return
	 */
	private File loadPlugin() {
		File pluginDirFile = FileUtil.newFile(PLUGIN_DIR);
		FileFilter fileFilter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(".jar");
			}
		};
		// Walks subdirectories too, so a jar in plugins/a/b is loaded like one at the top.
		List<File> pluginJars = FileUtil.loopFiles(pluginDirFile, fileFilter);
		
		loadPlugin(pluginJars);
		return pluginDirFile;
	}

	/**
	 * 加载插件
	 * 
	 * @param pluginJars
	 */
	protected void loadPlugin(File... pluginJars) {
		loadPlugin(Arrays.asList(pluginJars));
	}

	/**
	 * 加载插件
	 * 
	 * @param pluginJars
	 */
	protected void loadPlugin(List<File> pluginJars) {
		// An empty batch stops here, before any class loader is created.
		if(BeanUtils.isEmpty(pluginJars)) {
			return;
		}
		
		// Filled by index in the loop below, so slot i always belongs to the i-th jar of the list.
		URL[] urls = new URL[pluginJars.size()];
		
		// Entries come straight from the "classes" arrays and may be plain class-name strings or
		// objects with className and an optional beanId.
		List<Object> classNames = new ArrayList<Object>();
		List<Class<?>> classes = new ArrayList<Class<?>>();
		
		Set<String> packages = new HashSet<String>();
		Set<String> packagesFromJars = new HashSet<String>();
		
		// 此处转换classNames及packages
		transferUrlsAndClassNames(pluginJars, urls, classNames, packages, packagesFromJars);
		
		URLClassLoader classLoader = null;
		try {
			// The class loader is closed in finally right after registration; classes are resolved
			// through it, so its parent, the system loader when addUrl extended it, is asked first.
			classLoader = new URLClassLoader(urls, Thread.currentThread().getContextClassLoader());
			
			// Scanning runs before the explicit registrations; any exception here or below is
			// logged and skips the rest of this batch.
			scanBeans(packages, packagesFromJars);
			
			 registerClasses(classNames, classLoader, classes);
			
			loggerClasses(classes);
		} catch (Exception e) {
			logger.error("{}", e.getMessage(), e);
		} finally {
			if(null != classLoader) {
				try {
					// A failure to close is ignored, as the registrations have already been made.
					classLoader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 扫描加载Bean
	 * 
	 * @param packages
	 * @param packagesFromJars
	 */
	private void scanBeans(Set<String> packages, Set<String> packagesFromJars) {
		Set<String> realPackages = new HashSet<String>();
		// Declared packages win for the whole batch: if jar A declares ["com.acme"] and jar B
		// declares none, only com.acme is scanned and B's derived packages are dropped.
		if(BeanUtils.isNotEmpty(packages)) {
			realPackages.addAll(packages);
		}else {
			packagesFromJars = matchPackages(packagesFromJars);
			
			realPackages.addAll(packagesFromJars);
		}
		
		EnvUtil.scanBeans(realPackages.toArray(new String[0]));
	}

	/**
	 * 匹配包
	 * 
	 * @param packagesFromJars
	 */
	private Set<String> matchPackages(Set<String> packagesFromJars) {
		// Returns a copy of the derived packages unchanged; no filtering is done.
		Set<String> resultSet = new HashSet<String>();
		resultSet.addAll(packagesFromJars);
		return resultSet;
	}

	/**
	 * 以插件为单位，转换urls和classNames
	 * 
	 * @param pluginJars
	 * @param urls
	 * @param classNames
	 * @param packages
	 * @param packagesFromJars
	 */
	private void transferUrlsAndClassNames(List<File> pluginJars, URL[] urls, List<Object> classNames, Set<String> packages, Set<String> packagesFromJars) {
		// Each jar is opened three separate times: once for class names, once for declared
		// packages and once for its entry-derived packages.
		for(int i = 0; i < pluginJars.size(); i ++){
			File pluginJar = pluginJars.get(i);
			// Adds the jar to the system class loader first so scanning can find plugin classes.
			addUrl(pluginJar);
			
			transferClassNames(pluginJar, classNames);
			transferPackages(pluginJar, packages);
			
			transferUrls(urls, i, pluginJar);
			
			transferPackagesFromJars(pluginJar, packagesFromJars);
		}
	}

	private void addUrl(File pluginJar) {
		// 尝试通过操作系统加载器加载
		Method method = null;
		try {
			// URLClassLoader.addURL is protected, so it is reached by reflection and its
			// accessibility is restored in the finally block.
			method = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});
			boolean accessible = method.isAccessible();
			try{
				if(!accessible){
					method.setAccessible(true);
				}
				
				// Needs the system loader to be a URLClassLoader, which holds on Java 8; where it
				// is not, the cast fails and the jar is only logged, not added.
				URLClassLoader classLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
				URL url = pluginJar.toURI().toURL();
				
				// 调用addUrl方法加载jar文件
				method.invoke(classLoader, url);
			} catch (Exception e) {
				logger.warn("{}", e.getMessage());
			} finally {
				method.setAccessible(accessible);
			}
		} catch (NoSuchMethodException | SecurityException e) {
			logger.warn("{}", e.getMessage());
		}
	}

	private void transferUrls(URL[] urls, int i, File pluginJar) {
		try {
			// If conversion fails, the slot keeps its null and the jar's classes can only come
			// from the system loader.
			urls[i] = pluginJar.toURI().toURL();
		} catch (MalformedURLException e) {
			logger.warn("Plugin jar load failed! cause is {}", e.getMessage());
		}
	}

	/**
	 * 通过读取plugin.json文件转换classNames
	 * 
	 * @param pluginJar
	 * @param classNames
	 */
	private void transferClassNames(File pluginJar, List<Object> classNames) {
		String pluginJsonString = "";
		JarFile pluginJarFile = null;
		try {
			pluginJarFile = new JarFile(pluginJar);
			
			// The empty string is the starting value that the file's lines are appended to; a jar
			// without plugin.json yields it unchanged.
			pluginJsonString = readPluginJsonContent(pluginJsonString, pluginJarFile);

			if(StringUtil.isNotBlank(pluginJsonString)) {
				transferPlugin0(classNames, pluginJsonString, pluginJarFile);
			}else {
				logger.warn("The plugin data of {} is not found.", pluginJar.getPath());
			}
		} catch (IOException e) {
			logger.warn("The plugin data of {} is not a json object string.", pluginJar.getPath());
		} finally {
			IoUtil.close(pluginJarFile);
		}
	}

	/**
	 * 通过读取plugin.json文件转换packages
	 * 
	 * @param pluginJar
	 * @param packages
	 */
	private void transferPackages(File pluginJar, Set<String> packages) {
		String pluginJsonString = "";
		JarFile pluginJarFile = null;
		try {
			pluginJarFile = new JarFile(pluginJar);
			
			pluginJsonString = readPluginJsonContent(pluginJsonString, pluginJarFile);

			if(StringUtil.isNotBlank(pluginJsonString)) {
				transferPlugin0(packages, pluginJsonString, pluginJarFile);
			}
		} catch (IOException e) {
			logger.warn("The plugin data of {} is not a json object string.", pluginJar.getPath());
		} finally {
			IoUtil.close(pluginJarFile);
		}
	}
	
	/**
	 * 通过分析class文件转换packages
	 * 
	 * @param pluginJar
	 * @param packages
	 */
	private void transferPackagesFromJars(File pluginJar, Set<String> packages) {
		JarFile pluginJarFile = null;
		try {
			pluginJarFile = new JarFile(pluginJar);
			// The same jar may add packages that another jar already added; the set keeps one copy
			// of each.
			packages.addAll(readPluginPackages(pluginJarFile));
		} catch (IOException e) {
			logger.warn("The plugin data of {} is not a json object string.", pluginJar.getPath());
		} finally {
			IoUtil.close(pluginJarFile);
		}
	}

	/**
	 * 读取入口 jar 文件的 packages
	 * 
	 * @param pluginJarFile
	 * @return
	 * @throws IOException 
	 */
	private Set<String> readPluginPackages(JarFile pluginJarFile) throws IOException {
		Set<String> pluginPackages = new HashSet<String>();
		Enumeration<JarEntry> entries = pluginJarFile.entries();
		while(entries.hasMoreElements()){
			JarEntry jarEntry = entries.nextElement();
			String innerPath = jarEntry.getName();
			// Turns "com/acme/a/Foo.class" into "com.acme.a"; inner classes such as "Foo$1.class"
			// give the same package, and a class at the jar root gives the empty string.
			if(innerPath.endsWith(".class")) {
				String[] array = innerPath.split("/");
				String[] packageArray = new String[array.length - 1];
				System.arraycopy(array, 0, packageArray, 0, packageArray.length);
				pluginPackages.add(String.join(".", packageArray));
			}
		}
		return pluginPackages;
	}

	/**
	 * 转换插件信息
	 * 
	 * @param classNames
	 * @param pluginJsonString
	 * @param pluginJarFile
	 */
	private void transferPlugin0(List<Object> classNames, String pluginJsonString, JarFile pluginJarFile) {
		// Requires a JSON object with both "name" and "classes" keys and an array under "classes",
		// e.g. {"name":"demo","classes":["a.B",{"className":"a.C","beanId":"c"}]}; the name value
		// is only checked for presence.
		if(JacksonUtil.isNotJsonObject(pluginJsonString)) {
			logger.warn("The plugin data of {} is not a json object string.", pluginJarFile.getName());
			return;
		}
		Map<String, Object> pluginMap = JacksonUtil.toMap(pluginJsonString);
		if(!pluginMap.containsKey(PLUGIN_NAME) || !pluginMap.containsKey(PLUGIN_CLASSES)) {
			logger.warn("The plugin data of {} has not the attribue of 'name' or '{}'.", pluginJarFile.getName(), PLUGIN_CLASSES);
			return;
		}
		Object classes = pluginMap.get(PLUGIN_CLASSES);
		if(!(classes instanceof List<?>)) {
			logger.warn("The plugin data of {} has not the array attribue of '{}'.", pluginJarFile.getName(), PLUGIN_CLASSES);
			return;
		}
		List<Object> classesList = (List<Object>) classes;
		// Elements are appended unchecked; registerClasses later acts only on strings and maps and
		// passes over anything else.
		classNames.addAll(classesList);
	}

	/**
	 * 转换插件信息
	 * 
	 * @param packages
	 * @param pluginJsonString
	 * @param pluginJarFile
	 */
	private void transferPlugin0(Set<String> packages, String pluginJsonString, JarFile pluginJarFile) {
		if(JacksonUtil.isNotJsonObject(pluginJsonString)) {
			logger.warn("The plugin data of {} is not a json object string.", pluginJarFile.getName());
			return;
		}
		Map<String, Object> pluginMap = JacksonUtil.toMap(pluginJsonString);
		// Same checks as the class-name variant, but keyed on "packages", so a plugin.json can
		// declare classes without packages or the other way round.
		if(!pluginMap.containsKey(PLUGIN_NAME) || !pluginMap.containsKey(PLUGIN_PACKAGES)) {
			logger.warn("The plugin data of {} has not the attribue of 'name' or '{}'.", pluginJarFile.getName(), PLUGIN_PACKAGES);
			return;
		}
		Object packagesObject = pluginMap.get(PLUGIN_PACKAGES);
		if(!(packagesObject instanceof List<?>)) {
			logger.warn("The plugin data of {} has not the array attribue of '{}'.", pluginJarFile.getName(), PLUGIN_PACKAGES);
			return;
		}
		List<String> packageList = (List<String>) packagesObject;
		packages.addAll(packageList);
	}

	/**
	 * 读取plugin.json文件内容
	 * 
	 * @param pluginJsonString
	 * @param pluginJarFile
	 * @throws IOException 
	 */
	private String readPluginJsonContent(String pluginJsonString, JarFile pluginJarFile) throws IOException {
		Enumeration<JarEntry> entries = pluginJarFile.entries();
		while(entries.hasMoreElements()){
			JarEntry jarEntry = entries.nextElement();
			String innerPath = jarEntry.getName();
			// Only an entry named exactly plugin.json at the jar root matches; the first match is
			// read and the loop stops.
			if(!PLUGIN_JSON.equals(innerPath)){
				continue;
			}
			InputStream inputStream = pluginJarFile.getInputStream(jarEntry);
			// Reads with the platform default charset and joins lines with no separator, so line
			// breaks inside the JSON are dropped.
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
				pluginJsonString += line;
			}
			break;
		}
		return pluginJsonString;
	}

	/**
	 * 注册类至系统
	 * 
	 * @param classNames
	 * @param classLoader
	 * @param classes
	 */
	private void registerClasses(List<Object> classNames, URLClassLoader classLoader, List<Class<?>> classes) {
		if(BeanUtils.isEmpty(classNames)){
			return;
		}
		for(Object className : classNames){
			logger.debug("Starting ot load class[{}]", className);
			try {
				if(className instanceof String) {
					// A plain string registers the bean under a name chosen by EnvUtil; a map
					// entry supplies its own beanId, or takes that name when it has none.
					Class<?> clazz = Class.forName(className.toString(), true, classLoader);
					classes.add(clazz);
					EnvUtil.registerBean(clazz);
					
				} else if(className instanceof Map) {
					Map<String, Object> classMap = (Map<String, Object>) className;
					// A map without className throws a NullPointerException that is not caught in
					// this loop, so it ends registration for the rest of the batch in loadPlugin's
					// handler.
					Class<?> clazz = Class.forName(classMap.get("className").toString(), true, classLoader);
					classes.add(clazz);
					if(BeanUtils.isEmpty(classMap.get("beanId"))) {
						EnvUtil.registerBean(clazz);
					} else {
						EnvUtil.registerBean(classMap.get("beanId").toString(), clazz);
					}
				}
			} catch (ClassNotFoundException e) {
				// A missing class is logged and the loop moves on to the next entry.
				logger.warn("The class[{}] is not found!", className);
			}
		}
	}

	/**
	 * 输出类的Bean信息
	 * 
	 * @param classes
	 */
	private void loggerClasses(List<Class<?>> classes) {
		if(BeanUtils.isEmpty(classes)){
			return;
		}
		for(Class<?> clazz : classes){
			// Looks each registered class up again through EnvUtil, only to log the result.
			Object bean = EnvUtil.getBean(clazz);
			logger.debug("The class[{}] bean is {}", clazz.getName(), bean);
		}
	}

	/**
	 * 重新加载插件
	 */
	protected void reloadPlugin(File... plugins) {
		reloadPlugin(Arrays.asList(plugins));
	}

	/**
	 * 重新加载插件
	 */
	protected void reloadPlugin(List<File> plugins) {
		// A reload loads the given jars again as a new batch; nothing registered from earlier
		// loads is removed here.
		loadPlugin(plugins);
	}

}
