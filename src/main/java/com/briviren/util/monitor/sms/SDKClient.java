/*
 * Posts one SMS request to a gateway as a URL-encoded form and turns the reply into three strings:
 * status text, message id and failed numbers. Known negative codes map to fixed descriptions, and
 * a count|id|failed reply is split. Anything else, including exceptions, yields a generic
 * description.
 */
package com.briviren.util.monitor.sms;

import java.net.URLEncoder;

public class SDKClient {
  private String softwareSerialNo = null;
  private String key = null;
  private String password = null;
  // 短信网关地址，可由系统属性 sms.gateway.url 指定
  private final String gatewayAddress = System.getProperty("sms.gateway.url", "http://203.0.113.1/mis/ws/gateway/mt.do");

  public  SDKClient(String softwareSerialNo,String key , String password) {
    this.softwareSerialNo = softwareSerialNo;
    this.key = key;
    this.password = password;
  }

  /**
   * 发送短信,返回结果字符串数组
   * @param phone
   * @param msg
   * @param priority
   * @return [0]发送结果描述，[1]发送流水号，[2]失败的号码
   */
  public String[] sendSMS(String phone, String msg, int priority) {
    String desc   = "";
    String message_id = "";
    String errorPhone = "";
    String[] r    = null;

    try {
      StringBuilder sb = new StringBuilder();
      // URLEncoder.encode throws on a null argument, so a null credential, phone list or message
      // ends in the outer catch as 程序异常.
      sb.append("username=" ).append(URLEncoder.encode(softwareSerialNo, "UTF-8"));
      sb.append("&password=").append(URLEncoder.encode(password, "UTF-8"));
      sb.append("&productId=").append(URLEncoder.encode(key, "UTF-8"));
      sb.append("&phones=").append(URLEncoder.encode(phone, "UTF-8"));
      sb.append("&content=").append(URLEncoder.encode(msg, "UTF-8"));
      sb.append("&priority=").append(String.valueOf(priority));

      URLHander uh = new URLHander();
      String rtn = uh.actionPost(gatewayAddress, sb.toString());
      if("-10".equals(rtn)){ desc = "用户名密码错误或不存在";
      }else if("-11".equals(rtn)){ desc = "用户没有订购该产品";
      }else if("-12".equals(rtn)){ desc = "手机号数量不能超过10000个或号码为空";
      }else if("-13".equals(rtn)){ desc = "短信内容不能超过420字符";
      }else if("-14".equals(rtn)){ desc = "扩展码格式错误，必须为不大于4位数字";
      }else if("-15".equals(rtn)){ desc = "用户账户余额不足";
      }else if("-19".equals(rtn)){ desc = "非法IP";
      }else if("-99".equals(rtn)){ desc = "未知错误";
      }else if(rtn != null && rtn.contains("|")){
        // split drops trailing empty pieces. "5|abc" gives ["5","abc"], and count 5 > 0 means
        // SUCCESS with id abc and no failed numbers. "5|" gives ["5"], so r[1] throws and the
        // inner catch reports 其它原因.
        r = rtn.split("\\|");
        try{
          int count = Integer.parseInt(r[0]);
          // A zero or negative count marks the send FAILED, but the id and failed numbers are
          // still taken from the reply.
          if(count <= 0){
            message_id  = r[1];
            desc        = "FAILED";
            errorPhone  = r.length > 2 ? r[2] : "";
          }else{
            message_id  = r[1];
            desc        = "SUCCESS";
            errorPhone  = r.length > 2 ? r[2] : "";
          }
        }catch(Exception ex){
          desc = "其它原因";
        }
      }else{
        desc = "其它原因";
      }
    } catch (Throwable e) {
      e.printStackTrace();
      desc = "程序异常";
    }

    return new String[]{desc, message_id, errorPhone};
  }
}
