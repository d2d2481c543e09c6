/*
 * Watches the plugin directory for file changes and hands each event to a PluginObserver through
 * the listener adaptor; setup failures are logged rather than thrown, so the caller carries on.
 */
package com.lc.ibps.cloud.monitor.plugin;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 插件监听器
 *
 */
public class PluginMonitor {
	private final static Logger logger = LoggerFactory.getLogger(PluginMonitor.class);

	/**
	 * 开始监听
	 */
	public static void start(PluginObserver pluginObserver, File pluginDirFile) {
		try {
			FileAlterationObserver observer = new FileAlterationObserver(pluginDirFile);
			observer.addListener(new PluginFileAlterationListenerAdaptor(pluginObserver));
			// 创建文件变化监听器
			FileAlterationMonitor fileMonitor = new FileAlterationMonitor(30 * 1000, observer);
			// 开始监听
			fileMonitor.start();
		} catch (Exception e) {
			logger.error("Starting the ibps plugin monitor failed! cause is {}", e.getMessage(), e);
		}
	}
}
