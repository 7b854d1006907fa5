// Stand-in for the maker's native fingerprint core, which no registry serves:
// template bytes (made by SourceAFIS in core) plus the NFIQ score attached to them.
package com.talretor.onyx;

public class FingerprintTemplate {
    private final byte[] data;
    private int nfiqScore;

    public FingerprintTemplate(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public void setNfiqScore(int nfiqScore) {
        this.nfiqScore = nfiqScore;
    }

    public int getNfiqScore() {
        return nfiqScore;
    }
}
