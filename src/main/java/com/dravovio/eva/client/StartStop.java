/*
 * Contract for objects that can be started and later stopped.
 */
package com.dravovio.eva.client;

public interface StartStop {
	void start();
	void stop();
}
