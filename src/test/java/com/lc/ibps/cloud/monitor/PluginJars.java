package com.lc.ibps.cloud.monitor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.springframework.util.FileSystemUtils;

/**
 * Builds plugin jars at test time under plugins/ of the tests' working directory, so that their
 * classes are on no class path but the one PluginObserver extends.
 */
public class PluginJars {
	public final static File PLUGIN_DIR = new File("plugins");

	public static void clear() {
		FileSystemUtils.deleteRecursively(PLUGIN_DIR);
		// Recreated empty so each test starts without jars from earlier ones.
		PLUGIN_DIR.mkdirs();
	}

	/**
	 * Compiles an empty public class for each name, a component where the name starts with '@',
	 * and jars the classes with the given plugin.json (none when null).
	 */
	public static File build(String jarPath, String pluginJson, String... classNames) throws IOException {
		Path work = Files.createTempDirectory("plugin");
		Path classes = Files.createDirectories(work.resolve("classes"));
		// The test class path lets the generated classes compile against Spring's @Component.
		List<String> args = new ArrayList<String>(List.of("-cp", System.getProperty("java.class.path"), "-d", classes.toString()));
		for(String name : classNames) {
			boolean component = name.startsWith("@");
			String className = component ? name.substring(1) : name;
			int dot = className.lastIndexOf('.');
			// Each name needs a package: without a dot, substring(0, -1) throws.
			Path source = work.resolve(className.substring(dot + 1) + ".java");
			Files.writeString(source, "package " + className.substring(0, dot) + "; "
					+ (component ? "@org.springframework.stereotype.Component " : "")
					+ "public class " + className.substring(dot + 1) + " {}");
			args.add(source.toString());
		}
		// Null streams send compiler messages to System.err; any non-zero result means an error.
		if(0 != ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0]))) {
			throw new IllegalStateException("Compiling the plugin classes failed.");
		}
		if(null != pluginJson) {
			Files.writeString(classes.resolve("plugin.json"), pluginJson);
		}
		File jar = new File(PLUGIN_DIR, jarPath);
		// Creates the subfolders for paths such as sub/start.jar.
		jar.getParentFile().mkdirs();
		// With -C the packages and plugin.json sit at the jar root.
		java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", jar.getPath(), "-C", classes.toString(), ".");
		return jar;
	}
}
