/*
 * Turns file events from a commons-io FileAlterationObserver into plugin work on a PluginObserver:
 * a created file is loaded, a changed file is reloaded, and a deleted file is only logged.
 * Exceptions from loading are caught and logged by message, so one bad file does not end the
 * monitor's polling. Directory events go to the base adaptor, whose handlers do nothing. Built
 * with the no-argument constructor, the observer is null, so create and change events end in the
 * failure warning.
 */
package com.lc.ibps.cloud.monitor.plugin;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 插件文件变化监听器适配器
 *
 */
public class PluginFileAlterationListenerAdaptor extends FileAlterationListenerAdaptor {
	private final static Logger logger = LoggerFactory.getLogger(PluginFileAlterationListenerAdaptor.class);

	private PluginObserver pluginObserver;

	public PluginFileAlterationListenerAdaptor() {
		super();
	}

	public PluginFileAlterationListenerAdaptor(PluginObserver pluginObserver) {
		this.pluginObserver = pluginObserver;
	}

	/**
	 *
	 * @see
	 * org.apache.commons.io.monitor.FileAlterationListenerAdaptor#onFileCreate(java.io.File)
	 */
	@Override
	public void onFileCreate(File file) {
		logger.warn("Loading the ibps plugin of {}", file.getAbsolutePath());
		try{
			// Any file in the watched tree fires this, not only jars; the file becomes a
			// one-element batch for the observer.
			pluginObserver.loadPlugin(file);
		}catch (Exception e) {
			logger.warn("Loading the ibps plugin of {} failed! cause is {}", file.getAbsolutePath(), e.getMessage());
		}
	}

	/**
	 *
	 * @see
	 * org.apache.commons.io.monitor.FileAlterationListenerAdaptor#onFileDelete(java.io.File)
	 */
	@Override
	public void onFileDelete(File file) {
		// Nothing registered from the jar is removed; the event is only logged.
		logger.warn("Removing the ibps plugin of {}", file.getAbsolutePath());
	}

	/**
	 *
	 * @see
	 * org.apache.commons.io.monitor.FileAlterationListenerAdaptor#onFileChange(java.io.File)
	 */
	@Override
	public void onFileChange(File file) {
		logger.warn("Reloading the ibps plugin of {}", file.getAbsolutePath());
		try{
			// A reload is a full load of the changed jar through the same path as a new one.
			pluginObserver.reloadPlugin(file);
		}catch (Exception e) {
			logger.warn("Reloading the ibps plugin of {} failed! cause is {}", file.getAbsolutePath(), e.getMessage());
		}
	}

	/**
	 *
	 * @see
	 * org.apache.commons.io.monitor.FileAlterationListenerAdaptor#onDirectoryCreate(java.io.File)
	 */
	@Override
	public void onDirectoryCreate(File directory) {
		super.onDirectoryCreate(directory);
	}

	/**
	 *
	 * @see
	 * org.apache.commons.io.monitor.FileAlterationListenerAdaptor#onDirectoryDelete(java.io.File)
	 */
	@Override
	public void onDirectoryDelete(File directory) {
		super.onDirectoryDelete(directory);
	}

	/**
	 *
	 * @see
	 * org.apache.commons.io.monitor.FileAlterationListenerAdaptor#onDirectoryChange(java.io.File)
	 */
	@Override
	public void onDirectoryChange(File directory) {
		super.onDirectoryChange(directory);
	}

}
