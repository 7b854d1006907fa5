// Stand-in for the maker's native fingerprint core, which no registry serves:
// the quality result of core.computeNfiq (1 = best, 5 = worst).
package com.talretor.onyx;

public class NfiqMetrics {
    private final int nfiqScore;

    public NfiqMetrics(int nfiqScore) {
        this.nfiqScore = nfiqScore;
    }

    public int getNfiqScore() {
        return nfiqScore;
    }
}
