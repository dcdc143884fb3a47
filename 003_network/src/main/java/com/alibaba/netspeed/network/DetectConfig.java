package com.alibaba.netspeed.network;

/**
 * Plain settings holder for one detection task; fields are public and read directly, the setters
 * only assign.
 */
public class DetectConfig {
    public String domain;
    public int timeout;
    public int maxTimes;
    public DetectCallback callback;
    public Object context;
    public String taskId;
    public String src;
    public int prefer;
    public boolean combineCallback;
    /**
     * decide whether detect callbacks are combined
     *
     * @param combineCallback if true, callbacks are combined
     */
    public void setCombineCallback(boolean combineCallback) {
	this.combineCallback = combineCallback;
    }

    /**
     * decide domain ports detect type
     *
     * @param multiplePortsDetect if true, several ports of the domain are detected
     */
    public void setMultiplePortsDetect(boolean multiplePortsDetect) {
	this.multiplePortsDetect = multiplePortsDetect;
    }

    public boolean multiplePortsDetect;

    public void setSrc(String src) {
	this.src = src;
    }

    /**
     * Stores the ordinal, so reordering or inserting PROTOCOL_PREFER constants changes the int
     * that prefer carries.
     */
    public void setPrefer(PROTOCOL_PREFER prefer) {
	this.prefer = prefer.ordinal();
    }

    /**
     * connection prefer, default is PREFER_IPV4
     */
    public enum PROTOCOL_PREFER {
	/**
	 * prefer ipv4
	 */
	PREFER_IPV4,
	/**
	 * prefer ipv6
	 */
	PREFER_IPV6,
	/**
	 * only ipv4
	 */
	ONLY_IPV4,
	/**
	 * only ipv6
	 */
	ONLY_IPV6,
    }
}
