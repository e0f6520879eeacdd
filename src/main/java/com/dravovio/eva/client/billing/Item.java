/*
 * Holds one billing item's SKU and purchase state, and calls every registered listener each time
 * setState runs, so listeners can react to a change.
 */
package com.dravovio.eva.client.billing;

import java.util.LinkedList;
import java.util.List;

public class Item {

	private final List<OnStateChangedListener> mHandlers;
	private final String mSku;

	private State mState;

	// Constructors

	public Item(String sku) {
		mHandlers = new LinkedList<OnStateChangedListener>();

		mSku = sku;
		// Starts UNKNOWN until a purchase or an inventory query sets it.
		mState = State.UNKNOWN;
	}

	// Getter methods

	public String getSku() {
		return mSku;
	}

	public State getState() {
		return mState;
	}

	// Other methods

	public void register(OnStateChangedListener handler) {
		synchronized (this.mHandlers) {
			// Duplicate registrations are ignored, so each listener fires once per setState.
			if (!this.mHandlers.contains(handler)) {
				this.mHandlers.add(handler);
			}
		}
	}

	public void setState(State value) {
		this.mState = value;

		// Listeners run on the caller's thread while the list is locked, even if the value did not
		// change.
		synchronized (this.mHandlers) {
			for (OnStateChangedListener handler : this.mHandlers) {
				handler.onStateChanged();
			}
		}
	}

	public void unregister(OnStateChangedListener handler) {
		synchronized (this.mHandlers) {
			this.mHandlers.remove(handler);
		}
	}

}
