/*
 * Keeps an in-memory copy of the T_SYS_BLACK_USER table, grouped by level tag, so checks need no
 * database call. init builds the single instance, loads it once and starts a daemon thread that
 * reloads it every interval. reload fills a new map and only then replaces the old one, so
 * inBlackList reads either the previous contents or the new contents.
 */
package com.lordanix.black_list;

import com.lordanix.util.DBAccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

/**
 * 黑名单用户表缓存
 */
@Deprecated
public class BlackUserList {
	/**
	 * The thread is a daemon, so it does not keep the JVM running. It sleeps first because init
	 * has already loaded once; a failed reload is printed and the previous map stays in use.
	 */
	private class Loader extends Thread {
		public Loader() {
			setName("BlackUserList.Loader");
			setDaemon(true);
		}

		public void run() {
			while (true) {
				try {
					sleep(interval);
					instance.reload();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	// -------------------- 静态介绍 --------------------

	/**
	 * 得到实例对象
	 * 
	 * @return BlackUserList 返回：实例对象
	 */
	public static BlackUserList getInstance() {
		return instance;
	}

	/**
	 * 初始化对象
	 * 
	 * @throws Exception
	 */
	public static synchronized void init() throws Exception {
		if (instance == null) {
			BlackUserList tmp = new BlackUserList();
			// The first load runs before instance is set, so a failure throws out of init and
			// leaves instance null.
			tmp.reload();
			tmp.loader = tmp.new Loader();
			tmp.loader.start();
			instance = tmp;
		}
	}

	// -------------------- 字段介绍 --------------------

	private static BlackUserList instance = null;
	public static final int LEVEL_ADVERTIZEMENT = 2;
	public static final int LEVEL_BATCH = 1;
	public static final int LEVEL_PLATFORM = 0;

	// -------------------- 属性介绍 --------------------

	private DBAccess _dba = new DBAccess();
	private HashMap<Integer, HashMap<String, Object>> blackListLevelMap = new HashMap<Integer, HashMap<String, Object>>();

	/**
	 * 10 * 60 * 1000 = 600000 ms, ten minutes. The loop reads it on every pass, so setInterval
	 * takes effect at the next sleep.
	 */
	private long interval = 10 * 60 * 1000;

	private Loader loader = null;

	private String sqlSelect = "select t.terminal_id, t.lev_tag from T_SYS_BLACK_USER t";

	// -------------------- get、set方法介绍 --------------------

	/**
	 * 得到缓存的间隔
	 * 
	 * @return long 返回：间隔时长(ms)
	 */
	public long getInterval() {
		return interval;
	}

	// -------------------- 共有方法介绍 --------------------

	/**
	 * 判断号码是否存在黑名单中
	 * 
	 * @param terminalId
	 *            参数：号码
	 * @param level
	 *            参数：级别 @see{LEVEL_PLATFORM、LEVEL_BATCH、LEVEL_ADVERTIZEMENT}
	 * @return boolean 返回：是否存在
	 */
	public boolean inBlackList(String terminalId, int level) {
		// Example: rows (12345, 0) and (999, 2) give {0: {12345}, 2: {999}}; inBlackList("999", 1)
		// finds no level-1 map and returns false.
		HashMap<String, Object> blackList = blackListLevelMap.get(level);
		if (blackList == null)
			return false;
		return blackList.containsKey(terminalId);
	}

	/**
	 * 重新加载黑名单
	 * 
	 * @throws Exception
	 */
	public void reload() throws Exception {
		HashMap<Integer, HashMap<String, Object>> levelMap = new HashMap<Integer, HashMap<String, Object>>();

		Connection conn = _dba.getConnection();
		try {
			PreparedStatement st = conn.prepareStatement(sqlSelect);
			try {
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					String terminalId = rs.getString("terminal_id");
					int level = rs.getInt("lev_tag");

					HashMap<String, Object> blackList = levelMap.get(level);
					if (blackList == null) {
						blackList = new HashMap<String, Object>();
						levelMap.put(level, blackList);
					}

					// Only keys matter and every value is null, so duplicate rows become one key.
					blackList.put(terminalId, null);
				}

				// This is reached only after every row is read; an exception before it leaves the
				// old map in place.
				this.blackListLevelMap = levelMap;
			} catch (Exception ex) {
				throw ex;
			} finally {
				st.close();
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			_dba.freeConnection(conn);
		}
	}

	/**
	 * 设置缓存的间隔
	 * 
	 * @param interval
	 *            参数：间隔时长(ms)
	 */
	public void setInterval(long interval) {
		this.interval = interval;
	}
}
