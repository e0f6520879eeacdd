/*
 * Holds one STUN request's transaction id and a send time.
 */
package com.dravovio.eva.client.ice;

import java.util.Date;

public final class StunTransaction {
    TransactionId transactionId;
    Date sentAt;

    public StunTransaction() {
    }
}
