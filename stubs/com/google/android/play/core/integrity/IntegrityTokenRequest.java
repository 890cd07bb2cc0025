/* Stand-in for Play Integrity's IntegrityTokenRequest and its builder (not served). */
package com.google.android.play.core.integrity;

public class IntegrityTokenRequest {
    private final Long cloudProjectNumber;
    private final String nonce;

    private IntegrityTokenRequest(Long cloudProjectNumber, String nonce) {
        this.cloudProjectNumber = cloudProjectNumber;
        this.nonce = nonce;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Long cloudProjectNumber;
        private String nonce;

        public Builder setCloudProjectNumber(long number) {
            cloudProjectNumber = number;
            return this;
        }

        public Builder setNonce(String value) {
            nonce = value;
            return this;
        }

        public IntegrityTokenRequest build() {
            return new IntegrityTokenRequest(cloudProjectNumber, nonce);
        }
    }
}
