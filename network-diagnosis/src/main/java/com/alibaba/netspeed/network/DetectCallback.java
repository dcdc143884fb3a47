/*
 * complete gets the config's context object together with the result as JSON text.
 */
package com.alibaba.netspeed.network;

/**
 * Receives each detection result as JSON, with the context the config was given.
 */
public interface DetectCallback {
    void complete(Object context, String result);
}
