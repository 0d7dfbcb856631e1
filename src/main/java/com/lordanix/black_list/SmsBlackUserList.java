/*
 * Keeps the SMS blacklist table t_sys_black_user in memory as one LongDataBuffer of parsed
 * terminal ids per level tag. init loads it once, publishes the single instance and starts a
 * daemon thread that reloads every interval. Each reload builds a complete new map and then
 * assigns it, so inBlackList never sees a half-filled map.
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

public class SmsBlackUserList {

	private class Loader extends Thread {
		public Loader() {
			setName("SmsBlackUserList.Loader");
			setDaemon(true);
		}

		@Override
		public void run() {
			while (true) {
				try {
					// The thread sleeps before each reload because init has already loaded once;
					// anything that escapes reload is logged and the loop continues.
					sleep(interval);
					instance.reload();
				} catch (Exception ex) {
					logger.error("加载短信黑名单失败", ex);
				}
			}
		}
	}

	public static DBAccess _dba = new DBAccess();

	// -------------------- 静态介绍 --------------------
	/**
	 * 得到实例对象
	 * 
	 * @return SmsBlackUserList 返回：实例对象
	 */
	public static SmsBlackUserList getInstance() {
		return instance;
	}

	/**
	 * 初始化对象
	 * 
	 * @throws Exception
	 */
	public static synchronized void init() throws Exception {
		if (instance == null) {
			SmsBlackUserList tmp = new SmsBlackUserList();
			tmp.reload();
			tmp.new Loader().start();
			// reload logs its own database errors, so the instance is published and the loader
			// started even if the first load fails.
			instance = tmp;
		}
	}

	// -------------------- 字段介绍 --------------------

	private static SmsBlackUserList instance = null;
	public static final int LEVEL_ADVERTIZEMENT = 2;
	public static final int LEVEL_BATCH = 1;
	public static final int LEVEL_PLATFORM = 0;

	// -------------------- 属性介绍 --------------------

	private Map<Integer, LongDataBuffer> blackListLevelMap = new HashMap<Integer, LongDataBuffer>();

	/**
	 * 3600 * 1000 = 3600000 ms, one hour. It is read on each loop pass, so setInterval applies
	 * from the next sleep.
	 */
	private long interval = 3600 * 1000;

	Logger logger = Logger.getLogger(this.getClass().getSimpleName());

	private String	sqlSelectSms			= "select t.terminal_id, t.lev_tag from t_sys_black_user t";

	// -------------------- get、set方法介绍 --------------------

	/**
	 * 构造方法
	 */
	private SmsBlackUserList() {
		logger.info("短信黑名单缓存创建");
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
			// A level with no rows gives false above. An unparsable or null number is caught and
			// also gives false.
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
		logger.info("开始加载短信黑名单");
		Map<Integer, LongDataBuffer> levelMap = new HashMap<Integer, LongDataBuffer>();

		Connection conn = _dba.getConnection();
		try {
			PreparedStatement st = conn.prepareStatement(sqlSelectSms);
			try {
				st.setFetchSize(200);
				ResultSet rs = st.executeQuery();

				int count = 0;

				while (rs.next()) {
					try {
						// A row with a null or non-numeric terminal_id throws here and is skipped
						// uncounted. A row " 12345 " is stored as 12345.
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

				// The old map is replaced only after the whole result set is read; a failure
				// before this point keeps the previous contents.
				this.blackListLevelMap = levelMap;
				logger.info("加载短信黑名单成功, 共" + count + "条");
				System.gc();
			} catch (Exception ex) {
				throw ex;
			} finally {
				st.close();
			}
		} catch (Exception ex) {
			logger.error("加载短信黑名单失败", ex);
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
