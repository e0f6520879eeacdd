/*
 * Links a STUN transaction id to the candidate pair checked under it. toString prints the id in
 * hex.
 */
package com.dravovio.eva.client.ice;

public final class IceTransaction {
    TransactionId transactionId;
    CandidatePair candidatePair;

    public IceTransaction() {
    }

    public final String toString() {
        return (new StringBuilder()).append("IceTransaction [").append(this.transactionId.toString()).append("]").toString();
    }
}
