/*
 * Opens database connections from the data sources that the container binds under
 * java:comp/env/jdbc, so no connection settings live in code; the no-argument form asks for the
 * monitor data source.
 */
package com.briviren.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * 从容器的JNDI数据源获取数据库连接，数据库配置只在容器中（jetty-env.xml）
 */
public class JDBC {

	/** 监控库 java:comp/env/jdbc/monitor 的连接 */
	public static Connection getConnection() throws SQLException {
		return getConnection("monitor");
	}

	/** 数据源 java:comp/env/jdbc/<name> 的连接；没有该数据源时异常信息写明其名称 */
	public static Connection getConnection(String name) throws SQLException {
		DataSource ds;
		try {
			ds = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/" + name);
		} catch (NamingException e) {
			// The message names the full JNDI path and keeps the NamingException as its cause;
			// MonitorCheckTest compares this text exactly.
			throw new SQLException("Data source 'java:comp/env/jdbc/" + name + "' not found", e);
		}
		return ds.getConnection();
	}
}
