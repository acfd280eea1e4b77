// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Workflow: the flow categories and flows one may start, a new work's suggested name and
 * the new work itself, the to-do and done lists with their counts and search, the work's page (its
 * form, signatures, countersigns, attachments and comments) with the page's own save and turn
 * posts, and the signature uploads.
 * <ul>
 * <li>"workflow_categories": {category_id, parent_id (0 at the top), name}.</li>
 * <li>"workflow_flows": {flow_id, category_id (0 at the top), name, form_id, fields [{item_id, title,
 * type: text, date, datetime, sign (one hand signature), countersign (hand signatures or seals of
 * several people)}], steps [{prcs_id, name, user (the uid who handles it; the first step is the
 * starter's)}]}.</li>
 * <li>"workflow_runs": {run_id, flow_id, process_name, begin_uid, create_time, prcs_id (the step it
 * is at), handler (its uid, "" once finished), status (todo, done), handled_by (uids who handed
 * on a step), data {item_id: value}, attachments (file ids; the seed names them by {name, content}),
 * comments [{uid, prcs_id, time, content}]}.</li>
 * <li>"workflow_seals": a user's electronic seals {id, uid, seal_name, password}; their pictures are
 * SEAL_PATH + id + ".png".</li>
 * <li>"form_signatures": what was signed on a form: {id, kind (sign, countersign, seal), form_id,
 * data_id, item_id, uid, time, file_id (a picture of "files") or seal_pic, bind_data or task_pk,
 * sign_order, key_id}.</li>
 * </ul>
 * A work's page is HANDLE_PATH id/{run_id}/processId/{prcs_id}/index (to handle) or .../over (to
 * read); once loaded it hands its head to the screen with Android.buildHead (the left button runs
 * M.page.run('back'), which calls Android.backToList(); to handle, the right button runs
 * M.page.run('turn'), which posts the form to TURN_PATH; M.page.run('save') posts it to SAVE_PATH).
 */
final class WorkflowApi {

	static final String HANDLE_PATH = "/mobile/workflow/handle/";
	static final String NUM_PATH = "/mobile/workflow/getNum";
	static final String SAVE_PATH = "/mobile/workflow/save";
	static final String TURN_PATH = "/mobile/workflow/turn";
	static final String COUNTERSIGN_PATH = "/form/html/countersignSignature";
	static final String SEAL_SAVE_PATH = "/mobile/workflow/SaveCountersignSeal";
	static final String SEAL_PATH = "/mobile/workflow/seal/";

	private static final Pattern HANDLE = Pattern.compile("id/(\\d+)/processId/(\\d+)/(index|over)");

	private WorkflowApi() {
	}

	static void register(OaServer s) {
		seedAttachments(s.store());
		s.routeAuth("url_work_category", WorkflowApi::category);
		s.routeAuth("url_getworkflowname", WorkflowApi::flowName);
		s.routeAuth("url_new_workflow", WorkflowApi::create);
		s.routeAuth("url_work_flow", WorkflowApi::list);
		s.routePathAuth(NUM_PATH, WorkflowApi::num);
		s.routePrefixAuth(HANDLE_PATH, WorkflowApi::page);
		s.routePathAuth(SAVE_PATH, r -> handle(r, false));
		s.routePathAuth(TURN_PATH, r -> handle(r, true));
		s.routeAuth("url_upload_signature", WorkflowApi::sign);
		s.routePathAuth(COUNTERSIGN_PATH, WorkflowApi::countersign);
		s.routePathAuth(SEAL_SAVE_PATH, WorkflowApi::seal);
		s.routePrefix(SEAL_PATH, r -> Response.bytes(Png.solid(96, 0xd9534f), "image/png"));
	}

	/** The seed's attachments name a file by {name, content}: each becomes a file of "files". */
	private static void seedAttachments(Store store) {
		try {
			for (JSONObject run : store.all("workflow_runs")) {
				JSONArray attachments = run.optJSONArray("attachments");
				for (int i = 0; attachments != null && i < attachments.length(); i++) {
					JSONObject seed = attachments.optJSONObject(i);
					if (seed != null) {
						JSONObject file = store.addFile(seed.optString("name"),
								seed.optString("content").getBytes(StandardCharsets.UTF_8));
						attachments.put(i, file.get("id"));
					}
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The folder Q_ID ("0": the top): its sub-categories {q_id, file_type "folder", name} and flows
	 * {q_id (the flow_id), file_type "flow", name}, each with category_id (the folder shown) and
	 * parent_id (that folder's parent, "0" at the top); an empty folder is NODATA (unquoted).
	 */
	private static Response category(Request r) throws JSONException {
		Store store = r.store();
		String folder = r.param("Q_ID", "0");
		String parent = "0";
		JSONObject category = store.find("workflow_categories", "category_id", folder);
		if (category != null) {
			parent = category.optString("parent_id", "0");
		}
		JSONArray items = new JSONArray();
		for (JSONObject c : store.findAll("workflow_categories", "parent_id", folder)) {
			items.put(item(c.optString("category_id"), "folder", c.optString("name"), folder, parent));
		}
		for (JSONObject flow : store.findAll("workflow_flows", "category_id", folder)) {
			items.put(item(flow.optString("flow_id"), "flow", flow.optString("name"), folder, parent));
		}
		return items.length() == 0 ? Response.text("NODATA") : Response.json(items);
	}

	private static JSONObject item(String qid, String type, String name, String folder, String parent)
			throws JSONException {
		return new JSONObject().put("q_id", qid).put("file_type", type).put("name", name)
				.put("category_id", folder).put("parent_id", parent);
	}

	/** The suggested name of a new work of flow id: [name No.n], or ["FALSE"] for no such flow. */
	private static Response flowName(Request r) {
		JSONObject flow = r.store().find("workflow_flows", "flow_id", r.param("id", ""));
		JSONArray answer = new JSONArray();
		if (flow == null) {
			answer.put("FALSE");
		} else {
			int n = r.store().findAll("workflow_runs", "flow_id", flow.optString("flow_id")).size() + 1;
			answer.put(flow.optString("name") + " No." + n);
		}
		return Response.json(answer);
	}

	/**
	 * A new work of flow APPLICATION_ID named PROCESS_NAME, at its first step with the starter:
	 * {"status": "OK", "detail_url": its page to handle}; no such flow or no name: {"status": "ERROR"}
	 * (new_workflow reads detail_url only to cut the run id out of it, so a failure carries none).
	 */
	private static Response create(Request r) throws JSONException {
		Store store = r.store();
		JSONObject flow = store.find("workflow_flows", "flow_id", r.param("APPLICATION_ID", ""));
		String name = r.param("PROCESS_NAME", "").trim();
		JSONObject answer = new JSONObject();
		if (flow == null || name.isEmpty()) {
			answer.put("status", "ERROR");
			return Response.json(answer);
		}
		JSONObject run = new JSONObject();
		run.put("run_id", store.nextId("workflow_runs", "run_id"));
		run.put("flow_id", flow.opt("flow_id"));
		run.put("process_name", name);
		run.put("begin_uid", r.uid());
		run.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		run.put("prcs_id", 1);
		run.put("handler", r.uid());
		run.put("status", "todo");
		run.put("handled_by", new JSONArray());
		run.put("data", new JSONObject());
		run.put("attachments", new JSONArray());
		run.put("comments", new JSONArray());
		store.add("workflow_runs", run);
		answer.put("status", "OK");
		answer.put("detail_url", detailUrl(run, "index"));
		return Response.json(answer);
	}

	private static String detailUrl(JSONObject run, String kind) {
		return HANDLE_PATH + "id/" + run.optString("run_id") + "/processId/" + run.optString("prcs_id") + "/" + kind;
	}

	/** The works waiting for the user, newest first. */
	private static List<JSONObject> todo(Request r) {
		List<JSONObject> runs = new ArrayList<JSONObject>();
		for (JSONObject run : r.store().all("workflow_runs")) {
			if (run.optString("status").equals("todo") && run.optString("handler").equals(r.uid())) {
				runs.add(run);
			}
		}
		return Paging.newestFirst(runs, "run_id");
	}

	/** The works the user has handed on a step of and that are not waiting for the user, newest first. */
	private static List<JSONObject> done(Request r) {
		List<JSONObject> runs = new ArrayList<JSONObject>();
		for (JSONObject run : r.store().all("workflow_runs")) {
			boolean waiting = run.optString("status").equals("todo") && run.optString("handler").equals(r.uid());
			if (!waiting && contains(run.optJSONArray("handled_by"), r.uid())) {
				runs.add(run);
			}
		}
		return Paging.newestFirst(runs, "run_id");
	}

	private static boolean contains(JSONArray uids, String uid) {
		for (int i = 0; uids != null && i < uids.length(); i++) {
			if (uids.optString(i).equals(uid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The lists: with ATYPE=refreshList the list protocol (Paging) over TYPE index (to do) or over
	 * (done); otherwise a search over FTYPE (index when not sent) by RUN_ID (the run) and RUN_NAME
	 * (part of the name), in pages too (A=getMore with CURRITERMS). Rows {q_id, process_name,
	 * create_time, create_user, detail_url}; nothing: "NODATA" (first page), "NOMOREDATA" (more), []
	 * (newer).
	 */
	private static Response list(Request r) throws JSONException {
		boolean search = !r.param("ATYPE", "").equals("refreshList");
		String type = search ? r.param("FTYPE", "index") : r.param("TYPE", "index");
		String kind = type.equals("over") ? "over" : "index";
		List<JSONObject> runs = kind.equals("over") ? done(r) : todo(r);
		if (search) {
			String runId = r.param("RUN_ID", "").trim();
			String name = r.param("RUN_NAME", "").trim();
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject run : runs) {
				if ((runId.isEmpty() || run.optString("run_id").equals(runId))
						&& (name.isEmpty() || run.optString("process_name").contains(name))) {
					found.add(run);
				}
			}
			runs = found;
		}
		List<JSONObject> page = Paging.page(r, runs, "run_id");
		String action = r.param("A", "loadList");
		if (page.isEmpty() && action.equals("getMore")) {
			return Response.quoted("NOMOREDATA");
		}
		if (page.isEmpty() && !action.equals("getNew")) {
			return Response.quoted("NODATA");
		}
		JSONArray rows = new JSONArray();
		for (JSONObject run : page) {
			JSONObject row = new JSONObject();
			row.put("q_id", run.optString("run_id"));
			row.put("process_name", run.optString("process_name"));
			row.put("create_time", run.optString("create_time"));
			row.put("create_user", userName(r.store(), run.optString("begin_uid")));
			row.put("detail_url", detailUrl(run, kind));
			rows.put(row);
		}
		return Response.json(rows);
	}

	/** {"index": works to do, "over": works done}. */
	private static Response num(Request r) throws JSONException {
		return Response.json(new JSONObject().put("index", String.valueOf(todo(r).size()))
				.put("over", String.valueOf(done(r).size())));
	}

	private static String userName(Store store, String uid) {
		JSONObject user = store.user(uid);
		return user == null ? "" : user.optString("user_name");
	}

	/** The run when the user started it, handed on a step of it or handles it now; else null. */
	private static JSONObject visibleRun(Request r, String runId) {
		JSONObject run = r.store().find("workflow_runs", "run_id", runId);
		if (run == null) {
			return null;
		}
		String uid = r.uid();
		if (run.optString("begin_uid").equals(uid) || run.optString("handler").equals(uid)
				|| contains(run.optJSONArray("handled_by"), uid)) {
			return run;
		}
		return null;
	}

	/** The run when the user handles its current step; else null. */
	private static JSONObject handledRun(Request r, String runId) {
		JSONObject run = r.store().find("workflow_runs", "run_id", runId);
		if (run == null || !run.optString("status").equals("todo") || !run.optString("handler").equals(r.uid())) {
			return null;
		}
		return run;
	}

	/** A work's page: handled (index, by its handler) as a form, else read only. */
	private static Response page(Request r) throws Exception {
		Matcher m = HANDLE.matcher(r.tail());
		JSONObject run = m.matches() ? visibleRun(r, m.group(1)) : null;
		if (run == null) {
			return new Response(404, "text/html; charset=UTF-8",
					html("工作流", "<p>该工作不存在或您无权查看。</p>\n", false).getBytes(StandardCharsets.UTF_8));
		}
		boolean editable = m.group(3).equals("index") && handledRun(r, m.group(1)) != null;
		Store store = r.store();
		JSONObject flow = store.find("workflow_flows", "flow_id", run.optString("flow_id"));
		String formId = flow.optString("form_id");
		String runId = run.optString("run_id");
		JSONObject step = step(flow, run.optInt("prcs_id"));
		JSONObject data = run.optJSONObject("data");
		StringBuilder body = new StringBuilder();
		body.append("<h3>").append(escape(run.optString("process_name"))).append("</h3>\n");
		body.append("<p class=\"info\">流水号：").append(escape(runId)).append("</p>\n");
		body.append("<p class=\"info\">发起人：").append(escape(userName(store, run.optString("begin_uid"))))
				.append("</p>\n");
		body.append("<p class=\"info\">").append(run.optString("status").equals("done") ? "已办结"
				: "当前步骤：第" + run.optString("prcs_id") + "步 " + escape(step == null ? "" : step.optString("name"))
						+ "（" + escape(userName(store, run.optString("handler"))) + "）")
				.append("</p>\n");
		if (editable) {
			body.append("<form id=\"flowform\" method=\"post\" action=\"").append(SAVE_PATH).append("\">\n")
					.append("<input type=\"hidden\" name=\"RUN_ID\" value=\"").append(escape(runId)).append("\">\n")
					.append("<input type=\"hidden\" name=\"PRCS_ID\" value=\"").append(escape(run.optString("prcs_id")))
					.append("\">\n");
		}
		JSONArray fields = flow.optJSONArray("fields");
		for (int i = 0; fields != null && i < fields.length(); i++) {
			JSONObject field = fields.getJSONObject(i);
			String itemId = field.optString("item_id");
			String type = field.optString("type");
			String value = data == null ? "" : data.optString(itemId);
			body.append("<div class=\"field\"><b>").append(escape(field.optString("title"))).append("：</b>");
			if (type.equals("sign") || type.equals("countersign")) {
				signatures(r, body, formId, runId, field, editable);
			} else if (!editable) {
				body.append(escape(value));
			} else if (type.equals("date") || type.equals("datetime")) {
				body.append("<input id=\"").append(itemId).append("\" name=\"").append(itemId)
						.append("\" readonly value=\"").append(escape(value))
						.append("\" onclick=\"Android.mobileSelectDate(").append(js(itemId)).append(", ")
						.append(js(type)).append(")\">");
			} else {
				body.append("<input id=\"").append(itemId).append("\" name=\"").append(itemId).append("\" value=\"")
						.append(escape(value)).append("\">");
			}
			body.append("</div>\n");
		}
		JSONArray attachments = run.optJSONArray("attachments");
		if (attachments != null && attachments.length() > 0) {
			body.append("<p>附件：</p>\n<ul class=\"attachments\">\n");
			for (int i = 0; i < attachments.length(); i++) {
				JSONObject file = store.file(attachments.optString(i));
				if (file != null) {
					body.append("<li><a href=\"").append(escape(CoreApi.downloadPath(file.optString("id")))).append("\">")
							.append(escape(file.optString("name"))).append("</a></li>\n");
				}
			}
			body.append("</ul>\n");
		}
		body.append("<p>办理意见：</p>\n<ul class=\"comments\">\n");
		JSONArray comments = run.optJSONArray("comments");
		for (int i = 0; comments != null && i < comments.length(); i++) {
			JSONObject c = comments.getJSONObject(i);
			body.append("<li>").append(escape(userName(store, c.optString("uid")))).append("（第")
					.append(escape(c.optString("prcs_id"))).append("步 ").append(escape(c.optString("time")))
					.append("）：").append(escape(c.optString("content"))).append("</li>\n");
		}
		body.append("</ul>\n");
		if (editable) {
			body.append("<textarea name=\"CONTENT\" placeholder=\"填写意见\"></textarea>\n</form>\n");
		}
		return Response.text(html(run.optString("process_name"), body.toString(), editable));
	}

	/** The signatures of a sign or countersign field, with the buttons to sign when the page is handled. */
	private static void signatures(Request r, StringBuilder body, String formId, String runId, JSONObject field,
			boolean editable) throws JSONException {
		Store store = r.store();
		String itemId = field.optString("item_id");
		int count = 0;
		for (JSONObject sign : store.all("form_signatures")) {
			if (!sign.optString("form_id").equals(formId) || !sign.optString("data_id").equals(runId)
					|| !sign.optString("item_id").equals(itemId)) {
				continue;
			}
			count++;
			String picture = sign.has("seal_pic") ? sign.optString("seal_pic")
					: CoreApi.downloadPath(sign.optString("file_id"));
			String who = userName(store, sign.optString("uid"));
			String what = sign.optString("kind").equals("seal") ? "电子签章" : "手写签名";
			body.append("<span class=\"sign\">").append(escape(who)).append("（").append(what).append("）")
					.append("<img id=\"IMG_").append(escape(itemId)).append("\" src=\"").append(escape(picture))
					.append("\" onclick=\"Android.ShowSignature(").append(js(picture)).append(")\"></span> ");
		}
		if (!editable) {
			return;
		}
		if (field.optString("type").equals("sign")) {
			body.append("<button type=\"button\" onclick=\"Android.WriteSignature(").append(js(formId)).append(", ")
					.append(js(runId)).append(", ").append(js(itemId)).append(", ").append(js(""))
					.append(")\">手写签名</button>");
			return;
		}
		String taskPk = runId + "_" + itemId;
		String order = String.valueOf(count + 1);
		JSONArray seals = new JSONArray();
		for (JSONObject seal : store.findAll("workflow_seals", "uid", r.uid())) {
			seals.put(new JSONObject().put("id", seal.optString("id")).put("seal_pic", sealPicture(seal))
					.put("password", seal.optString("password")).put("seal_name", seal.optString("seal_name")));
		}
		body.append("<button type=\"button\" onclick=\"Android.mobile_WriteSignature(").append(js(formId))
				.append(", ").append(js(runId)).append(", ").append(js(itemId)).append(", ").append(js(taskPk))
				.append(", ").append(js(order)).append(", ").append(js(itemId)).append(")\">手写会签</button>");
		if (seals.length() > 0) {
			body.append("<button type=\"button\" onclick=\"Android.mobile_ElectronicSignature(").append(js(formId))
					.append(", ").append(js(runId)).append(", ").append(js(itemId)).append(", ")
					.append(js(seals.toString())).append(", ").append(js(taskPk)).append(", ").append(js(order))
					.append(", ").append(js(itemId)).append(")\">电子签章</button>");
		}
	}

	private static String sealPicture(JSONObject seal) {
		return SEAL_PATH + seal.optString("id") + ".png";
	}

	private static JSONObject step(JSONObject flow, int prcsId) {
		JSONArray steps = flow.optJSONArray("steps");
		for (int i = 0; steps != null && i < steps.length(); i++) {
			JSONObject step = steps.optJSONObject(i);
			if (step != null && step.optInt("prcs_id") == prcsId) {
				return step;
			}
		}
		return null;
	}

	/**
	 * The page's posts: RUN_ID, the form's fields by item_id and CONTENT (a comment). Save keeps them
	 * and shows the page again; turn also hands the work to the next step's user, or finishes it at
	 * the last step, and answers a page that tells so and goes back to the list. Only the handler of
	 * the work's current step may post.
	 */
	private static Response handle(Request r, boolean turn) throws JSONException {
		Store store = r.store();
		JSONObject run = handledRun(r, r.param("RUN_ID", ""));
		if (run == null) {
			return Response.text(html("工作流", "<p>该工作已由他人办理或已办结。</p>\n"
					+ "<script>\nAndroid.showTips('该工作已由他人办理或已办结');\n</script>\n", false));
		}
		JSONObject flow = store.find("workflow_flows", "flow_id", run.optString("flow_id"));
		JSONObject data = run.optJSONObject("data");
		if (data == null) {
			data = new JSONObject();
			run.put("data", data);
		}
		JSONArray fields = flow.optJSONArray("fields");
		for (int i = 0; fields != null && i < fields.length(); i++) {
			JSONObject field = fields.getJSONObject(i);
			String itemId = field.optString("item_id");
			if (r.param(itemId) != null && !field.optString("type").endsWith("sign")) {
				data.put(itemId, r.param(itemId));
			}
		}
		String content = r.param("CONTENT", "").trim();
		if (!content.isEmpty()) {
			run.getJSONArray("comments").put(new JSONObject().put("uid", r.uid()).put("prcs_id", run.optString("prcs_id"))
					.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())).put("content", content));
		}
		if (!turn) {
			return new Response(302, "text/html; charset=UTF-8", new byte[0]).header("Location", detailUrl(run, "index"));
		}
		if (!contains(run.optJSONArray("handled_by"), r.uid())) {
			run.getJSONArray("handled_by").put(r.uid());
		}
		JSONObject next = step(flow, run.optInt("prcs_id") + 1);
		String tips;
		if (next == null) {
			run.put("status", "done");
			run.put("handler", "");
			tips = "工作已办结";
		} else {
			run.put("prcs_id", next.optInt("prcs_id"));
			run.put("handler", next.optString("user"));
			tips = "工作已转交给" + userName(store, next.optString("user"));
		}
		return Response.text(html("工作流", "<p>" + escape(tips) + "</p>\n<script>\nAndroid.showTips(" + JSONObject.quote(tips)
				+ ");\nAndroid.backToList();\n</script>\n", false));
	}

	/** A hand signature: FORM_ID, DATA_ID, ITEM_ID, BIND_DATA and the picture; it replaces the user's earlier one. */
	private static Response sign(Request r) throws JSONException {
		Upload picture = r.file("uploadedfile_1");
		if (picture == null) {
			return Response.text("ERROR");
		}
		for (JSONObject old : r.store().all("form_signatures")) {
			if (old.optString("kind").equals("sign") && same(old, r) && old.optString("uid").equals(r.uid())) {
				r.store().remove("form_signatures", "id", old.optString("id"));
			}
		}
		JSONObject sign = signature(r, "sign");
		sign.put("bind_data", r.param("BIND_DATA", ""));
		sign.put("file_id", r.store().addFile(picture.filename, picture.bytes).get("id"));
		return Response.text("OK");
	}

	/** A countersign by hand: FORM_ID, DATA_ID, ITEM_ID, TASK_PK, SIGN_ORDER, KEY_ID and the picture. */
	private static Response countersign(Request r) throws JSONException {
		Upload picture = r.file("uploadedfile_1");
		if (picture == null) {
			return Response.text("ERROR");
		}
		JSONObject sign = task(signature(r, "countersign"), r);
		sign.put("file_id", r.store().addFile(picture.filename, picture.bytes).get("id"));
		return Response.text("OK");
	}

	/** A countersign by seal: the form's place, BIND_DATA, TASK_PK, SIGN_ORDER, KEY_ID and seal_pic, one of the user's seals. */
	private static Response seal(Request r) throws JSONException {
		String pic = r.param("seal_pic", "");
		boolean mine = false;
		for (JSONObject seal : r.store().findAll("workflow_seals", "uid", r.uid())) {
			mine |= sealPicture(seal).equals(pic);
		}
		if (!mine) {
			return Response.text("ERROR");
		}
		task(signature(r, "seal"), r).put("seal_pic", pic);
		return Response.text("OK");
	}

	private static boolean same(JSONObject sign, Request r) {
		return sign.optString("form_id").equals(r.param("FORM_ID", "")) && sign.optString("data_id").equals(r.param("DATA_ID", ""))
				&& sign.optString("item_id").equals(r.param("ITEM_ID", ""));
	}

	private static JSONObject signature(Request r, String kind) throws JSONException {
		JSONObject sign = new JSONObject();
		sign.put("id", r.store().nextId("form_signatures"));
		sign.put("kind", kind);
		sign.put("form_id", r.param("FORM_ID", ""));
		sign.put("data_id", r.param("DATA_ID", ""));
		sign.put("item_id", r.param("ITEM_ID", ""));
		sign.put("uid", r.uid());
		sign.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		return r.store().add("form_signatures", sign);
	}

	private static JSONObject task(JSONObject sign, Request r) throws JSONException {
		return sign.put("task_pk", r.param("TASK_PK", "")).put("sign_order", r.param("SIGN_ORDER", ""))
				.put("key_id", r.param("KEY_ID", ""));
	}

	private static String html(String title, String body, boolean editable) {
		JSONObject head = new JSONObject();
		try {
			head.put("left", new JSONObject().put("n", "返回").put("a", "back"));
			head.put("title", title);
			if (editable) {
				head.put("opts", new JSONArray().put(new JSONObject().put("n", "转交").put("a", "turn"))
						.put(new JSONObject().put("n", "保存").put("a", "save")));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title>\n<script>\n"
				+ "var M = {page: {\n"
				+ "  run: function(a) {\n"
				+ "    if (a == 'back') { Android.backToList(); return; }\n"
				+ "    var f = document.getElementById('flowform');\n"
				+ "    if (f) { f.action = a == 'turn' ? '" + TURN_PATH + "' : '" + SAVE_PATH + "'; f.submit(); }\n"
				+ "  },\n"
				+ "  setDate: function(id, value) { document.getElementById(id).value = value; }\n"
				+ "}};\n"
				+ "var Forms = {loadImage: function(formId, dataId, itemId) { location.reload(); }};\n"
				+ "window.onload = function() { Android.buildHead(" + JSONObject.quote(head.toString()).replace("</", "<\\/")
				+ "); };\n"
				+ "</script></head>\n<body>\n" + body + "</body></html>\n";
	}

	/** A JavaScript string literal for an HTML attribute. */
	private static String js(String s) {
		return escape(JSONObject.quote(s));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
