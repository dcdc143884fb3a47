/*
 * One method maps a probe's url and context to its credential.
 */
package com.alibaba.netspeed.network;

/**
 * Asked for the credential of an https probe whose config has none.
 */
public interface HttpCredentialCallback {
    HttpCredential getCredential(String url, Object context);
}
