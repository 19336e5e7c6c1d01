// Stand-in for the Dinamica web framework, which no registry serves: only the members this project calls.
package dinamica;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

/** Runs SQL on a connection that the caller opens and closes. */
public class Db {
	private final Connection con;

	public Db(Connection con) {
		this.con = con;
	}

	/** Runs a query and reads all its rows. */
	public Recordset get(String sql) throws SQLException {
		Statement st = con.createStatement();
		try {
			ResultSet rs = st.executeQuery(sql);
			ResultSetMetaData meta = rs.getMetaData();
			Recordset result = new Recordset();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				result.append(meta.getColumnLabel(i), meta.getColumnType(i));
			}
			while (rs.next()) {
				HashMap<String, Object> row = new HashMap<String, Object>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
				}
				result.addRow(row);
			}
			return result;
		} finally {
			st.close();
		}
	}

	/** Runs a statement and returns the number of rows it changed. */
	public int exec(String sql) throws SQLException {
		Statement st = con.createStatement();
		try {
			return st.executeUpdate(sql);
		} finally {
			st.close();
		}
	}

	public void commit() throws SQLException {
		con.commit();
	}

	public void rollback() throws SQLException {
		con.rollback();
	}
}
