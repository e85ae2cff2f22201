package com.belrador.shiyouhui.utils;

import com.belrador.shiyouhui.bean.JournalEditorInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Journal helpers. Edited content travels as HTML with one paragraph per block of the editor:
 * text as {@code <p style="color:#333333;font-size:14px">...</p>}, a picture as
 * {@code <p><img src="..."/></p>} and a video as {@code <p><video src="..." controls="controls"></video></p>},
 * with the server's relative paths as sources.
 */
public class JournalUtils {

	/**
	 * The cover of a journal that has neither a picture of its own nor a label picture.
	 */
	public static final String default_surface_img = "download/app/journal_surface.png";

	private static final int DEFAULT_TEXT_SIZE = 14;

	private static final Pattern PARAGRAPH = Pattern.compile("<p(?: style=\"([^\"]*)\")?>(.*?)</p>",
			Pattern.DOTALL);

	private static final Pattern IMG = Pattern.compile("<img src=\"([^\"]*)\"");

	private static final Pattern VIDEO = Pattern.compile("<video src=\"([^\"]*)\"");

	private static final Pattern COLOR = Pattern.compile("color:([^;]+)");

	private static final Pattern FONT_SIZE = Pattern.compile("font-size:(\\d+)px");

	public static String formatJoulnal(List<JournalEditorInfo> list) {
		StringBuilder html = new StringBuilder();
		for (JournalEditorInfo info : list) {
			switch (info.type) {
			case 1:
				html.append("<p style=\"");
				if (info.text_color != null) {
					html.append("color:").append(info.text_color).append(";");
				}
				html.append("font-size:").append(info.text_size != 0 ? info.text_size : DEFAULT_TEXT_SIZE)
						.append("px\">");
				html.append(encode(info.text == null ? "" : info.text).replace("\n", "<br/>"));
				html.append("</p>");
				break;
			case 2:
				html.append("<p><img src=\"").append(encode(info.img_path)).append("\"/></p>");
				break;
			case 4:
				html.append("<p><video src=\"").append(encode(info.vedio_path))
						.append("\" controls=\"controls\"></video></p>");
				break;
			default:
				break;
			}
		}
		return html.toString();
	}

	/**
	 * The blocks of content written by formatJoulnal. Videos come back without a thumbnail.
	 */
	public static List<JournalEditorInfo> parseContent(String content) {
		List<JournalEditorInfo> list = new ArrayList<JournalEditorInfo>();
		Matcher paragraph = PARAGRAPH.matcher(content);
		while (paragraph.find()) {
			String style = paragraph.group(1);
			String body = paragraph.group(2);
			JournalEditorInfo info = new JournalEditorInfo();
			Matcher img = IMG.matcher(body);
			Matcher video = VIDEO.matcher(body);
			if (img.find()) {
				info.type = 2;
				info.img_path = decode(img.group(1));
			} else if (video.find()) {
				info.type = 4;
				info.vedio_path = decode(video.group(1));
			} else {
				info.type = 1;
				info.text = decode(body.replace("<br/>", "\n"));
				if (style != null) {
					Matcher color = COLOR.matcher(style);
					if (color.find()) {
						info.text_color = color.group(1).trim();
					}
					Matcher size = FONT_SIZE.matcher(style);
					if (size.find()) {
						info.text_size = Integer.parseInt(size.group(1));
					}
				}
			}
			list.add(info);
		}
		return list;
	}

	private static String encode(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String decode(String text) {
		return text.replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
	}
}
