/*
 * Checks WorkflowHelper against a fresh in-memory HSQLDB database for each test. Each database
 * gets its tables from ConnectionManager on its first connection, so every test starts empty. The
 * sql helper seeds rows and reads results back. requestChain builds parent-linked deployment
 * requests, which the lookup tests walk to find top-level requests and tickets.
 */
package com.ibm.ism.pmzhb.tpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.thinkdynamics.kanaha.datacentermodel.inprocess.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class WorkflowHelperTest {

	/**
	 * Static, so the count survives JUnit's new instance per test and each URL stays unique.
	 */
	private static int databases;

	@Before
	public void newDatabase() {
		// Pre-increment gives test1, test2 and so on. A new URL makes ConnectionManager create its
		// tables again, so no rows carry over between tests.
		System.setProperty("dcm.url", "jdbc:hsqldb:mem:test" + ++databases + ";sql.syntax_db2=true");
	}

	/**
	 * Binds values to the 1-based JDBC parameters in order and returns each result row as a list
	 * of column values. Statements that give no result set return an empty list.
	 */
	private static List<List<Object>> sql(String sql, Object... values) throws Exception {
		List<List<Object>> rows = new ArrayList<>();
		Connection conn = ConnectionManager.getConnection();
		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				pstmt.setObject(i + 1, values[i]);
			if (pstmt.execute()) {
				ResultSet result = pstmt.getResultSet();
				while (result.next()) {
					List<Object> row = new ArrayList<>();
					for (int i = 1; i <= result.getMetaData().getColumnCount(); i++)
						row.add(result.getObject(i));
					rows.add(row);
				}
			}
			// ConnectionManager turns autocommit off, so seeded rows must be committed before
			// WorkflowHelper reads them on its own connection.
			conn.commit();
		} finally {
			ConnectionManager.closeConnection(conn);
		}
		return rows;
	}

	/**
	 * The first id gets parent 0 and each later id points to the one before it. For example, (1,
	 * 3) inserts (1, 0), (2, 1) and (3, 2).
	 */
	private static void requestChain(long first, long last) throws Exception {
		for (long id = first; id <= last; id++)
			sql("insert into deployment_request values (?, ?)", id, id == first ? 0 : id - 1);
	}

	@Test
	public void addSRWorkLogEntryWritesLogRowAndOneRowPerGivenSlot() throws Exception {
		WorkflowHelper.addSRWorkLogEntry(7, true, "GRP", "KEY", 2, "a", null, "c", null, null, null, null, null, null,
				null);

		List<List<Object>> log = sql("select pmzhbslogid, servicedefinitionorinstanceid, owner_objectid, message_group,"
				+ " message_key, uservisible, time from pmzhbslog");
		assertEquals(1, log.size());
		// Skips the generated log id in column 0. The ticket 7 fills both id columns, and true is
		// stored as 1.
		assertEquals(List.of(7, 7, "GRP", "KEY", 1), log.get(0).subList(1, 6));
		assertNotNull(log.get(0).get(6));
		// The null in slot 1 writes no row. Both parameter rows point back to the log row's
		// generated id.
		assertEquals(List.of(List.of(0, "a", log.get(0).get(0)), List.of(2, "c", log.get(0).get(0))),
				sql("select index, parm_string, logentryid from pmzhbslogp order by index"));
	}

	@Test
	public void addSRWorkLogEntryWritesNoParametersForNparmsZeroAndNothingForTicketZero() throws Exception {
		WorkflowHelper.addSRWorkLogEntry(7, false, "G", "K", 0, "a", null, null, null, null, null, null, null, null,
				null);
		WorkflowHelper.addSRWorkLogEntry(0, true, "G", "K", 1, "a", null, null, null, null, null, null, null, null,
				null);

		// Only ticket 7's entry exists, with false stored as 0. Ticket 0 wrote nothing.
		assertEquals(List.of(List.of(7, 0)), sql("select owner_objectid, uservisible from pmzhbslog"));
		assertTrue(sql("select * from pmzhbslogp").isEmpty());
	}

	@Test
	public void getTicketUidForDeploymentRequestIdUsesTopLevelRequestThenActivityPlan() throws Exception {
		requestChain(1, 3);
		sql("insert into ticket values (?, ?), (?, ?)", "T100", 7, "T200", 8);
		sql("insert into pmrdptickettotpmmapping values (?, ?, ?)", "T100", 1, null);
		// Request 3 walks up to top-level request 1, which maps to T100 and so to uid 7.
		assertEquals(7, WorkflowHelper.getTicketUidForDeploymentRequestId(3));

		requestChain(10, 10);
		sql("insert into task_target values (?, ?)", 20, 10);
		sql("insert into activity values (?, ?)", 20, 99);
		sql("insert into pmrdptickettotpmmapping values (?, ?, ?)", "T200", null, 99);
		// Request 10 has no request mapping, so the lookup goes through task 20 to activity plan
		// 99, then T200, giving uid 8.
		assertEquals(8, WorkflowHelper.getTicketUidForDeploymentRequestId(10));

		requestChain(30, 30);
		// With no mapping either way, the result is 0.
		assertEquals(0, WorkflowHelper.getTicketUidForDeploymentRequestId(30));
	}

	@Test
	public void getTopLevelDeploymentRequestIdFollowsParentsAndFailsOnUnknownOrTooDeep() throws Exception {
		requestChain(1, 60);
		// Request 40 sits 39 parents below request 1 and still resolves, while 60 exceeds the
		// nesting limit.
		assertEquals(1, WorkflowHelper.getTopLevelDeploymentRequestId(40));
		assertTopLevelFails(99, "topLevelDeploymentRequestId could not be found");
		assertTopLevelFails(60, "topLevelDeploymentRequestId could not be retrieved (nesting too deep)");
	}

	private static void assertTopLevelFails(long id, String message) {
		try {
			WorkflowHelper.getTopLevelDeploymentRequestId(id);
			fail("no exception for " + id);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void getActivityInstanceIdGoesThroughTaskTarget() throws Exception {
		sql("insert into task_target values (?, ?)", 11, 3);
		sql("insert into activity values (?, ?)", 11, 42);
		assertEquals(42, WorkflowHelper.getActivityInstanceId(3));
		// No task_target row exists for request 4, so the result is 0.
		assertEquals(0, WorkflowHelper.getActivityInstanceId(4));
	}

	@Test
	public void getTicketUidFindsKnownTicketOnly() throws Exception {
		sql("insert into ticket values (?, ?)", "T100", 7);
		assertEquals(7, WorkflowHelper.getTicketUid("T100"));
		assertEquals(0, WorkflowHelper.getTicketUid("T999"));
	}
}
