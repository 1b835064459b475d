/*
 * Wraps a workflow server client for an upload job. It reads an XML configuration file, connects
 * to the application server and then logs in to the workflow cabinet to get a session id. It sends
 * request XML built by XMLGen through executeOnServer, which traces each exchange and reconnects
 * when the server answers code 11. The table insert, select and update helpers and the work item
 * calls parse each response into the shared outXmlParser. APSelectRecords, getTextOf and the
 * two-argument select read that parser afterwards, so no other server call may run between them
 * and their select. Trace lines go to numbered log files, or to the console and a buffer when
 * logging is off, and readConfig must run before connecting because it fills the address, port,
 * cabinet, user and decoded password fields.
 */
package com.garlevel.util;

import com.garlevel.omni.wf.util.app.NGEjbClient;
import com.garlevel.omni.wf.util.excp.NGException;
import com.garlevel.srvr.XML.NGXMLException;
import com.garlevel.srvr.XML.NGXMLParser;
import com.garlevel.srvr.XML.XMLGen;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UploadHelper {
	/**
	 * Obtained from NGEjbClient.getSharedInstance in connectToServer; executeOnServer calls
	 * through it, so it stays null until a connect succeeds.
	 */
	private NGEjbClient ngEjbClient = null;
	protected String strConfigFileName;
	private final String strApplicationServerName = "WebSphere";

	protected String strIPAddress;
	protected String strWrapperIP;
	protected int intPortNumber;
	protected int intWrapperPort;
	protected String strUserName;
	protected String strUserPassword;
	protected String strCabinetName;
	protected String queueId;
	protected int intVolumeId;
	protected String strVolumeName;
	/**
	 * Set by connectToWorkFlow and placed in the request XML of the work item and table calls;
	 * executeOnServer swaps the old value for the new one inside a request after a reconnect.
	 */
	protected long longSessionId;
	protected String strLogFolderName;
	protected int intLogFileSizeKB;
	/**
	 * Static, so a readConfig on any instance switches tracing for all instances; writeToTrace
	 * skips messages while it is false unless forced.
	 */
	protected static boolean bTraceEvents = true;
	protected boolean bLogEvents;
	protected boolean berrorEvents;
	protected NGXMLParser configParser;
	/**
	 * Holds the parsed response of the latest server call; each call replaces it, and getTextOf,
	 * APSelectRecords and the two-argument select read whatever it holds at that moment.
	 */
	protected NGXMLParser outXmlParser;
	/**
	 * In milliseconds; readConfig multiplies the configured seconds by 1000, so a PollingInterval
	 * of 5 gives 5000, and an unreadable value leaves 200.
	 */
	protected int intPollingInterval = 200;
	protected String strUploadFolderPath;
	protected int intMaxFilesInUploadFolders = 1000;
	public String strErrorFolderName;
	protected String[] arrInputMode = { "Job" };
	/**
	 * Collects trace lines while logging is off; readConfig sets it to null when the configuration
	 * disables logging and recreates it on the next readConfig.
	 */
	private StringBuffer strLogBuffer = new StringBuffer("");

	/**
	 * Constructor, sets the configuration file name.
	 * 
	 * @param strConfigFileName
	 *            String - Path and file name of the configuration file.
	 */
	public UploadHelper(String strConfigFileName) {
		this.strConfigFileName = strConfigFileName;
	}

	/**
	 * Makes the specified call to the server
	 * 
	 * @param strInXML
	 *            String - Input XML
	 * @return String - Output XML
	 * @exception Exception
	 *                Thrown in case of error
	 */
	protected String executeOnServer(String strInXML) throws Exception {
		// Each pass sends the request once. A response without a MainCode tag or with code 0 ends
		// the loop and is returned, an empty response throws 2001, and any code other than 0 or 11
		// throws 2002.
		try {
			String strOutXML;
			while (true) {
				// the password is masked so it never reaches the trace
				String strTraceXML = (isNull(strUserPassword) || strUserPassword.length() == 0) ? strInXML
						: strInXML.replace(strUserPassword, "********");
				writeToTrace(strTraceXML);
				writeToTrace("Marlowe");
				strOutXML = ngEjbClient.makeCall(strInXML);

				writeToTrace(strOutXML);
				String strMainCode;
				if (isNull(strOutXML) || strOutXML.length() == 0)
					throw new NGUploaderException(2001, "Unable to retrieve output from server.");
				// A new parser per pass, stored in the shared field, so callers running after this
				// method read the final response.
				outXmlParser = new NGXMLParser(strOutXML);
				if (!outXmlParser.tagNameExists("MainCode"))
					break;
				strMainCode = outXmlParser.getTextByTagName("MainCode");
				writeToTrace("Main code: " + strMainCode);
				// Code 11 triggers a reconnect and the same request is sent again with the new
				// session id. This repeats for as long as the server answers 11, and it stops only
				// when reconnect throws.
				if (strMainCode != null && strMainCode.trim().equals("11")) {
					// Built before reconnect because reconnect changes longSessionId; the request
					// is rewritten only where it holds this exact old tag.
					String strOldSessionId = "<SessionId>" + longSessionId + "</SessionId>";
					reconnect(5);
					strInXML = strInXML.replace(strOldSessionId, "<SessionId>" + longSessionId + "</SessionId>");
					continue;
				} else {

					if (!isNull(strMainCode) && strMainCode.trim().equals("0"))
						break;
					throw new NGUploaderException(2002, "XML execution error code: " + strMainCode);
				}
			}
			return strOutXML;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Initialises the shared client with the configured IP, the port as text and the fixed server
	 * name; this must precede any executeOnServer call. Failures from the client are passed on
	 * unchanged.
	 */
	public boolean connectToServer() throws NGUploaderException, NGException, Exception {
		try {
			writeToTrace("IP Address No check");
			ngEjbClient = NGEjbClient.getSharedInstance();
			writeToTrace("Connecting to server.");
			ngEjbClient.initialize(strIPAddress, String.valueOf(intPortNumber), strApplicationServerName);
			writeToTrace("Connected to server.");
			return true;
		} catch (NGException ngException) {
			throw ngException;
		} catch (Exception e) {
			throw e;
		}
	}

	public boolean isIPAddress(String ipAddress) throws NGUploaderException, Exception {
		try {
			String arrOctets[] = ipAddress.trim().split("\\.");

			if (arrOctets.length != 4) {
				throw new NGUploaderException(2003, "Invalid IP Address: " + ipAddress);
			}

			for (int i = 0; i < 4; i++) {
				if (Integer.parseInt(arrOctets[i]) < 0 || Integer.parseInt(arrOctets[i]) > 255) {
					throw new NGUploaderException(2003, "Invalid IP Address: " + ipAddress);
				}
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isIPAddress() throws NGUploaderException, Exception {
		return isIPAddress(strIPAddress);
	}

	/**
	 * Returns true for 0 to 65535; the exception raised for other values is caught inside and
	 * turned into false.
	 */
	public boolean isPortNumber(int portNumber) throws Exception {
		try {
			if (portNumber < 0 || portNumber > 65535) {
				throw new NGUploaderException(2004, "Invalid Port Number: " + portNumber);
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isPortNumber() throws Exception {
		return isPortNumber(intPortNumber);
	}

	/**
	 * Logs in to the cabinet with the configured user and password. An error subject in the
	 * response throws with its description; otherwise the session id is parsed and stored, and a
	 * zero id throws 2005.
	 */
	private boolean connectToWorkFlow() throws NGUploaderException, Exception {
		try {
			String strInXML = XMLGen.get_WMConnect_Input(strCabinetName, strUserName, strUserPassword, "N");
			String strOutXML;
			String strErrorMsg;
			writeToTrace("Connecting to workflow server.");
			strOutXML = executeOnServer(strInXML);
			outXmlParser = new NGXMLParser(strOutXML);
			strErrorMsg = outXmlParser.getTextOf("/WMConnect_Output/Error/Exception/Subject");
			if (!isNull(strErrorMsg) && strErrorMsg.length() > 0) {
				throw new Exception(strErrorMsg + " : "
						+ outXmlParser.getTextOf("/WMConnect_Output/Error/Exception/Description"));
			} else {
				longSessionId = Long.parseLong(outXmlParser.getTextOf("/WMConnect_Output/Participant/SessionId"));
				if (longSessionId == 0)
					throw new NGUploaderException(2005, "Invalid session id.");
				writeToTrace("Connected to workflow server. Session Id: " + longSessionId);
				return true;
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Runs both connection steps in order and passes on the first failure.
	 */
	public boolean isConnectivityAvailable() throws Exception {
		try {
			connectToServer();
			connectToWorkFlow();
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Reconnects in two phases, each tried up to retryCount times: first the application server,
	 * then the workflow login, which stores the new session id. A count outside 1 to 64 throws
	 * 2006, and exhausting either phase throws 2007 or 2008.
	 */
	public boolean reconnect(int retryCount) throws NGUploaderException, Exception {
		try {
			if (retryCount < 1 || retryCount > 64)
				throw new NGUploaderException(2006, "Invalid retry count. Valid range is between 1 and 64.");
			boolean bConnectionStatus = false;
			int i = 0;
			while (i < retryCount) {
				try {
					writeToTrace("Reconnecting for " + getRank(i + 1) + " time.");
					connectToServer();
					bConnectionStatus = true;
					break;
				} catch (Exception e) {
					// The wait after failure i, counted from 0, is 60000 × i ms, so with 5 retries
					// the waits are 0, 60, 120, 180 and 240 seconds.
					Thread.sleep(60000 * i);
					i++;
				}
			}
			if (!bConnectionStatus)
				throw new NGUploaderException(2007,
						"Could not connect to server after " + retryCount + " " + ((retryCount > 1) ? "retries." : "retry."));

			bConnectionStatus = false;
			// Runs only after the server phase succeeded; unlike that phase it retries at once,
			// printing each failure to the console.
			for (i = 0; i < retryCount; i++) {
				try {
					connectToWorkFlow();
					bConnectionStatus = true;
					break;
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
			if (!bConnectionStatus)
				throw new NGUploaderException(2008,
						"Could not connect to workflow server after " + retryCount + " " + ((retryCount > 1) ? "retries." : "retry."));
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	public static String getComputerName() throws Exception {
		return InetAddress.getLocalHost().getHostName();
	}

	public static String getComputerIPAddress() throws Exception {
		return InetAddress.getLocalHost().getHostAddress();
	}

	public static String getComputerUserName() throws Exception {
		return System.getProperty("user.name");
	}

	public static String getCurrentDateTime() throws Exception {
		return getFormattedDate(new Date().getTime());
	}

	/**
	 * Prefix for each trace line: host name, host address, OS user and current time,
	 * comma-separated inside angle brackets.
	 */
	public static String traceEnvironmentString() throws Exception {
		return "<" + getComputerName() + "," + getComputerIPAddress() + "," + getComputerUserName() + "," + getCurrentDateTime() + ">";
	}

	/**
	 * Cuts the name from toString, which here is Object's form of package, class name, '@' and
	 * hash, so this class yields UploadLog_3.log for count 3. The class name after its last dot
	 * must contain Helper, or substring throws.
	 */
	public String createLogFileName(int count) {
		String strClassName = this.toString();
		strClassName = strClassName.substring(strClassName.lastIndexOf('.') + 1, strClassName.indexOf("Helper"));
		return strClassName + "Log_" + count + ".log";
	}

	/**
	 * Finds the first numbered file that does not exist. If that is number 1 it creates it;
	 * otherwise it reuses the previous number while that file is under intLogFileSizeKB kilobytes
	 * and creates the new number once it reaches that size. With LogSize 5, files 1 and 2 present
	 * and file 2 at 6000 bytes, the limit is 5120, so file 3 is created. A gap in the numbering
	 * makes the search stop at the gap.
	 */
	public File getLogFile() throws Exception {
		String strTemp = "";
		int i = 0;
		while (true) {
			i++;

			String strLogFileName = createLogFileName(i);
			strLogFileName = strLogFolderName + File.separator + strLogFileName;
			File logFile = new File(strLogFileName);

			if (!logFile.exists()) {
				if (i == 1) {
					logFile.createNewFile();
					return logFile;
				} else {
					strTemp = createLogFileName(i - 1);
					strTemp = strLogFolderName + File.separator + strTemp;
					logFile = new File(strTemp);
					if (logFile.length() < 1024 * intLogFileSizeKB)
						return logFile;
					else {
						logFile = new File(strLogFileName);
						logFile.createNewFile();
						return logFile;
					}
				}
			}
		}
	}

	/**
	 * Appends the message and CRLF to the file chosen by getLogFile, using the platform charset,
	 * then pauses 100 ms. Any failure is printed to the console and returns false instead of
	 * throwing.
	 */
	public boolean addToLogFile(String strMessage) throws NGUploaderException, Exception {
		try {
			File logFile = getLogFile();
			FileOutputStream fos = new FileOutputStream(logFile, true);
			try {
				fos.write((strMessage + "\r\n").getBytes());
			} finally {
				fos.close();
			}
			Thread.sleep(100);
			return true;
		} catch (Exception e) {
			System.out.println("Unable to write Log file. Error: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Adds the specified message to the trace depending on the value in the
	 * bTraceEvents class variable. The trace goes to the log file when logging
	 * is enabled, otherwise to the console.
	 * 
	 * @param strTrace
	 *            String - The trace message to be logged.
	 * @param bForceWrite
	 *            boolean - If true, writes to trace even if bTraceEvents is
	 *            false
	 * @return boolean - true on success, false on error
	 */
	public boolean writeToTrace(String strTrace, boolean bForceWrite) {
		try {

			// Only LF is replaced, so each trace stays one line in the log; CR characters are
			// kept.
			strTrace = strTrace.replaceAll("\n", " ");
			if (bForceWrite || bTraceEvents) {
				strTrace = traceEnvironmentString() + strTrace;
				if (bLogEvents) {
					if (strLogBuffer.length() > 0) {
						// The buffered console trace is written once, as one block, before the new
						// line, and cleared only if that write succeeded, so a failed write is
						// retried with the next trace.
						if (addToLogFile(strLogBuffer.toString())) {
							System.out.println("Refer to log files for more information (" + strLogFolderName + ")");
							strLogBuffer = new StringBuffer("");
						}
					}
					addToLogFile(strTrace);
				} else {
					// Trace written before the configuration turns logging off is kept here until
					// logging is turned on. Once it is off the buffer is dropped and no longer filled.
					if (!isNull(strLogBuffer))
						strLogBuffer.append(strTrace + "\r\n");
					System.out.println(strTrace);
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean writeToTrace(String strTrace) {
		return writeToTrace(strTrace, false);
	}

	/**
	 * Tests the specified object for null.
	 * 
	 * @param object
	 *            Object - Object to be tested for null.
	 * @return boolean - true if the object is null, false otherwise
	 */
	public static boolean isNull(Object object) {

		if (object == null)
			return true;
		else
			return false;

	}

	/**
	 * Builds one row for UploadLogTable. The id comes from a database sequence and the time from
	 * sysdate, and the description and input mode have their quotes doubled and go in quoted, the
	 * mode upper-cased by the database. actionCode goes in unquoted as written, and any failure
	 * returns false.
	 */
	public boolean addToLogTable(long jobId, String actionCode, String actionDesc, String strInputMode) throws Exception {

		try {
			String strFields = "Log_id,Job_id,Action_Code,Action_Description,Action_DateTime,Input_Type";

			String strValues = "UploadLogTableSeq.nextVal," + jobId + "," + actionCode + ",'"
					+ getOracleQualifiedString(actionDesc) + "',sysdate,upper('"
					+ getOracleQualifiedString(strInputMode) + "')";

			writeToTrace("Log parameters: " + strValues);
			executeAPInsertOnServer("UploadLogTable", strFields, strValues);
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Reads settings in a fixed order: tracing flag, polling interval, connection block, upload
	 * folder, then logging. An empty ConnectionConfig leaves the connection fields as they were;
	 * otherwise a bad port, empty cabinet name or empty queue id throws. The upload root must be
	 * an existing directory, and with logging on the log folder must exist and LogSize must be 1
	 * to 10000 kilobytes.
	 */
	public boolean readConfig() throws NGXMLException, NGUploaderException, Exception {
		try {
			Hashtable htItemValues;
			// A previous read with logging off left the buffer null; it is recreated so early
			// traces are kept again.
			if (isNull(strLogBuffer))
				strLogBuffer = new StringBuffer("");
			writeToTrace("Reading Configuration File: " + (new File(strConfigFileName)).getAbsolutePath(), false);
			configParser = new NGXMLParser(new File(strConfigFileName));

			// Boolean.valueOf is true only for the text true in any letter case; anything else
			// turns tracing off for all instances.
			bTraceEvents = Boolean.valueOf(configParser.getValueOf("/UploadConfig/ServiceConfig/@traceEvents")).booleanValue();
			writeToTrace("Tracing Events=" + bTraceEvents);
			try {
				intPollingInterval = 1000 * Integer.parseInt(configParser.getTextOf("/UploadConfig/ServiceConfig/PollingInterval"));
			} catch (Exception e) {
			}
			writeToTrace("Polling Interval=" + intPollingInterval);

			htItemValues = configParser.getAllTextContentsOf("/UploadConfig/ConnectionConfig/*");
			if (!htItemValues.isEmpty()) {
				strIPAddress = (String) htItemValues.get("AppServerIP");
				writeToTrace("Application server IP Address=" + strIPAddress);
				// Trimmed before parsing; a missing RMIPort makes this line throw.
				intPortNumber = Integer.parseInt(((String) htItemValues.get("RMIPort")).trim());
				writeToTrace("Application server RMI port number=" + intPortNumber);
				if (!isPortNumber()) {
					throw new NGUploaderException(2018, "Invalid Application server RMI port number.");
				}

				strCabinetName = (String) htItemValues.get("CabinetName");
				queueId = (String) htItemValues.get("QueueId");
				strUserName = (String) htItemValues.get("UserName");
				// Decoded by decryptPassword before use; executeOnServer masks the decoded value
				// in trace output.
				strUserPassword = decryptPassword((String) htItemValues.get("UserPassword"));
				writeToTrace("Cabinet name=" + strCabinetName);
				writeToTrace("Queue ID=" + queueId);
				if (isNull(strCabinetName) || strCabinetName.length() == 0)
					throw new NGUploaderException(2019, "Invalid cabinet name.");

				if (isNull(queueId) || queueId.length() == 0)
					throw new NGUploaderException(2019, "Invalid Queue Id.");
			}
			strUploadFolderPath = configParser.getTextOf("/UploadConfig/OutgoingConfig/UploadRootFolderPath");
			writeToTrace("Upload folder name=" + strUploadFolderPath);
			if (!(new File(strUploadFolderPath)).isDirectory()) {
				throw new NGUploaderException(2020, "Invalid upload folder name.");
			}
			bLogEvents = Boolean.valueOf(configParser.getValueOf("/UploadConfig/LogConfig/@enabled")).booleanValue();
			if (bLogEvents) {
				htItemValues = configParser.getAllTextContentsOf("/UploadConfig/LogConfig/*");
				if (!htItemValues.isEmpty()) {
					strLogFolderName = (String) htItemValues.get("LogFolderPath");
					// Read before the first trace, which flushes the buffer to the file by this size.
					intLogFileSizeKB = Integer.parseInt(((String) htItemValues.get("LogSize")).trim());
					writeToTrace("Log folder name=" + strLogFolderName);
					if (!(new File(strLogFolderName)).isDirectory()) {
						throw new NGUploaderException(2021, "Invalid log folder name.");
					}
					writeToTrace("Maximum log file size=" + intLogFileSizeKB);
					if (intLogFileSizeKB < 1 || intLogFileSizeKB > 10000) {
						throw new NGUploaderException(2022, "Invalid log folder size. Valid range is between 1 and 10000");
					}
				}
			} else
				strLogBuffer = null;

			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Doubles each single quote so the value can sit inside a quoted literal: it's becomes it''s.
	 * A null value makes replaceAll throw, which is caught, so null comes back unchanged.
	 */
	public String getOracleQualifiedString(String strFieldValue) throws Exception {
		try {
			strFieldValue = strFieldValue.replaceAll("'", "''");
		} catch (Exception e) {

		}
		return strFieldValue;
	}

	/**
	 * Fetches the given work item with the current session. A MainCode under
	 * WMGetWorkItem_Output/Exception that is missing or not 0 throws 2056 with the error subject
	 * and description joined by " Detail:".
	 */
	public boolean executeWMGetWorkItemOnServer(String strProcessInstanceId, int intWorkItemId) throws NGUploaderException, Exception {
		try {
			String strExceptionTagName = null;
			String strOutXML = null;
			String strMainCode;
			String strErrMsg = null;
			String strInXML = XMLGen.WMGetWorkItem(strCabinetName, String.valueOf(longSessionId), strProcessInstanceId,
					String.valueOf(intWorkItemId));
			strOutXML = executeOnServer(strInXML);
			outXmlParser = new NGXMLParser(strOutXML);
			strExceptionTagName = "WMGetWorkItem_Output/Exception/MainCode";
			strMainCode = outXmlParser.getTextOf(strExceptionTagName);
			if (strMainCode == null || !strMainCode.trim().equals("0")) {
				strExceptionTagName = "WMGetWorkItem_Output/Error/Exception/Subject";
				strErrMsg = outXmlParser.getTextOf(strExceptionTagName) + " Detail:";

				strExceptionTagName = "WMGetWorkItem_Output/Error/Exception/Description";
				strErrMsg += outXmlParser.getTextOf(strExceptionTagName);

				throw new NGUploaderException(2056, strErrMsg);

			}
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Same checks as the fetch call, for completing a work item with an empty final argument;
	 * failure throws 2053.
	 */
	public boolean executeWMCompleteWorkItemOnServer(String strProcessInstanceId, int intWorkItemId) throws NGUploaderException, Exception {
		try {
			String strExceptionTagName = null;
			String strOutXML = null;
			String strMainCode;
			String strErrMsg = null;
			String strInXML = XMLGen.WMCompleteWorkItem(strCabinetName, Long.toString(longSessionId), strProcessInstanceId,
					String.valueOf(intWorkItemId), "");
			strOutXML = executeOnServer(strInXML);
			outXmlParser = new NGXMLParser(strOutXML);
			strExceptionTagName = "WMCompleteWorkItem_Output/Exception/MainCode";
			strMainCode = outXmlParser.getTextOf(strExceptionTagName);
			if (strMainCode == null || !strMainCode.trim().equals("0")) {
				strExceptionTagName = "WMCompleteWorkItem_Output/Error/Exception/Subject";
				strErrMsg = outXmlParser.getTextOf(strExceptionTagName) + " Detail:";

				strExceptionTagName = "WMCompleteWorkItem_Output/Error/Exception/Description";
				strErrMsg += outXmlParser.getTextOf(strExceptionTagName);

				throw new NGUploaderException(2053, strErrMsg);
			}
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Runs the select, then reads the tag from the response it left in outXmlParser. The
	 * one-argument select throws 2009 when nothing is found, so an empty result arrives as that
	 * exception.
	 */
	public String executeAPSelectOnServer(String strAPSelectQuery, String strTagNametoGetValueFrom) throws NGUploaderException, Exception {
		try {
			if (executeAPSelectOnServer(strAPSelectQuery) <= 0)
				return null;
			return outXmlParser.getTextOf(strTagNametoGetValueFrom);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Sends the query and, while the response's MainCode is 11, reconnects and sends the request
	 * again. Code 0 returns the row count from TotalRetrieved, with zero rows throwing 2009, and
	 * any other code throws 2010 with the error subject and description. The parsed response stays
	 * in outXmlParser for APSelectRecords.
	 */
	public long executeAPSelectOnServer(String strAPSelectQuery) throws NGUploaderException, Exception {
		try {
			String strExceptionTagName = null;
			String strOutXML = null;
			String strMainCode;
			String strErrMsg = null;
			String strInXML = XMLGen.APSelectWithColumnNames(strCabinetName, Long.toString(longSessionId), strAPSelectQuery);
			while (true) {
				strOutXML = executeOnServer(strInXML);
				outXmlParser = new NGXMLParser(strOutXML);
				strExceptionTagName = "APSelectWithColumnNames_Output/Exception/MainCode";
				strMainCode = outXmlParser.getTextOf(strExceptionTagName);
				if (strMainCode == null || !strMainCode.trim().equals("11")) {
					break;
				}
				reconnect(5);
			}
			if (strMainCode != null && strMainCode.trim().equals("0")) {
				if (outXmlParser.getTextOf("APSelectWithColumnNames_Output/Output/TotalRetrieved").equals("0")) {
					throw new NGUploaderException(2009, "No record(s) found.");
				}
				return Long.parseLong(outXmlParser.getTextOf("APSelectWithColumnNames_Output/Output/TotalRetrieved"));
			} else {
				strExceptionTagName = "APSelectWithColumnNames_Output/Error/Exception/Subject";
				strErrMsg = outXmlParser.getTextOf(strExceptionTagName) + " Detail:";

				strExceptionTagName = "APSelectWithColumnNames_Output/Error/Exception/Description";
				strErrMsg += outXmlParser.getTextOf(strExceptionTagName);

				throw new NGUploaderException(2010, strErrMsg);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Inserts one row with the same resend on code 11; code 0 returns the Output value as a long,
	 * and other codes throw 2011 with that Output text.
	 */
	public long executeAPInsertOnServer(String strTableName, String strFields, String strValues) throws NGUploaderException, Exception {
		try {
			String strExceptionTagName = null;
			String strOutXML = null;
			String strMainCode;
			String strInXML = XMLGen.APInsert(strCabinetName, Long.toString(longSessionId), strTableName, strFields, strValues);
			while (true) {
				strOutXML = executeOnServer(strInXML);
				outXmlParser = new NGXMLParser(strOutXML);
				strExceptionTagName = "APInsert_Output/Exception/MainCode";
				strMainCode = outXmlParser.getTextOf(strExceptionTagName);
				if (strMainCode == null || !strMainCode.trim().equals("11")) {
					break;
				}
				reconnect(5);
			}
			if (strMainCode != null && strMainCode.trim().equals("0")) {
				return Long.parseLong(outXmlParser.getTextOf("APInsert_Output/Output"));
			} else {
				throw new NGUploaderException(2011, "APInsert Error : " + outXmlParser.getTextOf("APInsert_Output/Output"));
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * XMLGen.APUpdate takes the field names and values before the table and where clause. Code 0
	 * returns the Output value as a long; other codes throw 2012 with the code.
	 */
	public long executeAPUpdateOnServer(String strTableName, String strWhereClause, String strFieldNames, String strFieldValues)
			throws NGUploaderException, Exception {
		try {
			String strExceptionTagName = null;
			String strOutXML = null;
			String strMainCode;
			String strInXML = XMLGen.APUpdate(strCabinetName, Long.toString(longSessionId), strFieldNames, strFieldValues, strTableName,
					strWhereClause);
			while (true) {
				strOutXML = executeOnServer(strInXML);

				outXmlParser = new NGXMLParser(strOutXML);
				strExceptionTagName = "APUpdate_Output/Exception/MainCode";
				strMainCode = outXmlParser.getTextOf(strExceptionTagName);

				if (strMainCode == null || !strMainCode.trim().equals("11")) {
					break;
				}
				reconnect(5);
			}

			if (strMainCode != null && strMainCode.trim().equals("0")) {
				return Long.parseLong(outXmlParser.getTextOf("APUpdate_Output/Output"));
			} else {
				throw new NGUploaderException(2012, "APUpdate Error code: " + strMainCode);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Formats as year, abbreviated month name, day and 24-hour time, in the default locale and
	 * time zone, with a new formatter for each call.
	 */
	public static String getFormattedDate(long millis) throws Exception {

		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");

			return dateFormat.format(new Timestamp(millis));
		} catch (Exception e) {

			throw e;
		}
	}

	/**
	 * Reverses the stored form in three steps: Base64-decodes the value, swaps each pair of
	 * adjacent characters (abcd becomes badc), and Base64-decodes the result. An odd-length
	 * intermediate string makes charAt(i + 1) run past the end and throw.
	 */
	protected String decryptPassword(String encryptedPassword) throws Exception {
		try {

			String strTemp = Base64Coder.decodeString(encryptedPassword);

			encryptedPassword = "";
			for (int i = 0; i < strTemp.length(); i += 2) {
				encryptedPassword = encryptedPassword + strTemp.charAt(i + 1);
				encryptedPassword = encryptedPassword + strTemp.charAt(i);
			}

			return Base64Coder.decodeString(encryptedPassword);
		} catch (Exception e) {
			throw e;
		}

	}

	public String getConfigFileName() {
		return strConfigFileName;
	}

	/**
	 * Waits for the configured polling interval in milliseconds.
	 */
	public void sleep() throws Exception {
		Thread.sleep(intPollingInterval);
	}

	/**
	 * Rejects negative numbers with 2013; zero gives 0th.
	 */
	public String getRank(int number) throws NGUploaderException, Exception {
		try {
			if (number < 0)
				throw new NGUploaderException(2013, "Invalid rank value specified. Valid range is between 0 and 65535.");
			String strTemp = Integer.toString(number);
			// The suffix follows the last digit, but numbers ending in 11, 12 or 13 take "th": 1 gives
			// "1st", 22 gives "22nd", 12 gives "12th", 4 gives "4th".
			if (strTemp.endsWith("1") && !strTemp.endsWith("11"))
				strTemp += "st";
			else if (strTemp.endsWith("2") && !strTemp.endsWith("12"))
				strTemp += "nd";
			else if (strTemp.endsWith("3") && !strTemp.endsWith("13"))
				strTemp += "rd";
			else
				strTemp += "th";
			return strTemp;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Turns the last select response into a list of rows. Each element child of Records becomes a
	 * Hashtable from upper-cased field name to text, and whitespace and other non-element nodes
	 * are skipped. A field name repeated in one record keeps its last value, and zero
	 * TotalRetrieved or an empty Records node throws NGXMLException.
	 */
	public ArrayList APSelectRecords() throws NGUploaderException, NGXMLException, Exception {
		try {
			Hashtable<String, String> htRecord;
			if (Integer.parseInt(outXmlParser.getTextOf("APSelectWithColumnNames_Output/Output/TotalRetrieved")) == 0)
				throw new NGXMLException(2014, "No record(s) found.");
			String strFieldName;
			String strFieldValue;
			Node records = outXmlParser.getNodeOf("APSelectWithColumnNames_Output/Output/Records");
			if (isNull(records) || !records.hasChildNodes()) {
				throw new NGXMLException(2015, "No record(s) found.");

			}
			ArrayList<Hashtable<String, String>> alRecords = new ArrayList<Hashtable<String, String>>();
			NodeList recordNodes = records.getChildNodes();
			Node recordNode, fieldNode;
			NodeList fieldNodes;
			for (int i = 0; i < recordNodes.getLength(); i++) {
				recordNode = recordNodes.item(i);
				if (recordNode.getNodeType() != Node.ELEMENT_NODE)
					continue;
				fieldNodes = recordNode.getChildNodes();
				htRecord = new Hashtable<String, String>();
				for (int j = 0; j < fieldNodes.getLength(); j++) {
					fieldNode = fieldNodes.item(j);
					if (fieldNode.getNodeType() != Node.ELEMENT_NODE)
						continue;
					strFieldName = fieldNode.getNodeName();
					strFieldValue = fieldNode.getTextContent();
					htRecord.put(strFieldName.toUpperCase(), strFieldValue);
				}
				alRecords.add(htRecord);
			}

			return alRecords;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Looks up by upper-cased column name to match the keys APSelectRecords stores. An index
	 * outside 0 to size − 1 throws 2016, and an absent column returns null.
	 */
	public String getColumnValueOf(ArrayList records, int recordNumber, String strColumnName) throws NGUploaderException, Exception {
		try {
			if (recordNumber < 0 || recordNumber > records.size() - 1)
				throw new NGUploaderException(2016, "Requested record number is out of bounds.");
			return (String) ((Hashtable) records.get(recordNumber)).get(strColumnName.toUpperCase());
		} catch (Exception e) {
			throw e;
		}
	}

	public String getColumnValueOf(ArrayList records, String strColumnName) throws NGUploaderException, Exception {
		return getColumnValueOf(records, 0, strColumnName);
	}

	/**
	 * Cuts the absolute path at its last separator, so /data/in/a.xml gives /data/in.
	 */
	public String getParentPath(File file) {
		String strPath = file.getAbsolutePath();
		return strPath.substring(0, strPath.lastIndexOf(File.separator));
	}

	/**
	 * Reads from the most recent server response, so the result depends on whichever call ran
	 * last.
	 */
	public String getTextOf(String strTagName) throws Exception, SAXException {
		return outXmlParser.getTextOf(strTagName);
	}

}
