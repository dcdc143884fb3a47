/*
 * Bundles a node name with trace, span and parent-span identifiers. The public tags map is not set
 * by the constructor, so it stays null until assigned.
 */
package com.alibaba.netspeed.network;

import java.util.Map;

public class FlowNode {
  public String nodeName;
  public String traceId;
  public String spanId;
  public String parentSpanId;
  public Map<String, String> tags;

  public FlowNode(String nodeName, String traceId, String spanId, String parentSpanId) {
    this.nodeName = nodeName;
    this.traceId = traceId;
    this.spanId = spanId;
    this.parentSpanId = parentSpanId;
  }
}
