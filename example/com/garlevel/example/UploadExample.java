package com.garlevel.example;

import java.util.ArrayList;

import com.garlevel.util.UploadHelper;

/**
 * Example: reads the configuration, connects, records an upload action and prints it back.
 */
public class UploadExample {
	/**
	 * @param args
	 *            String[] - Optional path of the configuration file.
	 */
	public static void main(String[] args) throws Exception {
		UploadHelper uploadHelper = new UploadHelper(args.length > 0 ? args[0] : "example/UploadConfig.xml");
		uploadHelper.readConfig();
		uploadHelper.isConnectivityAvailable();
		System.out.println("Recorded: " + uploadHelper.addToLogTable(1, "'UPLOADED'", "Uploaded the customer's file", "job"));
		uploadHelper.executeAPSelectOnServer("SELECT * FROM UploadLogTable WHERE Job_id = 1 ORDER BY Log_id DESC");
		ArrayList records = uploadHelper.APSelectRecords();
		String[] arrColumns = { "Log_id", "Job_id", "Action_Code", "Action_Description", "Action_DateTime", "Input_Type" };
		for (int i = 0; i < arrColumns.length; i++)
			System.out.println(arrColumns[i] + "=" + uploadHelper.getColumnValueOf(records, arrColumns[i]));
	}
}
