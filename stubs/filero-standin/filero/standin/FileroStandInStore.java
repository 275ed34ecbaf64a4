/*
 * Stand-in for the FILERO document server (an outside server that cannot be had here): the in-memory data of
 * FileroStandInServer - users, groups, tickets, the catalog (classes and archive nodes), records with their versions,
 * and streams. Test code and the server's main method fill it; the SOAP operations read and change it.
 */
package filero.standin;

import com.torrovex.jaxws.ArchiveDescType;
import com.torrovex.jaxws.ArrayOfChildrenDisplayOrderItemLongType;
import com.torrovex.jaxws.ArrayOfFieldDefinitionType;
import com.torrovex.jaxws.BooleanDefinitionType;
import com.torrovex.jaxws.ClassDefinitionType;
import com.torrovex.jaxws.DateDefinitionType;
import com.torrovex.jaxws.FieldDefinitionType;
import com.torrovex.jaxws.FloatDefinitionType;
import com.torrovex.jaxws.IntegerDefinitionType;
import com.torrovex.jaxws.ReferenceDefinitionType;
import com.torrovex.jaxws.StreamDefinitionType;
import com.torrovex.jaxws.StringDefinitionType;
import com.torrovex.jaxws.TimeDefinitionType;
import com.torrovex.jaxws.TimeStampDefinitionType;
import com.torrovex.jaxws.UrlDefinitionType;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The data of the stand-in server. All access goes through the server, which synchronizes on this object.
 */
public class FileroStandInStore {

	/** Separator of the values of a multivalued attribute in FILERO's string form. */
	static final String MULTIVALUE_SEPARATOR = "-|$$|-";

	/** Server version reported by GetFileroSystemInformation. */
	String versionMajor = "3";
	String versionMinor = "2";
	String versionPatch = "4";

	/** Lifetime of tickets when the login does not ask for one, in seconds. */
	long defaultTicketLifetime = 3600;

	/** How many classes (and archive nodes) one catalog part holds. */
	int catalogPartSize = 50;

	/** The class AddDocument creates records of; it needs the attributes Name, Creator, Owner and a binary stream. */
	String documentClassName = "Document";

	final AtomicLong nextId = new AtomicLong(1000);

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Group> groups = new LinkedHashMap<>();
	final Map<String, TicketInfo> tickets = new HashMap<>();
	final Map<String, ClassDefinitionType> classes = new TreeMap<>();
	final Map<Long, ArchiveNode> archiveNodes = new LinkedHashMap<>();
	final Map<Long, Rec> records = new LinkedHashMap<>();

	/** Message domain -> message ID -> language -> text; used for the translations of error messages. */
	final Map<String, Map<String, Map<String, String>>> messages = new HashMap<>();

	private final SecureRandom random = new SecureRandom();

	public FileroStandInStore() {
		Map<String, Map<String, String>> dict = new HashMap<>();
		dict.put("RECORD_NOT_FOUND", Map.of("en", "The record does not exist.", "de", "Der Datensatz existiert nicht."));
		dict.put("ACCESS_DENIED", Map.of("en", "Access denied.", "de", "Zugriff verweigert."));
		dict.put("NAME_EXISTS", Map.of("en", "The name is already taken.", "de", "Der Name ist bereits vergeben."));
		dict.put("INVALID_ATTRIBUTE", Map.of("en", "Invalid attribute value.", "de", "Ungültiger Attributwert."));
		dict.put("NOT_FOUND", Map.of("en", "Not found.", "de", "Nicht gefunden."));
		messages.put("FileroDictNew", dict);
	}

	/* ******************** setup ******************** */

	/** Sets the version the server reports. */
	public synchronized FileroStandInStore setVersion(String major, String minor, String patch) {
		versionMajor = major;
		versionMinor = minor;
		versionPatch = patch;
		return this;
	}

	/** Sets how many classes and archive nodes one catalog part holds. */
	public synchronized FileroStandInStore setCatalogPartSize(int size) {
		catalogPartSize = size;
		return this;
	}

	/** Adds a user; administrators may impersonate and manage users and groups. */
	public synchronized User addUser(String name, String password, boolean admin) {
		User user = new User(nextId.getAndIncrement(), name);
		user.password = password;
		user.admin = admin;
		user.impersonateAllowed = true;
		users.put(name.toLowerCase(Locale.ENGLISH), user);
		return user;
	}

