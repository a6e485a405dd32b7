/*
 * Stand-in for the backup server (test side): the app's file object
 * (application/vnd.omads-file+wbxml) as the server reads it from a backup and writes it back, and
 * the CGI filter and field filter the app sends with its media requests.
 */
package server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public final class FileObject {

	public static final String CONTENT_TYPE = "application/vnd.omads-file+wbxml";

	public String name;
	public String modified;
	public String uid;
	/** The whole file's size, sent as BodySize when the body sent is a thumbnail or nothing. */
	public long bodySize = -1;
	public byte[] body;
	/** Where the client downloads the file's thumbnail, or null. */
	public String url;

	/** Reads a whole file object (all its chunks put together). */
	public static FileObject parse(byte[] a_Data) throws IOException {
		Wbxml.Node root = Wbxml.parse(a_Data, Wbxml.FILE);
		FileObject f = new FileObject();
		f.name = root.text("Name");
		f.modified = root.text("Modified");
		f.uid = root.text("UID");
		Wbxml.Node body = root.child("Body");
		f.body = body != null && body.bytes() != null ? body.bytes() : new byte[0];
		String bodySize = root.text("BodySize");
		f.bodySize = bodySize != null ? Long.parseLong(bodySize) : f.body.length;
		return f;
	}

	/**
	 * Writes the object: Name, Modified, UID, BodySize and Url before Size, because the app's parser
	 * stops at Size to set where the body goes and reads the others then; Body last.
	 */
	public byte[] encode() {
		Wbxml.Node root = new Wbxml.Node("File");
		root.leaf("Name", name).leaf("Modified", modified).leaf("UID", uid);
		root.leaf("BodySize", bodySize >= 0 ? Long.toString(bodySize) : null);
		root.leaf("Url", url);
		root.leaf("Size", Integer.toString(body != null ? body.length : 0));
		if (body != null && body.length > 0) {
			root.add("Body").opaque = body;
		}
		return Wbxml.write(root, 3, Wbxml.PUBLIC_ID_METINF, Wbxml.FILE);
	}

	/** Bytes before the body's own bytes: a first chunk must hold them all. */
	public int headerLength(byte[] a_Encoded) {
		return body != null && body.length > 0 ? a_Encoded.length - body.length - 2 : a_Encoded.length;
	}

	public static String utc(long a_Time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(a_Time));
	}

	/**
	 * Applies the field filter: "thumbnail" (width, height) sends a scaled copy of an image, or no
	 * body when the file is no image; "body" with size 0 sends no body. The full size goes in
	 * BodySize.
	 */
	public void applyFields(Map<String, Map<String, String>> a_Fields) {
		if (a_Fields == null) {
			return;
		}
		bodySize = body.length;
		Map<String, String> thumb = a_Fields.get("thumbnail");
		Map<String, String> bodyField = a_Fields.get("body");
		if (thumb != null) {
			body = thumbnail(body, toInt(thumb.get("width"), 96), toInt(thumb.get("height"), 96));
		} else if (bodyField != null && "0".equals(bodyField.get("size"))) {
			body = new byte[0];
		}
	}

	private static int toInt(String a_Value, int a_Default) {
		try {
			return Integer.parseInt(a_Value.trim());
		} catch (RuntimeException e) {
			return a_Default;
		}
	}

	/** A JPEG of the image scaled to fit width x height, or nothing when it is no image. */
	static byte[] thumbnail(byte[] a_Image, int a_Width, int a_Height) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(a_Image));
			if (src == null) {
				return new byte[0];
			}
			double scale = Math.min(1.0, Math.min((double) a_Width / src.getWidth(),
					(double) a_Height / src.getHeight()));
			int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
			int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
			BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = dst.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(dst, "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			return new byte[0];
		}
	}

	/** The field filter's properties: name to (parameter to value), from a DevInf Property list. */
	public static Map<String, Map<String, String>> fields(Wbxml.Node a_Filter) {
		Wbxml.Node data = a_Filter == null ? null : a_Filter.child("Field/Item/Data");
		if (data == null) {
			return null;
		}
		Wbxml.Node devinf = data;
		if (data.opaque != null) {
			try {
				devinf = Wbxml.parse(data.opaque, Wbxml.DEVINF);
			} catch (IOException e) {
				return null;
			}
		}
		List<Wbxml.Node> props = new ArrayList<Wbxml.Node>();
		collect(devinf, "Property", props);
		Map<String, Map<String, String>> fields = new HashMap<String, Map<String, String>>();
		for (Wbxml.Node p : props) {
			Map<String, String> params = new HashMap<String, String>();
			for (Wbxml.Node param : p.all("PropParam")) {
				params.put(param.text("ParamName"), param.text("ValEnum"));
			}
			fields.put(p.text("PropName"), params);
		}
		return fields;
	}

	private static void collect(Wbxml.Node a_Node, String a_Name, List<Wbxml.Node> a_Out) {
		if (a_Node.name.equals(a_Name)) {
			a_Out.add(a_Node);
		}
		for (Wbxml.Node k : a_Node.kids) {
			collect(k, a_Name, a_Out);
		}
	}

	/** The CGI record ("NUMBER&EQ;10&AND;EXT&EQ;jpg,png&AND;size&LT;500"), or null. */
	public static String record(Wbxml.Node a_Filter) {
		if (a_Filter == null) {
			return null;
		}
		String record = a_Filter.text("Record/Item/Data");
		return record != null ? record : a_Filter.text("Record");
	}

	/** One clause of a CGI record: key, operator (EQ, NE, LT, GT, LE, GE), value. */
	public static List<String[]> clauses(String a_Record) {
		List<String[]> clauses = new ArrayList<String[]>();
		if (a_Record != null) {
			for (String part : a_Record.split("&AND;")) {
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.*?)&([A-Z]+);(.*)").matcher(part);
				if (m.matches()) {
					clauses.add(new String[] { m.group(1).trim(), m.group(2), m.group(3).trim() });
				}
			}
		}
		return clauses;
	}

	/** Whether one clause holds for a file of this name, size and server id. */
	static boolean matches(String[] a_Clause, String a_Name, long a_Size, String a_Id) {
		String key = a_Clause[0].toUpperCase(Locale.US);
		List<String> values = Arrays.asList(a_Clause[2].split(","));
		boolean not = "NE".equals(a_Clause[1]);
		if ("EXT".equals(key)) {
			String ext = a_Name != null && a_Name.lastIndexOf('.') >= 0
					? a_Name.substring(a_Name.lastIndexOf('.') + 1).toLowerCase(Locale.US) : "";
			boolean in = false;
			for (String v : values) {
				in |= v.trim().toLowerCase(Locale.US).equals(ext);
			}
			return in != not;
		}
		if ("ID".equals(key)) {
			return values.contains(a_Id) != not;
		}
		if ("SIZE".equals(key)) {
			long limit = Long.parseLong(a_Clause[2]);
			switch (a_Clause[1]) {
			case "LT": return a_Size < limit;
			case "LE": return a_Size <= limit;
			case "GT": return a_Size > limit;
			case "GE": return a_Size >= limit;
			case "NE": return a_Size != limit;
			default: return a_Size == limit;
			}
		}
		return true;
	}
}
