/*
 * Stand-in for the backup server (test side): the conversation list it shows of a user's backed-up
 * SMS (application/conversation+wbxml, one item per conversation, newest message first), the SMS
 * as a browse shows them (each with its conversation id and server id), and the deletion of a
 * conversation with its messages.
 */
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.BackupServer.Item;
import server.Wbxml.Node;

final class Conversations {

	static final String CONTENT_TYPE = "application/conversation+wbxml";
	/** The SMS object's type. */
	static final String SMS_TYPE = "application/vnd.omads-email+wbxml";

	private Conversations() {
	}

	/** The conversation id of an SMS: its own, or one made of the sender's number. */
	private static String conversationId(Node a_Sms) {
		String id = a_Sms.text("ConversationId");
		if (id != null) {
			return id;
		}
		String digits = a_Sms.text("Sender") != null ? a_Sms.text("Sender").replaceAll("[^0-9]", "") : "";
		return digits.length() > 0 && digits.length() < 19 ? Long.toString(Long.parseLong(digits))
				: Long.toString(Math.abs((long) String.valueOf(a_Sms.text("Sender")).hashCode()));
	}

	/** The conversation id of a stored SMS, or null when it is none. */
	static String conversationId(Item a_Item) {
		Node sms = SMS_TYPE.equals(a_Item.type) ? parse(a_Item) : null;
		return sms != null ? conversationId(sms) : null;
	}

	/**
	 * The SMS as a browse sends them, newest first, each with its conversation id and server id;
	 * other items as they are.
	 */
	static List<Item> browse(List<Item> a_Items) {
		List<Item> items = new ArrayList<Item>();
		Map<Item, Long> received = new HashMap<Item, Long>();
		for (Item it : a_Items) {
			Node sms = SMS_TYPE.equals(it.type) ? parse(it) : null;
			if (sms == null) {
				items.add(it);
				continue;
			}
			String conversation = conversationId(sms);
			sms.kids.removeIf(k -> k.name.equals("ConversationId") || k.name.equals("ServerId"));
			Item copy = new Item(it.id);
			copy.type = it.type;
			copy.parent = it.parent;
			copy.rev = it.rev;
			copy.data = Wbxml.write(sms.leaf("ConversationId", conversation).leaf("ServerId", it.id), 3, 1, Wbxml.SMS);
			received.put(copy, received(sms));
			items.add(copy);
		}
		items.sort((a, b) -> Long.compare(received.getOrDefault(b, 0L), received.getOrDefault(a, 0L)));
		return items;
	}

	private static Node parse(Item a_Item) {
		try {
			return Wbxml.parse(a_Item.data, Wbxml.SMS);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/** One item per conversation, its id the conversation id, sorted newest first. */
	static List<Item> list(Collection<Item> a_Sms) {
		Map<String, List<Node>> byId = new LinkedHashMap<String, List<Node>>();
		for (Item it : a_Sms) {
			Node sms = parse(it);
			if (sms != null) {
				byId.computeIfAbsent(conversationId(sms), k -> new ArrayList<Node>()).add(sms);
			}
		}
		List<Item> items = new ArrayList<Item>();
		Map<Item, Long> sent = new HashMap<Item, Long>();
		for (Map.Entry<String, List<Node>> c : byId.entrySet()) {
			Node last = null;
			boolean favorite = false;
			for (Node sms : c.getValue()) {
				if (last == null || received(sms) >= received(last)) {
					last = sms;
				}
				favorite |= "1".equals(sms.text("Favorite"));
			}
			Node conv = new Node("Conversation").leaf("ConversationId", c.getKey())
					.leaf("Msisdn", last.text("Sender")).leaf("ItemCount", c.getValue().size())
					.leaf("Body", body(last)).leaf("Favorite", favorite ? "1" : "0")
					.leaf("SentDate", FileObject.utc(received(last)))
					.leaf("Sent", "Outbox".equalsIgnoreCase(last.text("Folder")) ? "1" : "0");
			Item item = new Item(c.getKey());
			item.type = CONTENT_TYPE;
			item.data = Wbxml.write(conv, 3, 1, Wbxml.CONVERSATION);
			item.rev = java.util.Arrays.hashCode(item.data);
			items.add(item);
			// its SentDate, which has whole seconds
			sent.put(item, Math.floorDiv(received(last), 1000L));
		}
		items.sort((a, b) -> Long.compare(sent.get(b), sent.get(a)));
		return items;
	}

	static boolean isFavorite(Item a_Conversation) {
		try {
			return "1".equals(Wbxml.parse(a_Conversation.data, Wbxml.CONVERSATION).text("Favorite"));
		} catch (IOException e) {
			return false;
		}
	}

	/** Removes the messages of a conversation; false when it has none. */
	static boolean delete(Collection<Item> a_Sms, String a_ConversationId) {
		boolean removed = false;
		for (Iterator<Item> i = a_Sms.iterator(); i.hasNext();) {
			Node sms = parse(i.next());
			if (sms != null && conversationId(sms).equals(a_ConversationId)) {
				i.remove();
				removed = true;
			}
		}
		return removed;
	}

	private static long received(Node a_Sms) {
		try {
			return Long.parseLong(a_Sms.text("Received"));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The text of the message: the first Body in it (its first attachment, text/plain). */
	private static String body(Node a_Node) {
		if (a_Node.name.equals("Body") && a_Node.bytes() != null) {
			return new String(a_Node.bytes(), StandardCharsets.UTF_8);
		}
		for (Node k : a_Node.kids) {
			String body = body(k);
			if (body != null) {
				return body;
			}
		}
		return a_Node.name.equals("Message") ? "" : null;
	}
}
