/*
 * Stand-in for the app's backend (which can't be had): public activities (公开活动). The types
 * (seed), the public list with its search and type filter, launch and update (creator only, not
 * once closed), my created, signed-up and collected lists, close, the sign-ups (creator only) and
 * the detail page phoneOpenActivity?id= that the app shows in its WebView: the stored activity
 * with its sign-up form (one field per signAttrs entry; refused when closed, outside the sign-up
 * window, full or already signed) and its collect button. Times are kept as
 * "yyyy-MM-ddTHH:mm:ss", as the app's screens read them. Part of the backend stand-in in
 * stubs/server.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PublicActivityRoutes implements Router.Routes {

	static final String ACTIVITIES = "openActivities";
	static final String TYPES = "openActivityTypes";
	static final String SIGNS = "openActivitySigns";
	static final String COLLECTIONS = "openActivityCollections";

	/**
	 * The fields launch and update take as "openActivity.<field>", besides the activity's times.
	 */
	static final String[] FIELDS = { "activityTitle", "phone", "address", "picAddress", "activityType",
			"activityRecommend" };

	private final BackendServer server;

	public PublicActivityRoutes(BackendServer server) {
		this.server = server;
	}

	public void register(Router router, Tables tables) {
		router.add(this, "activity/openActivity/getOpenActivityTypes", "activity/openActivity/getOpenActivityList",
				"activity/openActivity/launch", "activity/openActivity/update", "activity/openActivity/getMyCreateList",
				"activity/openActivity/close", "activity/openActivity/getSignList", "activity/openActivity/mySign",
				"activity/activityopenCollectionReport/getCollection", "activity/activityopenCollectionReport/delete",
				"phoneOpenActivity", "activity/openActivity/sign", "activity/activityopenCollectionReport/add");
	}

	@Override
	public Answer handle(String name, Request request) throws Exception {
		if ("activity/openActivity/getOpenActivityTypes".equals(name)) {
			List<Row> types = new ArrayList<Row>();
			for (Row type : table(TYPES).all()) {
				types.add(type(type.str("key")));
			}
			return Answer.json(types);
		} else if ("phoneOpenActivity".equals(name)) {
			return page(request, activity(request.intParam("id", 0)), null);
		}
		String user = request.user();
		if (user == null) {
			return "activity/openActivity/close".equals(name) ? Answer.json("0") : Answer.notLoggedIn();
		}
		switch (name) {
		case "activity/openActivity/getOpenActivityList":
			return publicList(request);
		case "activity/openActivity/launch":
		case "activity/openActivity/update":
			return save(request, user, "activity/openActivity/update".equals(name));
		case "activity/openActivity/getMyCreateList":
			return activities(request, "openActivities", table(ACTIVITIES).where("activityUserStag", user));
		case "activity/openActivity/close":
			return close(request, user);
		case "activity/openActivity/getSignList":
			return signList(request, user);
		case "activity/openActivity/mySign":
			return signs(request, table(SIGNS).where("userStag", user), true);
		case "activity/activityopenCollectionReport/getCollection":
			List<Row> collected = new ArrayList<Row>();
			for (Row collection : table(COLLECTIONS).where("userStag", user)) {
				collected.add(activity(collection.num("activityId")));
			}
			return activities(request, "activityTos", collected);
		case "activity/activityopenCollectionReport/delete":
			List<Row> rows = table(COLLECTIONS).where("userStag", user, "activityId",
					request.intParam("activityOpenCollectionReport.activityId", 0));
			for (Row row : rows) {
				table(COLLECTIONS).delete(row.id());
			}
			return rows.isEmpty() ? Answer.state("2") : Answer.ok();
		case "activity/openActivity/sign":
			return sign(request, user);
		default:
			return collect(request, user);
		}
	}

	private Table table(String name) {
		return server.store.table(name);
	}

	private Row activity(int id) {
		return table(ACTIVITIES).get(id);
	}

	/**
	 * The type of that key as the app's beans read it: name, key and picture url.
	 */
	private Row type(String key) {
		Row type = table(TYPES).first("key", key);
		return type == null ? null : Row.of("name", type.get("name"), "key", type.get("key"), "url", type.get("url"));
	}

	/**
	 * All activities, newest first; page.defaultString is looked for in the title and the place,
	 * "type" (a type key) selects one type.
	 */
	private Answer publicList(Request request) {
		String text = request.param("page.defaultString", "");
		List<Row> found = new ArrayList<Row>();
		for (Row row : table(ACTIVITIES).all()) {
			if ((!request.has("type") || row.is("activityType", request.param("type")))
					&& (row.str("activityTitle").contains(text) || row.str("address").contains(text))) {
				found.add(row);
			}
		}
		return activities(request, "openActivities", found);
	}

	/**
	 * One page of activities, newest first, under the list key, with "nums" and "page" as the lists
	 * of PublicActInfoList read them.
	 */
	private Answer activities(Request request, String key, List<Row> rows) {
		List<Row> views = new ArrayList<Row>();
		for (Row row : rows) {
			views.add(view(row));
		}
		return Tables.page(request, views, key, "id", "desc", true);
	}

	/**
	 * The activity as PublicActInfoList.OpenActivities reads it: its type, organizer's name and
	 * picture, the sign-up times also as date parts, and the count of sign-ups.
	 */
	private Row view(Row row) {
		Row view = new Row(row);
		view.put("activityType", type(row.str("activityType")));
		view.put("isClose", row.is("isClose", true));
		view.put("signStartTimeFormat", row.str("signStartTime"));
		view.put("signEndTimeFormat", row.str("signEndTime"));
		view.put("signStartTime", dateParts(row.str("signStartTime")));
		view.put("signEndTime", dateParts(row.str("signEndTime")));
		int count = table(SIGNS).where("activityId", row.id()).size();
		view.put("signCount", count);
		view.put("count", count);
		Row user = server.store.user(row.str("activityUserStag"));
		view.put("displayName", user.get("display_name"));
		view.put("userPic", AccountRoutes.portraitPath(user));
		Row org = OrgRoutes.org(server.store, row.num("activityOrganizer"));
		view.put("orgName", org == null ? null : org.get("org_name"));
		return view;
	}

	/**
	 * A time as the parts of the backend's date objects (year, monthValue, ...), null when not set.
	 */
	static Row dateParts(String time) {
		LocalDateTime date = time(time);
		if (date == null) {
			return null;
		}
		return Row.of("year", date.getYear(), "monthValue", date.getMonthValue(), "dayOfMonth", date.getDayOfMonth(),
				"hour", date.getHour(), "minute", date.getMinute(), "second", date.getSecond(), "nano", 0, "month",
				date.getMonth().name(), "dayOfWeek", date.getDayOfWeek().name(), "dayOfYear", date.getDayOfYear());
	}

	static LocalDateTime time(String time) {
		return time == null || time.length() == 0 ? null : LocalDateTime.parse(time.trim().replace(' ', 'T'));
	}

	/**
	 * launch and update: "2" when a field the app requires is missing (title, start time, sign-up
	 * start, phone, place, type, sign-up form) or the type is no type; an update of an activity
	 * that isn't the user's, or an organizer org in which the user holds no 活动 role (13, as
	 * getMyJoinOrgInfoWithPowerList offers them), is refused with "3", an update of a closed one
	 * with "4".
	 */
	private Answer save(Request request, String user, boolean update) {
		Row row = update ? activity(request.intParam("openActivity.id", 0)) : new Row();
		if (update && (row == null || !row.is("activityUserStag", user))) {
			return Answer.state("3");
		}
		if (update && row.is("isClose", true)) {
			return Answer.state("4");
		}
		String[] required = { "activityTitle", "startTime", "signStartTime", "phone", "address", "activityType",
				"signAttrs" };
		for (String field : required) {
			if (!request.has("openActivity." + field)) {
				return Answer.state("2");
			}
		}
		if (type(request.param("openActivity.activityType")) == null) {
			return Answer.state("2");
		}
		int organizer = request.intParam("openActivity.activityOrganizer", 0);
		if (organizer != 0 && !OrgRoutes.hasRole(server.store, organizer, user, "13")) {
			return Answer.state("3");
		}
		for (String field : FIELDS) {
			row.put(field, request.param("openActivity." + field, ""));
		}
		for (String field : new String[] { "startTime", "endTime", "signStartTime", "signEndTime" }) {
			row.put(field, request.param("openActivity." + field, "").trim().replace(' ', 'T'));
		}
		List<Row> attrs = new ArrayList<Row>();
		JsonArray array = JsonParser.parseString(request.param("openActivity.signAttrs")).getAsJsonArray();
		for (JsonElement attr : array) {
			attrs.add(Row.of("name", attr.getAsJsonObject().get("name").getAsString(), "type",
					attr.getAsJsonObject().get("type").getAsString()));
		}
		row.put("signAttrs", attrs);
		row.put("activityOrganizer", organizer);
		row.put("signLimitNum", request.intParam("openActivity.signLimitNum", 0));
		row.put("isPhone", request.intParam("openActivity.isPhone", 0));
		if (update) {
			row.put("modifyTime", BackendServer.now().replace(' ', 'T'));
			return Answer.ok("id", row.id());
		}
		row.put("activityUserStag", user);
		row.put("isClose", false);
		row.put("createTime", BackendServer.now().replace(' ', 'T'));
		return Answer.ok("id", table(ACTIVITIES).insert(row).id());
	}

	/**
	 * The creator closes an activity: the bare JSON string "1", "2" when it isn't theirs.
	 */
	private Answer close(Request request, String user) {
		Row row = activity(request.intParam("id", 0));
		if (row == null || !row.is("activityUserStag", user)) {
			return Answer.json("2");
		}
		row.put("isClose", true);
		return Answer.json("1");
	}

	/**
	 * The sign-ups of an activity, for its creator only ("2" for anyone else).
	 */
	private Answer signList(Request request, String user) {
		Row row = activity(request.intParam("id", 0));
		if (row == null || !row.is("activityUserStag", user)) {
			return Answer.state("2");
		}
		return signs(request, table(SIGNS).where("activityId", row.id()), false);
	}

	/**
	 * Sign-ups as MyJoinPublicActs reads them, newest first: the entered values by their index,
	 * the sign code, and the activity's title and type; paged, or all at once (PublicActivityPlayerInfoUI
	 * asks for no page).
	 */
	private Answer signs(Request request, List<Row> rows, boolean paged) {
		List<Row> views = new ArrayList<Row>();
		for (Row sign : rows) {
			Row view = new Row(sign);
			Row row = activity(sign.num("activityId"));
			view.put("createTime", dateParts(sign.str("createTime")));
			view.put("activityInfo", Row.of("title", row.get("activityTitle"), "type", type(row.str("activityType"))));
			views.add(view);
		}
		return Tables.page(request, views, "activitySigns", "id", "desc", paged);
	}

	/**
	 * Why the user can't sign up for the activity now, null when they can.
	 */
	private String signRefusal(Row row, String user) {
		LocalDateTime now = LocalDateTime.now();
		if (row.is("isClose", true)) {
			return "该活动已关闭，不能报名";
		} else if (table(SIGNS).first("activityId", row.id(), "userStag", user) != null) {
			return "您已报名该活动";
		} else if (time(row.str("signStartTime")) != null && now.isBefore(time(row.str("signStartTime")))) {
			return "报名尚未开始";
		} else if (time(row.str("signEndTime")) != null && now.isAfter(time(row.str("signEndTime")))) {
			return "报名已结束";
		} else if (row.num("signLimitNum") > 0
				&& table(SIGNS).where("activityId", row.id()).size() >= row.num("signLimitNum")) {
			return "报名人数已满";
		}
		return null;
	}

	/**
	 * The detail page's sign-up form: every field of the form must be filled ("attrs.<index>").
	 */
	@SuppressWarnings("unchecked")
	private Answer sign(Request request, String user) {
		Row row = activity(request.intParam("id", 0));
		if (row == null) {
			return page(request, null, null);
		}
		String refusal = signRefusal(row, user);
		if (refusal != null) {
			return page(request, row, refusal);
		}
		List<Row> attrs = (List<Row>) row.get("signAttrs");
		Row values = new Row();
		for (int i = 0; i < attrs.size(); i++) {
			String value = request.param("attrs." + i, "").trim();
			if (value.length() == 0) {
				return page(request, row, "请填写" + attrs.get(i).str("name"));
			}
			values.put(String.valueOf(i), value);
		}
		Row sign = table(SIGNS).insert(Row.of("userStag", user, "activityId", row.id(), "attrs", values,
				"createTime", BackendServer.now().replace(' ', 'T')));
		sign.put("signCode", String.format(Locale.ROOT, "%d%05d", row.id(), sign.id()));
		return page(request, row, "报名成功，报名码：" + sign.str("signCode"));
	}

	private Answer collect(Request request, String user) {
		Row row = activity(request.intParam("id", 0));
		if (row != null && table(COLLECTIONS).first("userStag", user, "activityId", row.id()) == null) {
			table(COLLECTIONS).insert(Row.of("userStag", user, "activityId", row.id(), "createTime", BackendServer.now()));
			return page(request, row, "已收藏");
		}
		return page(request, row, row == null ? null : "您已收藏该活动");
	}

	/**
	 * The detail page of the activity, with a message from the last form sent when given.
	 */
	@SuppressWarnings("unchecked")
	private Answer page(Request request, Row row, String message) {
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>活动详情</title></head><body>");
		if (row == null) {
			return Answer.text(html.append("<p id=\"message\">该活动不存在</p></body></html>").toString(),
					"text/html;charset=UTF-8");
		}
		String user = request.user();
		Row view = view(row);
		if (message != null) {
			html.append("<p id=\"message\">").append(escape(message)).append("</p>");
		}
		html.append("<h1 id=\"title\">").append(escape(row.str("activityTitle"))).append("</h1><ul>");
		item(html, "类型", ((Row) view.get("activityType")).str("name"));
		item(html, "发起人", view.str("displayName"));
		item(html, "时间", (row.str("startTime") + " ~ " + row.str("endTime")).replace('T', ' '));
		item(html, "地点", row.str("address"));
		item(html, "咨询电话", row.str("phone"));
		item(html, "报名时间", (row.str("signStartTime") + " ~ " + row.str("signEndTime")).replace('T', ' '));
		item(html, "报名人数", view.num("signCount") + (row.num("signLimitNum") > 0 ? " / " + row.num("signLimitNum") : ""));
		item(html, "费用", "免费");
		html.append("</ul><div id=\"recommend\">").append(row.str("activityRecommend")).append("</div>");
		Row signed = user == null ? null : table(SIGNS).first("activityId", row.id(), "userStag", user);
		String refusal = user == null ? "请先登录" : signRefusal(row, user);
		if (signed != null) {
			html.append("<p id=\"signed\">您已报名，报名码：").append(escape(signed.str("signCode"))).append("</p>");
		} else if (refusal != null) {
			html.append("<p id=\"state\">").append(escape(refusal)).append("</p>");
		} else {
			html.append("<form id=\"sign\" method=\"post\" action=\"/activity/openActivity/sign\">")
					.append("<input type=\"hidden\" name=\"id\" value=\"").append(row.id()).append("\">");
			List<Row> attrs = (List<Row>) row.get("signAttrs");
			for (int i = 0; i < attrs.size(); i++) {
				html.append("<label>").append(escape(attrs.get(i).str("name"))).append("<input type=\"text\" name=\"attrs.")
						.append(i).append("\"></label>");
			}
			html.append("<button type=\"submit\">报名</button></form>");
		}
		if (user != null && table(COLLECTIONS).first("userStag", user, "activityId", row.id()) == null) {
			html.append("<form id=\"collect\" method=\"post\" action=\"/activity/activityopenCollectionReport/add\">")
					.append("<input type=\"hidden\" name=\"id\" value=\"").append(row.id())
					.append("\"><button type=\"submit\">收藏</button></form>");
		}
		return Answer.text(html.append("</body></html>").toString(), "text/html;charset=UTF-8");
	}

	private static void item(StringBuilder html, String label, String value) {
		html.append("<li>").append(label).append("：").append(escape(value)).append("</li>");
	}

	static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
