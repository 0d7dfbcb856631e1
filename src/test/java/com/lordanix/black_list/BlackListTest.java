/*
 * Tests the SMS, MMS and older blacklists against a live database through DBAccess: rows with
 * numbers containing 1399999 are inserted, the list under test is initialised and reloaded, and
 * inBlackList is checked per level. The After method deletes those rows from both tables after
 * each test so tests do not see each other's data. Each helper call takes one connection and frees
 * it again.
 */
package com.lordanix.black_list;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.After;
import org.junit.Test;

import com.lordanix.util.DBAccess;

public class BlackListTest {

	/**
	 * Binds params in order to placeholders 1 to n, and frees the connection in finally even when
	 * the statement fails.
	 */
	private static void update(String sql, Object... params) throws Exception {
		DBAccess dba = new DBAccess();
		Connection con = dba.getConnection();
		try (PreparedStatement st = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			st.executeUpdate();
		} finally {
			dba.freeConnection(con);
		}
	}

	private static void insert(String table, String terminalId, int level) throws Exception {
		// The table name is concatenated into the SQL; callers pass only fixed names.
		update("insert into " + table + " (terminal_id, lev_tag) values (?, ?)", terminalId, level);
	}

	@After
	public void deleteTestRows() throws Exception {
		update("delete from t_sys_black_user where terminal_id like '%1399999%'");
		update("delete from t_sys_black_user_mms where terminal_id like '%1399999%'");
	}

	@Test
	public void smsListLoadsNumbersPerLevel() throws Exception {
		insert("t_sys_black_user", "13999990001", SmsBlackUserList.LEVEL_PLATFORM);
		// A number stored with spaces around it and one with a non-digit, used by the checks
		// below.
		insert("t_sys_black_user", " 13999990002 ", SmsBlackUserList.LEVEL_BATCH);
		insert("t_sys_black_user", "1399999000x", SmsBlackUserList.LEVEL_BATCH);
		SmsBlackUserList.init();
		SmsBlackUserList list = SmsBlackUserList.getInstance();
		list.reload();

		assertTrue(list.inBlackList("13999990001", SmsBlackUserList.LEVEL_PLATFORM));
		// The same number at another level must not match.
		assertFalse(list.inBlackList("13999990001", SmsBlackUserList.LEVEL_BATCH));
		// A query with a leading space must still match the row stored padded with spaces.
		assertTrue(list.inBlackList(" 13999990002", SmsBlackUserList.LEVEL_BATCH));
		// The row with a non-digit is expected not to be listed at all.
		assertFalse(list.inBlackList("1399999000x", SmsBlackUserList.LEVEL_BATCH));

		// the loader thread, woken from its first wait, reloads every interval
		insert("t_sys_black_user", "13999990003", SmsBlackUserList.LEVEL_ADVERTIZEMENT);
		list.setInterval(100);
		// Finds the loader by name among all live threads; if none has that name, nothing is
		// interrupted and the poll below runs out.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("SmsBlackUserList.Loader")) {
				thread.interrupt();
			}
		}
		// Polls at most 50 times at 100 ms, about five seconds, for the new row to appear.
		for (int i = 0; i < 50 && !list.inBlackList("13999990003", SmsBlackUserList.LEVEL_ADVERTIZEMENT); i++) {
			Thread.sleep(100);
		}
		// Restores a one-hour interval before asserting, so the loader does not keep reloading
		// every 100 ms whatever the outcome.
		list.setInterval(3600 * 1000);
		assertTrue(list.inBlackList("13999990003", SmsBlackUserList.LEVEL_ADVERTIZEMENT));
	}

	@Test
	public void mmsListLoadsFromItsTableOrFromTheSmsTableWhileItIsMissing() throws Exception {
		insert("t_sys_black_user", "13999990011", MmsBlackUserList.LEVEL_PLATFORM);
		insert("t_sys_black_user_mms", "13999990012", MmsBlackUserList.LEVEL_PLATFORM);
		// With the MMS table renamed away during init, the list is expected to load from the SMS
		// table, so 13999990011 is found and 13999990012 is not.
		update("alter table t_sys_black_user_mms rename to t_sys_black_user_mms_away");
		try {
			MmsBlackUserList.init();
			assertTrue(MmsBlackUserList.getInstance().inBlackList("13999990011", MmsBlackUserList.LEVEL_PLATFORM));
			assertFalse(MmsBlackUserList.getInstance().inBlackList("13999990012", MmsBlackUserList.LEVEL_PLATFORM));
		} finally {
			// Restoring in finally keeps a failed assertion from leaving the table renamed for
			// later tests.
			update("alter table t_sys_black_user_mms_away rename to t_sys_black_user_mms");
		}

		MmsBlackUserList list = MmsBlackUserList.getInstance();
		// With the table back, reload reads it again and the SMS-table number is no longer listed.
		list.reload();
		assertTrue(list.inBlackList(" 13999990012", MmsBlackUserList.LEVEL_PLATFORM));
		assertFalse(list.inBlackList("13999990011", MmsBlackUserList.LEVEL_PLATFORM));
	}

	@Test
	public void oldListMatchesNumbersExactlyAsStored() throws Exception {
		insert("t_sys_black_user", "13999990021", BlackUserList.LEVEL_BATCH);
		BlackUserList.init();
		BlackUserList list = BlackUserList.getInstance();
		list.reload();

		assertTrue(list.inBlackList("13999990021", BlackUserList.LEVEL_BATCH));
		// Unlike the SMS list, the older list is expected to match the stored string exactly, so a
		// leading space fails.
		assertFalse(list.inBlackList(" 13999990021", BlackUserList.LEVEL_BATCH));
		assertFalse(list.inBlackList("13999990021", BlackUserList.LEVEL_PLATFORM));
	}
}
