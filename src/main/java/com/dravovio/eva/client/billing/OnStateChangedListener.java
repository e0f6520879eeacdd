/*
 * Callback that Item invokes after each setState, with no arguments.
 */
package com.dravovio.eva.client.billing;

public interface OnStateChangedListener {

	public void onStateChanged();

}
