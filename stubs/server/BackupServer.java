/*
 * Stand-in for the backup server the app syncs with (its maker's SyncML server, which can't be
 * had). An HTTP server on this machine, on a free port: SyncML 1.2 over WBXML at getUrl() (see
 * SyncMLSession), the check-access GET (getUrl() + "?checkaccess=true", answered 200 with a
 * "wassup" cookie it gave out, else 403), the app-status GET at getAppStatusUrl() (the decimal
 * status it holds for the device) and the GET of a stored file's thumbnail at the Url it sends with
 * the file when asked for thumbnails. Its accounts, stored items, the clients' maps and the app
 * statuses can be set and read by the tests (a user may get a storage limit, past which an Add or
 * Replace is answered 420, "device full"), which can also take it down for maintenance (503 on
 * each SyncML message) or hold its answers (a slow network).
 */
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackupServer {

	/** Path of the SyncML endpoint (also answers check access). */
	public static final String SYNC_PATH = "/sync";
	/** Path of the thumbnails of the stored files (the file objects' Url). */
	public static final String THUMBNAIL_PATH = "/thumbnail";
	/** Path of the app-status endpoint. */
	public static final String APP_STATUS_PATH = "/appstatus";
	/** Name of the cookie that tells check access the device was seen authenticated. */
	public static final String ACCESS_COOKIE = "wassup";

	/** One stored item. */
	public static final class Item {
		public final String id;
		public String type;
		public byte[] data;
		/** Server id of the folder it is in, or null. */
		public String parent;
		public final long created = System.currentTimeMillis();
		int rev;

		public Item(String a_Id) {
			id = a_Id;
		}
	}

	/** What the server keeps of one device's view of one database. */
	static final class DeviceDb {
		/** Client id to server id, from the client's adds and its Map commands. */
		final Map<String, String> map = new LinkedHashMap<String, String>();
		/** Server id to the revision the device holds. */
		final Map<String, Integer> known = new HashMap<String, Integer>();
		String anchor;
		String serverAnchor;
		int lastMode;
	}

	private static final class Account {
		final String password;
		/** Bytes its stored items may take at most. */
		long limit = Long.MAX_VALUE;
		final Map<String, Map<String, Item>> dbs = new HashMap<String, Map<String, Item>>();
		final Map<String, DeviceDb> devices = new HashMap<String, DeviceDb>();

		Account(String a_Password) {
			password = a_Password;
		}
	}

	private final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
	private final Map<String, String[]> mViews = new HashMap<String, String[]>();
	private final Map<String, String> mConversations = new HashMap<String, String>();
	private final Map<String, SyncMLSession> mSessions = new HashMap<String, SyncMLSession>();
	private final Map<String, String> mNonces = new HashMap<String, String>();
	private final Map<String, String> mAccessCookies = new HashMap<String, String>();
	private final Map<String, Integer> mAppStatus = new HashMap<String, Integer>();
	private final SecureRandom mRandom = new SecureRandom();
	private int mDefaultAppStatus = 1;
	private boolean mAuthMd5;
	private boolean mUnavailable;
	private CountDownLatch mHold;
	private int mMaxChunkSize = Integer.MAX_VALUE;
	private int mNextId = 1;
	private int mRev;
	private Map<String, String> mLastHeaders = new HashMap<String, String>();
	private HttpServer mHttp;
	private ExecutorService mExecutor;

	public BackupServer() {
		// the thumbnail and list databases show the media databases' items
		setView("./PhotoThumbnail", "./Photo");
		setView("./VideoThumbnail", "./Video");
		setView("./MusicLabel", "./Music");
		setView("./Files", "./Photo", "./Video", "./Music");
		setConversations("./Conversation", "./Sms");
	}

	// life cycle -----------------------------------------------------------------------------

	/** Starts on a free port of this machine's loopback address. */
	public synchronized void start() throws IOException {
		mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mHttp.createContext(SYNC_PATH, this::handleSync);
		mHttp.createContext(APP_STATUS_PATH, this::handleAppStatus);
		mHttp.createContext(THUMBNAIL_PATH, this::handleThumbnail);
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "BackupServer");
			t.setDaemon(true);
			return t;
		});
		mHttp.setExecutor(mExecutor);
		mHttp.start();
	}

	public synchronized void stop() {
		if (mHttp != null) {
			mHttp.stop(0);
			mExecutor.shutdownNow();
			mHttp = null;
		}
	}

	public int getPort() {
		return mHttp.getAddress().getPort();
	}

	/** The URL of a path of this server. */
	private String url(String a_Path) {
		return "http://" + mHttp.getAddress().getAddress().getHostAddress() + ":" + getPort() + a_Path;
	}

	/** The SyncML URL: the account's server URL and SyncServerUrl point here. */
	public String getUrl() {
		return url(SYNC_PATH);
	}

	/** The URL for AppStatusServerUrl. */
	public String getAppStatusUrl() {
		return url(APP_STATUS_PATH);
	}

	/** The URL of the thumbnail of a stored file, scaled to fit width x height. */
	public String getThumbnailUrl(String a_Id, String a_Width, String a_Height) {
		return url(THUMBNAIL_PATH) + "?id=" + a_Id + "&width=" + a_Width + "&height=" + a_Height;
	}

	// settings and state for the tests ---------------------------------------------------------

	public synchronized void addUser(String a_Login, String a_Password) {
		mAccounts.put(a_Login, new Account(a_Password));
	}

	/** A user whose store may hold a_Limit bytes at most: past it an Add or Replace gets 420. */
	public synchronized void addUser(String a_Login, String a_Password, long a_Limit) {
		addUser(a_Login, a_Password);
		mAccounts.get(a_Login).limit = a_Limit;
	}

	/** Which challenge a client that sent no credentials gets: MD5 with a nonce, or basic. */
	public synchronized void setAuthMd5(boolean a_Md5) {
		mAuthMd5 = a_Md5;
	}

	/** While set, the server is down for maintenance: each SyncML message gets 503 on its header. */
	public synchronized void setUnavailable(boolean a_Unavailable) {
		mUnavailable = a_Unavailable;
	}

	/** From now on each SyncML message waits, unanswered, until release() (a slow network). */
	public synchronized void hold() {
		mHold = new CountDownLatch(1);
	}

	public void release() {
		CountDownLatch hold;
		synchronized (this) {
			hold = mHold;
			mHold = null;
		}
		if (hold != null) {
			hold.countDown();
		}
	}

	synchronized boolean isUnavailable() {
		return mUnavailable;
	}

	/** Largest piece of one item the server puts in a message (besides the client's MaxMsgSize). */
	public synchronized void setMaxChunkSize(int a_Size) {
		mMaxChunkSize = a_Size;
	}

	/** Makes a database name show the items of other databases (e.g. thumbnails of photos). */
	public synchronized void setView(String a_Db, String... a_StoredIn) {
		mViews.put(a_Db, a_StoredIn);
	}

	/** Makes a database name show the conversations of the SMS stored in another. */
	public synchronized void setConversations(String a_Db, String a_SmsDb) {
		mConversations.put(a_Db, a_SmsDb);
	}

	public synchronized void setAppStatus(String a_DeviceId, int a_Status) {
		mAppStatus.put(a_DeviceId, a_Status);
	}

	/** Status for a device the server holds none for (1, "not found", until set). */
	public synchronized void setDefaultAppStatus(int a_Status) {
		mDefaultAppStatus = a_Status;
	}

	public synchronized int getAppStatus(String a_DeviceId) {
		Integer status = a_DeviceId != null ? mAppStatus.get(a_DeviceId) : null;
		return status != null ? status : mDefaultAppStatus;
	}

	/** Forgets the access cookies given to a user: check access answers 403 again. */
	public synchronized void revokeAccess(String a_Login) {
		mAccessCookies.values().removeIf(a_Login::equals);
	}

	/** Stores an item as if a client had backed it up; returns its server id. */
	public synchronized String putItem(String a_Login, String a_Db, String a_Type, byte[] a_Data) {
		Item item = newItem(a_Login, a_Db);
		item.type = a_Type;
		item.data = a_Data;
		return item.id;
	}

	/** The items of a user's database, in the order they were added. */
	public synchronized List<Item> getItems(String a_Login, String a_Db) {
		return new ArrayList<Item>(db(a_Login, a_Db).values());
	}

	public synchronized Item getItem(String a_Login, String a_Db, String a_Id) {
		return db(a_Login, a_Db).get(a_Id);
	}

	/** Client id to server id, as the server holds it for one device and database. */
	public synchronized Map<String, String> getMap(String a_Login, String a_DeviceId, String a_Db) {
		return new LinkedHashMap<String, String>(deviceDb(a_Login, a_DeviceId, a_Db).map);
	}

	/** The HTTP headers of the last SyncML request, names in lower case. */
	public synchronized Map<String, String> getLastHeaders() {
		return new HashMap<String, String>(mLastHeaders);
	}

	// for the sessions ---------------------------------------------------------------------

	synchronized boolean hasUser(String a_Login) {
		return mAccounts.containsKey(a_Login);
	}

	synchronized String password(String a_Login) {
		Account account = mAccounts.get(a_Login);
		return account != null ? account.password : null;
	}

	synchronized List<String> logins() {
		return new ArrayList<String>(mAccounts.keySet());
	}

	boolean isAuthMd5() {
		return mAuthMd5;
	}

	int getMaxChunkSize() {
		return mMaxChunkSize;
	}

	Map<String, String> nonces() {
		return mNonces;
	}

	String newNonce() {
		byte[] b = new byte[12];
		mRandom.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	long limit(String a_Login) {
		return mAccounts.get(a_Login).limit;
	}

	/** The bytes of the items a user's store holds. */
	long used(String a_Login) {
		long used = 0;
		for (Map<String, Item> db : mAccounts.get(a_Login).dbs.values()) {
			for (Item item : db.values()) {
				used += item.data != null ? item.data.length : 0;
			}
		}
		return used;
	}

	/** A user's stored database (created empty when new). */
	Map<String, Item> db(String a_Login, String a_Db) {
		return mAccounts.get(a_Login).dbs.computeIfAbsent(a_Db, k -> new LinkedHashMap<String, Item>());
	}

	/** The SMS database whose conversations a name shows, or null. */
	String conversationsOf(String a_Db) {
		return mConversations.get(a_Db);
	}

	/** The stored databases a name stands for: its view's, or itself. */
	String[] storedIn(String a_Db) {
		String[] view = mViews.get(a_Db);
		return view != null ? view : new String[] { a_Db };
	}

	DeviceDb deviceDb(String a_Login, String a_DeviceId, String a_Db) {
		return mAccounts.get(a_Login).devices.computeIfAbsent(a_DeviceId + "\n" + a_Db, k -> new DeviceDb());
	}

	Item newItem(String a_Login, String a_Db) {
		Item item = new Item(Integer.toString(mNextId++));
		item.rev = ++mRev;
		db(a_Login, a_Db).put(item.id, item);
		return item;
	}

	void touch(Item a_Item) {
		a_Item.rev = ++mRev;
	}

	// HTTP ---------------------------------------------------------------------------------

	private void handleSync(HttpExchange a_Exchange) throws IOException {
		try {
			String query = a_Exchange.getRequestURI().getRawQuery();
			if ("GET".equals(a_Exchange.getRequestMethod())) {
				if (query != null && query.contains("checkaccess=true")) {
					reply(a_Exchange, hasAccess(a_Exchange.getRequestHeaders()) ? 200 : 403, new byte[0], null, null);
				} else {
					reply(a_Exchange, 405, new byte[0], null, null);
				}
				return;
			}
			byte[] body = a_Exchange.getRequestBody().readAllBytes();
			CountDownLatch hold;
			synchronized (this) {
				hold = mHold;
			}
			if (hold != null) {
				hold.await();
			}
			byte[] answer;
			String login;
			synchronized (this) {
				mLastHeaders = new HashMap<String, String>();
				for (Map.Entry<String, List<String>> h : a_Exchange.getRequestHeaders().entrySet()) {
					mLastHeaders.put(h.getKey().toLowerCase(), h.getValue().get(0));
				}
				Wbxml.Node msg = Wbxml.parse(body, Wbxml.SYNCML, Wbxml.METINF, Wbxml.DEVINF);
				String device = msg.text("SyncHdr/Source/LocURI");
				String key = device + "\n" + msg.text("SyncHdr/SessionID");
				SyncMLSession session = mSessions.get(key);
				if (session == null) {
					mSessions.keySet().removeIf(k -> k.startsWith(device + "\n"));
					session = new SyncMLSession(this, device);
					mSessions.put(key, session);
				}
				answer = session.handle(msg, body);
				login = session.getLogin();
			}
			String cookie = null;
			if (login != null) {
				cookie = accessCookie(login);
			}
			reply(a_Exchange, 200, answer, "application/vnd.syncml+wbxml", cookie);
		} catch (Exception e) {
			e.printStackTrace();
			reply(a_Exchange, 500, new byte[0], null, null);
		}
	}

	private synchronized String accessCookie(String a_Login) {
		for (Map.Entry<String, String> c : mAccessCookies.entrySet()) {
			if (c.getValue().equals(a_Login)) {
				return c.getKey();
			}
		}
		String token = newNonce();
		mAccessCookies.put(token, a_Login);
		return token;
	}

	private synchronized boolean hasAccess(Headers a_Headers) {
		List<String> cookies = a_Headers.get("Cookie");
		if (cookies != null) {
			for (String line : cookies) {
				for (String c : line.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(ACCESS_COOKIE) && mAccessCookies.containsKey(kv[1])) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private void handleAppStatus(HttpExchange a_Exchange) throws IOException {
		Headers h = a_Exchange.getRequestHeaders();
		String device = h.getFirst("x-vox-deviceid");
		if (device == null) {
			device = h.getFirst("tmo-imei");
		}
		byte[] status = Integer.toString(getAppStatus(device)).getBytes(StandardCharsets.US_ASCII);
		reply(a_Exchange, 200, status, "text/plain", null);
	}

	/** GET of a thumbnail: the stored file of that server id, as a JPEG scaled to the size asked. */
	private void handleThumbnail(HttpExchange a_Exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = a_Exchange.getRequestURI().getQuery();
		for (String pair : raw != null ? raw.split("&") : new String[0]) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		byte[] image = null;
		synchronized (this) {
			for (Account account : mAccounts.values()) {
				for (Map<String, Item> db : account.dbs.values()) {
					Item item = db.get(query.get("id"));
					if (item != null && FileObject.CONTENT_TYPE.equals(item.type)) {
						image = FileObject.thumbnail(FileObject.parse(item.data).body,
								Integer.parseInt(query.get("width")), Integer.parseInt(query.get("height")));
					}
				}
			}
		}
		if (image == null || image.length == 0) {
			reply(a_Exchange, 404, new byte[0], null, null);
		} else {
			reply(a_Exchange, 200, image, "image/jpeg", null);
		}
	}

	private static void reply(HttpExchange a_Exchange, int a_Code, byte[] a_Body, String a_Type,
			String a_Cookie) throws IOException {
		if (a_Type != null) {
			a_Exchange.getResponseHeaders().add("Content-Type", a_Type);
		}
		if (a_Cookie != null) {
			a_Exchange.getResponseHeaders().add("Set-Cookie", ACCESS_COOKIE + "=" + a_Cookie + "; Path=/");
		}
		a_Exchange.sendResponseHeaders(a_Code, a_Body.length > 0 ? a_Body.length : -1);
		try (OutputStream out = a_Exchange.getResponseBody()) {
			out.write(a_Body);
		}
	}
}
