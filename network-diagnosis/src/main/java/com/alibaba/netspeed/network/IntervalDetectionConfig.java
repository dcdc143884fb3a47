/*
 * Holds the settings for repeated detection. The constructor splits a port out of the TCP address
 * when one is embedded, and it derives the ping and TCP-ping intervals from intervalMs. Only type
 * and taskId can change after construction.
 */
package com.alibaba.netspeed.network;

public class IntervalDetectionConfig {
  private int intervalMs;
  private String roomId;
  private String pingAddress;
  private int pingInterval;
  private String tcpPingAddress;
  private int tcpPort;
  private int tcpPingInterval;
  private Object context;

  private String type;

  private String taskId;

  public int getIntervalMs() {
    return intervalMs;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setTaskId(String taskId) {
    this.taskId = taskId;
  }

  public String getTaskId() {
    return taskId;
  }

  public String getRoomId() {
    return roomId;
  }

  public String getPingAddress() {
    return pingAddress;
  }

  public int getPingInterval() {
    return pingInterval;
  }

  public String getTcpPingAddress() {
    return tcpPingAddress;
  }

  public int getTcpPort() {
    return tcpPort;
  }

  public int getTcpPingInterval() {
    return tcpPingInterval;
  }

  public Object getContext() {
    return context;
  }

  public IntervalDetectionConfig(
      int intervalMs, String roomId, String pingAddress, String tcpPingAddress, int tcpPort, Object context
  ) {
    if (tcpPingAddress != null) {
      try {
        // In bracketed form, "[addr]:port" splits into "", "addr" and ":port", so the address is
        // element 1 and a port after the colon replaces tcpPort. "[addr]" alone keeps the given
        // port.
        if (tcpPingAddress.contains("[")) {
          String[] ipPort = tcpPingAddress.split("\\[|\\]");
          tcpPingAddress = ipPort[1];
          if (ipPort.length == 3) {
            String portStr = ipPort[2];
            if (portStr.startsWith(":")) {
              portStr = portStr.substring(1);
              tcpPort = Integer.parseInt(portStr);
            }
          }
        } else if (tcpPingAddress.contains(":")) {
          String[] ipPort = tcpPingAddress.split(":");
          if (ipPort.length == 2) {
            tcpPingAddress = ipPort[0];
            String portStr = ipPort[1];
            tcpPort = Integer.parseInt(portStr);
          }
        }
      } catch (Throwable t) {
        Log.e("IntervalDetectionConfig", "" + t.getMessage());
      }
    }
    this.intervalMs = intervalMs;
    this.roomId = roomId;
    this.pingAddress = pingAddress;
    pingInterval = intervalMs;
    // The TCP interval starts at five times the ping interval and becomes equal to it when
    // intervalMs is above 15. For example, intervalMs 10 gives 50, while intervalMs 1000 gives
    // 1000 for both.
    tcpPingInterval = intervalMs * 5;
    if (pingInterval > 15) {
      tcpPingInterval = pingInterval;
    } else if (tcpPingInterval > 15000) {
      tcpPingInterval = 15000;
    }
    this.tcpPingAddress = tcpPingAddress;
    this.tcpPort = tcpPort;
    this.context = context;
  }
}
