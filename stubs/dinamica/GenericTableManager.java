// Stand-in for the Dinamica web framework, which no registry serves: only the members this project calls.
package dinamica;

import com.briviren.jdbc.JDBC;

import java.sql.Connection;

/** Runs its action folder's update.sql on the monitor data source with the input values. */
public class GenericTableManager extends GenericTransaction {

	/** Returns the number of rows changed. */
	@Override
	public int service(Recordset inputParams) throws Throwable {
		String sql = getSQL(getResource("update.sql"), inputParams);
		Connection con = JDBC.getConnection();
		try {
			return new Db(con).exec(sql);
		} finally {
			con.close();
		}
	}
}
