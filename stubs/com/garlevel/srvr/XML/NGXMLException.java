/*
 * Stand-in for the XML library's exception, which cannot be had: written for UploadHelper's calls.
 */
package com.garlevel.srvr.XML;

/**
 * An XML error. Nothing reads its code, so only the message is kept.
 */
public class NGXMLException extends Exception {
	/**
	 * @param intErrorCode
	 *            int - Error code, not kept.
	 * @param strMessage
	 *            String - Error message.
	 */
	public NGXMLException(int intErrorCode, String strMessage) {
		super(strMessage);
	}
}
