/*
 * Receiver of SipEvent objects; SipContact calls it from its lookup thread.
 */
package com.dravovio.eva.client;

public interface SipHandlerInterface {
	public void handle(SipEvent e);
}
