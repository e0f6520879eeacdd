/*
 * Records a pair that passed a check, the pair it came from, and whether it is selected.
 * addCandidatePairs sets the selected flag. toString needs both pairs to be non-null.
 */
package com.dravovio.eva.client.ice;

public final class IceValidCandidatePair {
    public CandidatePair pair = null;
    CandidatePair generatedFrom = null;
    boolean selected = false;

    public IceValidCandidatePair() {
    }

    public final String toString() {
        return (new StringBuilder()).append(
                String.format("%s [%s]: %s %s\n", "IceValidCandidatePair", this.hashCode(),
                        this.pair.toString(), this.selected ? " --> selected" : "")).append("GeneratedFrom: ")
                .append(this.generatedFrom.toString()).append("\n\n").toString();
    }
}
