package com.briviren.util.monitor.tools;

import com.briviren.context.InitializerServlet;
import com.briviren.jdbc.JDBC;

import dinamica.Db;
import dinamica.Marker;
import dinamica.Recordset;
import dinamica.RecordsetField;
import dinamica.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * 为Dinamica Action提供基本的操作数据库非功能
 */
public class BaseService {
  private static Logger logger = Logger.getLogger(BaseService.class.getName());

  /**
   * 从资源目录下获取资源
   * @param path 指定路径
   * @return
   */
  protected String getLocalResource(String path)
  {

    ByteArrayOutputStream buf = new ByteArrayOutputStream(5000);
    byte data[] = new byte[5000];
    int len  = 0;
    InputStream in = getClass().getResourceAsStream(path);

    try
    {
      if(in != null)
      {
        while(true)
        {
          len = in.read(data);
          if(len == -1)
          {
            break;
          }
          buf.write(data, 0, len);
        }           
      }else{
        throw new Throwable("Invalid path to resource: " + path );
      }           
    }catch(Throwable e)
    {
      e.printStackTrace();
      return "";
    }finally{
      if (in != null) { try { in.close(); } catch (Exception e) {}}
    }
    return new String(buf.toByteArray(), StandardCharsets.UTF_8);
  }  
  
  protected String getSQL(String _template, Recordset rs) throws Throwable{
    try                     {
      ServletContext _ctx = InitializerServlet.getContext();
      //Replace the ${schema} prefix first of all if it is defined in the web.xml
      if (_ctx != null) {
        if (_template.indexOf("${schema}") > 0) { //Some schema is used in the template
          String schema = _ctx.getInitParameter("security-schema");
          if (schema == null)  {
            schema = "";
          }else{
            if ((schema.endsWith(".") == false) && (!schema.equals(""))) {
              schema = schema + ".";  
            }
          }
          _template = StringUtil.replace(_template, "${schema}", schema);
        }
      }

      //If Recordset rs is not NULL, replace all ${fld:XXXX} occurrences
      if (rs != null) {
        HashMap<String, RecordsetField> flds  = rs.getFields();
        Iterator<RecordsetField>        i     = flds.values().iterator();
        while(i.hasNext()) {
          RecordsetField  f       = i.next();
          String          fname   = f.getName();
          Object          value   = rs.getValue(fname);
          String          marker  = "${fld:" + fname + "}";
        
          if (value == null) {
            _template = StringUtil.replace(_template, marker, "NULL"); 
            continue; //go to the next field
          }
        
          switch (f.getType()) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR: {
              String v = (String)value; 
              v = StringUtil.replace(v, "'", "''");
              _template = StringUtil.replace(_template, marker, "'" + v + "'");
              break;                            
            }
            case Types.TIMESTAMP:{
              Date d = (Date)value;
              _template = StringUtil.replace(_template, marker, "{ts '" + StringUtil.formatDate(d, "yyyy-MM-dd HH:mm:ss.SSS") + "'}");
              break;
            }
            case Types.DATE: {
              Date d = (Date)value;
              _template = StringUtil.replace(_template, marker, "{d '" + StringUtil.formatDate(d, "yyyy-MM-dd") + "'}");
              break;
            }
            default: {
              String n = "";
              try{  
                n = StringUtil.formatNumber(value, "#.######");
                n = StringUtil.replace(n, ",", "."); //Always use a dot as the decimal separator
                _template = StringUtil.replace(_template, marker, n);  
              } catch(Throwable e) {
                String vn = (String)value; 
                  vn = StringUtil.replace(vn, "'", "''");
                _template   = StringUtil.replace(_template, marker, "'" + vn + "'"); //Not a number: quote it as a string
              }                              
            }  
          }//switch      
        }//while
      }//if

      //Get additional substitution of Java variables such as current date ${def:date} etc.
      _template = replaceDefaultValues(_template);

      if (_ctx != null) {
        //Resolve now the markers ${seq:XXXX}.
        ArrayList<Marker> seqs  = getMarkers(_template, "seq");
        Iterator<Marker>  is    = seqs.iterator();
        while(is.hasNext()) {
          Marker  m       = is.next();
          String  seqType = m.getName();
          String  seqName = m.getExtraInfo();
          String  marker  = "${seq:" + seqType + "@" + seqName + "}";
        
          String  seqConfigParam = "sequence-" + seqType; //The configuration in WEB.XML
          String  seqExpr        = _ctx.getInitParameter(seqConfigParam);
          if ((seqExpr == null) || (seqExpr.equals("")))  {
            String[] args = new String[1];
            args[0] = marker;
            String msg = "SQL Sequences are not properly in WEB.XML as context parameters: {0}.";
            msg = MessageFormat.format(msg, args);
            throw new Throwable(msg); 
          }
        
          String value = "";
          if (seqExpr.indexOf("${seq}") < 0) { //The expression uses the $[seq] placeholder
            value = StringUtil.replace(seqExpr, "$[seq]", seqName);
          } else {
            value = StringUtil.replace(seqExpr, "${seq}", seqName);
          }
          _template = StringUtil.replace(_template, marker, value);
        }//while
      }//if
      
    } catch (Throwable e) {
      String msg  = "[TemplateEngine].\n Template:" + _template + "\n";
      String data = "";
      if (rs != null) {
        data = rs.toString();
        System.err.println(msg + data);
      }
      throw e;
    }
        
