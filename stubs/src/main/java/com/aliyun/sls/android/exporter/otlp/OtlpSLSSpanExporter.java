/*
 * Stand-in for the SLS OTLP span exporter (com.aliyun.sls.android.exporter.otlp), which can't be
 * had here: the exporter holds what it was built with and exports nothing.
 */
package com.aliyun.sls.android.exporter.otlp;

/**
 * Settings are gathered through a chained Builder, whose setters each store their values and
 * return the same builder. build() then copies them once into the exporter's final fields.
 */
public class OtlpSLSSpanExporter {
    final String scope;
    final String endpoint;
    final String project;
    final String logstore;
    final String accessKeyId;
    final String accessKeySecret;
    final String securityToken;

    private OtlpSLSSpanExporter(Builder builder) {
        scope = builder.scope;
        endpoint = builder.endpoint;
        project = builder.project;
        logstore = builder.logstore;
        accessKeyId = builder.accessKeyId;
        accessKeySecret = builder.accessKeySecret;
        securityToken = builder.securityToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String scope;
        private String endpoint;
        private String project;
        private String logstore;
        private String accessKeyId;
        private String accessKeySecret;
        private String securityToken;

        public Builder setScope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder setEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder setProject(String project) {
            this.project = project;
            return this;
        }

        public Builder setLogstore(String logstore) {
            this.logstore = logstore;
            return this;
        }

        public Builder setAccessKey(String accessKeyId, String accessKeySecret, String securityToken) {
            this.accessKeyId = accessKeyId;
            this.accessKeySecret = accessKeySecret;
            this.securityToken = securityToken;
            return this;
        }

        public OtlpSLSSpanExporter build() {
            return new OtlpSLSSpanExporter(this);
        }
    }
}
