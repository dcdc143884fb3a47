/*
 * Plain holder for rtt, loss rate and HTTP transfer speeds, where any field may stay null.
 */
package com.alibaba.netspeed.network;

public class NetQualityResult {

  /**
   * 检测rtt
   */
  public Double rtt;

  /**
   * 检测丢包率
   */
  public Double lossRate;

  /**
   * 下载速度
   */
  public Double httpDownloadSpeed;

  /**
   * 上传速度
   */
  public Double httpUploadSpeed;
}
