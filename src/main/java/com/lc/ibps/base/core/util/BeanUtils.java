package com.lc.ibps.base.core.util;

import cn.hutool.core.util.ObjectUtil;

/**
 * Bean 工具类
 *
 */
public class BeanUtils {

	/**
	 * True for null or an empty collection.
	 */
	public static boolean isEmpty(Object o) {
		// Hutool also counts an empty string, array or map as empty.
		return ObjectUtil.isEmpty(o);
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}
}
