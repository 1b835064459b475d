/*
 * Tests each job of UploadHelper against one H2 TCP server that is started once for the class on a
 * free port, with its files in a shared temporary folder. Each test builds a helper on its own
 * configuration file, made by helper() from CONFIG with the PORT and DIR placeholders filled in. A
 * helper must run readConfig before it connects, reconnects or traces. All tests share one
 * database, so each one works on its own Job_id or work item (1, 3, 6, 7, 8, 9, PI-10) and cannot
 * see another test's rows.
 */
package com.garlevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of UploadHelper, against the stand-in workflow server over an H2 server on a free
 * loopback port.
 */
class UploadHelperTest {
	/** The password "secret", encrypted as the configuration stores it. */
	private static final String CONFIG = "<UploadConfig><ServiceConfig traceEvents=\"true\"><PollingInterval>1</PollingInterval>"
			+ "</ServiceConfig><ConnectionConfig><AppServerIP>127.0.0.1</AppServerIP><RMIPort>PORT</RMIPort>"
			+ "<CabinetName>cabinet1</CabinetName><QueueId>1</QueueId><UserName>uploader</UserName>"
			+ "<UserPassword>MmNqVm1jMFY=</UserPassword></ConnectionConfig><OutgoingConfig><UploadRootFolderPath>DIR"
			+ "</UploadRootFolderPath></OutgoingConfig><LogConfig enabled=\"false\"><LogFolderPath>DIR</LogFolderPath>"
			+ "<LogSize>1</LogSize></LogConfig></UploadConfig>";
	/**
	 * Being static, the folder is made once for the class and holds the database files, every
	 * configuration file and the log folder.
	 */
	@TempDir
	static Path dir;
	private static Server server;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets H2 choose a free port, which getPort() reports afterwards; -ifNotExists lets
		// a remote client create the cabinet1 database, and -baseDir keeps its files inside the
		// temporary folder.
		server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists", "-baseDir", dir.toString()).start();
		// Runs the table script as the same user and password the configuration names, on the same
		// Oracle-mode URL the client opens, so the helper's later log-ins reach these tables.
		RunScript.execute("jdbc:h2:tcp://127.0.0.1:" + server.getPort() + "/./cabinet1;MODE=Oracle", "uploader", "secret",
				"src/main/resources/UploadLogTable.sql", null, false);
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/** A helper on the test configuration, with each pair of replacements made in it first. */
	private static UploadHelper helper(String... arrReplacements) throws Exception {
		String strConfig = CONFIG;
		// Replacements come in pairs and are applied before the placeholders are filled, so a
		// replacement may keep "PORT" or "DIR" and still have it filled; an odd count throws on i
		// + 1.
		for (int i = 0; i < arrReplacements.length; i += 2)
			strConfig = strConfig.replace(arrReplacements[i], arrReplacements[i + 1]);
		// A fresh file for each helper keeps tests from overwriting one another's configuration.
		File file = Files.createTempFile(dir, "UploadConfig", ".xml").toFile();
		Files.write(file.toPath(), strConfig.replace("PORT", String.valueOf(server.getPort())).replace("DIR", dir.toString()).getBytes());
		return new UploadHelper(file.getPath());
	}

