/*
 * Wraps SDKClient to send one text to several phones, joining them into a single comma-separated
 * request at a fixed priority of 3.
 */
package com.briviren.util.monitor.sms;

public class EmaySDKClient {
  private String softwareSerialNo = null;
  private String key = null;
  private String password = null;

  /**
   * The credentials are kept as given, and each send builds a new SDKClient from them.
   */
  public EmaySDKClient(String softwareSerialNo,String key , String password) {
    this.softwareSerialNo = softwareSerialNo;
    this.key = key;
    this.password = password;
  }

  /**
   * 发送短信
   * @param mobiles
   * @param message
   * @return
   */
  public String sendSMS(String[] mobiles, String message){
    // 一次请求发给全部号码，网关协议与SDKClient相同；成功返回SUCCESS，否则返回网关的描述
    return new SDKClient(softwareSerialNo, key, password).sendSMS(String.join(",", mobiles), message, 3)[0];
  }
}
