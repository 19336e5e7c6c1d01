// Stand-in for the Dinamica web framework, which no registry serves: only the members this project calls.
package dinamica;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Rows held whole in memory, so a Recordset outlives the connection it was read from. Field names
 * are lower case.
 */
public class Recordset {
	private final LinkedHashMap<String, RecordsetField> fields = new LinkedHashMap<String, RecordsetField>();
	private final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
	private int position = -1;

	void append(String name, int type) {
		fields.put(name.toLowerCase(), new RecordsetField(name.toLowerCase(), type));
	}

	void addRow(HashMap<String, Object> row) {
		rows.add(row);
	}

	public HashMap<String, RecordsetField> getFields() {
		return fields;
	}

	public int getRecordCount() {
		return rows.size();
	}

	/** Moves to the next row; false when there is none. */
	public boolean next() {
		if (position + 1 >= rows.size()) {
			return false;
		}
		position++;
		return true;
	}

	/** Moves to the first row. */
	public void first() {
		position = 0;
	}

	public Object getValue(String name) {
		if (!fields.containsKey(name)) {
			throw new IllegalArgumentException("Invalid field name: " + name);
		}
		if (position < 0 || position >= rows.size()) {
			throw new IllegalStateException("No current row for field " + name + " in a Recordset of "
					+ rows.size() + " rows");
		}
		return rows.get(position).get(name);
	}

	public String getString(String name) {
		Object value = getValue(name);
		return value == null ? null : value.toString();
	}
}
