/*
 * Stand-in for the app's backend (which can't be had): one stored record of a collection, its
 * fields by the names the app's beans read. Part of the backend stand-in in stubs/server.
 */
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row extends LinkedHashMap<String, Object> {

	public Row() {
	}

	public Row(Map<String, Object> fields) {
		super(fields);
	}

	/**
	 * Fields in pairs: Row.of("state", "1", "id", 5).
	 */
	public static Row of(Object... pairs) {
		Row row = new Row();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			row.put((String) pairs[i], pairs[i + 1]);
		}
		return row;
	}

	public Row with(String key, Object value) {
		put(key, value);
		return this;
	}

	public int id() {
		return num("id");
	}

	/**
	 * The field as text, null when absent.
	 */
	public String str(String key) {
		Object value = get(key);
		if (value == null) {
			return null;
		}
		if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
			return String.valueOf(((Double) value).longValue());
		}
		return String.valueOf(value);
	}

	/**
	 * The field as a whole number, 0 when absent or no number.
	 */
	public int num(String key) {
		return (int) dbl(key);
	}

	public double dbl(String key) {
		Object value = get(key);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		try {
			return Double.parseDouble(String.valueOf(value));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * True when the field's text equals the value's text (1 matches "1").
	 */
	public boolean is(String key, Object value) {
		String text = str(key);
		if (value == null) {
			return text == null;
		}
		Row probe = Row.of("v", value);
		return probe.str("v").equals(text);
	}

	/**
	 * A copy without the named fields, for answers.
	 */
	public Row copyWithout(String... keys) {
		Row copy = new Row(this);
		for (String key : keys) {
			copy.remove(key);
		}
		return copy;
	}
}
