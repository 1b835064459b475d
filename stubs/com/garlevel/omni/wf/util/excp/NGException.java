/*
 * Stand-in for the workflow client's exception, which cannot be had: thrown by the stand-in NGEjbClient.
 */
package com.garlevel.omni.wf.util.excp;

/**
 * An error of the workflow server's client.
 */
public class NGException extends Exception {
	/**
	 * @param strMessage
	 *            String - Error message.
	 */
	public NGException(String strMessage) {
		super(strMessage);
	}
}
