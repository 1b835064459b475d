/*
 * Stand-in for the XML library's exception, which cannot be had: written for UploadHelper's calls.
 */
package com.garlevel.srvr.XML;

/**
 * An XML error, carrying its error code beside its message.
 */
public class NGXMLException extends Exception {
	private int intErrorCode;

	/**
	 * Constructor, sets the error code and the message.
	 * 
	 * @param intErrorCode
	 *            int - Error code.
	 * @param strMessage
	 *            String - Error message.
	 */
	public NGXMLException(int intErrorCode, String strMessage) {
		super(strMessage);
		this.intErrorCode = intErrorCode;
	}

	/**
	 * @return int - The error code.
	 */
	public int getErrorCode() {
		return intErrorCode;
	}
}
