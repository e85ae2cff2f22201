/*
 * Stand-in for the app's backend (which can't be had): one collection of records (users, orgs,
 * lessons...), kept in memory and keyed by an int id. Part of the backend stand-in in stubs/server.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Table {

	private final String name;
	private final Map<Integer, Row> rows = new LinkedHashMap<Integer, Row>();
	private int nextId = 1;

	public Table(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Stores the row, giving it the next id unless it has one.
	 */
	public Row insert(Row row) {
		int id = row.num("id");
		if (id <= 0) {
			id = nextId;
		}
		row.put("id", id);
		nextId = Math.max(nextId, id + 1);
		rows.put(id, row);
		return row;
	}

	public Row get(int id) {
		return rows.get(id);
	}

	public boolean delete(int id) {
		return rows.remove(id) != null;
	}

	public List<Row> all() {
		return new ArrayList<Row>(rows.values());
	}

	public int size() {
		return rows.size();
	}

	/**
	 * Rows whose fields equal the values, given in pairs: where("user_stag", s, "lable", l).
	 */
	public List<Row> where(Object... pairs) {
		List<Row> found = new ArrayList<Row>();
		for (Row row : rows.values()) {
			boolean match = true;
			for (int i = 0; i + 1 < pairs.length && match; i += 2) {
				match = row.is((String) pairs[i], pairs[i + 1]);
			}
			if (match) {
				found.add(row);
			}
		}
		return found;
	}

	public Row first(Object... pairs) {
		List<Row> found = where(pairs);
		return found.isEmpty() ? null : found.get(0);
	}
}
