/*
 * Records service-request work log entries and resolves deployment requests to numeric ticket uids
 * over JDBC. Each public method gets a connection from ConnectionManager, hands it (often with one
 * shared Statement) to a protected overload, and closes everything in finally while ignoring close
 * errors. Ticket resolution climbs to the top-level deployment request and looks up a ticket
 * mapping by that request id. If none exists, it falls back to the activity plan instance found
 * through task_target and activity, then maps the ticket id to its uid. A result of 0 means "not
 * found" throughout.
 */
package com.ibm.ism.pmzhb.tpm;

import com.thinkdynamics.kanaha.datacentermodel.inprocess.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class WorkflowHelper {

	/**
	 * Packs the ten parameters into an array in call order, so each keeps its position 0..9 as its
	 * stored index.
	 */
	public static void addSRWorkLogEntry(int ticketUid, boolean userVisible, String messageGroup, String messageKey,
			int nparms, String parm0, String parm1, String parm2, String parm3, String parm4, String parm5,
			String parm6, String parm7, String parm8, String parm9) throws Exception {
		addSRWorkLogEntry(ticketUid, userVisible, messageGroup, messageKey, nparms, new String[] { parm0, parm1, parm2,
				parm3, parm4, parm5, parm6, parm7, parm8, parm9 });
	}

	/**
	 * Writes one header row into pmzhbslog and, when nparms is positive, one pmzhbslogp row per
	 * non-null array entry, then commits once; an exception before the commit skips it. nparms
	 * only gates the second step; the loop covers the whole array.
	 */
	protected static void addSRWorkLogEntry(int ticketUid, boolean userVisible, String messageGroup, String messageKey,
			int nparms, String[] parms) throws Exception {
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		ResultSet result = null;

		// 0 is the lookup methods' "not found" value, so nothing is logged for it.
		if (ticketUid == 0)
			return;

		try {
			conn = ConnectionManager.getConnection();
			stmt = conn.createStatement();
			// One sequence value serves as the header row id, its content uid string and every
			// parameter row's logentryid.
			result = stmt.executeQuery("values nextval for pmzhbslogidseq");
			result.next();
			int pmzhbslogid = result.getInt(1);

			pstmt = conn
					.prepareStatement("insert into pmzhbslog (pmzhbslogid,contentuid,servicedefinitionorinstanceid,owner_objectid,owner_objectname,logtype,message_group,message_key,uservisible,time) values (?,?,?,?,?,?,?,?,?,?)");
			pstmt.setObject(1, pmzhbslogid);
			pstmt.setString(2, String.valueOf(pmzhbslogid));
			pstmt.setInt(3, ticketUid);
			pstmt.setInt(4, ticketUid);
			// Both owner name and log type are fixed to "SR"; the ticket uid fills both id
			// columns.
			pstmt.setString(5, "SR");
			pstmt.setString(6, "SR");
			pstmt.setString(7, messageGroup);
			pstmt.setString(8, messageKey);
			pstmt.setInt(9, userVisible ? 1 : 0);
			pstmt.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
			pstmt.executeUpdate();

			pstmt.close();

			if (nparms > 0) {
				pstmt = conn
						.prepareStatement("insert into pmzhbslogp (pmzhbslogpid,contentuid,index,parm_string,logentryid) values (?,?,?,?,?)");
				// Set once before the loop; the prepared statement keeps this value while the
				// other four parameters are reset per row.
				pstmt.setInt(5, pmzhbslogid);
				for (int i = 0; i < parms.length; i++) {
					String parm = parms[i];
					// Index is the array position, so ["a", null, "c"] writes rows with index 0
					// and 2 only.
					if (parm != null) {
						result = stmt.executeQuery("values nextval for pmzhbslogpidseq");
						result.next();
						int pmzhbslogpid = result.getInt(1);
						pstmt.setInt(1, pmzhbslogpid);
						pstmt.setString(2, String.valueOf(pmzhbslogpid));
						pstmt.setInt(3, i);
						pstmt.setString(4, parm);
						pstmt.executeUpdate();
					}
				}
			}

			conn.commit();

		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ignore) {
			}
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception ignore) {
			}
			try {
				if (conn != null)
					ConnectionManager.closeConnection(conn);
			} catch (Exception ignore) {
			}
		}
	}

	public static int getTicketUidForDeploymentRequestId(long deploymentRequestId) throws Exception {
		Connection conn = null;
		Statement stmt = null;
		int ticketUid = 0;

		try {
			conn = ConnectionManager.getConnection();
			stmt = conn.createStatement();

			ticketUid = getTicketUidForDeploymentRequestId(conn, stmt, deploymentRequestId);

		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ignore) {
			}
			try {
				if (conn != null)
					ConnectionManager.closeConnection(conn);
			} catch (Exception ignore) {
			}
		}

		return ticketUid;
	}

	protected static int getTicketUidForDeploymentRequestId(Connection conn, Statement stmt, long deploymentRequestId)
			throws Exception {
		int ticketUid = 0;

		long topLevelDeploymentRequestId = getTopLevelDeploymentRequestId(conn, deploymentRequestId);

		// Tries the top-level request id first; the activity plan lookup runs only when no mapping
		// row exists.
		ResultSet result = stmt
				.executeQuery("select ticketid from pmrdptickettotpmmapping where deployment_req_id = "
						+ topLevelDeploymentRequestId);
		String ticketId = null;

		if (result.next()) {
			ticketId = result.getString(1);
		} else {
			// The fallback also starts from the top-level id, not the id passed in.
			long activityInstanceId = getActivityInstanceId(conn, stmt, topLevelDeploymentRequestId);
			if (activityInstanceId != 0) {
				result = stmt.executeQuery("select ticketid from pmrdptickettotpmmapping where activity_plan_id = "
						+ activityInstanceId);
				if (result.next()) {
					ticketId = result.getString(1);
				}
			}
		}

		if (ticketId != null) {
			ticketUid = getTicketUid(conn, stmt, ticketId);
		}

		return ticketUid;
	}

	public static long getTopLevelDeploymentRequestId(long currentDeploymentRequestId) throws Exception {
		Connection conn = null;
		long top = 0;
		try {
			conn = ConnectionManager.getConnection();

			top = getTopLevelDeploymentRequestId(conn, currentDeploymentRequestId);

		} finally {
			try {
				if (conn != null)
					ConnectionManager.closeConnection(conn);
			} catch (Exception ignore) {
			}
		}

		return top;
	}

	/**
	 * Follows parent_deployment_request_id upwards until a row has parent 0, e.g. 7 with parent 5,
	 * and 5 with parent 0, returns 5. A missing row at any step throws.
	 */
	protected static long getTopLevelDeploymentRequestId(Connection conn, long currentDeploymentRequestId)
			throws Exception {
		long top = currentDeploymentRequestId;

		PreparedStatement pstmt = conn
				.prepareStatement("select parent_deployment_request_id from deployment_request where deployment_request_id = ?");

		// follow the parent chain upwards, at most 50 levels
		int count = 50;
		try {
			// Pre-decrement allows exactly 50 queries; if all 50 find a nonzero parent, count ends
			// at -1 and the depth exception below is thrown without querying the last parent
			// found.
			while (--count >= 0) {
				pstmt.setLong(1, top);
				ResultSet result = pstmt.executeQuery();
				if (result.next()) {
					long parentId = result.getLong(1);
					if (parentId == 0) {
						break;
					}
					top = parentId;
				} else {
					throw new Exception("topLevelDeploymentRequestId could not be found");
				}
			}
		} finally {
			pstmt.close();
		}
		if (count < 0) {
			throw new Exception("topLevelDeploymentRequestId could not be retrieved (nesting too deep)");
		}

		return top;
	}

	public static long getActivityInstanceId(long deploymentRequestId) throws SQLException {
		Connection conn = null;
		long activityInstanceId = 0;
		Statement stmt = null;

		try {
			conn = ConnectionManager.getConnection();
			stmt = conn.createStatement();

			activityInstanceId = getActivityInstanceId(conn, stmt, deploymentRequestId);

		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ignore) {
			}
			try {
				if (conn != null)
					ConnectionManager.closeConnection(conn);
			} catch (Exception ignore) {
			}
		}

		return activityInstanceId;
	}

	/**
	 * Takes the first task_id for the request, then the activity plan instance id of the activity
	 * with that task id; returns 0 if either query finds no row.
	 */
	protected static long getActivityInstanceId(Connection conn, Statement stmt, long deploymentRequestId)
			throws SQLException {
		long activityInstanceId = 0;
		long taskId = 0;

		ResultSet result = stmt.executeQuery("select task_id from task_target where request_id = "
				+ deploymentRequestId);

		if (result.next()) {
			taskId = result.getLong(1);

			result = stmt.executeQuery("select activity_plan_instance_id from activity where tpm_task_id = "
					+ taskId);
			if (result.next()) {
				activityInstanceId = result.getLong(1);
			}
		}

		return activityInstanceId;
	}

	public static int getTicketUid(String ticketId) throws SQLException {
		Connection conn = null;
		Statement stmt = null;
		int ticketUid = 0;

		try {
			conn = ConnectionManager.getConnection();
			stmt = conn.createStatement();
			ticketUid = getTicketUid(conn, stmt, ticketId);

		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ignore) {
			}
			try {
				if (conn != null)
					ConnectionManager.closeConnection(conn);
			} catch (Exception ignore) {
			}
		}

		return ticketUid;
	}

	/**
	 * Returns the ticketuid of the first row with this ticket id, or 0 if none matches, using its
	 * own prepared statement closed in finally.
	 */
	protected static int getTicketUid(Connection conn, Statement stmt, String ticketId) throws SQLException {
		int ticketUid = 0;

		PreparedStatement pstmt = conn.prepareStatement("select ticketuid from ticket where ticketid = ?");
		try {
			pstmt.setString(1, ticketId);
			ResultSet result = pstmt.executeQuery();

			if (result.next()) {
				ticketUid = result.getInt(1);
			}
		} finally {
			pstmt.close();
		}

		return ticketUid;
	}
}
