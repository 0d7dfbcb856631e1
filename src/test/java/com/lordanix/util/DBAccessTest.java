/*
 * Tests DBAccess and DatabasePools on the default pool: taking and freeing a connection must move
 * the used, free and access counts by one, and a full pool must time out, then hand over a
 * connection freed by another thread. Counts are read first and compared relative to that, because
 * the pools are shared singletons whose state carries over between tests.
 */
package com.lordanix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DBAccessTest {

	@Test
	public void defaultPoolHandsOutAndTakesBackConnections() throws Exception {
		DBAccess dba = new DBAccess();
		String pool = dba.getDefPoolName();
		int used = dba.getUsedConNum();
		int access = dba.getAccessNum();

		Connection con = dba.getConnection();
		ResultSet rs = con.createStatement().executeQuery("select 1");
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
		assertEquals(used + 1, dba.getUsedConNum());
		assertEquals(access + 1, dba.getAccessNum());
		int free = dba.getFreeConNum();
		dba.freeConnection(con);
		assertEquals(used, dba.getUsedConNum());
		assertEquals(free + 1, dba.getFreeConNum());

		// an unknown pool name is served by, and returned to, the default pool
		Connection other = dba.getConnection("no_such_pool");
		// Read by the default pool's name, since the unknown name is expected to fall back to it.
		assertEquals(used + 1, dba.getUsedConNum(pool));
		dba.freeConnection(other, "no_such_pool");
		assertEquals(used, dba.getUsedConNum(pool));

		// Setting an unknown default is expected to fail and keep the old default.
		assertFalse(dba.setDefPoolName("no_such_pool"));
		assertEquals(pool, dba.getDefPoolName());

		dba.release();
		assertEquals(0, dba.getFreeConNum());
	}

	@Test
	public void fullPoolWaitsThenHandsOutTheFreedConnection() throws Exception {
		DatabasePools pools = DatabasePools.getInstance();
		String name = pools.getPoolName()[0];
		List<Connection> taken = new ArrayList<Connection>();
		Connection con;
		// Timeout 0 returns null as soon as the pool is full, without waiting; the cap of 100
		// stops the loop if maxconn is larger.
		while (taken.size() < 100 && (con = pools.getConnection(name, 0)) != null) {
			taken.add(con);
		}
		try {
			long start = System.currentTimeMillis();
			// With the pool full, a 300 ms wait must end in null and last at least 300 ms.
			assertNull(pools.getConnection(name, 300));
			assertTrue(System.currentTimeMillis() - start >= 300);

			Connection freed = taken.remove(0);
			// Frees one connection after 200 ms on another thread; notifyAll wakes the waiting
			// getConnection, which takes that same connection from the idle list.
			new Thread(() -> {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
				}
				pools.freeConnection(name, freed);
			}).start();
			start = System.currentTimeMillis();
			con = pools.getConnection(name, 5000);
			taken.add(con);
			assertSame(freed, con);
			// Well under the 5000 ms timeout, so the wait ended on the free and not on timeout.
			assertTrue(System.currentTimeMillis() - start < 2000);
		} finally {
			// Returns every taken connection so the shared pool is not left full for other tests.
			for (Connection c : taken) {
				pools.freeConnection(name, c);
			}
		}
	}
}
