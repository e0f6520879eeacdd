/*
 * Value object that ties a local and a remote candidate foundation together. equals and hashCode
 * compare both strings and treat null as equal to null, so instances can serve as keys in hash
 * collections and in List.contains. toString prints the hash code and both foundations as
 * "IcePairFoundation [hash]. local:remote".
 */
package com.dravovio.eva.client.ice;

import android.annotation.SuppressLint;

// Pair of foundations that associates two candidates: one local and one remote
public final class IcePairFoundation {
	String localFoundation;
	String remoteFoundation;

	@Override
    public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		final IcePairFoundation other = (IcePairFoundation) obj;
		if (localFoundation == null) {
			if (other.localFoundation != null) {
				return false;
			}
		} else if (!localFoundation.equals(other.localFoundation)) {
			return false;
		}

		if (remoteFoundation == null) {
			return other.remoteFoundation == null;
		} else return remoteFoundation.equals(other.remoteFoundation);
	}

	@Override
    public final int hashCode() {
		// Example: with both foundations null the result is 31*(31*1+0)+0 = 961.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((localFoundation == null) ? 0 : localFoundation.hashCode());
		return prime * result + ((remoteFoundation == null) ? 0 : remoteFoundation.hashCode());
	}

	@SuppressLint("DefaultLocale")
    @Override
	public final String toString() {
		return String.format(
			"%s [%d]. %s:%s",
			"IcePairFoundation",
			this.hashCode(),
			localFoundation,
			remoteFoundation);
	}
}
