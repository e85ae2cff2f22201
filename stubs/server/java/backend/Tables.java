/*
 * Stand-in for the app's backend (which can't be had): the routes that share a shape, one line
 * each. A Spec names the operation (list, detail, create, update, delete, join, leave, count),
 * the collection, the key the app's bean reads, and how the request's parameters map to fields:
 *
 *   tables.list("selectLableTag", "lableTags", "lableTag11").mine("user_stag").all();
 *   tables.create("insertLableTag", "lableTags").mine("user_stag").fields("lable").unique("lable");
 *
 * Lists answer {"state":"1", <key>: rows, "nums": total, "page": {...}}, paged by
 * page.currentPage (from 1) and page.perPageCount (10), sorted by page.order_filed and
 * page.order_type; details {"state":"1", <key>: row}; writes {"state":"1"} ("id" after a create),
 * "2" for a duplicate or a row that isn't there or isn't the user's, "0" without a logged-in user
 * where the rows are the user's ("mine"). Part of the backend stand-in in stubs/server.
 */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Tables {

	private final BackendServer server;
	private final Router router;

	public Tables(BackendServer server, Router router) {
		this.server = server;
		this.router = router;
	}

	public Spec list(String route, String collection, String listKey) {
		return add(route, new Spec("list", collection, listKey));
	}

	public Spec detail(String route, String collection, String objectKey) {
		return add(route, new Spec("detail", collection, objectKey));
	}

	public Spec create(String route, String collection) {
		return add(route, new Spec("create", collection, null));
	}

	public Spec update(String route, String collection) {
		return add(route, new Spec("update", collection, null));
	}

	public Spec delete(String route, String collection) {
		return add(route, new Spec("delete", collection, null));
	}

	/**
	 * Adds the user's link row (a member, a favourite, a like) once: "2" when it is there.
	 */
	public Spec join(String route, String collection) {
		return add(route, new Spec("join", collection, null));
	}

	/**
	 * Removes the user's link rows that match the filters.
	 */
	public Spec leave(String route, String collection) {
		return add(route, new Spec("leave", collection, null));
	}

	public Spec count(String route, String collection) {
		return add(route, new Spec("count", collection, null));
	}

	/**
	 * A list over rows a route picked by its own rules (joins, who may see what), then filtered,
	 * searched, sorted and paged like the others: tables.rows("resourceList").search(...).answer(request, rows).
	 */
	public Spec rows(String listKey) {
		return new Spec("list", null, listKey);
	}

	private Spec add(String route, Spec spec) {
		router.add(route, spec);
		return spec;
	}

	public class Spec implements Router.Route {

		final String op;
		final String collection;
		final String key;
		String owner;
		String prefix;
		final List<String> fields = new ArrayList<String>();
		final Map<String, String> filters = new LinkedHashMap<String, String>();
		final Map<String, Object> fixed = new LinkedHashMap<String, Object>();
		String[] search = new String[0];
		String[] unique = new String[0];
		String[] hidden = new String[0];
		String userField;
		boolean paged = true;
		String order = "id";
		String orderType = "desc";
		final Row pageFields = new Row();

		Spec(String op, String collection, String key) {
			this.op = op;
			this.collection = collection;
			this.key = key;
		}

		/**
		 * The rows are the logged-in user's: the field holds their user_stag.
		 */
		public Spec mine(String field) {
			owner = field;
			return this;
		}

		/**
		 * Parameters "<prefix>field" are the row's fields, e.g. "orgInfo." for "orgInfo.org_name".
		 */
		public Spec prefix(String entityPrefix) {
			prefix = entityPrefix;
			return this;
		}

		/**
		 * Plain parameters stored as fields of the same name.
		 */
		public Spec fields(String... names) {
			Collections.addAll(fields, names);
			return this;
		}

		/**
		 * A parameter that, when sent and not empty, selects the rows whose field equals it.
		 */
		public Spec filter(String param, String field) {
			filters.put(param, field);
			return this;
		}

		/**
		 * A field value the rows must have (reads) or are given (writes).
		 */
		public Spec where(String field, Object value) {
			fixed.put(field, value);
			return this;
		}

		/**
		 * Fields that page.defaultString or defaultString is looked for in.
		 */
		public Spec search(String... names) {
			search = names;
			return this;
		}

		public Spec unique(String... names) {
			unique = names;
			return this;
		}

		/**
		 * Fields left out of answers.
		 */
		public Spec hide(String... names) {
			hidden = names;
			return this;
		}

		/**
		 * Adds display_name, file_path and personPic of the user the field names.
		 */
		public Spec withUser(String field) {
			userField = field;
			return this;
		}

		/**
		 * The whole list in one answer.
		 */
		public Spec all() {
			paged = false;
			return this;
		}

		/**
		 * A field the answer's "page" carries too (e.g. the id of the thing listed for).
		 */
		public Spec pageField(String field, Object value) {
			pageFields.put(field, value);
			return this;
		}

		public Spec orderBy(String field, String type) {
			order = field;
			orderType = type;
			return this;
		}

		@Override
		public Answer handle(Request request) {
			String user = request.user();
			if (owner != null && user == null) {
				return Answer.notLoggedIn();
			}
			Table table = server.store.table(collection);
			if ("list".equals(op)) {
				return list(request, matching(table, request, user));
			} else if ("count".equals(op)) {
				return Answer.ok("nums", matching(table, request, user).size());
			} else if ("detail".equals(op)) {
				Row row = table.get(id(request));
				return row == null ? Answer.state("2") : Answer.ok(key, out(row));
			} else if ("create".equals(op) || "join".equals(op)) {
				Row row = new Row();
				row.putAll(fixed);
				copyParams(request, row);
				if (owner != null) {
					row.put(owner, user);
				}
				String[] same = "join".equals(op) && unique.length == 0 ? filters.values().toArray(new String[0]) : unique;
				if (same.length > 0 && duplicate(table, row, same)) {
					return Answer.state("2");
				}
				row.put("create_time", BackendServer.now());
				return Answer.ok("id", table.insert(row).id());
			} else if ("update".equals(op)) {
				Row row = table.get(id(request));
				if (row == null || (owner != null && !row.is(owner, user))) {
					return Answer.state("2");
				}
				copyParams(request, row);
				row.put("modify_time", BackendServer.now());
				return Answer.ok();
			} else if ("delete".equals(op)) {
				String ids = request.param("id", prefix == null ? null : request.param(prefix + "id"));
				if (ids == null) {
					return Answer.state("2");
				}
				int deleted = 0;
				for (String id : ids.split(",")) {
					Row row = id.trim().length() == 0 ? null : table.get(Integer.parseInt(id.trim()));
					if (row != null && (owner == null || row.is(owner, user))) {
						table.delete(row.id());
						deleted++;
					}
				}
				return deleted == 0 ? Answer.state("2") : Answer.ok();
			} else {
				List<Row> rows = matching(table, request, user);
				for (Row row : rows) {
					table.delete(row.id());
				}
				return rows.isEmpty() ? Answer.state("2") : Answer.ok();
			}
		}

		/**
		 * The list answer over the given rows instead of the collection's.
		 */
		public Answer answer(Request request, List<Row> rows) {
			return list(request, matching(rows, request, request.user()));
		}

		private int id(Request request) {
			int id = request.intParam("id", 0);
			return id != 0 || prefix == null ? id : request.intParam(prefix + "id", 0);
		}

		private void copyParams(Request request, Row row) {
			for (Map.Entry<String, List<String>> param : request.params.entrySet()) {
				String name = param.getKey();
				if (prefix != null && name.startsWith(prefix) && !name.equals(prefix + "id")) {
					row.put(name.substring(prefix.length()), param.getValue().get(0));
				} else if (fields.contains(name)) {
					row.put(name, param.getValue().get(0));
				}
			}
		}

		private boolean duplicate(Table table, Row row, String[] same) {
			for (Row other : table.all()) {
				boolean match = owner == null || other.is(owner, row.get(owner));
				for (int i = 0; i < same.length && match; i++) {
					match = other.is(same[i], row.get(same[i]));
				}
				if (match) {
					return true;
				}
			}
			return false;
		}

		private List<Row> matching(Table table, Request request, String user) {
			return matching(table.all(), request, user);
		}

		private List<Row> matching(List<Row> all, Request request, String user) {
			String text = request.param("page.defaultString", request.param("defaultString"));
			List<Row> rows = new ArrayList<Row>();
			for (Row row : all) {
				boolean match = owner == null || row.is(owner, user);
				for (Map.Entry<String, Object> condition : fixed.entrySet()) {
					match = match && row.is(condition.getKey(), condition.getValue());
				}
				for (Map.Entry<String, String> filter : filters.entrySet()) {
					if (match && request.has(filter.getKey())) {
						match = row.is(filter.getValue(), request.param(filter.getKey()));
					}
				}
				if (match && text != null && text.length() > 0 && search.length > 0) {
					boolean found = false;
					for (String field : search) {
						String value = row.str(field);
						found = found || (value != null && value.contains(text));
					}
					match = found;
				}
				if (match) {
					rows.add(row);
				}
			}
			return rows;
		}

		private Answer list(Request request, List<Row> rows) {
			List<Row> shown = new ArrayList<Row>();
			for (Row row : rows) {
				shown.add(out(row));
			}
			return page(request, shown, key, order, orderType, paged, pageFields);
		}

		private Row out(Row row) {
			Row copy = row.copyWithout(hidden);
			if (userField != null) {
				Row user = server.store.user(row.str(userField));
				if (user != null) {
					for (String name : new String[] { "display_name", "file_path", "personPic" }) {
						if (!copy.containsKey(name)) {
							copy.put(name, user.get(name));
						}
					}
				}
			}
			return copy;
		}
	}

	/**
	 * A list answer {"state":"1", <key>: the page's rows, "nums" (also as "num", which some beans
	 * read), "page", and the extra pairs}: the rows sorted by
	 * page.order_filed (a prefix such as "m." dropped) and page.order_type, else by order and
	 * orderType, and paged by page.currentPage and page.perPageCount (10) unless not paged.
	 */
	public static Answer page(Request request, List<Row> rows, String key, String order, String orderType,
			boolean paged) {
		return page(request, rows, key, order, orderType, paged, new Row());
	}

	/**
	 * The same with more fields in the answer's "page" (e.g. the id of the thing listed for) and
	 * more pairs in the answer itself.
	 */
	public static Answer page(Request request, List<Row> rows, String key, String order, String orderType,
			boolean paged, Row pageFields, Object... extra) {
		String sortField = request.param("page.order_filed", order);
		sortField = sortField.substring(sortField.lastIndexOf('.') + 1);
		final String field = sortField;
		final boolean descending = "desc".equalsIgnoreCase(request.param("page.order_type", orderType));
		Collections.sort(rows, new Comparator<Row>() {
			@Override
			public int compare(Row a, Row b) {
				int result = compareValues(a.get(field), b.get(field));
				return descending ? -result : result;
			}
		});
		int total = rows.size();
		int perPage = paged ? request.intParam("page.perPageCount", 10) : Math.max(total, 1);
		int current = Math.max(1, paged ? request.intParam("page.currentPage", 1) : 1);
		int start = Math.min(total, (current - 1) * perPage);
		List<Row> page = new ArrayList<Row>(rows.subList(start, Math.min(total, start + perPage)));
		int pages = (total + perPage - 1) / perPage;
		Row pageRow = Row.of("currentPage", current, "perPageCount", perPage, "sumPage", pages, "startRow", start,
				"nums", total);
		pageRow.putAll(pageFields);
		Row answer = Row.of("state", "1", key, page, "nums", total, "num", total, "page", pageRow);
		answer.putAll(Row.of(extra));
		return Answer.json(answer);
	}

	static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		return String.valueOf(a).toLowerCase(Locale.ROOT).compareTo(String.valueOf(b).toLowerCase(Locale.ROOT));
	}
}
