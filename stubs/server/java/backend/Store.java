/*
 * Stand-in for the app's backend (which can't be had): the data it holds, a set of named
 * collections in memory. It starts empty but for the optional seed file (backend/seed.json on the
 * class path: a few users, the textbook catalogue, the app's version). Part of the backend
 * stand-in in stubs/server.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

	public static final String USERS = "users";

	private final Map<String, Table> tables = new LinkedHashMap<String, Table>();

	/**
	 * The collection of that name, made empty on first use.
	 */
	public synchronized Table table(String name) {
		Table table = tables.get(name);
		if (table == null) {
			table = new Table(name);
			tables.put(name, table);
		}
		return table;
	}

	public Row user(String userStag) {
		return userStag == null ? null : table(USERS).first("user_stag", userStag);
	}

	/**
	 * The seed: a JSON object whose every key names a collection and holds an array of rows (other
	 * keys, such as a note, are skipped).
	 */
	public void load(InputStream in) throws Exception {
		Reader reader = new InputStreamReader(in, "UTF-8");
		JsonObject seed = JsonParser.parseReader(reader).getAsJsonObject();
		for (Map.Entry<String, JsonElement> entry : seed.entrySet()) {
			if (!entry.getValue().isJsonArray()) {
				continue;
			}
			JsonArray rows = entry.getValue().getAsJsonArray();
			for (JsonElement element : rows) {
				table(entry.getKey()).insert((Row) toValue(element));
			}
		}
	}

	private static Object toValue(JsonElement element) {
		if (element.isJsonObject()) {
			Row row = new Row();
			for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
				row.put(field.getKey(), toValue(field.getValue()));
			}
			return row;
		}
		if (element.isJsonArray()) {
			List<Object> list = new ArrayList<Object>();
			for (JsonElement item : element.getAsJsonArray()) {
				list.add(toValue(item));
			}
			return list;
		}
		if (element.isJsonNull()) {
			return null;
		}
		JsonPrimitive primitive = element.getAsJsonPrimitive();
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		}
		if (primitive.isNumber()) {
			double value = primitive.getAsDouble();
			if (value == Math.rint(value) && Math.abs(value) < Integer.MAX_VALUE) {
				return (int) value;
			}
			return value;
		}
		return primitive.getAsString();
	}
}
