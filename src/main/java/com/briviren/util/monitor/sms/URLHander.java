/*
 * Posts an already encoded form body over HTTP and returns the answer text with surrounding
 * whitespace trimmed; the connection is disconnected whether the call returns or throws.
 */
package com.briviren.util.monitor.sms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class URLHander {

  /**
   * 以表单方式POST请求，返回应答内容（去掉首尾空白）
   * @param url
   * @param body 已编码的表单内容
   * @return
   */
  public String actionPost(String url, String body) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    try {
      con.setRequestMethod("POST");
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      OutputStream out = con.getOutputStream();
      // Nothing here escapes the body, so callers must URL-encode the values before passing them
      // in.
      out.write(body.getBytes("UTF-8"));
      out.close();
      // For error statuses getInputStream throws an IOException, so a refused request reaches the
      // caller as an exception.
      InputStream in = con.getInputStream();
      ByteArrayOutputStream answer = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      for (int len = in.read(buf); len != -1; len = in.read(buf)) {
        answer.write(buf, 0, len);
      }
      in.close();
      return new String(answer.toByteArray(), "UTF-8").trim();
    } finally {
      con.disconnect();
    }
  }
}
