/*
 * Keeps named pools of JDBC connections described in db.properties, built once in the private
 * constructor of a lazily created shared instance. getConnection hands out an idle connection,
 * opens a new one while the pool is below its maximum, or else waits on the instance monitor until
 * freeConnection returns one and calls notifyAll. Every method that changes pool state is
 * synchronized on this one instance, which is what lets wait and notifyAll pair up across threads.
 * release closes only idle connections and leaves those still handed out alone.
 */
package com.lordanix.util;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 数据库连接池，读取classpath中的db.properties。
 * pools=连接池名称列表(逗号分隔，第一个为默认连接池)；每个连接池有
 * 名称.driver、名称.url、名称.user、名称.password、名称.maxconn。
 */
public class DatabasePools {

	/**
	 * 一个连接池：空闲的连接和已经被使用的连接数
	 */
	private static class Pool {
		String url;
		String user;
		String password;
		int maxConn;
		/**
		 * Idle connections ready for reuse; getConnection takes from the front and freeConnection
		 * appends at the back.
		 */
		LinkedList<Connection> freeList = new LinkedList<Connection>();
		/**
		 * Connections handed out and not yet freed; getConnection opens a new connection only
		 * while this is below maxConn and no idle one exists.
		 */
		int usedNum = 0;
	}

	// --------------------静态方法--------------------

	/**
	 * 得到实例对象
	 * 
	 * @return DatabasePools 返回：实例对象
	 */
	public synchronized static DatabasePools getInstance() {
		if (instance == null) {
			instance = new DatabasePools();
		}
		return instance;
	}

	/**
	 * 写日志
	 * 
	 * @param msg
	 *            参数：日志内容
	 */
	public static void log(String msg) {
		logger.warn(msg);
	}

	// --------------------字段介绍--------------------

	private static DatabasePools instance = null;

	private static Logger logger = Logger.getLogger(DatabasePools.class.getSimpleName());

	// --------------------属性介绍--------------------

	// 访问的总数
	private int accessNum = 0;

	// 连接池名称列表
	private String[] poolName = new String[0];

	// 连接池
	private Map<String, Pool> pools = new HashMap<String, Pool>();

	// --------------------构造函数介绍--------------------

	private DatabasePools() {
		Properties props = new Properties();
		try {
			InputStream in = DatabasePools.class.getResourceAsStream("/db.properties");
			// A missing file leaves poolName and pools empty, so every later lookup by name finds
			// no pool.
			if (in == null) {
				log("db.properties is not found, no database pool is created");
				return;
			}
			try {
				props.load(in);
			} finally {
				in.close();
			}
			// Splits "a , b" into "a" and "b"; the first name is the default pool. A missing pools
			// key throws here, and the catch below only logs it.
			poolName = props.getProperty("pools").trim().split("\\s*,\\s*");
			for (String name : poolName) {
				Pool pool = new Pool();
				pool.url = props.getProperty(name + ".url");
				pool.user = props.getProperty(name + ".user");
				pool.password = props.getProperty(name + ".password");
				// A missing or non-integer maxconn throws before put, so this pool is not added
				// while pools read earlier stay.
				pool.maxConn = Integer.parseInt(props.getProperty(name + ".maxconn").trim());
				pools.put(name, pool);
				// Loading the driver class lets it register with DriverManager so the URLs of this
				// pool can be opened; a failure here comes after put, so the pool stays in the
				// map.
				Class.forName(props.getProperty(name + ".driver"));
			}
		} catch (Exception ex) {
			logger.error("读取数据库连接池配置失败", ex);
		}
	}

	// --------------------共有方法介绍--------------------

	/**
	 * 释放某个数据库连接池的连接，并唤醒等待的线程
	 * 
	 * @param name
	 *            参数：数据库连接池别名
	 * @param con
	 *            参数：数据库连接，为null时忽略
	 */
	public synchronized void freeConnection(String name, Connection con) {
		if (con == null) {
			return;
		}
		// An unknown name gives null and a NullPointerException on the next line.
		Pool pool = pools.get(name);
		pool.freeList.add(con);
		pool.usedNum--;
		// Wakes every thread blocked in getConnection; since all pools share this monitor, each
		// woken thread re-checks its own pool's condition.
		notifyAll();
	}

	/**
	 * 连接池访问的总数
	 * 
	 * @return int 返回：总数
	 */
	public synchronized int getAccessNum() {
		return accessNum;
	}

	/**
	 * 得到某个数据库连接池的连接：空闲连接，或者未满时新建的连接，否则最多等待timeout毫秒
	 * 
	 * @param name
	 *            参数：数据库连接池别名
	 * @param timeout
	 *            参数：等待时长(ms)
	 * @return Connection 返回：数据库连接，超时返回null
	 */
	public synchronized Connection getConnection(String name, long timeout) throws SQLException, InterruptedException {
		Pool pool = pools.get(name);
		long end = System.currentTimeMillis() + timeout;
		// Loops because a wakeup may be for another pool or spurious. With timeout 300 and a
		// connection freed at 200 ms, the loop exits with about 100 ms to spare; with timeout 0
		// and the pool full, left is at most 0 and null comes back without waiting.
		while (pool.freeList.isEmpty() && pool.usedNum >= pool.maxConn) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			// wait releases the monitor so freeConnection can run meanwhile.
			wait(left);
		}

		Connection con;
		if (pool.freeList.isEmpty()) {
			// If opening fails, SQLException leaves before usedNum and accessNum are counted.
			con = DriverManager.getConnection(pool.url, pool.user, pool.password);
		} else {
			con = pool.freeList.removeFirst();
		}
		pool.usedNum++;
		accessNum++;
		return con;
	}

	/**
	 * 得到某个数据库连接池当前可用的连接数
	 * 
	 * @param name
	 *            参数：数据库连接池别名
	 * @return int 返回：数量
	 */
	public synchronized int getFreeConNum(String name) {
		Pool pool = pools.get(name);
		// An unknown name gives 0 rather than failing.
		return pool == null ? 0 : pool.freeList.size();
	}

	/**
	 * 得到连接池名称列表，第一个为默认连接池
	 * 
	 * @return String[] 返回：名称列表
	 */
	public String[] getPoolName() {
		// Not synchronized, and returns the array set by the constructor itself.
		return poolName;
	}

	/**
	 * 得到某个数据库连接池已经被使用的连接数
	 * 
	 * @param name
	 *            参数：数据库连接池别名
	 * @return int 返回：数量
	 */
	public synchronized int getUsedConNum(String name) {
		Pool pool = pools.get(name);
		return pool == null ? 0 : pool.usedNum;
	}

	/**
	 * 关闭所有连接池的空闲连接
	 */
	public synchronized void release() {
		for (Pool pool : pools.values()) {
			for (Connection con : pool.freeList) {
				try {
					con.close();
				} catch (SQLException ex) {
					logger.error("关闭数据库连接失败", ex);
				}
			}
			// Clearing after closing keeps closed connections from being handed out again; usedNum
			// is unchanged, so connections still out can be freed back later.
			pool.freeList.clear();
		}
	}
}
