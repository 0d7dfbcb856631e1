/*
 * Counts, per pool alias, how many connections were taken and how many were freed, in two maps
 * held by one lazily created shared instance. Every method is synchronized on that instance, so
 * counts recorded from many threads at once are not lost.
 */
package com.lordanix.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据库连接池访问的记录：按连接池别名统计取得和释放的连接数。
 */
public class DBAccessMonitor {

	// --------------------静态方法--------------------

	/**
	 * 得到实例对象
	 * 
	 * @return DBAccessMonitor 返回：实例对象
	 */
	public synchronized static DBAccessMonitor getInstance() {
		if (instance == null) {
			instance = new DBAccessMonitor();
		}
		return instance;
	}

	// --------------------字段介绍--------------------

	private static DBAccessMonitor instance = null;

	// --------------------属性介绍--------------------

	// 释放的连接数
	private Map<String, Integer> freeNum = new HashMap<String, Integer>();

	// 取得的连接数
	private Map<String, Integer> getNum = new HashMap<String, Integer>();

	// --------------------共有方法介绍--------------------

	/**
	 * 记录一次释放连接
	 * 
	 * @param poolName
	 *            参数：数据库连接池别名
	 */
	public synchronized void recordFreeConnection(String poolName) {
		// merge stores 1 for an alias not seen before and adds 1 to the stored count otherwise, so
		// the third free recorded for one alias leaves 3 there.
		freeNum.merge(poolName, 1, Integer::sum);
	}

	/**
	 * 记录一次取得连接
	 * 
	 * @param poolName
	 *            参数：数据库连接池别名
	 */
	public synchronized void recordGetConnection(String poolName) {
		getNum.merge(poolName, 1, Integer::sum);
	}
}
