/*
 * Stand-in for the backup server (test side): the WBXML documents it reads and writes. Reading is
 * kXML2's WbxmlParser with the tag tables below (SyncML 1.2 page 0, MetInf page 1, DevInf, and the
 * app's object formats); writing is done here, inline strings and opaque data, no string table.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParser;

public final class Wbxml {

	/** Public ids: SyncML 1.2, MetInf 1.2 (the app's file object uses it too), DevInf 1.2. */
	public static final int PUBLIC_ID_SYNCML = 0x1201;
	public static final int PUBLIC_ID_METINF = 0x1202;
	public static final int PUBLIC_ID_DEVINF = 0x1203;

	/** SyncML 1.2 code page 0, tokens from 0x05. */
	public static final String[] SYNCML = { "Add", "Alert", "Archive", "Atomic", "Chal", "Cmd", "CmdID",
			"CmdRef", "Copy", "Cred", "Data", "Delete", "Exec", "Final", "Get", "Item", "Lang", "LocName",
			"LocURI", "Map", "MapItem", "Meta", "MsgID", "MsgRef", "NoResp", "NoResults", "Put", "Replace",
			"RespURI", "Results", "Search", "Sequence", "SessionID", "SftDel", "Source", "SourceRef", "Status",
			"Sync", "SyncBody", "SyncHdr", "SyncML", "Target", "TargetRef", "_0x30", "VerDTD", "VerProto",
			"NumberOfChanges", "MoreData", "Field", "Filter", "Record", "FilterType", "SourceParent",
			"TargetParent", "Move", "Correlator" };

	/** MetInf 1.2, code page 1 of a SyncML message, tokens from 0x05. */
	public static final String[] METINF = { "Anchor", "EMI", "Format", "FreeID", "FreeMem", "Last", "Mark",
			"MaxMsgSize", "Mem", "MetInf", "Next", "NextNonce", "SharedMem", "Size", "Type", "Version",
			"MaxObjSize", "FieldLevel" };

	/** DevInf 1.2, its own document, tokens from 0x05. */
	public static final String[] DEVINF = { "CTCap", "CTType", "DataStore", "DataType", "DevID", "DevInf",
			"DevTyp", "DisplayName", "DSMem", "Ext", "FwV", "HwV", "Man", "MaxGUIDSize", "MaxID", "MaxMem",
			"Mod", "OEM", "ParamName", "PropName", "Rx", "Rx-Pref", "SharedMem", "MaxSize", "SourceRef", "SwV",
			"SyncCap", "SyncType", "Tx", "Tx-Pref", "ValEnum", "VerCT", "VerDTD", "Xnam", "Xval", "UTC",
			"SupportNumberOfChanges", "SupportLargeObjs", "Property", "PropParam", "MaxOccur", "NoTruncate",
			"_0x2F", "Filter-Rx", "FilterCap", "FilterKeyword", "FieldLevel", "SupportHierarchicalSync" };

	/*
	 * The app's own object formats. Their tag ids are fixed by its parsers and encoders (file
	 * 124-137, folder 140-144, SMS 140 and 212-224, conversation 230-237); the tokens are those
	 * ids in order from 0x05, one page, as the app's SYNCMLENUM assigns them.
	 */
	/** File object application/vnd.omads-file+wbxml (ids 124-137). */
	public static final String[] FILE = { "File", "Name", "Body", "Size", "Modified", "UID", "_130",
			"BodySize", "Title", "Description", "Tags", "Publishers", "Transform", "Url" };
	/** Folder object application/vnd.omads-folder+wbxml (ids 140-144). */
	public static final String[] FOLDER = { "Folder", "Name", "Modified", "UID", "Count" };
	/** SMS object (ids 140, then 212-224). */
	public static final String[] SMS = { "Folder", "Message", "Received", "Sender", "Subject", "_216",
			"NbAttachments", "Attachment", "Name", "MimeType", "Body", "Favorite", "ConversationId",
			"ServerId" };
	/** Conversation object application/conversation+wbxml (ids 230-237). */
	public static final String[] CONVERSATION = { "Conversation", "ConversationId", "Msisdn", "ItemCount",
			"Body", "Favorite", "SentDate", "Sent" };

	private Wbxml() {
	}

	/** One element: a name, and children, text or opaque bytes. */
	public static final class Node {
		public final String name;
		public final List<Node> kids = new ArrayList<Node>();
		public String text;
		public byte[] opaque;

		public Node(String a_Name) {
			name = a_Name;
		}

		/** Adds a child and returns it. */
		public Node add(String a_Name) {
			Node n = new Node(a_Name);
			kids.add(n);
			return n;
		}

		/** Adds a child holding text (nothing when the text is null) and returns this node. */
		public Node leaf(String a_Name, Object a_Text) {
			if (a_Text != null) {
				add(a_Name).text = a_Text.toString();
			}
			return this;
		}

		public Node add(Node a_Node) {
			kids.add(a_Node);
			return this;
		}

		/** First child on a '/' separated path, or null. */
		public Node child(String a_Path) {
			Node n = this;
			for (String part : a_Path.split("/")) {
				Node found = null;
				for (Node k : n.kids) {
					if (k.name.equals(part)) {
						found = k;
						break;
					}
				}
				if (found == null) {
					return null;
				}
				n = found;
			}
			return n;
		}

		public List<Node> all(String a_Name) {
			List<Node> list = new ArrayList<Node>();
			for (Node k : kids) {
				if (k.name.equals(a_Name)) {
					list.add(k);
				}
			}
			return list;
		}

		/** Text at a path, trimmed, or null; opaque content is read as UTF-8. */
		public String text(String a_Path) {
			Node n = child(a_Path);
			if (n == null) {
				return null;
			}
			if (n.text != null) {
				return n.text.trim();
			}
			return n.opaque != null ? new String(n.opaque, StandardCharsets.UTF_8).trim() : null;
		}

		/** The content as bytes, whether it came as opaque data or as a string. */
		public byte[] bytes() {
			if (opaque != null) {
				return opaque;
			}
			return text != null ? text.getBytes(StandardCharsets.UTF_8) : null;
		}
	}

	/** Parses a whole document whose code pages are given in order (page 0, page 1...). */
	public static Node parse(byte[] a_Data, String[]... a_Pages) throws IOException {
		WbxmlParser parser = new WbxmlParser();
		for (int i = 0; i < a_Pages.length; i++) {
			parser.setTagTable(i, a_Pages[i]);
		}
		List<Node> stack = new ArrayList<Node>();
		Node root = null;
		try {
			parser.setInput(new ByteArrayInputStream(a_Data), null);
			int event;
			while ((event = parser.nextToken()) != XmlPullParser.END_DOCUMENT) {
				Node top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
				if (event == XmlPullParser.START_TAG) {
					Node n = new Node(parser.getName());
					if (top != null) {
						top.kids.add(n);
					} else if (root == null) {
						root = n;
					}
					stack.add(n);
				} else if (event == XmlPullParser.END_TAG) {
					stack.remove(stack.size() - 1);
				} else if (event == XmlPullParser.TEXT && top != null) {
					top.text = top.text == null ? parser.getText() : top.text + parser.getText();
				} else if (event == WbxmlParser.WAP_EXTENSION && top != null
						&& parser.getWapExtensionData() instanceof byte[]) {
					byte[] more = (byte[]) parser.getWapExtensionData();
					top.opaque = top.opaque == null ? more : concat(top.opaque, more);
				}
			}
		} catch (Exception e) {
			// a truncated document (an object still arriving in chunks) keeps what was read
			if (root == null) {
				throw new IOException("bad WBXML: " + e, e);
			}
		}
		return root;
	}

	/** Writes a document: version, public id, UTF-8, no string table, then the tree. */
	public static byte[] write(Node a_Root, int a_Version, int a_PublicId, String[]... a_Pages) {
		Map<String, int[]> tokens = new HashMap<String, int[]>();
		for (int page = a_Pages.length - 1; page >= 0; page--) {
			for (int i = 0; i < a_Pages[page].length; i++) {
				tokens.put(a_Pages[page][i], new int[] { page, i + 5 });
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(a_Version);
		writeInt(out, a_PublicId);
		out.write(0x6A);
		out.write(0);
		int[] page = { 0 };
		writeNode(out, a_Root, tokens, page);
		return out.toByteArray();
	}

	private static void writeNode(ByteArrayOutputStream a_Out, Node a_Node, Map<String, int[]> a_Tokens,
			int[] a_Page) {
		int[] token = a_Tokens.get(a_Node.name);
		if (token == null) {
			throw new IllegalArgumentException("no token for " + a_Node.name);
		}
		if (token[0] != a_Page[0]) {
			a_Out.write(0x00);
			a_Out.write(token[0]);
			a_Page[0] = token[0];
		}
		boolean content = !a_Node.kids.isEmpty() || a_Node.text != null || a_Node.opaque != null;
		a_Out.write(token[1] | (content ? 0x40 : 0));
		if (!content) {
			return;
		}
		if (a_Node.text != null) {
			a_Out.write(0x03);
			byte[] s = a_Node.text.getBytes(StandardCharsets.UTF_8);
			a_Out.write(s, 0, s.length);
			a_Out.write(0);
		}
		if (a_Node.opaque != null) {
			a_Out.write(0xC3);
			writeInt(a_Out, a_Node.opaque.length);
			a_Out.write(a_Node.opaque, 0, a_Node.opaque.length);
		}
		for (Node k : a_Node.kids) {
			writeNode(a_Out, k, a_Tokens, a_Page);
		}
		a_Out.write(0x01);
	}

	/** mb_u_int32: 7 bits a byte, high bit set on all but the last. */
	public static void writeInt(ByteArrayOutputStream a_Out, long a_Value) {
		byte[] buf = new byte[10];
		int n = 0;
		do {
			buf[n++] = (byte) (a_Value & 0x7F);
			a_Value >>>= 7;
		} while (a_Value != 0);
		while (n > 1) {
			a_Out.write(buf[--n] | 0x80);
		}
		a_Out.write(buf[0]);
	}

	/** Bytes a node takes once written (page switches aside). */
	public static int size(Node a_Node) {
		int size = 1;
		if (a_Node.text != null) {
			size += a_Node.text.getBytes(StandardCharsets.UTF_8).length + 2;
		}
		if (a_Node.opaque != null) {
			size += a_Node.opaque.length + 6;
		}
		for (Node k : a_Node.kids) {
			size += size(k);
		}
		return size + (a_Node.kids.isEmpty() && a_Node.text == null && a_Node.opaque == null ? 0 : 1);
	}

	public static byte[] concat(byte[] a_First, byte[] a_Second) {
		byte[] all = new byte[a_First.length + a_Second.length];
		System.arraycopy(a_First, 0, all, 0, a_First.length);
		System.arraycopy(a_Second, 0, all, a_First.length, a_Second.length);
		return all;
	}
}
