/*
 * Stand-in for the XML library's request builder, which cannot be had: written for UploadHelper's calls.
 * Each request is "<Name_Input>" with one element per argument, its text XML-escaped.
 */
package com.garlevel.srvr.XML;

/**
 * Builds the input XML of the workflow server's calls.
 */
public class XMLGen {
	/**
	 * Log-in request.
	 */
	public static String get_WMConnect_Input(String strCabinetName, String strUserName, String strUserPassword, String strFlag) {
		return build("WMConnect", new String[] { "EngineName", "UserName", "UserPassword", "Flag" }, strCabinetName, strUserName,
				strUserPassword, strFlag);
	}

	/**
	 * Request to lock a work item.
	 */
	public static String WMGetWorkItem(String strCabinetName, String strSessionId, String strProcessInstanceId, String strWorkItemId) {
		return build("WMGetWorkItem", new String[] { "EngineName", "SessionId", "ProcessInstanceId", "WorkItemId" }, strCabinetName,
				strSessionId, strProcessInstanceId, strWorkItemId);
	}

	/**
	 * Request to complete a work item.
	 */
	public static String WMCompleteWorkItem(String strCabinetName, String strSessionId, String strProcessInstanceId,
			String strWorkItemId, String strComment) {
		return build("WMCompleteWorkItem", new String[] { "EngineName", "SessionId", "ProcessInstanceId", "WorkItemId", "Comment" },
				strCabinetName, strSessionId, strProcessInstanceId, strWorkItemId, strComment);
	}

	/**
	 * Select request; the answer names each column.
	 */
	public static String APSelectWithColumnNames(String strCabinetName, String strSessionId, String strQuery) {
		return build("APSelectWithColumnNames", new String[] { "EngineName", "SessionId", "Query" }, strCabinetName, strSessionId,
				strQuery);
	}

	/**
	 * Insert request.
	 */
	public static String APInsert(String strCabinetName, String strSessionId, String strTableName, String strFields, String strValues) {
		return build("APInsert", new String[] { "EngineName", "SessionId", "TableName", "ColumnNames", "Values" }, strCabinetName,
				strSessionId, strTableName, strFields, strValues);
	}

	/**
	 * Update request.
	 */
	public static String APUpdate(String strCabinetName, String strSessionId, String strFieldNames, String strFieldValues,
			String strTableName, String strWhereClause) {
		return build("APUpdate", new String[] { "EngineName", "SessionId", "ColumnNames", "Values", "TableName", "WhereClause" },
				strCabinetName, strSessionId, strFieldNames, strFieldValues, strTableName, strWhereClause);
	}

	/**
	 * Escapes text for an XML element; null gives "".
	 * 
	 * @param strText
	 *            String - Plain text.
	 * @return String - The escaped text.
	 */
	public static String escape(String strText) {
		if (strText == null)
			return "";
		return strText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String build(String strCallName, String[] arrTagNames, String... arrValues) {
		StringBuffer sbXML = new StringBuffer("<" + strCallName + "_Input>");
		for (int i = 0; i < arrTagNames.length; i++)
			sbXML.append("<" + arrTagNames[i] + ">" + escape(arrValues[i]) + "</" + arrTagNames[i] + ">");
		return sbXML.append("</" + strCallName + "_Input>").toString();
	}
}
