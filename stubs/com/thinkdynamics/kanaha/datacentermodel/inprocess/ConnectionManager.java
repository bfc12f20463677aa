/*
 * Stand-in for the workflow engine's ConnectionManager, which hands out connections to the
 * engine's DB2 database. This one opens HSQLDB in DB2 syntax mode, at the system properties
 * dcm.url, dcm.user and dcm.password, and creates the engine's tables that the helper reads
 * and the helper's own (pmzhbslog.sql) on the first connection to a database in this JVM.
 */
package com.thinkdynamics.kanaha.datacentermodel.inprocess;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

public class ConnectionManager {

	private static final String ENGINE_TABLES = "create table if not exists deployment_request (deployment_request_id bigint, parent_deployment_request_id bigint);"
			+ "create table if not exists task_target (task_id bigint, request_id bigint);"
			+ "create table if not exists activity (tpm_task_id bigint, activity_plan_instance_id bigint);"
			+ "create table if not exists ticket (ticketid varchar(64), ticketuid integer);"
			+ "create table if not exists pmrdptickettotpmmapping (ticketid varchar(64), deployment_req_id bigint, activity_plan_id bigint);";

	private static final Set<String> created = new HashSet<>();

	public static synchronized Connection getConnection() throws SQLException {
		String url = System.getProperty("dcm.url", "jdbc:hsqldb:file:target/dcm/db;sql.syntax_db2=true;shutdown=true");
		Connection conn = DriverManager.getConnection(url, System.getProperty("dcm.user", "SA"),
				System.getProperty("dcm.password", ""));
		if (!created.contains(url)) {
			try (Statement stmt = conn.createStatement();
					Scanner sql = new Scanner(ConnectionManager.class.getResourceAsStream("/pmzhbslog.sql"), "UTF-8")
							.useDelimiter("\\A")) {
				stmt.execute(ENGINE_TABLES + sql.next());
			}
			created.add(url);
		}
		conn.setAutoCommit(false);
		return conn;
	}

	public static void closeConnection(Connection conn) throws SQLException {
		conn.close();
	}
}