	/** Adds a group with the given member names. */
	public synchronized Group addGroup(String name, String description, String... memberNames) {
		Group group = new Group(nextId.getAndIncrement(), name, description);
		for (String member : memberNames) {
			group.memberIds.add(user(member).id);
		}
		groups.put(name.toLowerCase(Locale.ENGLISH), group);
		return group;
	}

	/** Adds an archive node below the given parent (null for an archive); its path is the parent's path plus "." plus name. */
	public synchronized ArchiveNode addArchiveNode(Long parentId, String name, boolean readOnly) {
		ArchiveNode parent = parentId != null ? archiveNodes.get(parentId) : null;
		ArchiveNode node = new ArchiveNode(nextId.getAndIncrement(), parentId, name, (parent != null ? parent.path : "") + "." + name);
		node.readOnly = readOnly;
		archiveNodes.put(node.id, node);
		if (parent != null) {
			parent.childIds.add(node.id);
		}
		return node;
	}

	/**
	 * Adds a class. The first string field identifies its records.
	 */
	public synchronized ClassDefinitionType addClass(String name, FieldDefinitionType... fields) {
		ClassDefinitionType def = new ClassDefinitionType();
		def.setName(name);
		def.setDescription("class " + name);
		XMLGregorianCalendar now = xmlNow();
		def.setCreationDate(now);
		def.setCreationTime(now);
		def.setLastCompileDate(now);
		def.setLastCompileTime(now);
		ArrayOfFieldDefinitionType list = new ArrayOfFieldDefinitionType();
		for (FieldDefinitionType field : fields) {
			list.getFieldDefinition().add(field);
			if (def.getIdentifier() == null && field instanceof StringDefinitionType) {
				def.setIdentifier(field.getName());
			}
		}
		def.setFieldDefinitions(list);
		classes.put(name, def);
		return def;
	}

	/** Field definition; type is one of String, Integer, Float, Boolean, Date, Time, Timestamp, Url, BinaryStream, TextStream. */
	public static FieldDefinitionType field(String name, String type, boolean multi, boolean required) {
		FieldDefinitionType field;
		switch (type) {
			case "String": field = new StringDefinitionType(); break;
			case "Integer": field = new IntegerDefinitionType(); break;
			case "Float": field = new FloatDefinitionType(); break;
			case "Boolean": field = new BooleanDefinitionType(); break;
			case "Date": field = new DateDefinitionType(); break;
			case "Time": field = new TimeDefinitionType(); break;
			case "Timestamp": field = new TimeStampDefinitionType(); break;
			case "Url": field = new UrlDefinitionType(); break;
			case "BinaryStream":
			case "TextStream":
				StreamDefinitionType stream = new StreamDefinitionType();
				stream.setIsCharacterStream("TextStream".equals(type));
				field = stream;
				break;
			default: throw new IllegalArgumentException("unknown field type " + type);
		}
		return init(field, name, multi, required);
	}

	/** Reference field to records of the given class (null: any class). */
	public static FieldDefinitionType reference(String name, String referencedClass, boolean multi) {
		ReferenceDefinitionType field = new ReferenceDefinitionType();
		field.setType(referencedClass);
		return init(field, name, multi, false);
	}

	private static FieldDefinitionType init(FieldDefinitionType field, String name, boolean multi, boolean required) {
		field.setName(name);
		field.setMultiValue(multi);
		field.setRequired(required);
		field.setHidden(false);
		field.setReadOnly(false);
		field.setMultiValueLines(multi ? 3L : 1L);
		field.setLayoutPosition(0L);
		field.setNewRow(true);
		field.setSpanOver(1L);
		field.setLabelPosition(1L);
		return field;
	}

	/** Lets all tickets expire now, as if the server had been idle for long. */
	public synchronized void expireAllTickets() {
		for (TicketInfo ticket : tickets.values()) {
			ticket.expiry = Instant.now().minusSeconds(1);
		}
	}

	/* ******************** lookups used by the server ******************** */

	synchronized User user(String name) {
		User user = name != null ? users.get(name.toLowerCase(Locale.ENGLISH)) : null;
		if (user == null) {
			throw new IllegalArgumentException("unknown user " + name);
		}
		return user;
	}

	User userById(long id) {
		return users.values().stream().filter(u -> u.id == id).findFirst().orElse(null);
	}

	Group groupById(long id) {
		return groups.values().stream().filter(g -> g.id == id).findFirst().orElse(null);
	}

