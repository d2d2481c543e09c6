/*
 * Wraps Hutool's StrUtil, so null, empty and whitespace-only strings count as blank.
 */
package com.lc.ibps.base.core.util.string;

import cn.hutool.core.util.StrUtil;

/**
 * 字符串工具类
 *
 */
public class StringUtil {

	public static boolean isNotBlank(String str) {
		return StrUtil.isNotBlank(str);
	}
}
