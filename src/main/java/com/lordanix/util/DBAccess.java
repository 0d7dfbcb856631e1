package com.lordanix.util;

import java.sql.Connection;

/**
 * 数据库连接池的存取访问者。
 */

public class DBAccess {

	// --------------------属性介绍--------------------

	private DatabasePools dbPools = DatabasePools.getInstance();

	private String defPoolsName;

	DBAccessMonitor monitor;

	/**
	 * Field initializers run before the constructor body, so this list is filled before the
	 * default pool is picked.
	 */
	private String[] poolsName = dbPools.getPoolName();

	// --------------------构造函数介绍--------------------

	public DBAccess() {
		// The first configured pool becomes the default. An empty pool-name list throws here.
		this.defPoolsName = poolsName[0];
		monitor = DBAccessMonitor.getInstance();
	}

	// --------------------私有方法介绍--------------------

	private boolean checkPoolName(String name) {
		boolean flag = false;
		int size = poolsName.length;
		for (int i = 0; i < size; i++) {
			// A null name never matches, so it is treated as unknown.
			if (poolsName[i].equals(name)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	// --------------------共有方法介绍--------------------

	/**
	 * 释放某个数据库连接池的连接
	 * 
	 * @param con
	 *            java.sql.Connection 参数：数据库连接
	 */
	public void freeConnection(Connection con) {
		freeConnection(con, defPoolsName);
	}

	/**
	 * 释放某个数据库连接池的连接，多数据库连接池使用
	 * 
	 * @param con
	 *            java.sql.Connection 参数：数据库连接
	 * @param poolName
	 *            参数：数据库连接池别名
	 */
	public void freeConnection(Connection con, String poolName) {
		// Recorded under the name as given, before an unknown name is replaced by the default.
		monitor.recordFreeConnection(poolName);
		// An unknown pool name is logged and the default pool is used instead.
		if (!checkPoolName(poolName)) {
			DatabasePools.log(Thread.currentThread().getName() + "\t[" + poolName + "] is error in freeConnection()!");
			poolName = defPoolsName;
		}

		dbPools.freeConnection(poolName, con);
	}

	/**
	 * 当前连接池访问的总数
	 * 
	 * @return int 返回：总数
	 */
	public int getAccessNum() {
		return dbPools.getAccessNum();
	}

	/**
	 * 得到一个默认数据库连接池的连接
	 * 
	 * @return java.sql.Connection 返回：数据库连接
	 */
	public Connection getConnection() {
		return getConnection(defPoolsName);
	}

	/**
	 * 得到某个数据库连接池的连接，供多数据库连接池使用
	 * 
	 * @param poolName
	 *            参数：数据库连接池别名
	 * @return java.sql.Connection 返回：数据库连接
	 */
	public Connection getConnection(String poolName) {
		// Recorded under the requested name, even when the default pool ends up serving the
		// request.
		monitor.recordGetConnection(poolName);
		if (!checkPoolName(poolName)) {
			DatabasePools.log(Thread.currentThread().getName() + "\t[" + poolName + "] is error in getConnetion()!");
			poolName = defPoolsName;
		}

		Connection con = null;

		try {
			boolean flag = true;
			// Each try waits up to 1 s for the pool, then sleeps 1 s. It retries until a
			// connection arrives, so the call blocks for as long as the pool stays exhausted.
			while (flag) {
				con = dbPools.getConnection(poolName, 1000L);
				if (con != null) {
					flag = false;
					break;
				} else {
					Thread.sleep(1000L);
				}
			}
		} catch (Exception e) {
			// Any exception, an interrupt during the sleep included, makes the call return null
			// instead of throwing.
			return null;
		}

		return con;
	}

	/**
	 * 得到默认的数据库连接池的名称
	 * 
	 * @return 返回：数据库连接池的名称
	 */
	public String getDefPoolName() {
		return defPoolsName;
	}

	/**
	 * 得到某个默认数据库连接池当前可用的连接数
	 * 
	 * @return int 返回：数量
	 */
	public int getFreeConNum() {
		return dbPools.getFreeConNum(defPoolsName);
	}

	/**
	 * 得到某个数据库连接池当前可用的连接数，供多数据库连接池使用
	 * 
	 * @param poolName
	 *            参数：数据库连接池别名
	 * @return int 返回：数量
	 */
	public int getFreeConNum(String poolName) {
		return dbPools.getFreeConNum(poolName);
	}

	/**
	 * 得到某个默认数据库连接池的已经被使用的连接数
	 * 
	 * @return int 返回：数量
	 */
	public int getUsedConNum() {
		return dbPools.getUsedConNum(defPoolsName);
	}

	/**
	 * 得到某个数据库连接池的已经被使用的连接数，供多数据库连接池使用
	 * 
	 * @param poolName
	 *            参数：数据库连接池别名
	 * @return int 返回：数量
	 */
	public int getUsedConNum(String poolName) {
		return dbPools.getUsedConNum(poolName);
	}

	/**
	 * 关闭所有连接池
	 */
	public void release() {
		dbPools.release();
	}

	/**
	 * 设置默认的数据库连接池名称，必须是已有的连接池名称
	 * 
	 * @param name
	 *            参数：连接池名称
	 * @return boolean 返回：正确或错误
	 */
	public boolean setDefPoolName(String name) {
		// A name not in the pool list is rejected, and the default stays unchanged.
		if (checkPoolName(name)) {
			defPoolsName = name;
			return true;
		} else {
			return false;
		}
	}
}
