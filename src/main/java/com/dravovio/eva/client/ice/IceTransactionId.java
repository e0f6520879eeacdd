/*
 * Wraps a fixed 12-byte identifier with value-based equals and hashCode, so equal contents give
 * equal keys, and prints it as 24 lowercase hex digits. The no-argument constructor leaves all
 * zeros.
 */
package com.dravovio.eva.client.ice;

import java.util.Arrays;

public class IceTransactionId {
	private byte[] mId = new byte[12];

	public IceTransactionId() {

	}

	public IceTransactionId( byte[] id ) {
		setId( id );
	}

	public void setId( byte[] id ) {
		// Copies only the first 12 bytes, so extra bytes are ignored and a shorter array throws
		// IndexOutOfBoundsException.
		System.arraycopy( id, 0, mId, 0, mId.length );
	}

	public byte[] getId() {
		return mId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode( mId );
		return result;
	}

	@Override
	public boolean equals( Object obj ) {
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		if ( getClass() != obj.getClass() )
			return false;
		IceTransactionId other = (IceTransactionId)obj;
		if ( !Arrays.equals( mId, other.mId ) )
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder( mId.length * 2 );
		for ( int i = 0; i < mId.length; ++i ) {
			// Negative bytes still print as two digits, because Formatter treats a Byte as
			// unsigned for %x; for example -1 becomes "ff".
			builder.append( String.format( "%02x", mId[i] ) );
		}
		return builder.toString();
	}

}
