/*
 * Stand-in for the backup server (test side): one client's SyncML 1.2 session, message by message.
 * Checks the credentials (basic, or MD5 with the nonce it gave the device), answers each database's
 * Alert with the mode to use, applies the client's Add/Replace/Delete (large objects in chunks;
 * 420 past the user's storage limit),
 * sends its own changes back in Sync commands (chunked to the client's MaxMsgSize), takes the
 * client's Map, and answers the tasks: Get by server id (2001) with Results, Alert 2002 with the
 * number of changes, top-level Delete by server id (2003). A browse (mapping=false) of the SMS
 * gets them with their conversation ids and server ids, filtered by CONVERSATIONID. Every reply
 * is computed from the message and the server's store.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.BackupServer.DeviceDb;
import server.BackupServer.Item;
import server.Wbxml.Node;

final class SyncMLSession {

	/** A database alerted in this session. */
	private static final class DbSync {
		String serverDb;
		String clientDb;
		Map<String, String> params;
		int mode;
		DeviceDb dev;
		String clientNext;
		String serverNext;
		String record;
		Map<String, Map<String, String>> fields;
		/** Items the filter selects before its START and NUMBER page them, or -1 when not paged. */
		int total = -1;
		boolean alertedNow;
		boolean clientSync;
		boolean prepared;
		boolean syncOpened;
		boolean committed;
		final Set<String> touched = new HashSet<String>();
		final List<Send> sends = new ArrayList<Send>();
	}

	/** One item the server sends, in one or more chunks: Add, Replace, Delete or Results. */
	private static final class Send {
		String cmd;
		String guid;
		String luid;
		String type;
		String parent;
		byte[] data;
		int offset;
		int minFirst = 1;
		int rev;
		int cmdRef;
		int msgRef;
		DbSync db;
	}

	/** An item the client sends in chunks, until its last one. */
	private static final class Partial {
		String type;
		String parent;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	private static final int DEFAULT_MAX_MSG_SIZE = 64 * 1024;

	private final BackupServer mServer;
	private final String mDevice;
	private String mLogin;
	private String mServerUri;
	private String mSessionId;
	private int mOutMsgId;
	private int mCmdId;
	private int mLastInMsgId = -1;
	private byte[] mLastRaw;
	private byte[] mLastReply;
	private int mMaxMsgSize = DEFAULT_MAX_MSG_SIZE;
	private final Map<String, DbSync> mDbs = new LinkedHashMap<String, DbSync>();
	private final List<Send> mResults = new ArrayList<Send>();
	private final Map<String, Partial> mPartial = new HashMap<String, Partial>();

	SyncMLSession(BackupServer a_Server, String a_Device) {
		mServer = a_Server;
		mDevice = a_Device;
	}

	/** The user this session authenticated, or null. */
	String getLogin() {
		return mLogin;
	}

	/** Answers one client message. A message sent again (same bytes) gets the same answer. */
	byte[] handle(Node a_Msg, byte[] a_Raw) throws IOException {
		Node hdr = a_Msg.child("SyncHdr");
		Node body = a_Msg.child("SyncBody");
		int msgId = toInt(hdr.text("MsgID"), 0);
		if (msgId == mLastInMsgId && Arrays.equals(a_Raw, mLastRaw)) {
			return mLastReply;
		}
		mLastRaw = a_Raw;
		mSessionId = hdr.text("SessionID");
		mServerUri = hdr.text("Target/LocURI");
		String max = hdr.text("Meta/MaxMsgSize");
		if (max != null) {
			mMaxMsgSize = toInt(max, DEFAULT_MAX_MSG_SIZE);
		}
		mCmdId = 0;
		mOutMsgId++;

		Node reply = new Node("SyncML");
		Node rh = reply.add("SyncHdr").leaf("VerDTD", "1.2").leaf("VerProto", "SyncML/1.2")
				.leaf("SessionID", mSessionId).leaf("MsgID", mOutMsgId);
		rh.add("Target").leaf("LocURI", mDevice);
		rh.add("Source").leaf("LocURI", mServerUri);
		Node out = reply.add("SyncBody");

		Node[] chal = new Node[1];
		int auth = mServer.isUnavailable() ? 503 : authenticate(hdr, chal);
		Node hdrStatus = status(msgId, "0", "SyncHdr", mServerUri, mDevice, auth);
		if (chal[0] != null) {
			hdrStatus.kids.add(hdrStatus.kids.size() - 1, chal[0]);
		}
		out.add(hdrStatus);
		if (auth >= 400) {
			out.add("Final");
			return finish(reply, msgId);
		}

		boolean isFinal = body.child("Final") != null;
		boolean next = false;
		List<Node> extra = new ArrayList<Node>();
		for (DbSync db : mDbs.values()) {
			db.alertedNow = false;
		}
		for (Node cmd : body.kids) {
			String cmdId = cmd.text("CmdID");
			switch (cmd.name) {
			case "Alert":
				next |= alert(cmd, msgId, out, extra);
				break;
			case "Sync":
				sync(cmd, msgId, out);
				break;
			case "Map":
				map(cmd, msgId, out);
				break;
			case "Get":
				get(cmd, msgId, out, extra);
				break;
			case "Delete":
				deleteTask(cmd, msgId, out);
				break;
			case "Put":
			case "Results":
				out.add(status(msgId, cmdId, cmd.name, null, null, 200));
				break;
			case "Status":
				clientStatus(cmd);
				break;
			case "Final":
				break;
			default:
				out.add(status(msgId, cmdId, cmd.name, null, null, 406));
			}
		}
		for (Node n : extra) {
			n.kids.add(0, new Node("CmdID"));
			n.kids.get(0).text = Integer.toString(++mCmdId);
			out.add(n);
		}

		if (isFinal) {
			for (DbSync db : mDbs.values()) {
				if (!db.prepared && (db.clientSync || !db.alertedNow)) {
					prepare(db);
				}
			}
		}
		boolean done = fill(reply, out);
		if (!isFinal && !next) {
			// the client's package goes on: ask for its next message
			Node a = out.add("Alert").leaf("CmdID", ++mCmdId).leaf("Data", 222).add("Item");
			a.add("Target").leaf("LocURI", mDevice);
			a.add("Source").leaf("LocURI", mServerUri);
		} else if (done) {
			out.add("Final");
			commit();
		}
		return finish(reply, msgId);
	}

	private byte[] finish(Node a_Reply, int a_MsgId) {
		mLastInMsgId = a_MsgId;
		mLastReply = Wbxml.write(a_Reply, 2, Wbxml.PUBLIC_ID_SYNCML, Wbxml.SYNCML, Wbxml.METINF);
		return mLastReply;
	}

	// authentication ----------------------------------------------------------------------

	/** 212 accepted now, 200 already, 401 bad credentials, 407 none; a_Chal gets a challenge. */
	private int authenticate(Node a_Hdr, Node[] a_Chal) {
		if (mLogin != null) {
			return 200;
		}
		Node cred = a_Hdr.child("Cred");
		if (cred == null || cred.text("Data") == null) {
			a_Chal[0] = challenge(mServer.isAuthMd5());
			return 407;
		}
		String type = cred.text("Meta/Type");
		boolean md5 = type != null && type.toLowerCase().contains("md5");
		String data = cred.text("Data");
		String login = md5 ? checkMd5(a_Hdr.text("Source/LocName"), data) : checkBasic(data);
		if (login == null) {
			a_Chal[0] = challenge(md5);
			return 401;
		}
		mLogin = login;
		if (md5) {
			// the nonce for the next session
			a_Chal[0] = challenge(true);
		}
		return 212;
	}

	private Node challenge(boolean a_Md5) {
		Node chal = new Node("Chal");
		Node meta = chal.add("Meta").leaf("Type", a_Md5 ? "syncml:auth-md5" : "syncml:auth-basic")
				.leaf("Format", "b64");
		if (a_Md5) {
			String nonce = mServer.newNonce();
			mServer.nonces().put(mDevice, nonce);
			meta.leaf("NextNonce", b64(nonce.getBytes(StandardCharsets.UTF_8)));
		}
		return chal;
	}

	private String checkBasic(String a_Data) {
		try {
			String s = new String(Base64.getMimeDecoder().decode(a_Data), StandardCharsets.UTF_8);
			int colon = s.indexOf(':');
			if (colon > 0) {
				String login = s.substring(0, colon);
				String password = mServer.password(login);
				if (password != null && password.equals(s.substring(colon + 1))) {
					return login;
				}
			}
		} catch (IllegalArgumentException e) {
			// not base 64: refused
		}
		return null;
	}

	/** b64(md5(b64(md5(login:password)) ":" nonce)); the nonce taken raw or in its b64 form. */
	private String checkMd5(String a_LocName, String a_Data) {
		String nonce = mServer.nonces().get(mDevice);
		if (nonce == null) {
			return null;
		}
		List<String> logins = a_LocName != null && mServer.hasUser(a_LocName)
				? Arrays.asList(a_LocName) : mServer.logins();
		for (String login : logins) {
			String inner = b64(md5((login + ":" + mServer.password(login)).getBytes(StandardCharsets.UTF_8)));
			for (String n : new String[] { nonce, b64(nonce.getBytes(StandardCharsets.UTF_8)) }) {
				String digest = b64(md5((inner + ":" + n).getBytes(StandardCharsets.UTF_8)));
				if (digest.equals(a_Data.trim())) {
					return login;
				}
			}
		}
		return null;
	}

	private static byte[] md5(byte[] a_Data) {
		try {
			return MessageDigest.getInstance("MD5").digest(a_Data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String b64(byte[] a_Data) {
		return Base64.getEncoder().encodeToString(a_Data);
	}

	// commands ------------------------------------------------------------------------------

	/** Returns true for Alert 222 (send the next message). */
	private boolean alert(Node a_Cmd, int a_MsgId, Node a_Out, List<Node> a_Extra) {
		String cmdId = a_Cmd.text("CmdID");
		int code = toInt(a_Cmd.text("Data"), 0);
		Node item = a_Cmd.child("Item");
		String target = item != null ? item.text("Target/LocURI") : null;
		String source = item != null ? item.text("Source/LocURI") : null;
		if (code == 222 || code == 224 || code == 2001 || code == 2003) {
			a_Out.add(status(a_MsgId, cmdId, "Alert", target, source, 200));
			return code == 222;
		}
		if (code == 2002 && target != null) {
			a_Out.add(status(a_MsgId, cmdId, "Alert", target, source, 200));
			a_Extra.add(numberOfChanges(a_Cmd, a_MsgId, target, source));
			return false;
		}
		int mode = code;
		String serverDb = path(target);
		// a browse keeps no map: what the device holds of it is apart from its backup's of that database
		DeviceDb dev = target != null ? mServer.deviceDb(mLogin, mDevice,
				"false".equals(query(target).get("mapping")) ? target : serverDb) : null;
		if (code == 225 && dev != null) {
			mode = dev.lastMode != 0 ? dev.lastMode : 201;
		}
		mode = mode == 206 ? 200 : mode >= 207 && mode <= 210 ? mode - 5 : mode;
		if (dev == null || mode < 200 || mode > 205) {
			a_Out.add(status(a_MsgId, cmdId, "Alert", target, source, 406));
			return false;
		}
		String last = item.text("Meta/Anchor/Last");
		String next = item.text("Meta/Anchor/Next");
		int statusCode = 200;
		if ((mode == 200 || mode == 202 || mode == 204) && last != null && last.length() > 0
				&& !last.equals(dev.anchor)) {
			// the server holds another state than the client thinks: refresh required
			statusCode = 508;
			mode++;
		}
		DbSync db = new DbSync();
		db.serverDb = serverDb;
		db.clientDb = source;
		db.params = query(target);
		db.mode = mode;
		db.dev = dev;
		db.clientNext = next;
		db.serverNext = Long.toString(System.currentTimeMillis());
		db.record = FileObject.record(item.child("Target/Filter"));
		db.fields = FileObject.fields(item.child("Target/Filter"));
		db.alertedNow = true;
		mDbs.put(serverDb, db);
		if (mode == 201 || mode == 205) {
			dev.known.clear();
			if (mode == 205) {
				dev.map.clear();
			}
		} else if (mode == 203 && !"false".equals(db.params.get("compare-items"))) {
			// refresh from client: the client's items replace the server's
			for (String stored : mServer.storedIn(serverDb)) {
				mServer.db(mLogin, stored).clear();
			}
			dev.map.clear();
			dev.known.clear();
		}

		Node status = status(a_MsgId, cmdId, "Alert", target, source, statusCode);
		if (next != null) {
			status.add("Item").add("Data").add("Anchor").leaf("Next", next);
		}
		a_Out.add(status);
		Node answer = new Node("Alert").leaf("Data", mode);
		Node ai = answer.add("Item");
		ai.add("Target").leaf("LocURI", source);
		ai.add("Source").leaf("LocURI", serverDb);
		Node anchor = ai.add("Meta").add("Anchor");
		anchor.leaf("Last", dev.serverAnchor);
		anchor.leaf("Next", db.serverNext);
		a_Extra.add(answer);
		return false;
	}

	/** Results for 2002: item 1 the number of changes the device would get, item 2 their bytes. */
	private Node numberOfChanges(Node a_Alert, int a_MsgId, String a_Target, String a_Source) {
		DbSync db = new DbSync();
		db.serverDb = path(a_Target);
		db.params = query(a_Target);
		db.mode = 200;
		db.dev = mServer.deviceDb(mLogin, mDevice, db.serverDb);
		db.record = FileObject.record(a_Alert.child("Item/Target/Filter"));
		List<Send> changes = changes(db);
		long size = 0;
		for (Send s : changes) {
			size += s.data != null ? s.data.length : 0;
		}
		Node results = new Node("Results").leaf("MsgRef", a_MsgId).leaf("CmdRef", a_Alert.text("CmdID"))
				.leaf("TargetRef", a_Source).leaf("SourceRef", db.serverDb);
		results.add("Item").leaf("Data", changes.size());
		results.add("Item").leaf("Data", size);
		return results;
	}

	private void sync(Node a_Sync, int a_MsgId, Node a_Out) {
		String target = a_Sync.text("Target/LocURI");
		String source = a_Sync.text("Source/LocURI");
		DbSync db = mDbs.get(path(target));
		if (db == null) {
			for (DbSync d : mDbs.values()) {
				if (d.clientDb != null && d.clientDb.equals(source)) {
					db = d;
				}
			}
		}
		if (db == null) {
			a_Out.add(status(a_MsgId, a_Sync.text("CmdID"), "Sync", target, source, 404));
			return;
		}
		db.clientSync = true;
		a_Out.add(status(a_MsgId, a_Sync.text("CmdID"), "Sync", target, source, 200));
		for (Node cmd : a_Sync.kids) {
			if (!cmd.name.equals("Add") && !cmd.name.equals("Replace") && !cmd.name.equals("Delete")) {
				continue;
			}
			String cmdType = cmd.text("Meta/Type");
			for (Node item : cmd.all("Item")) {
				String luid = item.text("Source/LocURI");
				String guid = item.text("Target/LocURI");
				String type = item.text("Meta/Type") != null ? item.text("Meta/Type") : cmdType;
				String parent = item.text("SourceParent/LocURI") != null ? item.text("SourceParent/LocURI")
						: item.text("TargetParent/LocURI");
				Node data = item.child("Data");
				int code;
				String[] assigned = new String[1];
				if (cmd.name.equals("Delete")) {
					code = delete(db, luid, guid);
				} else {
					String key = db.serverDb + "\n" + luid;
					Partial p = mPartial.get(key);
					if (p == null) {
						p = new Partial();
						p.type = type;
						p.parent = parent;
					}
					byte[] bytes = data != null ? data.bytes() : null;
					if (bytes != null) {
						p.data.write(bytes, 0, bytes.length);
					}
					if (item.child("MoreData") != null) {
						mPartial.put(key, p);
						code = 213;
					} else {
						mPartial.remove(key);
						code = store(db, cmd.name, luid, guid, p.type, p.data.toByteArray(), p.parent, assigned);
					}
				}
				Node status = status(a_MsgId, cmd.text("CmdID"), cmd.name, assigned[0], luid, code);
				a_Out.add(status);
			}
		}
	}

	/** Stores a whole item from the client; returns 201 (added), 200 (replaced) or 420 (full). */
	private int store(DbSync a_Db, String a_Cmd, String a_Luid, String a_Guid, String a_Type, byte[] a_Data,
			String a_Parent, String[] a_Assigned) {
		DeviceDb dev = a_Db.dev;
		Item target = null;
		String guid = a_Luid != null ? dev.map.get(a_Luid) : null;
		if (guid != null || a_Guid != null) {
			target = find(a_Db.serverDb, guid != null ? guid : a_Guid);
		}
		if (target == null && (a_Db.mode == 201 || a_Db.mode == 203)
				&& !"false".equals(a_Db.params.get("compare-items"))) {
			// slow sync: an item the server already holds with the same content is that item
			for (String stored : mServer.storedIn(a_Db.serverDb)) {
				for (Item it : mServer.db(mLogin, stored).values()) {
					if (target == null && !a_Db.touched.contains(it.id) && Arrays.equals(it.data, a_Data)) {
						target = it;
					}
				}
			}
		}
		long kept = target != null && target.data != null ? target.data.length : 0;
		if (mServer.used(mLogin) - kept + a_Data.length > mServer.limit(mLogin)) {
			// past the user's storage limit: device full
			return 420;
		}
		int code;
		if (target == null) {
			target = mServer.newItem(mLogin, mServer.storedIn(a_Db.serverDb)[0]);
			code = 201;
		} else {
			mServer.touch(target);
			code = a_Cmd.equals("Add") ? 201 : 200;
		}
		if (a_Type != null) {
			target.type = a_Type;
		}
		target.data = a_Data;
		if (a_Parent != null) {
			target.parent = dev.map.containsKey(a_Parent) ? dev.map.get(a_Parent) : a_Parent;
		}
		if (a_Luid != null) {
			dev.map.put(a_Luid, target.id);
		}
		dev.known.put(target.id, target.rev);
		a_Db.touched.add(target.id);
		a_Assigned[0] = target.id;
		return code;
	}

	/** 200 deleted, 211 not there. */
	private int delete(DbSync a_Db, String a_Luid, String a_Guid) {
		String guid = a_Luid != null && a_Db.dev.map.containsKey(a_Luid) ? a_Db.dev.map.get(a_Luid) : a_Guid;
		if (a_Luid != null) {
			a_Db.dev.map.remove(a_Luid);
		}
		if (guid == null) {
			return 211;
		}
		a_Db.dev.known.remove(guid);
		return remove(a_Db.serverDb, guid) ? 200 : 211;
	}

	private void map(Node a_Map, int a_MsgId, Node a_Out) {
		String target = a_Map.text("Target/LocURI");
		String source = a_Map.text("Source/LocURI");
		DeviceDb dev = mServer.deviceDb(mLogin, mDevice, path(target));
		for (Node mi : a_Map.all("MapItem")) {
			String guid = mi.text("Target/LocURI");
			String luid = mi.text("Source/LocURI");
			if (guid != null && luid != null) {
				dev.map.put(luid, guid);
			}
		}
		a_Out.add(status(a_MsgId, a_Map.text("CmdID"), "Map", target, source, 200));
	}

	/** Get of the server's DevInf, or task 2001: Results for each item asked by server id. */
	private void get(Node a_Get, int a_MsgId, Node a_Out, List<Node> a_Extra) {
		String cmdId = a_Get.text("CmdID");
		String emi = a_Get.text("Meta/EMI");
		for (Node item : a_Get.all("Item")) {
			String guid = item.text("Target/LocURI");
			String luid = item.text("Source/LocURI");
			if ("./devinf12".equals(guid)) {
				a_Out.add(status(a_MsgId, cmdId, "Get", guid, null, 200));
				Node results = new Node("Results").leaf("MsgRef", a_MsgId).leaf("CmdRef", cmdId);
				results.add("Meta").leaf("Type", "application/vnd.syncml-devinf+wbxml");
				results.leaf("SourceRef", guid);
				Node ri = results.add("Item");
				ri.add("Source").leaf("LocURI", guid);
				ri.add("Data").opaque = devInf();
				a_Extra.add(results);
				continue;
			}
			String db = path(emi != null ? emi : item.text("Meta/EMI"));
			Item found = db != null && guid != null ? find(db, guid) : null;
			a_Out.add(status(a_MsgId, cmdId, "Get", guid, luid, found != null ? 200 : 404));
			if (found != null) {
				Send s = send("Results", found, FileObject.fields(item.child("Target/Filter")));
				s.luid = luid;
				s.cmdRef = toInt(cmdId, 0);
				s.msgRef = a_MsgId;
				mResults.add(s);
			}
		}
	}

	/** Task 2003: a Delete outside Sync, naming its database in Meta/EMI, items by server id. */
	private void deleteTask(Node a_Delete, int a_MsgId, Node a_Out) {
		String db = path(a_Delete.text("Meta/EMI"));
		for (Node item : a_Delete.all("Item")) {
			String guid = item.text("Target/LocURI");
			boolean removed = db != null && guid != null && remove(db, guid);
			if (removed) {
				mServer.deviceDb(mLogin, mDevice, db).known.remove(guid);
			}
			a_Out.add(status(a_MsgId, a_Delete.text("CmdID"), "Delete", guid, item.text("Source/LocURI"),
					removed ? 200 : 211));
		}
	}

	/** The client's status for an item the server sent: a failure leaves it unknown to the device. */
	private void clientStatus(Node a_Status) {
		String cmd = a_Status.text("Cmd");
		int code = toInt(a_Status.text("Data"), 200);
		if (("Add".equals(cmd) || "Replace".equals(cmd)) && code >= 300 && code != 213) {
			for (Node ref : a_Status.all("SourceRef")) {
				for (DbSync db : mDbs.values()) {
					db.dev.known.remove(ref.text != null ? ref.text.trim() : null);
				}
			}
		}
	}

	// what the server sends ---------------------------------------------------------------

	/** Queues the server's changes for a database the client has sent its own for. */
	private void prepare(DbSync a_Db) {
		a_Db.prepared = true;
		if (a_Db.mode == 202 || a_Db.mode == 203) {
			a_Db.syncOpened = true;
			return;
		}
		a_Db.sends.addAll(changes(a_Db));
	}

	/** Adds for items the device lacks, Replaces for changed ones, Deletes for removed ones. */
	private List<Send> changes(DbSync a_Db) {
		List<Send> sends = new ArrayList<Send>();
		DeviceDb dev = a_Db.dev;
		for (Item it : list(a_Db)) {
			Integer rev = dev.known.get(it.id);
			if (rev == null || rev != it.rev) {
				Send s = send(rev == null ? "Add" : "Replace", it, a_Db.fields);
				s.luid = rev == null ? null : luidOf(dev, it.id);
				s.db = a_Db;
				sends.add(s);
			}
		}
		for (String guid : dev.known.keySet()) {
			if (find(a_Db.serverDb, guid) == null) {
				Send s = new Send();
				s.cmd = "Delete";
				s.guid = guid;
				s.luid = luidOf(dev, guid);
				s.db = a_Db;
				sends.add(s);
			}
		}
		return sends;
	}

	/** The items of a database as the alert's folder parameter and filter record select them. */
	private List<Item> list(DbSync a_Db) {
		List<Item> items = new ArrayList<Item>();
		String folder = a_Db.params.get("folder");
		String sms = mServer.conversationsOf(a_Db.serverDb);
		if (sms != null) {
			Map<String, String> favorite = a_Db.fields != null ? a_Db.fields.get("favorite") : null;
			boolean favorites = favorite != null && "true".equals(favorite.get("favorite"));
			for (Item it : Conversations.list(mServer.db(mLogin, sms).values())) {
				if (!favorites || Conversations.isFavorite(it)) {
					items.add(it);
				}
			}
		}
		for (String stored : sms != null ? new String[0] : mServer.storedIn(a_Db.serverDb)) {
			for (Item it : mServer.db(mLogin, stored).values()) {
				if (folder == null || folder.equals(it.parent)) {
					items.add(it);
				}
			}
		}
		if ("false".equals(a_Db.params.get("mapping"))) {
			items = Conversations.browse(items);
		}
		int start = 0;
		int number = Integer.MAX_VALUE;
		for (String[] clause : FileObject.clauses(a_Db.record)) {
			String key = clause[0].toUpperCase();
			if (key.equals("START")) {
				start = toInt(clause[2], 0);
			} else if (key.equals("NUMBER")) {
				number = toInt(clause[2], number);
			} else if (key.equals("CONVERSATIONID")) {
				List<String> ids = Arrays.asList(clause[2].split(","));
				items.removeIf(it -> !ids.contains(Conversations.conversationId(it)));
			} else {
				for (Iterator<Item> i = items.iterator(); i.hasNext();) {
					Item it = i.next();
					String name = null;
					long size = it.data != null ? it.data.length : 0;
					if (FileObject.CONTENT_TYPE.equals(it.type)) {
						try {
							FileObject f = FileObject.parse(it.data);
							name = f.name;
							size = f.body.length;
						} catch (IOException e) {
							// not a readable file object: judged by its bytes
						}
					}
					if (!FileObject.matches(clause, name, size, it.id)) {
						i.remove();
					}
				}
			}
		}
		if (number != Integer.MAX_VALUE) {
			a_Db.total = items.size();
		}
		start = Math.min(start, items.size());
		return new ArrayList<Item>(items.subList(start, (int) Math.min(items.size(), (long) start + number)));
	}

	/** What goes out for a stored item: a file object rewritten with its server id and filter. */
	private Send send(String a_Cmd, Item a_Item, Map<String, Map<String, String>> a_Fields) {
		Send s = new Send();
		s.cmd = a_Cmd;
		s.guid = a_Item.id;
		s.type = a_Item.type;
		s.parent = a_Item.parent;
		s.rev = a_Item.rev;
		s.data = a_Item.data;
		if (FileObject.CONTENT_TYPE.equals(a_Item.type)) {
			try {
				FileObject f = FileObject.parse(a_Item.data);
				f.uid = a_Item.id;
				if (f.modified == null) {
					f.modified = FileObject.utc(a_Item.created);
				}
				f.applyFields(a_Fields);
				Map<String, String> thumb = a_Fields != null ? a_Fields.get("thumbnail") : null;
				if (thumb != null) {
					f.url = mServer.getThumbnailUrl(a_Item.id, thumb.get("width"), thumb.get("height"));
				}
				s.data = f.encode();
				s.minFirst = f.headerLength(s.data) + 1;
			} catch (IOException e) {
				// not a readable file object: sent as stored
			}
		}
		return s;
	}

	/**
	 * Adds to the message what fits in the client's MaxMsgSize: Results first, then a Sync per
	 * database. Returns true when nothing is left to send.
	 */
	private boolean fill(Node a_Reply, Node a_Out) {
		int[] used = { Wbxml.size(a_Reply) + 40 };
		boolean full = false;
		boolean any = false;
		for (Iterator<Send> i = mResults.iterator(); i.hasNext() && !full;) {
			Send s = i.next();
			Node chunk = chunk(s, used, any);
			if (chunk == null) {
				full = true;
			} else {
				any = true;
				a_Out.add(chunk);
				if (s.data == null || s.offset >= s.data.length) {
					i.remove();
				} else {
					// a chunk with MoreData is the last item of its message
					full = true;
				}
			}
		}
		for (DbSync db : mDbs.values()) {
			if (full || !db.prepared || (db.syncOpened && db.sends.isEmpty())) {
				continue;
			}
			Node sync = new Node("Sync").leaf("CmdID", ++mCmdId);
			sync.add("Target").leaf("LocURI", db.clientDb);
			sync.add("Source").leaf("LocURI", db.serverDb);
			if (!db.syncOpened) {
				// a paged browse counts all its items, of which this Sync brings one page
				sync.leaf("NumberOfChanges", db.total >= 0 ? db.total : db.sends.size());
			}
			used[0] += Wbxml.size(sync) + 1;
			while (!db.sends.isEmpty()) {
				Send s = db.sends.get(0);
				Node cmd = chunk(s, used, any);
				if (cmd == null) {
					full = true;
					break;
				}
				any = true;
				sync.add(cmd);
				if (s.data == null || s.offset >= s.data.length) {
					db.sends.remove(0);
					sent(s);
				} else {
					full = true;
					break;
				}
			}
			if (!db.syncOpened || sync.all("Add").size() + sync.all("Replace").size()
					+ sync.all("Delete").size() > 0) {
				a_Out.add(sync);
				db.syncOpened = true;
			}
		}
		if (!mResults.isEmpty()) {
			return false;
		}
		for (DbSync db : mDbs.values()) {
			if (db.prepared && !db.sends.isEmpty()) {
				return false;
			}
		}
		return !full;
	}

	/** The next chunk of an item as a command, or null when the message has no room left. */
	private Node chunk(Send a_Send, int[] a_Used, boolean a_HasItems) {
		int room = mMaxMsgSize - a_Used[0] - 160;
		int remaining = a_Send.data != null ? a_Send.data.length - a_Send.offset : 0;
		int length = Math.min(remaining, mServer.getMaxChunkSize());
		if (a_Send.offset == 0 && length < remaining) {
			length = Math.min(remaining, Math.max(length, a_Send.minFirst));
		}
		if (length > room) {
			if (room >= 64 && (a_Send.offset > 0 || room >= a_Send.minFirst)) {
				length = room;
			} else if (a_HasItems) {
				return null;
			}
		} else if (room < 0 && a_HasItems) {
			return null;
		}
		Node cmd = new Node(a_Send.cmd).leaf("CmdID", ++mCmdId);
		if (a_Send.cmd.equals("Results")) {
			cmd.leaf("MsgRef", a_Send.msgRef).leaf("CmdRef", a_Send.cmdRef).leaf("TargetRef", a_Send.luid)
					.leaf("SourceRef", a_Send.guid);
		}
		Node item = cmd.add("Item");
		if (!a_Send.cmd.equals("Add") && a_Send.luid != null) {
			item.add("Target").leaf("LocURI", a_Send.luid);
		}
		item.add("Source").leaf("LocURI", a_Send.guid);
		if (a_Send.parent != null && !a_Send.cmd.equals("Delete")) {
			item.add("SourceParent").leaf("LocURI", a_Send.parent);
		}
		if (a_Send.data != null) {
			Node meta = item.add("Meta").leaf("Type", a_Send.type);
			if (a_Send.offset == 0) {
				meta.leaf("Size", a_Send.data.length);
			}
			item.add("Data").opaque = Arrays.copyOfRange(a_Send.data, a_Send.offset, a_Send.offset + length);
			a_Send.offset += length;
			if (a_Send.offset < a_Send.data.length) {
				item.add("MoreData");
			}
		}
		a_Used[0] += Wbxml.size(cmd);
		return cmd;
	}

	/** An item has gone out whole: the device now holds it (or no longer, for a Delete). */
	private void sent(Send a_Send) {
		DeviceDb dev = a_Send.db.dev;
		if (a_Send.cmd.equals("Delete")) {
			dev.known.remove(a_Send.guid);
			if (a_Send.luid != null) {
				dev.map.remove(a_Send.luid);
			}
		} else {
			dev.known.put(a_Send.guid, a_Send.rev);
		}
	}

	/** After the last message of the server's package: the anchors agreed on are kept. */
	private void commit() {
		for (DbSync db : mDbs.values()) {
			if (db.prepared && db.sends.isEmpty() && !db.committed) {
				db.committed = true;
				if (db.clientNext != null) {
					db.dev.anchor = db.clientNext;
				}
				db.dev.serverAnchor = db.serverNext;
				db.dev.lastMode = db.mode;
			}
		}
	}

	private byte[] devInf() {
		Node d = new Node("DevInf").leaf("VerDTD", "1.2").leaf("Man", "stand-in").leaf("Mod", "BackupServer")
				.leaf("FwV", "-").leaf("SwV", "1.0").leaf("HwV", "-").leaf("DevID", mServerUri)
				.leaf("DevTyp", "server");
		d.add("SupportLargeObjs");
		d.add("SupportNumberOfChanges");
		for (DbSync db : mDbs.values()) {
			d.add("DataStore").leaf("SourceRef", db.serverDb);
		}
		return Wbxml.write(d, 2, Wbxml.PUBLIC_ID_DEVINF, Wbxml.DEVINF);
	}

	// helpers ---------------------------------------------------------------------------------

	private Node status(int a_MsgRef, String a_CmdRef, String a_Cmd, String a_TargetRef, String a_SourceRef,
			int a_Code) {
		return new Node("Status").leaf("CmdID", ++mCmdId).leaf("MsgRef", a_MsgRef).leaf("CmdRef", a_CmdRef)
				.leaf("Cmd", a_Cmd).leaf("TargetRef", a_TargetRef).leaf("SourceRef", a_SourceRef)
				.leaf("Data", a_Code);
	}

	private Item find(String a_Db, String a_Guid) {
		String sms = mServer.conversationsOf(a_Db);
		if (sms != null) {
			for (Item it : Conversations.list(mServer.db(mLogin, sms).values())) {
				if (it.id.equals(a_Guid)) {
					return it;
				}
			}
			return null;
		}
		for (String stored : mServer.storedIn(a_Db)) {
			Item it = mServer.db(mLogin, stored).get(a_Guid);
			if (it != null) {
				return it;
			}
		}
		return null;
	}

	private boolean remove(String a_Db, String a_Guid) {
		String sms = mServer.conversationsOf(a_Db);
		if (sms != null) {
			// a conversation goes with all its messages
			return Conversations.delete(mServer.db(mLogin, sms).values(), a_Guid);
		}
		for (String stored : mServer.storedIn(a_Db)) {
			if (mServer.db(mLogin, stored).remove(a_Guid) != null) {
				return true;
			}
		}
		return false;
	}

	private static String luidOf(DeviceDb a_Dev, String a_Guid) {
		for (Map.Entry<String, String> e : a_Dev.map.entrySet()) {
			if (e.getValue().equals(a_Guid)) {
				return e.getKey();
			}
		}
		return null;
	}

	/** A database URI without its parameters ("./Photo?folder=1" gives "./Photo"). */
	private static String path(String a_Uri) {
		if (a_Uri == null) {
			return null;
		}
		int q = a_Uri.indexOf('?');
		return q >= 0 ? a_Uri.substring(0, q) : a_Uri;
	}

	private static Map<String, String> query(String a_Uri) {
		Map<String, String> params = new HashMap<String, String>();
		int q = a_Uri != null ? a_Uri.indexOf('?') : -1;
		if (q >= 0) {
			for (String kv : a_Uri.substring(q + 1).split("&")) {
				int eq = kv.indexOf('=');
				params.put(eq >= 0 ? kv.substring(0, eq) : kv, eq >= 0 ? kv.substring(eq + 1) : "");
			}
		}
		return params;
	}

	private static int toInt(String a_Text, int a_Default) {
		try {
			return Integer.parseInt(a_Text.trim());
		} catch (RuntimeException e) {
			return a_Default;
		}
	}
}
