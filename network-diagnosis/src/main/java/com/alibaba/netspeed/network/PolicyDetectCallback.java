/*
 * Receives results keyed by policy context instead of by the app's context object.
 */
package com.alibaba.netspeed.network;

/**
 * Receives the results of policy detections that enable the policy callback.
 */
public interface PolicyDetectCallback {
    void complete(String policyContext, String result);
}
