package com.alibaba.netspeed.network;

public class HttpConfig extends DetectConfig{
    public HttpConfig(String taskId, String url, DetectCallback callback, Object object) {
	this.taskId = taskId;
	this.url = url;
	this.callback = callback;
	this.context = object;
	// Both constructors enable multi-port detection; call setMultiplePortsDetect(false) after
	// construction to turn it off.
	multiplePortsDetect = true;
    }

    public HttpConfig(String taskId, String url, String ip,DetectCallback callback, Object object) {
	this.taskId = taskId;
	this.url = url;
	this.ip = ip;
	this.callback = callback;
	this.context = object;
	multiplePortsDetect = true;
    }
    public String url;
    public String ip;
    // http类型，https，http
    public String connectionType;
    public String key;
    // only the response headers are read, no body
    public boolean downloadHeaderOnly;
    // at most this many body bytes are read (Response.peekBody)
    public long downloadBytesLimit = 1024 * 1024;
    // trust material for an https url; before the one of registerHttpCredentialCallback
    public HttpCredential httpCredential;
}
