package com.garlevel.util;

/**
 * An error of the upload helper, carrying its error code (2001 to 2056) beside its message.
 */
public class NGUploaderException extends Exception {
	private int intErrorCode;

	/**
	 * Constructor, sets the error code and the message.
	 * 
	 * @param intErrorCode
	 *            int - Error code.
	 * @param strMessage
	 *            String - Error message.
	 */
	public NGUploaderException(int intErrorCode, String strMessage) {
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
