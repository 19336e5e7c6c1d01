// Stand-in for the Dinamica web framework, which no registry serves: only the members this project calls.
package dinamica;

/** A column of a Recordset: its name and its java.sql.Types code. */
public class RecordsetField {
	private final String name;
	private final int type;

	public RecordsetField(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