	String newTicket(User user, long lifetimeSeconds) {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		String key = HexFormat.of().formatHex(bytes);
		tickets.put(key, new TicketInfo(user.name, Instant.now().plusSeconds(lifetimeSeconds > 0 ? lifetimeSeconds : defaultTicketLifetime)));
		return key;
	}

	/** @return the archive node with the given ID or path (a leading "." is optional), or null */
	ArchiveNode archiveNode(String idOrPath) {
		if (idOrPath == null || idOrPath.isEmpty()) {
			return null;
		}
		if (idOrPath.matches("\\d+")) {
			return archiveNodes.get(Long.parseLong(idOrPath));
		}
		String path = idOrPath.startsWith(".") ? idOrPath : "." + idOrPath;
		return archiveNodes.values().stream().filter(n -> n.path.equals(path)).findFirst().orElse(null);
	}

	/** @return the record if it exists and is not deleted, else null */
	Rec liveRecord(long id) {
		Rec rec = records.get(id);
		return rec != null && !rec.deleted ? rec : null;
	}

	static FieldDefinitionType fieldOf(ClassDefinitionType def, String name) {
		for (FieldDefinitionType field : def.getFieldDefinitions().getFieldDefinition()) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}

	static XMLGregorianCalendar xml(Instant instant) {
		try {
			java.util.GregorianCalendar cal = new java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"));
			cal.setTimeInMillis(instant.toEpochMilli());
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
		} catch (javax.xml.datatype.DatatypeConfigurationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	static XMLGregorianCalendar xmlNow() {
		return xml(Instant.now());
	}

	/* ******************** the data ******************** */

	public static class User {
		final long id;
		String name;
		String password;
		boolean admin;
		boolean disabled;
		boolean deleted;
		boolean impersonateAllowed;
		boolean fieldSearchDisabled;
		String firstName, lastName, email, businessPhone, mobilePhone, office, country, floor, room;

		User(long id, String name) {
			this.id = id;
			this.name = name;
		}

		public long getId() {
			return id;
		}
	}

	public static class Group {
		final long id;
		String name;
		String description;
		final List<Long> memberIds = new ArrayList<>();

		Group(long id, String name, String description) {
			this.id = id;
			this.name = name;
			this.description = description;
		}

		public long getId() {
			return id;
		}
	}

	static class TicketInfo {
		final String userName;
		Instant expiry;

		TicketInfo(String userName, Instant expiry) {
			this.userName = userName;
			this.expiry = expiry;
		}
	}

	public static class ArchiveNode {
		final long id;
		final Long parentId;
		final String name;
		final String path;
		boolean readOnly;
		final List<Long> childIds = new ArrayList<>();

		ArchiveNode(long id, Long parentId, String name, String path) {
			this.id = id;
			this.parentId = parentId;
			this.name = name;
			this.path = path;
		}

		public long getId() {
			return id;
		}

		public String getPath() {
			return path;
		}

		ArchiveDescType toWs() {
			ArchiveDescType desc = new ArchiveDescType();
			desc.setArchiveNodeID(id);
			desc.setQualifiedArchiveName(path);
			desc.setParentID(parentId != null ? parentId : 0);
			desc.setName(name);
			desc.setType(parentId == null ? "Archive" : "Node");
			ArrayOfChildrenDisplayOrderItemLongType children = new ArrayOfChildrenDisplayOrderItemLongType();
			children.getChildrenDisplayOrderItem().addAll(childIds);
			desc.setChildrenDisplayOrder(children);
			return desc;
		}
	}

	/** A stored stream (binary or text). */
	static class Stream {
		String fileName;
		String mimeType;
		byte[] bytes;
		String text;
	}

	/** A record: attribute values in FILERO's string form, earlier versions, streams. */
	static class Rec {
		final long id;
		final String className;
		long archiveNodeId;
		long parentId;
		long version = 1;
		boolean deleted;
		final Map<String, String> values = new LinkedHashMap<>();
		final List<Map<String, String>> history = new ArrayList<>();
		final Map<String, Stream> streams = new HashMap<>();
		final Instant created = Instant.now();
		final String createdBy;
		Instant changed = created;
		String changedBy;

		Rec(long id, String className, String user) {
			this.id = id;
			this.className = className;
			this.createdBy = user;
			this.changedBy = user;
		}
	}
}
