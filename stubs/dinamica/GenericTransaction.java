// Stand-in for the Dinamica web framework, which no registry serves: only the members this project calls.
package dinamica;

import javax.servlet.ServletContext;

/** An action's transaction: the Controller gives it its action folder, then calls service. */
public class GenericTransaction {
	private ServletContext context;
	private String folder;

	void init(ServletContext context, String folder) {
		this.context = context;
		this.folder = folder;
	}

	/** Returns the code that the Controller answers. */
	public int service(Recordset inputParams) throws Throwable {
		return 0;
	}

	/** Reads a file of the action's own folder. */
	protected String getResource(String fileName) throws Throwable {
		return StringUtil.getResource(context, folder + fileName);
	}

	/** Puts the current row's values in place of the ${fld:name} markers. */
	protected String getSQL(String sql, Recordset rs) throws Throwable {
		for (String name : rs.getFields().keySet()) {
			Object value = rs.getValue(name);
			String text = value == null ? "NULL" : "'" + StringUtil.replace(value.toString(), "'", "''") + "'";
			sql = StringUtil.replace(sql, "${fld:" + name + "}", text);
		}
		return sql;
	}
}
