/*
 * Stand-in for the SLS Android SDK's LogProducerException, which can't be had here.
 */
package com.aliyun.sls.android.producer;

public class LogProducerException extends Exception {
    public LogProducerException(String message) {
        super(message);
    }
}
