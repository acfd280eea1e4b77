// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Discussion area: the areas (url_discuss_area_type_list), an area's cards (CARDS_PATH, the
 * areas' comment_url), a card's page with its pictures, attachments and replies (CARD_PATH, the
 * cards' url), the pictures (PICTURE_PATH), a reply (REPLY_PATH) and a new card (SEND_PATH).
 * Seed data: discuss.json ("discuss_areas", "discuss_cards"); the seed cards' attachments, given
 * as {name, content}, and pictures, given as {name, colour}, become "files" records at start.
 */
final class DiscussApi {

	/** An area's cards: CARDS_PATH?area_id=<id>, the comment_url of the area list. */
	static final String CARDS_PATH = "/mobile/discuss/cards";
	/** A card's page: CARD_PATH?q_id=<id>, the url of the card list. */
	static final String CARD_PATH = "/mobile/discuss/card";
	/**
	 * A card's picture: PICTURE_PATH?id=<file id>. ZoomInOrOutPicActivity loads it with the image
	 * loader, which sends no session cookie, so it is served without one.
	 */
	static final String PICTURE_PATH = "/mobile/discuss/picture";
	/** ReplyCardActivity's post: Q_ID (the card), CONTENT. */
	static final String REPLY_PATH = "/mobile/discuss/reply";
	/** SendCardActivity's post: Q_ID (the area), SUBJECT, CONTENT. */
	static final String SEND_PATH = "/mobile/discuss/send";

	private DiscussApi() {
	}

	static void register(OaServer s) {
		seedFiles(s.store());
		s.routeAuth("url_discuss_area_type_list", DiscussApi::areas);
		s.routePathAuth(CARDS_PATH, DiscussApi::cards);
		s.routePathAuth(CARD_PATH, DiscussApi::card);
		s.routePath(PICTURE_PATH, DiscussApi::picture);
		s.routePathAuth(REPLY_PATH, DiscussApi::reply);
		s.routePathAuth(SEND_PATH, DiscussApi::send);
	}

	/** Every area as DiscussAreaList reads it: {q_id, name, comment_url}; none: "NODATA" quoted. */
	private static Response areas(Request r) throws Exception {
		List<JSONObject> areas = r.store().all("discuss_areas");
		if (areas.isEmpty()) {
			return Response.quoted("NODATA");
		}
		JSONArray answer = new JSONArray();
		for (JSONObject area : areas) {
			JSONObject o = new JSONObject();
			o.put("q_id", area.optString("q_id"));
			o.put("name", area.optString("name"));
			o.put("comment_url", CARDS_PATH + "?area_id=" + area.optString("q_id"));
			answer.put(o);
		}
		return Response.json(answer);
	}

	/**
	 * The cards of area_id, newest first, by the list protocol of Paging, as DiscussCardList reads
	 * them: {q_id, subject, create_user (the author's name), create_time, has_attachment "1"/"0",
	 * url}. An empty first page is "NODATA", no newer cards "NONEWDATA", no next page
	 * "NOMOREDATA", all quoted.
	 */
	private static Response cards(Request r) throws Exception {
		Store store = r.store();
		List<JSONObject> cards = Paging.newestFirst(store.findAll("discuss_cards", "area_id", r.param("area_id", "")),
				"q_id");
		List<JSONObject> page = Paging.page(r, cards, "q_id");
		String action = r.param("A", "loadList");
		if (page.isEmpty()) {
			return Response.quoted(action.equals("getNew") ? "NONEWDATA"
					: action.equals("getMore") ? "NOMOREDATA" : "NODATA");
		}
		JSONArray answer = new JSONArray();
		for (JSONObject card : page) {
			JSONArray attachments = card.optJSONArray("attachments");
			JSONObject o = new JSONObject();
			o.put("q_id", card.optString("q_id"));
			o.put("subject", card.optString("subject"));
			o.put("create_user", userName(store, card.optString("uid")));
			o.put("create_time", card.optString("create_time"));
			o.put("has_attachment", attachments != null && attachments.length() > 0 ? "1" : "0");
			o.put("url", CARD_PATH + "?q_id=" + card.optString("q_id"));
			answer.put(o);
		}
		return Response.json(answer);
	}

	/**
	 * A card's page: subject, author, time, text, its pictures (a tap calls the app's
	 * Android.controlPictureShowSize with the picture's path), its attachments (download links)
	 * and its replies in order.
	 */
	private static Response card(Request r) throws Exception {
		Store store = r.store();
		JSONObject card = store.find("discuss_cards", "q_id", r.param("q_id", ""));
		if (card == null) {
			return Response.status(404, "no such card");
		}
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\">")
				.append("<meta name=\"viewport\" content=\"width=device-width\"><title>")
				.append(escape(card.optString("subject"))).append("</title></head><body>\n");
		html.append("<h3>").append(escape(card.optString("subject"))).append("</h3>\n<p>")
				.append(escape(userName(store, card.optString("uid")))).append(" ")
				.append(escape(card.optString("create_time"))).append("</p>\n<p>")
				.append(escape(card.optString("content"))).append("</p>\n");
		JSONArray pictures = card.optJSONArray("pictures");
		for (int i = 0; pictures != null && i < pictures.length(); i++) {
			String path = PICTURE_PATH + "?id=" + pictures.optString(i);
			html.append("<img src=\"").append(escape(path)).append("\" width=\"120\"")
					.append(" onclick=\"Android.controlPictureShowSize('").append(escape(path)).append("')\">\n");
		}
		JSONArray attachments = card.optJSONArray("attachments");
		if (attachments != null && attachments.length() > 0) {
			html.append("<div><b>附件：</b>");
			for (int i = 0; i < attachments.length(); i++) {
				JSONObject file = store.file(attachments.optString(i));
				if (file != null) {
					html.append("<a href=\"").append(escape(CoreApi.downloadPath(file.optString("id")))).append("\">")
							.append(escape(file.optString("name"))).append("</a> ");
				}
			}
			html.append("</div>\n");
		}
		JSONArray replies = card.optJSONArray("replies");
		html.append("<h4>回复（").append(replies == null ? 0 : replies.length()).append("）</h4>\n");
		for (int i = 0; replies != null && i < replies.length(); i++) {
			JSONObject reply = replies.getJSONObject(i);
			html.append("<div><b>").append(escape(userName(store, reply.optString("uid")))).append("</b> ")
					.append(escape(reply.optString("time"))).append("<br>")
					.append(escape(reply.optString("content"))).append("</div>\n");
		}
		html.append("</body></html>\n");
		return new Response(200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The bytes of a file that is a picture of some card, else 404. */
	private static Response picture(Request r) throws Exception {
		String id = r.param("id", "");
		for (JSONObject card : r.store().all("discuss_cards")) {
			JSONArray pictures = card.optJSONArray("pictures");
			for (int i = 0; pictures != null && i < pictures.length(); i++) {
				if (pictures.optString(i).equals(id)) {
					return Response.bytes(r.store().fileBytes(r.store().file(id)), "image/png");
				}
			}
		}
		return Response.status(404, "no such picture");
	}

	/** A reply CONTENT to the card Q_ID by the signed-in user: OK; no such card or no text: NO. */
	private static Response reply(Request r) throws Exception {
		JSONObject card = r.store().find("discuss_cards", "q_id", r.param("Q_ID", ""));
		String content = r.param("CONTENT", "").trim();
		if (card == null || content.isEmpty()) {
			return Response.text("NO");
		}
		JSONObject reply = new JSONObject();
		reply.put("uid", Long.parseLong(r.uid()));
		reply.put("time", now());
		reply.put("content", content);
		JSONArray replies = card.optJSONArray("replies");
		if (replies == null) {
			replies = new JSONArray();
			card.put("replies", replies);
		}
		replies.put(reply);
		return Response.text("OK");
	}

	/** A new card SUBJECT, CONTENT in the area Q_ID by the signed-in user: OK; no such area or an empty field: NO. */
	private static Response send(Request r) throws Exception {
		Store store = r.store();
		JSONObject area = store.find("discuss_areas", "q_id", r.param("Q_ID", ""));
		String subject = r.param("SUBJECT", "").trim();
		String content = r.param("CONTENT", "").trim();
		if (area == null || subject.isEmpty() || content.isEmpty()) {
			return Response.text("NO");
		}
		JSONObject card = new JSONObject();
		card.put("q_id", store.nextId("discuss_cards", "q_id"));
		card.put("area_id", area.getLong("q_id"));
		card.put("uid", Long.parseLong(r.uid()));
		card.put("subject", subject);
		card.put("create_time", now());
		card.put("content", content);
		card.put("pictures", new JSONArray());
		card.put("attachments", new JSONArray());
		card.put("replies", new JSONArray());
		store.add("discuss_cards", card);
		return Response.text("OK");
	}

	private static String userName(Store store, String uid) {
		JSONObject user = store.user(uid);
		return user == null ? "" : user.optString("user_name");
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/** Turns the seed cards' {name, content} attachments and {name, colour} pictures into "files" records. */
	private static void seedFiles(Store store) {
		try {
			for (JSONObject card : store.all("discuss_cards")) {
				JSONArray attachments = card.optJSONArray("attachments");
				for (int i = 0; attachments != null && i < attachments.length(); i++) {
					JSONObject seed = attachments.optJSONObject(i);
					if (seed != null) {
						byte[] bytes = seed.optString("content").getBytes(StandardCharsets.UTF_8);
						attachments.put(i, store.addFile(seed.optString("name"), bytes).getLong("id"));
					}
				}
				JSONArray pictures = card.optJSONArray("pictures");
				for (int i = 0; pictures != null && i < pictures.length(); i++) {
					JSONObject seed = pictures.optJSONObject(i);
					if (seed != null) {
						byte[] png = Png.solid(64, Integer.parseInt(seed.optString("colour", "7f8c8d"), 16));
						pictures.put(i, store.addFile(seed.optString("name"), png).getLong("id"));
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("oa-server: bad discuss seed data", e);
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
}
