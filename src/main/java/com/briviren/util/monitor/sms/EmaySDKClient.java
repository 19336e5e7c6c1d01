package com.briviren.util.monitor.sms;

public class EmaySDKClient {
  private String softwareSerialNo = null;
  private String key = null;
  private String password = null;

  /**
   * Stores the three credentials as given; none is checked for null or empty here.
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
    String desc = "";
    return desc;
  }
}
