/*
 * Stand-in for the workflow server and its client, which cannot be had: a small working replacement.
 * It hands the data work on to an H2 database server (TCP) at the address given to initialize, one
 * database per cabinet and one JDBC connection per session. Work items live in its own table,
 * WorkItemTable, created at log-in if missing.
 */
package com.garlevel.omni.wf.util.app;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Random;

import com.garlevel.omni.wf.util.excp.NGException;
import com.garlevel.srvr.XML.NGXMLParser;
import com.garlevel.srvr.XML.XMLGen;

/**
 * Client of the workflow server: answers each input XML with the output XML of the same call.
 */
public class NGEjbClient {
	private static NGEjbClient sharedInstance = new NGEjbClient();
	private String strIPAddress;
	private String strPort;
	private Hashtable<String, Connection> htSessions = new Hashtable<String, Connection>();
	private Random random = new Random();

	/**
	 * @return NGEjbClient - The one shared client.
	 */
	public static NGEjbClient getSharedInstance() {
		return sharedInstance;
	}

	/**
	 * Points the client at a server, which must answer there.
	 * 
	 * @param strIPAddress
	 *            String - Server address.
	 * @param strPort
	 *            String - Server port.
	 * @param strAppServerName
	 *            String - Application server name, not used.
	 * @exception NGException
	 *                Thrown when nothing answers at the address and port.
	 */
	public void initialize(String strIPAddress, String strPort, String strAppServerName) throws NGException {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(strIPAddress, Integer.parseInt(strPort)), 5000);
		} catch (Exception e) {
			throw new NGException("No server at " + strIPAddress + ":" + strPort + ": " + e.getMessage());
		}
		this.strIPAddress = strIPAddress;
		this.strPort = strPort;
	}

	/**
	 * Makes a call on the server.
	 * 
	 * @param strInputXML
	 *            String - Input XML, whose root element names the call.
	 * @return String - Output XML, with Exception/MainCode under its root: 0 on success, 11 for an
	 *         unknown session, otherwise an error with its Subject and Description.
	 * @exception NGException
	 *                Thrown for input that does not parse or a call that is not served.
	 */
	public String makeCall(String strInputXML) throws NGException {
		try {
			NGXMLParser inParser = new NGXMLParser(strInputXML);
			String strCallName = inParser.getNodeOf("/*").getNodeName().replace("_Input", "");
			try {
				return call(strCallName, inParser);
			} catch (SQLException e) {
				return answer(strCallName, String.valueOf(e.getErrorCode()), error("Database error", e.getMessage()));
			}
		} catch (NGException e) {
			throw e;
		} catch (Exception e) {
			throw new NGException("Call failed: " + e.getMessage());
		}
	}

	private String call(String strCallName, NGXMLParser inParser) throws Exception {
		if (strCallName.equals("WMConnect"))
			return answer(strCallName, "0", "<Participant><SessionId>" + connect(inParser) + "</SessionId></Participant>");
		String strSessionId = inParser.getTextOf("/*/SessionId");
		Connection connection = htSessions.get(strSessionId);
		if (connection == null)
			return answer(strCallName, "11", error("Invalid session", "Session " + strSessionId + " is not known."));
		try (Statement statement = connection.createStatement()) {
			if (strCallName.equals("APSelectWithColumnNames"))
				return answer(strCallName, "0", select(statement.executeQuery(inParser.getTextOf("/*/Query"))));
			if (strCallName.equals("APInsert"))
				return answer(strCallName, "0", "<Output>" + statement.executeUpdate("INSERT INTO " + inParser.getTextOf("/*/TableName")
						+ " (" + inParser.getTextOf("/*/ColumnNames") + ") VALUES (" + inParser.getTextOf("/*/Values") + ")") + "</Output>");
			if (strCallName.equals("APUpdate"))
				return answer(strCallName, "0", "<Output>" + statement.executeUpdate("UPDATE " + inParser.getTextOf("/*/TableName")
						+ " SET (" + inParser.getTextOf("/*/ColumnNames") + ") = (" + inParser.getTextOf("/*/Values") + ") WHERE "
						+ inParser.getTextOf("/*/WhereClause")) + "</Output>");
		}
		// ?1 is the session, ?2 the process instance and ?3 the work item.
		if (strCallName.equals("WMGetWorkItem"))
			return changeWorkItem(strCallName, inParser, connection, strSessionId, "UPDATE WorkItemTable SET LockedBySession = ?1"
					+ " WHERE ProcessInstanceId = ?2 AND WorkItemId = ?3 AND Completed = 'N' AND COALESCE(LockedBySession, ?1) = ?1",
					"does not exist, is completed or is locked by another session.");
		if (strCallName.equals("WMCompleteWorkItem"))
			return changeWorkItem(strCallName, inParser, connection, strSessionId, "UPDATE WorkItemTable SET Completed = 'Y'"
					+ " WHERE ProcessInstanceId = ?2 AND WorkItemId = ?3 AND Completed = 'N' AND LockedBySession = ?1",
					"is not locked by this session or is completed.");
		throw new NGException("Call not served: " + strCallName);
	}

	private long connect(NGXMLParser inParser) throws Exception {
		Connection connection = DriverManager.getConnection("jdbc:h2:tcp://" + strIPAddress + ":" + strPort + "/./"
				+ inParser.getTextOf("/*/EngineName") + ";MODE=Oracle", inParser.getTextOf("/*/UserName"),
				inParser.getTextOf("/*/UserPassword"));
		try (Statement statement = connection.createStatement()) {
			statement.execute("CREATE TABLE IF NOT EXISTS WorkItemTable (ProcessInstanceId VARCHAR(64) NOT NULL,"
					+ " WorkItemId INT NOT NULL, LockedBySession BIGINT, Completed CHAR(1) DEFAULT 'N' NOT NULL,"
					+ " PRIMARY KEY (ProcessInstanceId, WorkItemId))");
		}
		long longSessionId;
		do {
			longSessionId = 1 + random.nextInt(Integer.MAX_VALUE);
		} while (htSessions.containsKey(String.valueOf(longSessionId)));
		htSessions.put(String.valueOf(longSessionId), connection);
		return longSessionId;
	}

	private String select(ResultSet resultSet) throws SQLException {
		ResultSetMetaData metaData = resultSet.getMetaData();
		StringBuffer sbRecords = new StringBuffer();
		int intCount = 0;
		for (; resultSet.next(); intCount++) {
			sbRecords.append("<Record>");
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				String strColumnName = metaData.getColumnLabel(i);
				sbRecords.append("<" + strColumnName + ">" + XMLGen.escape(resultSet.getString(i)) + "</" + strColumnName + ">");
			}
			sbRecords.append("</Record>");
		}
		return "<Output><TotalRetrieved>" + intCount + "</TotalRetrieved><Records>" + sbRecords + "</Records></Output>";
	}

	private String changeWorkItem(String strCallName, NGXMLParser inParser, Connection connection, String strSessionId,
			String strSQL, String strRefusal) throws Exception {
		String strProcessInstanceId = inParser.getTextOf("/*/ProcessInstanceId");
		String strWorkItemId = inParser.getTextOf("/*/WorkItemId");
		try (PreparedStatement statement = connection.prepareStatement(strSQL)) {
			statement.setString(1, strSessionId);
			statement.setString(2, strProcessInstanceId);
			statement.setString(3, strWorkItemId);
			if (statement.executeUpdate() == 1)
				return answer(strCallName, "0", "");
		}
		return answer(strCallName, "1",
				error("Work item not available", "Work item " + strProcessInstanceId + "/" + strWorkItemId + " " + strRefusal));
	}

	private String error(String strSubject, String strDescription) {
		return "<Error><Exception><Subject>" + XMLGen.escape(strSubject) + "</Subject><Description>" + XMLGen.escape(strDescription)
				+ "</Description></Exception></Error>";
	}

	private String answer(String strCallName, String strMainCode, String strBody) {
		return "<" + strCallName + "_Output><Exception><MainCode>" + strMainCode + "</MainCode></Exception>" + strBody + "</"
				+ strCallName + "_Output>";
	}
}
