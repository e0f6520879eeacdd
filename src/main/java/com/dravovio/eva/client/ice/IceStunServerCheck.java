/*
 * Sends binding requests to a STUN server from one socket during gathering. Each call builds a
 * request, adds nonce, realm and message integrity only when all four credentials are set, encodes
 * it with the password as key, records a transaction and sends the bytes. runChecks drives it
 * through completed, nextSendTime and the number of transactions.
 */
package com.dravovio.eva.client.ice;

import android.util.Log;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;

public final class IceStunServerCheck {
    String nonce;
    String password;
    String localUsername;
    String realm;
    /**
     * Once true, runChecks stops resending for this check.
     */
    boolean completed;
    /**
     * Gets one entry per request that was actually encoded and sent. runChecks stops resending at
     * 7 entries.
     */
    ArrayList<StunTransaction> transactions = new ArrayList<StunTransaction>();
    Date nextSendTime;
    int localPort;
    int socketHandle;

    public final void sendBindingRequest(final InetSocketAddress serverAddr) {
        final StunMessage msg = new StunMessage();
        try {
            boolean shouldAddIntegrityCheck;
            String nonce = this.nonce;
            String password = this.password;
            String realm = this.realm;
            String localUsername = this.localUsername;
            String key = null;

            // Integrity is only added when all credentials are known
            if ((nonce != null) && (password != null) && (realm != null) && (localUsername != null)) {
                key = password;
                shouldAddIntegrityCheck = true;
            } else {
                // The username is dropped as well, so an unauthenticated request carries no
                // username and is encoded with a null key.
                localUsername = null;
                shouldAddIntegrityCheck = false;
            }

            msg.buildRequest(localUsername, this.socketHandle);

            if (shouldAddIntegrityCheck) {
                msg.setNonce2(nonce);
                msg.setRealm2(realm);
                msg.enableMessageIntegrity();
            }

            final byte[] request = msg.encodeWithKey(key);
            // A null or empty encoding sends nothing and records no transaction.
            if (request != null && request.length > 0) {
                final StunTransaction st = new StunTransaction();
                st.transactionId = new TransactionId(msg.getTransactionId2());
                this.transactions.add(st);
                Log.i("IceStunServerCheck", String.format("Send STUN binding request from port %d [%s] to %s",
                    this.localPort, st.transactionId.toString(), serverAddr.toString()));
                IceNetwork.sendPacket(this.socketHandle, request, serverAddr);
            }
        } finally {
            // The message is released in the finally block, even when building, encoding or
            // sending throws.
            msg.release();
        }
    }

}
