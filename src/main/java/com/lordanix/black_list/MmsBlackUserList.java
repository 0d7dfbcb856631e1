/*
 * Keeps MMS blacklist numbers in memory as one LongDataBuffer of parsed terminal ids per level
 * tag. reload reads t_sys_black_user_mms when checkTableExists finds that table, and otherwise
 * reads the SMS table t_sys_black_user. It builds a new map and then swaps it in. init loads once,
 * then starts a daemon thread that reloads every interval. Stored and queried numbers are both
 * trimmed and parsed to long, so " 12345" matches 12345.
 */
package com.lordanix.black_list;

import com.lordanix.util.DBAccess;
import com.lordanix.util2.buffer.LongDataBuffer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MmsBlackUserList {
	private class Loader extends Thread {
		public Loader() {
			setName("MmsBlackUserList.Loader");
			setDaemon(true);
		}

		public void run() {
			while (true) {
				try {
					// The thread sleeps before each reload because init has already loaded once;
					// any exception that escapes reload is logged and the loop goes on.
					sleep(interval);
					instance.reload();
				} catch (Exception ex) {
					logger.error("加载彩信黑名单失败", ex);
				}
			}
		}
	}

	public static DBAccess _dba = new DBAccess();

	/**
	 * 判断彩信黑名单表是否存在，存在时缓存结果
	 * 
	 * @return boolean 返回：是否存在
	 * @throws Exception
	 */
	public static boolean checkTableExists() throws Exception {
		// Only a positive answer is cached. A false answer leaves tableExists null, so the check
		// runs again on the next reload.
		if(tableExists != null){
			return tableExists;
		}
		DBAccess _dba = new DBAccess();
		// 1=2 matches no rows, so the query only shows whether the table can be read. Any
		// exception, including a missing table or a failed connection, gives false.
		String sql = "select 1 from t_sys_black_user_mms where 1=2";
		Connection conn = _dba.getConnection();
		try {
			PreparedStatement st = conn.prepareStatement(sql);
			try {
				ResultSet rs = st.executeQuery();
				rs.next();
				tableExists = true;
				return true;
			} catch (Exception ex) {
				throw ex;
			} finally {
				st.close();
			}
		} catch (Exception ex) {
			return false;
		} finally {
			_dba.freeConnection(conn);
		}
	}

	// -------------------- 静态介绍 --------------------
	/**
	 * 得到实例对象
	 * 
	 * @return MmsBlackUserList 返回：实例对象
	 */
	public static MmsBlackUserList getInstance() {
		return instance;
	}

	/**
	 * 初始化对象
	 * 
	 * @throws Exception
	 */
	public static synchronized void init() throws Exception {
		if (instance == null) {
			MmsBlackUserList tmp = new MmsBlackUserList();
			tmp.reload();
			// Unlike init in BlackUserList, the first load here cannot make init fail, because
			// reload logs database errors instead of throwing them.
			tmp.new Loader().start();
			instance = tmp;
		}
	}

	// -------------------- 字段介绍 --------------------

	private static MmsBlackUserList instance = null;
	public static final int LEVEL_ADVERTIZEMENT = 2;
	public static final int LEVEL_BATCH = 1;
	public static final int LEVEL_PLATFORM = 0;

	private static Boolean tableExists = null; 

	// -------------------- 属性介绍 --------------------

	private Map<Integer, LongDataBuffer> blackListLevelMap = new HashMap<Integer, LongDataBuffer>();

	/**
	 * 3600 * 1000 = 3600000 ms, one hour.
	 */
	private long interval = 3600 * 1000;

	Logger logger = Logger.getLogger(this.getClass().getSimpleName());

	private String sqlSelectMms = "select t.terminal_id, t.lev_tag from t_sys_black_user_mms t";

	private String	sqlSelectSms			= "select t.terminal_id, t.lev_tag from t_sys_black_user t";

	// -------------------- get、set方法介绍 --------------------

	/**
	 * 构造方法
	 */
	private MmsBlackUserList() {
		logger.info("彩信黑名单缓存创建");
	}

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
		try {
			LongDataBuffer blackList = this.blackListLevelMap.get(level);
			if (blackList == null)
				return false;
			// A number that cannot be parsed, such as "abc", or a null terminalId, ends in the
			// catch and returns false.
			return blackList.exists(Long.parseLong(terminalId.trim()));
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * 重新加载黑名单
	 * 
	 * @throws Exception
	 */
	public void reload() throws Exception {
		logger.info("开始加载彩信黑名单");
		// The table is chosen on each reload, so a table that is created later is used from the
		// next reload on.
		String sqlSelect = checkTableExists() ? sqlSelectMms : sqlSelectSms;
		
		Map<Integer, LongDataBuffer> levelMap = new HashMap<Integer, LongDataBuffer>();

		Connection conn = _dba.getConnection();
		try {
			PreparedStatement st = conn.prepareStatement(sqlSelect);
			try {
				// Asks the driver to fetch rows in batches of 200 while iterating.
				st.setFetchSize(200);
				ResultSet rs = st.executeQuery();

				int count = 0;

				while (rs.next()) {
					try {
						// A row whose terminal_id is null or not a number throws here; the empty
						// catch skips that row and does not count it.
						long terminalId = Long.parseLong(rs.getString("terminal_id").trim());
						int level = rs.getInt("lev_tag");

						LongDataBuffer blackList = levelMap.get(level);
						if (blackList == null) {
							blackList = new LongDataBuffer();
							levelMap.put(level, blackList);
						}

						blackList.put(terminalId);
						count++;
					} catch (Exception ex) {
					}
				}

				// The swap happens only after all rows are read. If the query fails, the error is
				// logged below and the previous map stays in use.
				this.blackListLevelMap = levelMap;
				logger.info("加载彩信黑名单成功, 共" + count + "条");
				System.gc();
			} catch (Exception ex) {
				throw ex;
			} finally {
				st.close();
			}
		} catch (Exception ex) {
			logger.error("加载彩信黑名单失败", ex);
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