	private static UploadHelper connected() throws Exception {
		UploadHelper uploadHelper = helper();
		uploadHelper.readConfig();
		uploadHelper.isConnectivityAvailable();
		return uploadHelper;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	private static int errorCode(Executable executable) {
		return assertThrows(NGUploaderException.class, executable).getErrorCode();
	}

	@Test
	void readConfigReadsEveryValue() throws Exception {
		UploadHelper uploadHelper = helper();
		assertTrue(uploadHelper.readConfig());
		// The configuration gives a polling interval of 1, which readConfig is expected to store
		// as 1000.
		assertEquals(1000, uploadHelper.intPollingInterval);
		assertEquals("127.0.0.1", uploadHelper.strIPAddress);
		assertEquals(server.getPort(), uploadHelper.intPortNumber);
		assertEquals("cabinet1", uploadHelper.strCabinetName);
		assertEquals("1", uploadHelper.queueId);
		assertEquals("uploader", uploadHelper.strUserName);
		assertEquals("secret", uploadHelper.strUserPassword);
		assertEquals(dir.toString(), uploadHelper.strUploadFolderPath);
		assertFalse(uploadHelper.bLogEvents);
	}

	@Test
	void readConfigRefusesBadValues() throws Exception {
		// Port 65536 gives 2018, an empty cabinet name or queue id gives 2019, a missing upload
		// folder gives 2020, a missing log folder with logging on gives 2021, and a log size of 0
		// with logging on gives 2022.
		assertEquals(2018, errorCode(() -> helper("<RMIPort>PORT", "<RMIPort>65536").readConfig()));
		assertEquals(2019, errorCode(() -> helper("cabinet1</CabinetName>", "</CabinetName>").readConfig()));
		assertEquals(2019, errorCode(() -> helper("<QueueId>1", "<QueueId>").readConfig()));
		assertEquals(2020, errorCode(() -> helper("DIR</UploadRootFolderPath>", "DIR/missing</UploadRootFolderPath>").readConfig()));
		assertEquals(2021, errorCode(() -> helper("\"false\"><LogFolderPath>DIR", "\"true\"><LogFolderPath>DIR/missing").readConfig()));
		assertEquals(2022, errorCode(() -> helper("\"false\"", "\"true\"", "<LogSize>1", "<LogSize>0").readConfig()));
	}

	@Test
	void connectsAndLogsIn() throws Exception {
		UploadHelper uploadHelper = helper();
		uploadHelper.readConfig();
		assertTrue(uploadHelper.isConnectivityAvailable());
		assertNotEquals(0, uploadHelper.longSessionId);
	}

	@Test
	void reconnectsOrGivesUp() throws Exception {
		UploadHelper uploadHelper = helper();
		uploadHelper.readConfig();
		// reconnect(1) logs in again and sets a session id, while 0 and 65 are both refused with
		// 2006.
		assertTrue(uploadHelper.reconnect(1));
		assertNotEquals(0, uploadHelper.longSessionId);
		assertEquals(2006, errorCode(() -> uploadHelper.reconnect(0)));
		assertEquals(2006, errorCode(() -> uploadHelper.reconnect(65)));
		// H2 rejects a user that the script did not create, so the log-in fails with 2008.
		UploadHelper intruder = helper("<UserName>uploader", "<UserName>intruder");
		intruder.readConfig();
		assertEquals(2008, errorCode(() -> intruder.reconnect(1)));
		// Opening and closing a socket on port 0 yields a port on which nothing listens, so the
		// client's initialize fails and reconnect gives 2007.
		ServerSocket serverSocket = new ServerSocket(0);
		serverSocket.close();
		UploadHelper serverDown = helper("<RMIPort>PORT", "<RMIPort>" + serverSocket.getLocalPort());
		serverDown.readConfig();
		assertEquals(2007, errorCode(() -> serverDown.reconnect(1)));
		UploadHelper expired = connected();
		// Session -1 is not in the server's session table, so the server answers with MainCode 11;
		// the insert is still expected to return 1, which means the helper logs in again and
		// retries, and the timeout bounds that retrying at 20 seconds.
		expired.longSessionId = -1;
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertEquals(1, expired.executeAPInsertOnServer("UploadLogTable",
				"Log_id,Job_id", "UploadLogTableSeq.nextVal,3")));
		assertNotEquals(-1, expired.longSessionId);
		String strRanks = "";
		// 11, 12 and 13 must take "th" although they end in 1, 2 and 3, while 22 takes "nd".
		for (int intNumber : new int[] { 1, 2, 3, 4, 11, 12, 13, 22 })
			strRanks += uploadHelper.getRank(intNumber) + " ";
		assertEquals("1st 2nd 3rd 4th 11th 12th 13th 22nd ", strRanks);
	}

	@Test
	void checksAddressesAndPorts() throws Exception {
		UploadHelper uploadHelper = helper();
		uploadHelper.readConfig();
		assertTrue(uploadHelper.isIPAddress());
		assertTrue(uploadHelper.isPortNumber());
		// These cover an octet above 255, only three parts, and parts that are not numbers.
		assertFalse(uploadHelper.isIPAddress("256.0.0.1"));
		assertFalse(uploadHelper.isIPAddress("10.0.1"));
		assertFalse(uploadHelper.isIPAddress("a.b.c.d"));
		assertTrue(uploadHelper.isPortNumber(65535));
		assertFalse(uploadHelper.isPortNumber(65536));
		assertFalse(uploadHelper.isPortNumber(-1));
	}

