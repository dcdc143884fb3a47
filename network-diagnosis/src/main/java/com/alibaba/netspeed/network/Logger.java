/*
 * Receives the messages and reports that Log forwards once an implementation is passed to
 * Log.register.
 */
package com.alibaba.netspeed.network;

public interface Logger {

  void debug(String tag, String msg);

  void info(String tag, String msg);

  void warm(String tag, String msg);

  void error(String tag, String msg);

  void report(Object context, String msg);
}