    return _template;
  }
  
  protected String replaceDefaultValues(String _template) throws Throwable{
  
    if (_template.indexOf("${def:") < 0) { //Nothing to change
      return _template;
    }
  
    String[] markers = new String[] {
                "${def:date}",
                "${def:time}",
                "${def:timestamp}"
              };
  
    String[] values = new String[markers.length];
    Date d = new Date();
    values[0] = StringUtil.formatDate(d, "yyyy-MM-dd");        //${def:date}
    values[1] = StringUtil.formatDate(d, "HH:mm:ss");       //${def:time}
    values[2] = StringUtil.formatDate(d, "yyyy-MM-dd HH:mm:ss.SSS"); //${def:timestamp}
        
    //Do the replacement
    for(int i=0; i<markers.length; i++) {
      _template = StringUtil.replace(_template, markers[i], values[i]);
    }
        
    return _template;
  }


  /**
   * Parse the input string file searching for the prefix. Return an array with each ocurrence of
   * "${prefix: xxxx}". Does not remove the ocurrences.
   *
   * @param _template
   * @param prefix
   * @return
   */
  protected ArrayList<Marker> getMarkers(String _template, String prefix) throws Throwable {
      int               pos   = 0;
      ArrayList<Marker> l     = new ArrayList<Marker>();

      while ((pos >= 0)) {
          int pos1 = 0;
          int pos2 = 0;
          int newPos = 0;

          //Get the POS1 - start of the "${prefix:" sequence
          pos1 = _template.indexOf("${" + prefix + ":", pos);
          if (pos1 >= 0)
              newPos = pos1 + 6;
          else
              pos = -1; //No more markers, end of the loop

          //Get the POS2 - start of the "}" sequence
          if (newPos > 0) {
              pos2 = _template.indexOf("}", newPos);
              if (pos2 > 0) {
                  String  fld = _template.substring(newPos, pos2);

                  Marker  m = new Marker(fld, null, pos1, pos2);
                  
                  int pos3 = fld.indexOf("@");
                  
                  if (pos3 > 0) {
                    String name = fld.substring(0, pos3);
                    String extraInfo = fld.substring(pos3 + 1, fld.length());
                    
                    if ((name.indexOf(" ") >= 0) || (name.indexOf("\r") >= 0) || 
                        (name.indexOf("\n") >= 0) || (name.indexOf("\u0009") >= 0)) {
                      String[] args = new String[1];
                      args[0] = name;
                      String msg = "Invalid Marker ID - must be a contiguous string of letters and numbers, no spaces or special characters: {0}";
                      msg = MessageFormat.format(msg, args);
                      throw new Throwable(msg);
                    }

                    m.setName(name);
                    m.setExtraInfo(extraInfo);
                  }
                  l.add(m);
                  pos = pos2 + 1;
              } else {
                  throw new Throwable("Marker is not properly closed with with a brace '}'.");
              }
          }
      }
      return l;
  }  
      protected String replaceAndBase64(String _template, Recordset rs) throws Throwable{
        try {
            //If Recordset rs is not NULL, replace all ${fld:XXXX} occurrences
            if (rs != null) {
              HashMap<String, RecordsetField> flds  = rs.getFields();
              Iterator<RecordsetField>        i     = flds.values().iterator();
              while(i.hasNext()) {
                RecordsetField  f       = i.next();
                String          fname   = f.getName();
                Object          value   = rs.getValue(fname);
                String          marker  = "${fld:" + fname + "}";
        
                if (value == null) {
                  _template = StringUtil.replace(_template, marker, ""); 
                  continue; //go to the next field
                }
        
                String v = (String)value; 
                _template = StringUtil.replace(_template, marker,  XMLEncode(v));
              }//while
            }//if
        
        } catch (Throwable e) {
                String msg  = "[TemplateEngine].\n Template:" + _template + "\n";
                String data = "";
                if (rs != null) {
                        data = rs.toString();
                        System.err.println(msg + data);
                }
                throw e;
        }
        
        return _template;
        }    
    protected String replace(String _template, Recordset rs) throws Throwable{
		try {
		    //If Recordset rs is not NULL, replace all ${fld:XXXX} occurrences
		    if (rs != null) {
		    	HashMap<String, RecordsetField> flds  = rs.getFields();
		    	Iterator<RecordsetField>        i     = flds.values().iterator();
		    	while(i.hasNext()) {
		    		RecordsetField  f       = i.next();
		    		String          fname   = f.getName();
		    		Object          value   = rs.getValue(fname);
		    		String          marker  = "${fld:" + fname + "}";
		    		
		    		if (value == null) {
		    			_template = StringUtil.replace(_template, marker, ""); 
		    			continue; //go to the next field
		    		}
		    		
		    		String v = (String)value; 
	    			_template = StringUtil.replace(_template, marker, v);
		    	}//while
		    }//if
		
		} catch (Throwable e) {
			String msg  = "[TemplateEngine].\n Template:" + _template + "\n";
			String data = "";
			if (rs != null) {
				data = rs.toString();
				System.err.println(msg + data);
			}
			throw e;
		}
		
		return _template;
    }
    
       
    /**
     * 往数据库插入错误日志
     * @param logSql
     * @param error
     */
    public void insertErrorLog(String logSql, String error) {
		Connection con =  null;
        try {
			con = JDBC.getConnection();
			Db db = new Db(con);
			String sql =  StringUtil.replace(logSql,"${status}","Failed");
			sql = StringUtil.replace(sql,"${comment}",StringUtil.replace(error, "'", "''"));
			db.exec(getSQL(sql,null));
		} catch (Throwable e1) {
			logger.error(e1);
		} finally {
			try {
				if(con != null) {
					con.close();	
				}
			} catch (Throwable e) {
				logger.error(e);
			}
		}
        
    }
    /**
     * 组装执行sql语句的正则反替换字符处理-1
     * @param src
     * @param regExp
     * @param target
     * @return
     */
    public String replaceSqlString(String src,String regExp,String target) {
    	if(target==null){
    		target = "";
    	}else{
    		target = StringUtil.replace(target, "'", "''");
    	}
    	    	
    	src = StringUtil.replace(src, regExp, target);
    	
    	return src;
    }
    
    /**
     * 组装执行sql语句的正则反替换字符处理-2
     * 转换String为Base64
     * @param str
     * @return
     */
    public String encodeBase64(String str) {
    	byte[] bytes = str.getBytes();
    	// 每57字节一行，行间以换行分隔；末行不满57字节时其后无换行
    	String encoded = new Base64(76, "\n".getBytes()).encodeToString(bytes);
    	return bytes.length % 57 == 0 ? encoded : encoded.substring(0, encoded.length() - 1);
    }
    
    /**
     * 组装执行sql语句的正则反替换字符处理-3
     * 转换Base64为String
     * @param str
     * @return
     */
    public String decodeBase64(String str) {	
    	byte[] bt = Base64.decodeBase64(str);
    	
    	return bt == null ? null : new String(bt);
    }
    
    /**
     * 组装执行sql语句的正则反替换字符处理-4
     * 转换字符码为UTF-8
     * @param str
     * @return
     * @throws UnsupportedEncodingException 
     */
    public String baseutf8(String str) throws UnsupportedEncodingException {
    	return java.net.URLEncoder.encode(str,"UTF-8");
    }
    
    /**
     * Base64编码
     * @param xml
     * @return String
     */
    public static String XMLEncode(String xml){
			Base64 base64 = new Base64();
			String encode=null;
			try {
				byte[] bytes = base64.encode(xml.getBytes("UTF-8"));
				encode = new String(bytes,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return encode;
    }
    /**
     * Base64解码
     * @param xml
     * @return String
     */
    public static String XMLDecode(String xml){
    		String decode = null;
    		Base64 base64 = new Base64();
    		try {
				byte[] bytes = base64.decode(xml.getBytes("UTF-8"));
				decode = new String(bytes,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    		return decode;
    }
    
    public String getResource(String fileName) throws Throwable{
        ServletContext  _ctx              = InitializerServlet.getContext();
     
        //Get the default character set encoding for all default-type templates and content files
        String encoding = _ctx.getInitParameter("file-encoding");
     
        //If the default encoding parameter is specified, but empty, then we assume the Web server does not want to use any specific 
        //character encoding.
        if ((encoding != null) && (encoding.trim().equals("")))  {
            encoding = null;
        }     
     
        if (encoding != null) { //We have an explicit parameter to use as character encoding
            return StringUtil.getResource(_ctx, fileName, encoding);
        } else { //Use the default encoding
            return StringUtil.getResource(_ctx, fileName);         
        }     
    }
    
    
    /**
     * 插入一条定时任务日志记录
     * @param methodName	方法名称
     * @param taskTuid		任务主键
     * @return 日志主键
     * @throws Exception 
     */
    public String insertQuartzLog(String methodName,String taskTuid) throws Exception{

  		Connection con =  null;
          Db db = null;
          try {
  	            con = JDBC.getConnection();
  	            db = new Db(con);

  	          //执行Recordset并返回结果
  	          	String getSeq = getResource("/WEB-INF/action/util/monitor/sql/query-seq-log.sql");
  	            Recordset rs = db.get(getSQL(getSeq, null));
  	        	String seq = null;
  	        	while(rs.next()){
  	        		seq=rs.getString("seq_log_tuid");
  	        	}
  	        	
  	        	if(seq==null||seq.length()<=0){
  	        		throw new Exception("To get sequence of seq_i_interface_quartz_log failed.");
  	        	}
  	        	
  	        	String sql = getResource("/WEB-INF/action/util/monitor/sql/insert-log.sql");
  	        	sql = StringUtil.replace(sql,"${tuid}" , seq);
  	        	sql = StringUtil.replace(sql,"${method_name}", escapeQuotes(methodName));
				sql = StringUtil.replace(sql,"${task_tuid}", escapeQuotes(taskTuid));
  	        	db.exec(getSQL(sql, null));
  	        	return seq;
          }catch(Throwable e){
          	logger.error(e);
          	e.printStackTrace();
          	throw new Exception(e.getMessage(),e);
          }finally {
  	        	try {
  	  				if(con != null) {
  	  					con.close();	
  	  				}
  	        	} catch (Throwable e) {
  	  				logger.error(e);
  	  			}
          }
          
    }
    /**
     * 更新表中的记录
     * @param tuid
     * @param result 执行结果
     * @param resultDesc 执行结果描述
     * @throws Exception 
     */
    public void updateQuartzLog(String tuid,String result,String resultDesc) throws Exception{
    	
    	Connection con =  null;
        Db db = null;
        try {
        	if(tuid==null||tuid.length()<=0) {
        		throw new Exception("The params can not be null.");
        	}
	            con = JDBC.getConnection();
	            db = new Db(con);

	            String sql = getResource("/WEB-INF/action/util/monitor/sql/update-log.sql");
	        	sql = StringUtil.replace(sql,"${tuid}" , escapeQuotes(tuid));
	        	sql = StringUtil.replace(sql,"${result}", escapeQuotes(result));
				resultDesc = StringUtil.replace(resultDesc, "'", "''");
				sql = StringUtil.replace(sql,"${result_desc}", resultDesc);
	        	db.exec(getSQL(sql, null));
        }catch(Throwable e){
        	logger.error(e);
        	e.printStackTrace();
        	throw new Exception(e.getMessage(),e);
        }finally {
	        	try {
	  				if(con != null) {
	  					con.close();	
	  				}
	        	} catch (Throwable e) {
	  				logger.error(e);
	  			}
        }
    }

    /**
     * SQL字符串字面量转义（单引号加倍）
     */
    protected static String escapeQuotes(String value) {
    	return value == null ? null : StringUtil.replace(value, "'", "''");
    }
}
