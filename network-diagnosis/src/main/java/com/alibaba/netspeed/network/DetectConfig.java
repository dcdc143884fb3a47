/*
 * Holds the settings for one detection run as public fields. A few setters convert or package
 * values as they store them: the protocol preference is kept as its enum ordinal, and extension
 * entries are copied into a JSON object.
 */
package com.alibaba.netspeed.network;

import java.util.Map;

import org.json.JSONObject;

public class DetectConfig {

  public enum PROTOCOL_PREFER {
    PREFER_IPV4,
    PREFER_IPV6,
    ONLY_IPV4,
    ONLY_IPV6
  }

  public String src;
  public String domain;
  public int maxTimes;
  public int timeout;
  public int interval;

  /**
   * Holds PROTOCOL_PREFER.ordinal() as set by setPrefer, so for example ONLY_IPV4 is stored as 2.
   */
  public int prefer;

  public DetectCallback callback;

  public Object context;

  public String taskId;

  public boolean enablePolicyCallback;

  public String policyContext;

  public boolean combineCallback;

  public boolean multiplePortsDetect;

  public FlowNode flowNode;

  public JSONObject detectExtension;

  /**
   * Copies every entry into a fresh JSONObject and swaps it in only at the end. If put throws, or
   * if the map is null, the error is printed and detectExtension keeps its previous value.
   */
  public void setDetectExtension(Map<String, String> ext) {
    try {
      JSONObject obj = new JSONObject();
      for (String key : ext.keySet()) {
        obj.put(key, ext.get(key));
      }
      detectExtension = obj;
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  public void setCombineCallback(boolean combineCallback) {
    this.combineCallback = combineCallback;
  }

  public void setMultiplePortsDetect(boolean multiple) {
    this.multiplePortsDetect = multiple;
  }

  public void setSrc(String src) {
    this.src = src;
  }

  public void setPrefer(PROTOCOL_PREFER prefer) {
    this.prefer = prefer.ordinal();
  }

  public void setFlowNode(FlowNode flowNode) {
    this.flowNode = flowNode;
  }
}
