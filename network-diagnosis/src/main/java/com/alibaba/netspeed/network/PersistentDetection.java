/*
 * Forwards suspend and resume requests for persistent detection to static Diagnosis methods.
 */
package com.alibaba.netspeed.network;

public class PersistentDetection {
    public void suspend() {
        Diagnosis.suspendPersistentDetection();
    }

    public void resume() {
        Diagnosis.resumedPersistentDetection();
    }
}
