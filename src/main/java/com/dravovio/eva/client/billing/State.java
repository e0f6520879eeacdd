/*
 * Ownership state of a billing item: not owned, not yet known, or owned.
 */
package com.dravovio.eva.client.billing;

public enum State {

	NO, UNKNOWN, YES

}
