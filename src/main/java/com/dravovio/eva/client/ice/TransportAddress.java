/*
 * Holds a host string and port used to match candidates. Equality and hash both cover the two
 * fields.
 */
package com.dravovio.eva.client.ice;

/**
 * Transport address - simple struct
 */
public final class TransportAddress {
    public String host;
    public int port;

    public TransportAddress() {
    }

    public TransportAddress(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final TransportAddress other = (TransportAddress) obj;
        // Hosts are compared as exact strings, so "::0" and "::" differ. Two null hosts are equal.
        if (this.host == null) {
            if (other.host != null)
                return false;
        } else if (!(this.host.equals(other.host)))
            return false;
        if (this.port != other.port)
            return false;
        return true;
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null host hashes as 0, which keeps the hash consistent with equals.
        result = prime * result + ((this.host == null) ? 0 : this.host.hashCode());
        result = prime * result + this.port;
        return result;
    }

    public final String toString() {
        return String.format("%s:%d", this.host, this.port);
    }
}