	@Test
	void tracesToLogFilesThatRollOver() throws Exception {
		// The folder must exist before readConfig, which would otherwise refuse it with 2021.
		File logFolder = new File(dir.toFile(), "log");
		logFolder.mkdir();
		UploadHelper uploadHelper = helper("\"false\"><LogFolderPath>DIR", "\"true\"><LogFolderPath>DIR/log");
		uploadHelper.readConfig();
		uploadHelper.isConnectivityAvailable();
		assertTrue(read(new File(logFolder, "UploadLog_1.log")).contains("Reading Configuration File"));
		int intFiles = logFolder.list().length;
		// A line of 1024 'x' characters exceeds LogSize 1, so the next line must start exactly one
		// new file; lines end with "\r\n".
		uploadHelper.writeToTrace(new String(new char[1024]).replace('\0', 'x'));
		uploadHelper.writeToTrace("After roll-over");
		assertEquals(intFiles + 1, logFolder.list().length);
		assertTrue(read(new File(logFolder, "UploadLog_" + intFiles + ".log")).endsWith("xx\r\n"));
		String strLastLog = read(new File(logFolder, "UploadLog_" + (intFiles + 1) + ".log"));
		// Each trace line begins with "<" followed by the host name, its IP address and the user
		// name, separated by commas.
		assertTrue(strLastLog.startsWith("<" + UploadHelper.getComputerName() + "," + UploadHelper.getComputerIPAddress() + ","
				+ UploadHelper.getComputerUserName() + ","));
		assertTrue(strLastLog.endsWith("After roll-over\r\n"));
		// Logging stays off here, so the trace on the next line must not reach any log file.
		UploadHelper unlogged = helper("<LogFolderPath>DIR", "<LogFolderPath>DIR/log");
		unlogged.readConfig();
		unlogged.writeToTrace("Traced with logging off");
		Path config = new File(unlogged.getConfigFileName()).toPath();
		// Turns logging on in the same file and runs readConfig again on the same helper, which
		// then traces the configuration with the password masked.
		Files.write(config, read(config.toFile()).replace("\"false\"><LogFolderPath>", "\"true\"><LogFolderPath>").getBytes());
		unlogged.readConfig();
		String strAllLogs = "";
		for (File logFile : logFolder.listFiles())
			strAllLogs += read(logFile);
		assertTrue(strAllLogs.contains("<UserPassword>********</UserPassword>"));
		assertFalse(strAllLogs.contains("secret"));
		assertFalse(strAllLogs.contains("Traced with logging off"));
	}

	@Test
	void selectsRowsAndColumns() throws Exception {
		UploadHelper uploadHelper = connected();
		// 'A<B&C' checks the escaping round trip: the server escapes it inside the Record element
		// and the parser gives back the plain text.
		uploadHelper.executeAPInsertOnServer("UploadLogTable", "Log_id,Job_id,Action_Code", "UploadLogTableSeq.nextVal,6,'A<B&C'");
		String strQuery = "SELECT Job_id, Action_Code FROM UploadLogTable WHERE Job_id > 5 AND Job_id < 7";
		assertEquals(1, uploadHelper.executeAPSelectOnServer(strQuery));
		ArrayList records = uploadHelper.APSelectRecords();
		// H2 reports the column labels in upper case, and both "action_code" and "JOB_ID" are
		// expected to match them.
		assertEquals("A<B&C", uploadHelper.getColumnValueOf(records, "action_code"));
		assertEquals("6", uploadHelper.getColumnValueOf(records, 0, "JOB_ID"));
		// Index 1 lies past the single record, which gives 2016.
		assertEquals(2016, errorCode(() -> uploadHelper.getColumnValueOf(records, 1, "JOB_ID")));
		// getTextOf reads the last response the helper kept.
		assertEquals("6", uploadHelper.getTextOf("APSelectWithColumnNames_Output/Output/Records/Record/JOB_ID"));
		assertEquals("A<B&C", uploadHelper.executeAPSelectOnServer(strQuery, "APSelectWithColumnNames_Output/Output/Records/Record/ACTION_CODE"));
		// A query that returns no rows gives 2009, while a failing query, whose answer carries a
		// nonzero MainCode, gives 2002.
		assertEquals(2009, errorCode(() -> uploadHelper.executeAPSelectOnServer("SELECT * FROM UploadLogTable WHERE Job_id = -6")));
		assertEquals(2002, errorCode(() -> uploadHelper.executeAPSelectOnServer("SELECT * FROM MissingTable")));
	}

