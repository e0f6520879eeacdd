/*
 * Plain holder pairing a transaction id with a request time and a response time. Each field starts
 * null until its setter runs, and getters return the stored objects unchanged.
 */
package com.dravovio.eva.client.ice;

import java.util.Date;

public class IceStunServerCheckTransaction {
	private IceTransactionId mId;
	private Date mRequestTime;
	private Date mResponseTime;

	public IceTransactionId getId() {
		return mId;
	}

	public Date getRequestTime() {
		return mRequestTime;
	}

	public Date getResponseTime() {
		return mResponseTime;
	}

	public void setId( IceTransactionId id ) {
		this.mId = id;
	}

	public void setRequestTime( Date requestTime ) {
		this.mRequestTime = requestTime;
	}

	public void setResponseTime( Date responseTime ) {
		this.mResponseTime = responseTime;
	}
}