	@Test
	void insertsARow() throws Exception {
		UploadHelper uploadHelper = connected();
		assertEquals(1, uploadHelper.executeAPInsertOnServer("UploadLogTable", "Log_id,Job_id,Action_Code", "UploadLogTableSeq.nextVal,7,'NEW'"));
		assertEquals("NEW", uploadHelper.executeAPSelectOnServer("SELECT Action_Code FROM UploadLogTable WHERE Job_id = 7",
				"APSelectWithColumnNames_Output/Output/Records/Record/ACTION_CODE"));
	}

	@Test
	void updatesRows() throws Exception {
		UploadHelper uploadHelper = connected();
		uploadHelper.executeAPInsertOnServer("UploadLogTable", "Log_id,Job_id", "UploadLogTableSeq.nextVal,8");
		uploadHelper.executeAPInsertOnServer("UploadLogTable", "Log_id,Job_id", "UploadLogTableSeq.nextVal,8");
		// Both rows for Job_id 8 are updated, so the count is 2.
		assertEquals(2, uploadHelper.executeAPUpdateOnServer("UploadLogTable", "Job_id = 8", "Action_Code,Input_Type", "'SENT','JOB'"));
		assertEquals(2, uploadHelper.executeAPSelectOnServer("SELECT Log_id FROM UploadLogTable WHERE Action_Code = 'SENT' AND Input_Type = 'JOB'"));
	}

	@Test
	void recordsAnUploadAction() throws Exception {
		UploadHelper uploadHelper = connected();
		// The action code is passed already quoted as an SQL literal, and the apostrophe in the
		// description must survive; "job" is expected back as "JOB".
		assertTrue(uploadHelper.addToLogTable(9, "'DONE'", "the customer's file", "job"));
		// An unquoted action code makes the insert fail, so addToLogTable returns false rather
		// than throwing, and only one row stays for Job_id 9.
		assertFalse(uploadHelper.addToLogTable(9, "not a value", "", "job"));
		assertEquals(1, uploadHelper.executeAPSelectOnServer("SELECT * FROM UploadLogTable WHERE Job_id = 9"));
		ArrayList records = uploadHelper.APSelectRecords();
		assertEquals("DONE", uploadHelper.getColumnValueOf(records, "Action_Code"));
		assertEquals("the customer's file", uploadHelper.getColumnValueOf(records, "Action_Description"));
		assertEquals("JOB", uploadHelper.getColumnValueOf(records, "Input_Type"));
		assertFalse(uploadHelper.getColumnValueOf(records, "Log_id").isEmpty());
		assertFalse(uploadHelper.getColumnValueOf(records, "Action_DateTime").isEmpty());
	}

	@Test
	void locksAndCompletesWorkItems() throws Exception {
		UploadHelper uploadHelper = connected();
		UploadHelper other = connected();
		// WorkItemTable exists here because the client creates it at log-in.
		uploadHelper.executeAPInsertOnServer("WorkItemTable", "ProcessInstanceId,WorkItemId", "'PI-10',1");
		// A work item id with no row gives 2002; once the first session holds the lock, the other
		// session can neither lock nor complete the item, and a second completion fails because
		// the item is already marked completed.
		assertEquals(2002, errorCode(() -> uploadHelper.executeWMGetWorkItemOnServer("PI-10", 2)));
		assertTrue(uploadHelper.executeWMGetWorkItemOnServer("PI-10", 1));
		assertEquals(2002, errorCode(() -> other.executeWMGetWorkItemOnServer("PI-10", 1)));
		assertEquals(2002, errorCode(() -> other.executeWMCompleteWorkItemOnServer("PI-10", 1)));
		assertTrue(uploadHelper.executeWMCompleteWorkItemOnServer("PI-10", 1));
		assertEquals(2002, errorCode(() -> uploadHelper.executeWMCompleteWorkItemOnServer("PI-10", 1)));
	}

	@Test
	void namesTheParentFolder() throws Exception {
		assertEquals(dir.toString(), helper().getParentPath(new File(dir.toFile(), "upload.xml")));
	}
}
