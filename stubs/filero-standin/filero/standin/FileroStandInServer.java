/*
 * Stand-in for the FILERO document server, an outside server that cannot be had here. A small JAX-WS SOAP service on a
 * loopback port that implements only the 37 operations of the FILERO SOAP API that the data-source library
 * (de.bellero.filero.datasource.ws.jaxws) calls. Its data is kept in memory (FileroStandInStore); every answer is worked
 * out from the requests and that data. Used by the library's tests; `main` starts it on its own:
 *
 *   mvn -q -pl 001_com test-compile exec:java -Dexec.classpathScope=test
 *       -Dexec.mainClass=filero.standin.FileroStandInServer -Dexec.args=8089
 *
 * and prints the base URL to give the library (user admin, password admin).
 */
package filero.standin;

import com.torrovex.jaxws.*;

import filero.standin.FileroStandInStore.ArchiveNode;
import filero.standin.FileroStandInStore.Group;
import filero.standin.FileroStandInStore.Rec;
import filero.standin.FileroStandInStore.Stream;
import filero.standin.FileroStandInStore.TicketInfo;
import filero.standin.FileroStandInStore.User;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.Endpoint;

@WebService(name = "FileroAPISOAPSoap", targetNamespace = FileroStandInServer.NS, serviceName = "FileroAPISOAP", portName = "FileroAPISOAPSoap")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public class FileroStandInServer {

	static final String NS = "http://filero.com";
	static final String ACTION = "http://filero.com/Filero.API.SOAP.";

	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSS]");

	private final FileroStandInStore store;
	private Endpoint endpoint;
	private String baseUrl;

	public FileroStandInServer(FileroStandInStore store) {
		this.store = store;
	}

	/** The data of this server, to set up and inspect. */
	@WebMethod(exclude = true)
	public FileroStandInStore store() {
		return store;
	}

	/**
	 * Publishes the service at http://127.0.0.1:PORT/filero/api/Filero.API.SOAP.cls (port 0: a free one).
	 *
	 * @return the base URL to give the data source
	 */
	@WebMethod(exclude = true)
	public synchronized String start(int port) throws IOException {
		if (port == 0) {
			try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
				port = socket.getLocalPort();
			}
		}
		baseUrl = "http://127.0.0.1:" + port + "/filero/api/";
		endpoint = Endpoint.publish(baseUrl + "Filero.API.SOAP.cls", this);
		return baseUrl;
	}

	@WebMethod(exclude = true)
	public synchronized void stop() {
		if (endpoint != null) {
			endpoint.stop();
			endpoint = null;
		}
	}

	/** Starts the stand-in with a small sample catalog: a user admin/admin, an archive and two classes. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		FileroStandInStore store = new FileroStandInStore();
		store.addUser("admin", "admin", true);
		store.addUser("jdoe", "jdoe", false);
		store.addGroup("Staff", "all staff", "admin", "jdoe");
		ArchiveNode archive = store.addArchiveNode(null, "Archive", false);
		store.addArchiveNode(archive.id, "Invoices", false);
		store.addClass("Customer", FileroStandInStore.field("Name", "String", false, true));
		store.addClass("Invoice", FileroStandInStore.field("Number", "String", false, true),
				FileroStandInStore.field("Amount", "Float", false, false),
				FileroStandInStore.reference("Customer", "Customer", false),
				FileroStandInStore.field("Scan", "BinaryStream", false, false));
		store.addClass("Document", FileroStandInStore.field("Name", "String", false, false),
				FileroStandInStore.field("Creator", "String", false, false), FileroStandInStore.field("Owner", "String", false, false),
				FileroStandInStore.field("Content", "BinaryStream", false, false));
		String url = new FileroStandInServer(store).start(port);
		System.out.println("FILERO stand-in running; base URL " + url + " (user admin, password admin). Stop with Ctrl+C.");
	}

	/* ******************** failures ******************** */

	/** A failed request; becomes the status of the response. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final long code;
		final String messageId;

		Fail(long code, String messageId, String text) {
			super(text);
			this.code = code;
			this.messageId = messageId;
		}

		<S extends StatusType> S into(S status) {
			status.setCode(code);
			status.setMsg(messageId != null ? messageId + " ----- " + getMessage() : getMessage());
			return status;
		}
	}

	private static StatusType ok(long id) {
		StatusType status = new StatusType();
		status.setCode(1);
		status.setMsg("OK");
		status.setId(id);
		return status;
	}

	private static StringStatusType okString() {
		StringStatusType status = new StringStatusType();
		status.setCode(1);
		status.setMsg("OK");
		return status;
	}

	private static Fail notFound(long id) {
		return new Fail(5002, "RECORD_NOT_FOUND", "The record " + id + " does not exist.");
	}

	private static Fail invalid(String text) {
		return new Fail(3802, "INVALID_ATTRIBUTE", text);
	}

	/** @return the user of a valid ticket */
	private User auth(byte[] ticket) {
		TicketInfo info = ticket != null ? store.tickets.get(HexFormat.of().formatHex(ticket)) : null;
		if (info == null || info.expiry.isBefore(Instant.now())) {
			throw new Fail(5006, null, "The ticket is invalid or has expired.");
		}
		return store.user(info.userName);
	}

	private User admin(byte[] ticket) {
		User user = auth(ticket);
		if (!user.admin) {
			throw new Fail(5004, "ACCESS_DENIED", "User " + user.name + " may not administer users and groups.");
		}
		return user;
	}

	private Rec record(long id) {
		Rec rec = store.liveRecord(id);
		if (rec == null) {
			throw notFound(id);
		}
		return rec;
	}

	private Rec writableRecord(long id) {
		Rec rec = record(id);
		checkWritable(store.archiveNodes.get(rec.archiveNodeId));
		return rec;
	}

	private static void checkWritable(ArchiveNode node) {
		if (node != null && node.readOnly) {
			throw new Fail(5004, "ACCESS_DENIED", "The archive node " + node.path + " is read-only.");
		}
	}

	/* ******************** login and tickets ******************** */

	@WebMethod(operationName = "Login", action = ACTION + "Login")
	@WebResult(name = "LoginResponse", targetNamespace = NS, partName = "parameters")
	public LoginResponse login(@WebParam(partName = "parameters", name = "Login", targetNamespace = NS) Login req) {
		synchronized (store) {
			LoginResponse resp = new LoginResponse();
			LoginContextType ctx = new LoginContextType();
			resp.setLoginResult(ctx);
			User user = req.getUsername() != null ? store.users.get(req.getUsername().toLowerCase(Locale.ENGLISH)) : null;
			if (user == null || user.deleted || user.disabled || user.password == null || !user.password.equals(req.getPassword())) {
				ctx.setStatus(false);
				ctx.setErrorMsg("Invalid user name or password.");
				resp.setStatus(new Fail(5004, null, "Login refused.").into(new StatusType()));
				return resp;
			}
			fillLoginContext(ctx, user, store.newTicket(user, req.getTicketTimeOut()));
			resp.setStatus(ok(user.id));
			return resp;
		}
	}

	private void fillLoginContext(LoginContextType ctx, User user, String ticketKey) {
		TicketInfo info = store.tickets.get(ticketKey);
		ctx.setStatus(true);
		ctx.setTicket(HexFormat.of().parseHex(ticketKey));
		ctx.setLoginTimeStamp(FileroStandInStore.xmlNow());
		ctx.setExpiryTimeStamp(FileroStandInStore.xml(info.expiry));
		ctx.setLoginName(user.name);
		ctx.setFullName(((user.firstName != null ? user.firstName + " " : "") + (user.lastName != null ? user.lastName : "")).trim());
		ctx.setLanguage("en");
	}

	@WebMethod(operationName = "IsValidTicket", action = ACTION + "IsValidTicket")
	@WebResult(name = "IsValidTicketResponse", targetNamespace = NS, partName = "parameters")
	public IsValidTicketResponse isValidTicket(@WebParam(partName = "parameters", name = "IsValidTicket", targetNamespace = NS) IsValidTicket req) {
		synchronized (store) {
			IsValidTicketResponse resp = new IsValidTicketResponse();
			try {
				auth(req.getTicket());
				resp.setIsValidTicketResult(true);
				resp.setStatus(ok(0));
			} catch (Fail f) {
				resp.setIsValidTicketResult(false);
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "ImpersonateToUser", action = ACTION + "ImpersonateToUser")
	@WebResult(name = "ImpersonateToUserResponse", targetNamespace = NS, partName = "parameters")
	public ImpersonateToUserResponse impersonateToUser(
			@WebParam(partName = "parameters", name = "ImpersonateToUser", targetNamespace = NS) ImpersonateToUser req) {
		synchronized (store) {
			ImpersonateToUserResponse resp = new ImpersonateToUserResponse();
			try {
				User caller = auth(req.getTicket());
				if (!caller.admin) {
					throw new Fail(5004, "ACCESS_DENIED", "User " + caller.name + " may not impersonate.");
				}
				User target = req.getUsername() != null ? store.users.get(req.getUsername().toLowerCase(Locale.ENGLISH)) : null;
				if (target == null || target.deleted || target.disabled) {
					throw new Fail(1013, "NOT_FOUND", "No active user " + req.getUsername() + ".");
				}
				if (!target.impersonateAllowed) {
					throw new Fail(5004, "ACCESS_DENIED", "User " + target.name + " may not be impersonated.");
				}
				LoginContextType ctx = new LoginContextType();
				fillLoginContext(ctx, target, store.newTicket(target, 0));
				resp.setImpersonateToUserResult(ctx);
				resp.setStatus(ok(target.id));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "GetFileroSystemInformation", action = ACTION + "GetFileroSystemInformation")
	@WebResult(name = "GetFileroSystemInformationResponse", targetNamespace = NS, partName = "parameters")
	public GetFileroSystemInformationResponse getFileroSystemInformation(
			@WebParam(partName = "parameters", name = "GetFileroSystemInformation", targetNamespace = NS) GetFileroSystemInformation req) {
		synchronized (store) {
			GetFileroSystemInformationResponse resp = new GetFileroSystemInformationResponse();
			try {
				auth(req.getTicket());
				FileroSystemInformationType info = new FileroSystemInformationType();
				info.setProduct("FILERO stand-in");
				info.setMajor(store.versionMajor);
				info.setMinor(store.versionMinor);
				info.setLastPatchLevel(store.versionPatch);
				info.setBuild("1");
				info.setBuildDate(LocalDate.now().toString());
				info.setBuildTime(LocalTime.now().withNano(0).toString());
				info.setServerDateTime(FileroStandInStore.xmlNow());
				resp.setGetFileroSystemInformationResult(info);
				resp.setStatus(ok(0));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	/* ******************** search ******************** */

	@WebMethod(operationName = "GlobalSearch", action = ACTION + "GlobalSearch")
	@WebResult(name = "GlobalSearchResponse", targetNamespace = NS, partName = "parameters")
	public GlobalSearchResponse globalSearch(@WebParam(partName = "parameters", name = "GlobalSearch", targetNamespace = NS) GlobalSearch req) {
		synchronized (store) {
			GlobalSearchResponse resp = new GlobalSearchResponse();
			try {
				auth(req.getTicket());
				GlobalSearchType result = new GlobalSearchType();
				search(result, req.getType(), req.getExpr(), Map.of());
				resp.setGlobalSearchResult(result);
				resp.setStatus(ok(0));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "ExactSearch", action = ACTION + "ExactSearch")
	@WebResult(name = "ExactSearchResponse", targetNamespace = NS, partName = "parameters")
	public ExactSearchResponse exactSearch(@WebParam(partName = "parameters", name = "ExactSearch", targetNamespace = NS) ExactSearch req) {
		synchronized (store) {
			ExactSearchResponse resp = new ExactSearchResponse();
			try {
				auth(req.getTicket());
				Map<String, String> exact = new LinkedHashMap<>();
				if (req.getAttributesToMatch() != null) {
					for (MatchingAttributeType match : req.getAttributesToMatch().getMatchingAttribute()) {
						exact.put(match.getName(), match.getValue());
					}
				}
				ExactSearchType result = new ExactSearchType();
				search(result, req.getType(), req.getExpr(), exact);
				resp.setExactSearchResult(result);
				resp.setStatus(ok(0));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	/** {@code Class(Attr="value", ...)} or {@code Class()}: records of the class with those values; other text: full-text. */
	private static final Pattern CLASS_QUERY = Pattern.compile("\\s*(\\w+)\\s*\\((.*)\\)\\s*");
	private static final Pattern CONDITION = Pattern.compile("\\s*(\\w+)\\s*=\\s*(\"((?:[^\"]|\"\")*)\"|[^,\\s]+)\\s*(,|$)");

	private void search(SearchType result, String type, String expr, Map<String, String> exact) {
		long start = System.nanoTime();
		boolean allVersions = "AllVersions".equals(type);
		if (!allVersions && !"CurrentVersion".equals(type)) {
			throw new Fail(3802, null, "Unknown search type " + type + ".");
		}
		String className = null;
		Map<String, String> conditions = new LinkedHashMap<>();
		List<String> words = new ArrayList<>();
		Matcher m = CLASS_QUERY.matcher(expr != null ? expr : "");
		if (m.matches()) {
			className = m.group(1);
			if (!store.classes.containsKey(className)) {
				throw new Fail(3606, "NOT_FOUND", "Unknown class " + className + " in search expression.");
			}
			String rest = m.group(2);
			Matcher c = CONDITION.matcher(rest);
			int pos = 0;
			while (pos < rest.length() && c.find(pos) && c.start() == pos) {
				conditions.put(c.group(1), c.group(3) != null ? c.group(3).replace("\"\"", "\"") : c.group(2));
				pos = c.end();
			}
			if (!rest.substring(pos).trim().isEmpty()) {
				throw new Fail(3802, null, "Cannot parse the search expression " + expr + ".");
			}
		} else if (expr != null && !expr.trim().isEmpty() && !expr.trim().equals("*")) {
			for (String word : expr.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
				words.add(word);
			}
		}
		for (Rec rec : store.records.values()) {
			if (rec.deleted || (className != null && !rec.className.equals(className))) {
				continue;
			}
			List<Map<String, String>> versions = new ArrayList<>();
			versions.add(rec.values);
			if (allVersions) {
				versions.addAll(rec.history);
			}
			for (Map<String, String> values : versions) {
				if (matches(values, conditions) && matches(values, exact) && containsWords(rec, values, words)) {
					result.getResult().add(rec.id + "||" + rec.className);
					break;
				}
			}
		}
		double seconds = (System.nanoTime() - start) / 1e9;
		result.setSearchExpression(expr);
		result.setSearchTime(String.format(Locale.ROOT, "%.4f", seconds));
		result.setAdminTime("0");
		result.setFindDeleted(false);
		result.setHits((long) result.getResult().size());
	}

	private static boolean matches(Map<String, String> values, Map<String, String> conditions) {
		for (Map.Entry<String, String> condition : conditions.entrySet()) {
			String value = values.get(condition.getKey());
			if (condition.getValue() == null || condition.getValue().isEmpty()) {
				if (value != null && !value.isEmpty()) {
					return false;
				}
			} else if (value == null || !List.of(value.split(Pattern.quote(FileroStandInStore.MULTIVALUE_SEPARATOR))).contains(condition.getValue())) {
				return false;
			}
		}
		return true;
	}

	private boolean containsWords(Rec rec, Map<String, String> values, List<String> words) {
		StringBuilder text = new StringBuilder(identifier(rec)).append(' ');
		for (String value : values.values()) {
			if (value != null) {
				text.append(value).append(' ');
			}
		}
		for (Stream stream : rec.streams.values()) {
			if (stream.text != null) {
				text.append(stream.text).append(' ');
			}
		}
		String all = text.toString().toLowerCase(Locale.ROOT);
		return words.stream().allMatch(all::contains);
	}

	/* ******************** records ******************** */

	@WebMethod(operationName = "NewRecordApi", action = ACTION + "NewRecordApi")
	@WebResult(name = "NewRecordApiResponse", targetNamespace = NS, partName = "parameters")
	public NewRecordApiResponse newRecordApi(@WebParam(partName = "parameters", name = "NewRecordApi", targetNamespace = NS) NewRecordApi req) {
		synchronized (store) {
			NewRecordApiResponse resp = new NewRecordApiResponse();
			try {
				User user = auth(req.getTicket());
				ClassDefinitionType def = classDef(req.getClassName());
				ArchiveNode node = store.archiveNode(req.getArchiveNode());
				if (node == null) {
					throw new Fail(3606, "NOT_FOUND", "The archive node " + req.getArchiveNode() + " does not exist.");
				}
				Rec rec = new Rec(0, def.getName(), user.name);
				rec.archiveNodeId = node.id;
				rec.parentId = req.getParentId();
				if (req.isSaveToDB()) {
					checkWritable(node);
					rec = store(rec, def, user);
				}
				RecordApiType ws = new RecordApiType();
				fillRecord(ws, rec, null);
				resp.setNewRecordApiResult(ws);
				resp.setStatus(ok(rec.id));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "GetRecordApiMetaInfo", action = ACTION + "GetRecordApiMetaInfo")
	@WebResult(name = "GetRecordApiMetaInfoResponse", targetNamespace = NS, partName = "parameters")
	public GetRecordApiMetaInfoResponse getRecordApiMetaInfo(
			@WebParam(partName = "parameters", name = "GetRecordApiMetaInfo", targetNamespace = NS) GetRecordApiMetaInfo req) {
		synchronized (store) {
			GetRecordApiMetaInfoResponse resp = new GetRecordApiMetaInfoResponse();
			try {
				auth(req.getTicket());
				resp.setGetRecordApiMetaInfoResult(metaInfo(record(req.getId()), req.getRuleSet()));
				resp.setStatus(ok(req.getId()));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "GetRecordApiMetaInfos", action = ACTION + "GetRecordApiMetaInfos")
	@WebResult(name = "GetRecordApiMetaInfosResponse", targetNamespace = NS, partName = "parameters")
	public GetRecordApiMetaInfosResponse getRecordApiMetaInfos(
			@WebParam(partName = "parameters", name = "GetRecordApiMetaInfos", targetNamespace = NS) GetRecordApiMetaInfos req) {
		synchronized (store) {
			GetRecordApiMetaInfosResponse resp = new GetRecordApiMetaInfosResponse();
			try {
				auth(req.getTicket());
				for (long id : req.getIds().getInteger()) {
					Rec rec = store.liveRecord(id);
					if (rec != null) {
						resp.getGetRecordApiMetaInfosResult().add(metaInfo(rec, req.getRuleSet()));
					}
				}
				resp.setStatus(ok(0));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "GetUserObjectDesc", action = ACTION + "GetUserObjectDesc")
	@WebResult(name = "GetUserObjectDescResponse", targetNamespace = NS, partName = "parameters")
	public GetUserObjectDescResponse getUserObjectDesc(
			@WebParam(partName = "parameters", name = "GetUserObjectDesc", targetNamespace = NS) GetUserObjectDesc req) {
		synchronized (store) {
			GetUserObjectDescResponse resp = new GetUserObjectDescResponse();
			try {
				auth(req.getTicket());
				resp.setGetUserObjectDescResult(desc(record(req.getId())));
				resp.setStatus(ok(req.getId()));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "GetUserObjectDescs", action = ACTION + "GetUserObjectDescs")
	@WebResult(name = "GetUserObjectDescsResponse", targetNamespace = NS, partName = "parameters")
	public GetUserObjectDescsResponse getUserObjectDescs(
			@WebParam(partName = "parameters", name = "GetUserObjectDescs", targetNamespace = NS) GetUserObjectDescs req) {
		synchronized (store) {
			GetUserObjectDescsResponse resp = new GetUserObjectDescsResponse();
			try {
				auth(req.getTicket());
				for (long id : req.getIds().getInteger()) {
					Rec rec = store.liveRecord(id);
					if (rec != null) {
						resp.getGetUserObjectDescsResult().add(desc(rec));
					}
				}
				resp.setStatus(ok(0));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "GetChildrenAsIdClassNamePair", action = ACTION + "GetChildrenAsIdClassNamePair")
	@WebResult(name = "GetChildrenAsIdClassNamePairResponse", targetNamespace = NS, partName = "parameters")
	public GetChildrenAsIdClassNamePairResponse getChildrenAsIdClassNamePair(
			@WebParam(partName = "parameters", name = "GetChildrenAsIdClassNamePair", targetNamespace = NS) GetChildrenAsIdClassNamePair req) {
		synchronized (store) {
			GetChildrenAsIdClassNamePairResponse resp = new GetChildrenAsIdClassNamePairResponse();
			try {
				auth(req.getTicket());
				record(req.getId());
				List<String> classes = req.getIncludeClasses() != null ? req.getIncludeClasses().getIncludeClassesItem() : List.of();
				for (Rec rec : store.records.values()) {
					if (!rec.deleted && rec.parentId == req.getId() && (classes.isEmpty() || classes.contains(rec.className))) {
						IdClassNamePairType pair = new IdClassNamePairType();
						pair.setId(rec.id);
						pair.setClassName(rec.className);
						resp.getGetChildrenAsIdClassNamePairResult().add(pair);
					}
				}
				resp.setStatus(ok(req.getId()));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "SetRecordApi", action = ACTION + "SetRecordApi")
	@WebResult(name = "SetRecordApiResponse", targetNamespace = NS, partName = "parameters")
	public SetRecordApiResponse setRecordApi(@WebParam(partName = "parameters", name = "SetRecordApi", targetNamespace = NS) SetRecordApi req) {
		synchronized (store) {
			SetRecordApiResponse resp = new SetRecordApiResponse();
			try {
				User user = auth(req.getTicket());
				Rec rec = save(req.getRec(), user, Map.of());
				resp.setSetRecordApiResult(ok(rec.id));
			} catch (Fail f) {
				resp.setSetRecordApiResult(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "SetRecordApiStructure", action = ACTION + "SetRecordApiStructure")
	@WebResult(name = "SetRecordApiStructureResponse", targetNamespace = NS, partName = "parameters")
	public SetRecordApiStructureResponse setRecordApiStructure(
			@WebParam(partName = "parameters", name = "SetRecordApiStructure", targetNamespace = NS) SetRecordApiStructure req) {
		synchronized (store) {
			SetRecordApiStructureResponse resp = new SetRecordApiStructureResponse();
			try {
				User user = auth(req.getTicket());
				// new records come with temporary (negative) IDs that others of the structure may name as parent;
				// the answer maps every sent ID to the stored one: "old->new;old->new"
				Map<Long, Long> ids = new LinkedHashMap<>();
				for (RecordApiType ws : req.getStructure().getRecordApi()) {
					Rec rec = save(ws, user, ids);
					ids.put(ws.getId(), rec.id);
				}
				StringBuilder mapping = new StringBuilder();
				for (Map.Entry<Long, Long> entry : ids.entrySet()) {
					mapping.append(mapping.length() > 0 ? ";" : "").append(entry.getKey()).append("->").append(entry.getValue());
				}
				StatusType status = ok(ids.isEmpty() ? 0 : ids.values().iterator().next());
				status.setMsg(mapping.toString());
				resp.setSetRecordApiStructureResult(status);
			} catch (Fail f) {
				resp.setSetRecordApiStructureResult(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "MoveRecord", action = ACTION + "MoveRecord")
	@WebResult(name = "MoveRecordResponse", targetNamespace = NS, partName = "parameters")
	public MoveRecordResponse moveRecord(@WebParam(partName = "parameters", name = "MoveRecord", targetNamespace = NS) MoveRecord req) {
		synchronized (store) {
			MoveRecordResponse resp = new MoveRecordResponse();
			try {
				User user = auth(req.getTicket());
				Rec rec = writableRecord(req.getRecordId());
				Rec parent = req.getNewParentId() > 0 ? record(req.getNewParentId()) : null;
				for (Rec p = parent; p != null; p = p.parentId > 0 ? store.records.get(p.parentId) : null) {
					if (p.id == rec.id) {
						throw new Fail(3802, null, "A record cannot be moved below itself.");
					}
				}
				ArchiveNode node;
				if ("0".equals(req.getNewArchiveNode())) {
					// 0: the node of the new parent, or the current one
					node = store.archiveNodes.get(parent != null ? parent.archiveNodeId : rec.archiveNodeId);
				} else {
					node = store.archiveNode(req.getNewArchiveNode());
					if (node == null) {
						throw new Fail(3606, "NOT_FOUND", "The archive node " + req.getNewArchiveNode() + " does not exist.");
					}
				}
				checkWritable(node);
				rec.parentId = parent != null ? parent.id : 0;
				rec.archiveNodeId = node.id;
				touch(rec, user);
				resp.setMoveRecordResult(ok(rec.id));
			} catch (Fail f) {
				resp.setMoveRecordResult(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "DeleteRecord", action = ACTION + "DeleteRecord")
	@WebResult(name = "DeleteRecordResponse", targetNamespace = NS, partName = "parameters")
	public DeleteRecordResponse deleteRecord(@WebParam(partName = "parameters", name = "DeleteRecord", targetNamespace = NS) DeleteRecord req) {
		synchronized (store) {
			DeleteRecordResponse resp = new DeleteRecordResponse();
			try {
				User user = auth(req.getTicket());
				delete(writableRecord(req.getId()), user);
				resp.setDeleteRecordResult(ok(req.getId()));
			} catch (Fail f) {
				resp.setDeleteRecordResult(f.into(new StatusType()));
			}
			return resp;
		}
	}

	private void delete(Rec rec, User user) {
		rec.deleted = true;
		touch(rec, user);
		for (Rec child : new ArrayList<>(store.records.values())) {
			if (!child.deleted && child.parentId == rec.id) {
				delete(child, user);
			}
		}
	}

	@WebMethod(operationName = "GetArchiveNodeIdPath", action = ACTION + "GetArchiveNodeIdPath")
	@WebResult(name = "GetArchiveNodeIdPathResponse", targetNamespace = NS, partName = "parameters")
	public GetArchiveNodeIdPathResponse getArchiveNodeIdPath(
			@WebParam(partName = "parameters", name = "GetArchiveNodeIdPath", targetNamespace = NS) GetArchiveNodeIdPath req) {
		synchronized (store) {
			GetArchiveNodeIdPathResponse resp = new GetArchiveNodeIdPathResponse();
			try {
				auth(req.getTicket());
				// an ID gives the path, a path gives the ID
				ArchiveNode node = store.archiveNode(req.getArchiveNode());
				if (node == null) {
					throw new Fail(3606, "NOT_FOUND", "The archive node " + req.getArchiveNode() + " does not exist.");
				}
				boolean byId = req.getArchiveNode().matches("\\d+");
				resp.setGetArchiveNodeIdPathResult(byId ? node.path : Long.toString(node.id));
				resp.setStatus(ok(node.id));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	/** Creates (ID 0 or negative) or updates a record from its web service form; nothing changes if a value is refused. */
	private Rec save(RecordApiType ws, User user, Map<Long, Long> newIds) {
		Rec rec;
		ClassDefinitionType def;
		if (ws.getId() > 0) {
			rec = writableRecord(ws.getId());
			def = classDef(rec.className);
		} else {
			def = classDef(ws.getClassname());
			rec = new Rec(0, def.getName(), user.name);
			long parentId = ws.getParentId() < 0 && newIds.containsKey(ws.getParentId()) ? newIds.get(ws.getParentId()) : ws.getParentId();
			Rec parent = parentId > 0 ? record(parentId) : null;
			ArchiveNode node = ws.getArchiveNodeId() > 0 ? store.archiveNodes.get(ws.getArchiveNodeId())
					: ws.getArchiveNodePath() != null ? store.archiveNode(ws.getArchiveNodePath())
					: parent != null ? store.archiveNodes.get(parent.archiveNodeId) : null;
			if (node == null) {
				throw new Fail(3606, "NOT_FOUND", "No archive node for the new record.");
			}
			checkWritable(node);
			rec.parentId = parent != null ? parent.id : 0;
			rec.archiveNodeId = node.id;
		}
		Map<String, String> values = new LinkedHashMap<>(rec.values);
		Rec streams = new Rec(0, rec.className, user.name);
		if (ws.getAttributes() != null) {
			for (AttributeApiType attr : ws.getAttributes().getAttributeApi()) {
				FieldDefinitionType field = FileroStandInStore.fieldOf(def, attr.getName());
				if (field == null) {
					throw invalid("The class " + def.getName() + " has no attribute " + attr.getName() + ".");
				}
				if (field instanceof StreamDefinitionType) {
					// streams are stored through SetStream/SetTextStream unless their content comes along
					if (attr instanceof AttributeBinaryStreamApiType && ((AttributeBinaryStreamApiType) attr).getStreamValue() != null) {
						putStream(streams, attr.getName(), attr.getValue(), ((AttributeBinaryStreamApiType) attr).getStreamValue(), null);
					} else if (attr instanceof AttributeCharacterStreamApiType && ((AttributeCharacterStreamApiType) attr).getStreamValue() != null) {
						putStream(streams, attr.getName(), attr.getValue(), null, ((AttributeCharacterStreamApiType) attr).getStreamValue());
					}
					continue;
				}
				values.put(attr.getName(), checkValue(field, attr.getValue()));
			}
		}
		for (FieldDefinitionType field : def.getFieldDefinitions().getFieldDefinition()) {
			String value = values.get(field.getName());
			if (Boolean.TRUE.equals(field.isRequired()) && !(field instanceof StreamDefinitionType) && (value == null || value.isEmpty())) {
				throw invalid("The attribute " + field.getName() + " of class " + def.getName() + " is required.");
			}
		}
		if (rec.id > 0) {
			rec.history.add(new LinkedHashMap<>(rec.values));
			rec.version++;
			touch(rec, user);
		}
		rec.values.clear();
		rec.values.putAll(values);
		rec.values.putAll(streams.values);
		rec.streams.putAll(streams.streams);
		return rec.id > 0 ? rec : store(rec, def, user);
	}

	private Rec store(Rec draft, ClassDefinitionType def, User user) {
		Rec rec = new Rec(store.nextId.getAndIncrement(), def.getName(), user.name);
		rec.archiveNodeId = draft.archiveNodeId;
		rec.parentId = draft.parentId;
		rec.values.putAll(draft.values);
		rec.streams.putAll(draft.streams);
		store.records.put(rec.id, rec);
		return rec;
	}

	private static void touch(Rec rec, User user) {
		rec.changed = Instant.now();
		rec.changedBy = user.name;
	}

	/** @return the value if it fits the field's type; multiple values are separated as FILERO does */
	private String checkValue(FieldDefinitionType field, String value) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		List<String> parts = Boolean.TRUE.equals(field.isMultiValue()) ? List.of(value.split(Pattern.quote(FileroStandInStore.MULTIVALUE_SEPARATOR)))
				: List.of(value);
		for (String part : parts) {
			try {
				if (field instanceof BooleanDefinitionType) {
					if (!part.equals("0") && !part.equals("1")) {
						throw new IllegalArgumentException();
					}
				} else if (field instanceof IntegerDefinitionType) {
					Long.parseLong(part);
				} else if (field instanceof FloatDefinitionType) {
					Double.parseDouble(part);
				} else if (field instanceof DateDefinitionType) {
					LocalDate.parse(part);
				} else if (field instanceof TimeDefinitionType) {
					LocalTime.parse(part);
				} else if (field instanceof TimeStampDefinitionType) {
					TIMESTAMP.parse(part);
				} else if (field instanceof ReferenceDefinitionType) {
					Rec target = store.liveRecord(Long.parseLong(part));
					String type = ((ReferenceDefinitionType) field).getType();
					if (Long.parseLong(part) != 0 && (target == null || (type != null && !type.equals(target.className)))) {
						throw invalid("The attribute " + field.getName() + " cannot refer to record " + part + ".");
					}
				}
			} catch (RuntimeException ex) {
				if (ex instanceof Fail) {
					throw ex;
				}
				throw invalid("'" + part + "' is not a valid value of attribute " + field.getName() + ".");
			}
		}
		return value;
	}

	private ClassDefinitionType classDef(String name) {
		ClassDefinitionType def = name != null ? store.classes.get(name) : null;
		if (def == null) {
			throw new Fail(3606, "NOT_FOUND", "The class " + name + " does not exist.");
		}
		return def;
	}

	private String identifier(Rec rec) {
		ClassDefinitionType def = store.classes.get(rec.className);
		String value = def != null && def.getIdentifier() != null ? rec.values.get(def.getIdentifier()) : null;
		return value != null && !value.isEmpty() ? value : rec.className + " " + rec.id;
	}

	/** Fills the record fields and those attributes the rule set asks for (all without a rule set). */
	private void fillRecord(RecordApiType ws, Rec rec, RuleSetBaseType ruleSet) {
		ws.setId(rec.id);
		ws.setClassname(rec.className);
		ws.setParentId(rec.parentId);
		ws.setArchiveNodeId(rec.archiveNodeId);
		ws.setArchiveNodePath(store.archiveNodes.get(rec.archiveNodeId).path);
		List<String> typesWanted = ruleSet instanceof TypeRuleType && ((TypeRuleType) ruleSet).getTypesWanted() != null
				? ((TypeRuleType) ruleSet).getTypesWanted().getString() : null;
		ArrayOfAttributeApiType attributes = new ArrayOfAttributeApiType();
		for (FieldDefinitionType field : classDef(rec.className).getFieldDefinitions().getFieldDefinition()) {
			String typeName = field.getClass().getSimpleName().replaceFirst("Type$", "");
			if (typesWanted != null && !typesWanted.contains(typeName)) {
				continue;
			}
			AttributeApiType attr;
			Stream stream = rec.streams.get(field.getName());
			if (field instanceof StreamDefinitionType && Boolean.TRUE.equals(((StreamDefinitionType) field).isIsCharacterStream())) {
				attr = new AttributeCharacterStreamApiType();
				((AttributeCharacterStreamApiType) attr).setStreamValue(stream != null ? stream.text : null);
			} else if (field instanceof StreamDefinitionType) {
				attr = new AttributeBinaryStreamApiType();
				((AttributeBinaryStreamApiType) attr).setStreamValue(stream != null ? stream.bytes : null);
			} else {
				attr = new AttributeApiType();
			}
			attr.setName(field.getName());
			attr.setValue(field instanceof StreamDefinitionType ? (stream != null ? stream.fileName : null) : rec.values.get(field.getName()));
			attributes.getAttributeApi().add(attr);
		}
		ws.setAttributes(attributes);
	}

	private RecordApiMetaInfoType metaInfo(Rec rec, RuleSetBaseType ruleSet) {
		RecordApiMetaInfoType ws = new RecordApiMetaInfoType();
		fillRecord(ws, rec, ruleSet);
		ws.setIdentifier(identifier(rec));
		ws.setVersion(rec.version);
		ws.setDeleted(rec.deleted);
		ws.setCreationTimeStamp(FileroStandInStore.xml(rec.created));
		ws.setCreationUser(rec.createdBy);
		ws.setChangeTimeStamp(FileroStandInStore.xml(rec.changed));
		ws.setChangeUser(rec.changedBy);
		return ws;
	}

	private UserObjectDescType desc(Rec rec) {
		UserObjectDescType desc = new UserObjectDescType();
		desc.setId(rec.id);
		desc.setClassName(rec.className);
		desc.setIdentifier(identifier(rec));
		desc.setParentId(rec.parentId);
		desc.setHasChildren(store.records.values().stream().anyMatch(r -> !r.deleted && r.parentId == rec.id));
		ArchiveNode node = store.archiveNodes.get(rec.archiveNodeId);
		ArchiveDescBaseType nodeWs = new ArchiveDescBaseType();
		nodeWs.setArchiveNodeID(node.id);
		nodeWs.setQualifiedArchiveName(node.path);
		desc.setArchiveNode(nodeWs);
		return desc;
	}

	/* ******************** streams ******************** */

	private StreamDefinitionType streamField(Rec rec, String name, boolean text) {
		FieldDefinitionType field = FileroStandInStore.fieldOf(classDef(rec.className), name);
		if (!(field instanceof StreamDefinitionType) || Boolean.TRUE.equals(((StreamDefinitionType) field).isIsCharacterStream()) != text) {
			throw invalid("The class " + rec.className + " has no " + (text ? "text" : "binary") + " stream attribute " + name + ".");
		}
		return (StreamDefinitionType) field;
	}

	private static void putStream(Rec rec, String name, String fileName, byte[] bytes, String text) {
		if ((fileName == null || fileName.isEmpty()) && (bytes == null || bytes.length == 0) && (text == null || text.isEmpty())) {
			rec.streams.remove(name);
			rec.values.remove(name);
			return;
		}
		Stream stream = new Stream();
		stream.fileName = fileName;
		stream.bytes = bytes;
		stream.text = text;
		String mime = fileName != null ? URLConnection.guessContentTypeFromName(fileName) : null;
		stream.mimeType = mime != null ? mime : text != null ? "text/plain" : "application/octet-stream";
		rec.streams.put(name, stream);
		rec.values.put(name, fileName);
	}

	private static Fail noStream(long id, String name) {
		return new Fail(3001, null, "The record " + id + " has no stream in " + name + ".");
	}

	@WebMethod(operationName = "OpenStream", action = ACTION + "OpenStream")
	@WebResult(name = "OpenStreamResponse", targetNamespace = NS, partName = "parameters")
	public OpenStreamResponse openStream(@WebParam(partName = "parameters", name = "OpenStream", targetNamespace = NS) OpenStream req) {
		synchronized (store) {
			OpenStreamResponse resp = new OpenStreamResponse();
			try {
				auth(req.getTicket());
				Rec rec = record(req.getId());
				streamField(rec, req.getAttributeName(), false);
				Stream stream = rec.streams.get(req.getAttributeName());
				if (stream == null) {
					throw noStream(rec.id, req.getAttributeName());
				}
				StreamType ws = new StreamType();
				ws.setFileName(stream.fileName);
				ws.setMimeType(stream.mimeType);
				ws.setValue(attachment(stream.bytes != null ? stream.bytes : new byte[0], stream.mimeType));
				resp.setOpenStreamResult(ws);
				resp.setStatus(okString());
			} catch (Fail f) {
				resp.setStatus(f.into(new StringStatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "SetStream", action = ACTION + "SetStream")
	@WebResult(name = "SetStreamResponse", targetNamespace = NS, partName = "parameters")
	public SetStreamResponse setStream(@WebParam(partName = "parameters", name = "SetStream", targetNamespace = NS) SetStream req) {
		byte[] bytes = read(req.getStream());
		synchronized (store) {
			SetStreamResponse resp = new SetStreamResponse();
			try {
				User user = auth(req.getTicket());
				Rec rec = writableRecord(req.getId());
				streamField(rec, req.getAttributeName(), false);
				putStream(rec, req.getAttributeName(), req.getFileName(), bytes, null);
				touch(rec, user);
				resp.setSetStreamResult(ok(rec.id));
			} catch (Fail f) {
				resp.setSetStreamResult(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "OpenTextStream", action = ACTION + "OpenTextStream")
	@WebResult(name = "OpenTextStreamResponse", targetNamespace = NS, partName = "parameters")
	public OpenTextStreamResponse openTextStream(@WebParam(partName = "parameters", name = "OpenTextStream", targetNamespace = NS) OpenTextStream req) {
		synchronized (store) {
			OpenTextStreamResponse resp = new OpenTextStreamResponse();
			TextStreamType ws = new TextStreamType();
			resp.setOpenTextStreamResult(ws);
			try {
				auth(req.getTicket());
				Rec rec = record(req.getId());
				streamField(rec, req.getAttributeName(), true);
				Stream stream = rec.streams.get(req.getAttributeName());
				if (stream != null) {
					ws.setFileName(stream.fileName);
					ws.setValue(stream.text);
				}
				resp.setStatus(okString());
			} catch (Fail f) {
				resp.setStatus(f.into(new StringStatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "SetTextStream", action = ACTION + "SetTextStream")
	@WebResult(name = "SetTextStreamResponse", targetNamespace = NS, partName = "parameters")
	public SetTextStreamResponse setTextStream(@WebParam(partName = "parameters", name = "SetTextStream", targetNamespace = NS) SetTextStream req) {
		synchronized (store) {
			SetTextStreamResponse resp = new SetTextStreamResponse();
			try {
				User user = auth(req.getTicket());
				Rec rec = writableRecord(req.getId());
				streamField(rec, req.getAttributeName(), true);
				putStream(rec, req.getAttributeName(), req.getFileName(), null, req.getStream());
				touch(rec, user);
				resp.setSetTextStreamResult(ok(rec.id));
			} catch (Fail f) {
				resp.setSetTextStreamResult(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "GetStreamMetaData", action = ACTION + "GetStreamMetaData")
	@WebResult(name = "GetStreamMetaDataResponse", targetNamespace = NS, partName = "parameters")
	public GetStreamMetaDataResponse getStreamMetaData(
			@WebParam(partName = "parameters", name = "GetStreamMetaData", targetNamespace = NS) GetStreamMetaData req) {
		synchronized (store) {
			GetStreamMetaDataResponse resp = new GetStreamMetaDataResponse();
			StreamMetaDataType meta = new StreamMetaDataType();
			resp.setGetStreamMetaDataResult(meta);
			try {
				auth(req.getTicket());
				Rec rec = record(req.getId());
				Stream stream = rec.streams.get(req.getAttributeName());
				if (stream != null) {
					byte[] content = stream.bytes != null ? stream.bytes : stream.text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
					meta.setFileName(stream.fileName);
					meta.setFileSize((long) content.length);
					meta.setMimeType(stream.mimeType);
					meta.setMd5Hash(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content)));
				} else {
					meta.setFileSize(0L);
				}
				resp.setStatus(ok(rec.id));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			} catch (NoSuchAlgorithmException ex) {
				throw new IllegalStateException(ex);
			}
			return resp;
		}
	}

	@WebMethod(operationName = "GetThumbnail", action = ACTION + "GetThumbnail")
	@WebResult(name = "GetThumbnailResponse", targetNamespace = NS, partName = "parameters")
	public GetThumbnailResponse getThumbnail(@WebParam(partName = "parameters", name = "GetThumbnail", targetNamespace = NS) GetThumbnail req) {
		byte[] image;
		GetThumbnailResponse resp = new GetThumbnailResponse();
		synchronized (store) {
			try {
				auth(req.getTicket());
				Rec rec = record(req.getId());
				streamField(rec, req.getAttributeName(), false);
				Stream stream = rec.streams.get(req.getAttributeName());
				if (stream == null || stream.bytes == null) {
					throw noStream(rec.id, req.getAttributeName());
				}
				image = stream.bytes;
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
				return resp;
			}
		}
		// only images have a preview: scaled to fit the requested size (default 128 x 128), as PNG
		try {
			BufferedImage source = ImageIO.read(new ByteArrayInputStream(image));
			if (source == null) {
				resp.setStatus(new Fail(3001, null, "No preview available for this content.").into(new StatusType()));
				return resp;
			}
			long maxWidth = req.getMaxWidth() > 0 ? req.getMaxWidth() : 128;
			long maxHeight = req.getMaxHeigth() > 0 ? req.getMaxHeigth() : 128;
			double scale = Math.min(1.0, Math.min((double) maxWidth / source.getWidth(), (double) maxHeight / source.getHeight()));
			int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
			int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
			BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			thumb.getGraphics().drawImage(source.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(thumb, "png", png);
			StreamType ws = new StreamType();
			ws.setFileName("thumbnail.png");
			ws.setMimeType("image/png");
			ws.setValue(attachment(png.toByteArray(), "image/png"));
			resp.setGetThumbnailResult(ws);
			resp.setStatus(ok(req.getId()));
		} catch (IOException ex) {
			resp.setStatus(new Fail(3001, null, "No preview available: " + ex.getMessage()).into(new StatusType()));
		}
		return resp;
	}

	@WebMethod(operationName = "AddDocument", action = ACTION + "AddDocument")
	@WebResult(name = "AddDocumentResponse", targetNamespace = NS, partName = "parameters")
	public AddDocumentResponse addDocument(@WebParam(partName = "parameters", name = "AddDocument", targetNamespace = NS) AddDocument req) {
		byte[] bytes = read(req.getDoc());
		synchronized (store) {
			AddDocumentResponse resp = new AddDocumentResponse();
			try {
				User user = auth(req.getTicket());
				Rec parent = record(req.getParentId());
				ClassDefinitionType def = classDef(store.documentClassName);
				ArchiveNode node = req.getTargetArchiveNodeOrUsername() != null ? store.archiveNode(req.getTargetArchiveNodeOrUsername())
						: store.archiveNodes.get(parent.archiveNodeId);
				if (node == null) {
					throw new Fail(3606, "NOT_FOUND", "The archive node " + req.getTargetArchiveNodeOrUsername() + " does not exist.");
				}
				checkWritable(node);
				DocumentPropertiesType props = req.getDocumentProperties();
				Rec draft = new Rec(0, def.getName(), user.name);
				draft.archiveNodeId = node.id;
				draft.parentId = parent.id;
				String streamField = null;
				for (FieldDefinitionType field : def.getFieldDefinitions().getFieldDefinition()) {
					String name = field.getName();
					if (name.equals("Name") && props != null) {
						draft.values.put(name, props.getName());
					} else if (name.equals("Creator") && props != null) {
						draft.values.put(name, props.getCreator());
					} else if (name.equals("Owner") && props != null) {
						draft.values.put(name, props.getOwner());
					} else if (streamField == null && field instanceof StreamDefinitionType
							&& !Boolean.TRUE.equals(((StreamDefinitionType) field).isIsCharacterStream())) {
						streamField = name;
					}
				}
				if (streamField == null) {
					throw invalid("The class " + def.getName() + " has no binary stream attribute for the document.");
				}
				putStream(draft, streamField, props != null ? props.getName() : null, bytes, null);
				Rec rec = store(draft, def, user);
				resp.setAddDocumentResult(ok(rec.id));
			} catch (Fail f) {
				resp.setAddDocumentResult(f.into(new StatusType()));
			}
			return resp;
		}
	}

	private static DataHandler attachment(byte[] bytes, String mimeType) {
		return new DataHandler(new javax.activation.DataSource() {
			@Override
			public InputStream getInputStream() {
				return new ByteArrayInputStream(bytes);
			}

			@Override
			public java.io.OutputStream getOutputStream() throws IOException {
				throw new IOException("read-only");
			}

			@Override
			public String getContentType() {
				return mimeType;
			}

			@Override
			public String getName() {
				return "attachment";
			}
		});
	}

	private static byte[] read(DataHandler handler) {
		if (handler == null) {
			return new byte[0];
		}
		try (InputStream in = handler.getInputStream()) {
			return in.readAllBytes();
		} catch (IOException ex) {
			throw new IllegalStateException("Failed to read the attachment.", ex);
		}
	}

	/* ******************** catalog ******************** */

	@WebMethod(operationName = "GetClassDefinition", action = ACTION + "GetClassDefinition")
	@WebResult(name = "GetClassDefinitionResponse", targetNamespace = NS, partName = "parameters")
	public GetClassDefinitionResponse getClassDefinition(
			@WebParam(partName = "parameters", name = "GetClassDefinition", targetNamespace = NS) GetClassDefinition req) {
		synchronized (store) {
			GetClassDefinitionResponse resp = new GetClassDefinitionResponse();
			try {
				auth(req.getTicket());
				resp.setGetClassDefinitionResult(classDef(req.getClassName()));
				resp.setStatus(okString());
			} catch (Fail f) {
				resp.setStatus(f.into(new StringStatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "GetCatalogPart", action = ACTION + "GetCatalogPart")
	@WebResult(name = "GetCatalogPartResponse", targetNamespace = NS, partName = "parameters")
	public GetCatalogPartResponse getCatalogPart(@WebParam(partName = "parameters", name = "GetCatalogPart", targetNamespace = NS) GetCatalogPart req) {
		synchronized (store) {
			GetCatalogPartResponse resp = new GetCatalogPartResponse();
			try {
				auth(req.getTicket());
				// parts are numbered from 1; part 0 is the first part
				int size = store.catalogPartSize;
				List<ClassDefinitionType> classes = new ArrayList<>(store.classes.values());
				List<ArchiveNode> nodes = new ArrayList<>(store.archiveNodes.values());
				int partCount = Math.max(1, Math.max((classes.size() + size - 1) / size, (nodes.size() + size - 1) / size));
				int part = req.getPartNo() == 0 ? 1 : (int) req.getPartNo();
				if (part < 1 || part > partCount) {
					throw new Fail(3606, "NOT_FOUND", "There is no catalog part " + req.getPartNo() + ".");
				}
				CatalogPartType result = new CatalogPartType();
				result.setPartNo(part);
				result.setPartCount(partCount);
				ArrayOfClassDefinitionType classList = new ArrayOfClassDefinitionType();
				if (req.isIncludeClasses()) {
					classList.getClassDefinition().addAll(classes.subList(Math.min(classes.size(), (part - 1) * size), Math.min(classes.size(), part * size)));
				}
				result.setClasses(classList);
				ArrayOfArchiveDescType nodeList = new ArrayOfArchiveDescType();
				if (req.isIncludeArchives()) {
					for (ArchiveNode node : nodes.subList(Math.min(nodes.size(), (part - 1) * size), Math.min(nodes.size(), part * size))) {
						nodeList.getArchiveDesc().add(node.toWs());
					}
				}
				result.setArchives(nodeList);
				resp.setGetCatalogPartResult(result);
				resp.setStatus(ok(0));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "GetFileroTranslation", action = ACTION + "GetFileroTranslation")
	@WebResult(name = "GetFileroTranslationResponse", targetNamespace = NS, partName = "parameters")
	public GetFileroTranslationResponse getFileroTranslation(
			@WebParam(partName = "parameters", name = "GetFileroTranslation", targetNamespace = NS) GetFileroTranslation req) {
		synchronized (store) {
			// translations are public: no ticket is needed
			GetFileroTranslationResponse resp = new GetFileroTranslationResponse();
			ArrayOfStringPairOfGetFileroTranslationResultKeyStringType result = new ArrayOfStringPairOfGetFileroTranslationResultKeyStringType();
			resp.setGetFileroTranslationResult(result);
			Map<String, Map<String, String>> domain = store.messages.get(req.getMessageDomain());
			if (domain == null) {
				resp.setStatus(new Fail(3606, null, "Unknown message domain " + req.getMessageDomain() + ".").into(new StatusType()));
				return resp;
			}
			for (Map.Entry<String, String> entry : domain.getOrDefault(req.getMessageId(), Map.of()).entrySet()) {
				if (req.getLangCode() == null || req.getLangCode().isEmpty() || req.getLangCode().equalsIgnoreCase(entry.getKey())) {
					PairOfGetFileroTranslationResultKeyStringType pair = new PairOfGetFileroTranslationResultKeyStringType();
					pair.setGetFileroTranslationResultKey(entry.getKey());
					pair.setValue(entry.getValue());
					result.getString().add(pair);
				}
			}
			resp.setStatus(ok(0));
			return resp;
		}
	}

	/* ******************** users ******************** */

	private static UserDefType toWs(User user) {
		UserDefType ws = new UserDefType();
		ws.setId(user.id);
		ws.setLoginname(user.name);
		ws.setDisabled(user.disabled);
		ws.setDeleted(user.deleted);
		ws.setImpersonateAllowed(user.impersonateAllowed);
		ws.setActAsImpersonate(user.admin);
		ws.setFieldSearchDisabled(user.fieldSearchDisabled);
		ws.setFirstName(user.firstName);
		ws.setLastName(user.lastName);
		ws.setEmail(user.email);
		ws.setBusinessPhone(user.businessPhone);
		ws.setMobilePhone(user.mobilePhone);
		ws.setOffice(user.office);
		ws.setCountry(user.country);
		ws.setFloor(user.floor);
		ws.setRoomNumber(user.room);
		return ws;
	}

	private static void fromWs(User user, UserDefType ws) {
		user.name = ws.getLoginname();
		if (ws.getPassword() != null) {
			user.password = ws.getPassword();
		}
		user.disabled = Boolean.TRUE.equals(ws.isDisabled());
		user.deleted = Boolean.TRUE.equals(ws.isDeleted());
		user.impersonateAllowed = !Boolean.FALSE.equals(ws.isImpersonateAllowed());
		user.fieldSearchDisabled = Boolean.TRUE.equals(ws.isFieldSearchDisabled());
		user.firstName = ws.getFirstName();
		user.lastName = ws.getLastName();
		user.email = ws.getEmail();
		user.businessPhone = ws.getBusinessPhone();
		user.mobilePhone = ws.getMobilePhone();
		user.office = ws.getOffice();
		user.country = ws.getCountry();
		user.floor = ws.getFloor();
		user.room = ws.getRoomNumber();
	}

	private List<User> liveUsers() {
		List<User> users = new ArrayList<>();
		for (User user : store.users.values()) {
			if (!user.deleted) {
				users.add(user);
			}
		}
		return users;
	}

	@WebMethod(operationName = "GetUserNames", action = ACTION + "GetUserNames")
	@WebResult(name = "GetUserNamesResponse", targetNamespace = NS, partName = "parameters")
	public GetUserNamesResponse getUserNames(@WebParam(partName = "parameters", name = "GetUserNames", targetNamespace = NS) GetUserNames req) {
		synchronized (store) {
			GetUserNamesResponse resp = new GetUserNamesResponse();
			try {
				auth(req.getTicket());
				for (User user : liveUsers()) {
					resp.getGetUserNamesResult().add(user.name + "::" + user.id);
				}
				resp.setStatus(ok(0));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "GetUsers", action = ACTION + "GetUsers")
	@WebResult(name = "GetUsersResponse", targetNamespace = NS, partName = "parameters")
	public GetUsersResponse getUsers(@WebParam(partName = "parameters", name = "GetUsers", targetNamespace = NS) GetUsers req) {
		synchronized (store) {
			GetUsersResponse resp = new GetUsersResponse();
			try {
				auth(req.getTicket());
				ArrayOfUserDefType result = new ArrayOfUserDefType();
				for (User user : liveUsers()) {
					result.getUserDef().add(toWs(user));
				}
				resp.setGetUsersResult(result);
				resp.setStatus(ok(0));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "GetUser", action = ACTION + "GetUser")
	@WebResult(name = "GetUserResponse", targetNamespace = NS, partName = "parameters")
	public GetUserResponse getUser(@WebParam(partName = "parameters", name = "GetUser", targetNamespace = NS) GetUser req) {
		synchronized (store) {
			GetUserResponse resp = new GetUserResponse();
			try {
				auth(req.getTicket());
				User user = req.getUsername() != null && !req.getUsername().isEmpty()
						? store.users.get(req.getUsername().toLowerCase(Locale.ENGLISH)) : store.userById(req.getUserId());
				if (user == null || user.deleted) {
					throw new Fail(1013, "NOT_FOUND", "No user " + (req.getUsername() != null ? req.getUsername() : req.getUserId()) + ".");
				}
				resp.setGetUserResult(toWs(user));
				resp.setStatus(ok(user.id));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "NewUser", action = ACTION + "NewUser")
	@WebResult(name = "NewUserResponse", targetNamespace = NS, partName = "parameters")
	public NewUserResponse newUser(@WebParam(partName = "parameters", name = "NewUser", targetNamespace = NS) NewUser req) {
		synchronized (store) {
			NewUserResponse resp = new NewUserResponse();
			try {
				admin(req.getTicket());
				checkUserName(req.getUsername(), 0);
				User user = new User(0, req.getUsername());
				user.impersonateAllowed = true;
				if (req.isSaveToDB()) {
					user = new User(store.nextId.getAndIncrement(), req.getUsername());
					user.password = req.getPassword();
					user.impersonateAllowed = true;
					store.users.put(user.name.toLowerCase(Locale.ENGLISH), user);
				}
				resp.setNewUserResult(toWs(user));
				resp.setStatus(ok(user.id));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "SetUser", action = ACTION + "SetUser")
	@WebResult(name = "SetUserResponse", targetNamespace = NS, partName = "parameters")
	public SetUserResponse setUser(@WebParam(partName = "parameters", name = "SetUser", targetNamespace = NS) SetUser req) {
		synchronized (store) {
			SetUserResponse resp = new SetUserResponse();
			try {
				admin(req.getTicket());
				UserDefType ws = req.getUserDef();
				checkUserName(ws.getLoginname(), ws.getId());
				User user;
				if (ws.getId() <= 0) {
					if (ws.getPassword() == null || ws.getPassword().isEmpty()) {
						throw invalid("A new user needs a password.");
					}
					user = new User(store.nextId.getAndIncrement(), ws.getLoginname());
				} else {
					user = store.userById(ws.getId());
					if (user == null) {
						throw new Fail(1013, "NOT_FOUND", "No user " + ws.getId() + ".");
					}
					store.users.values().remove(user);
				}
				fromWs(user, ws);
				store.users.put(user.name.toLowerCase(Locale.ENGLISH), user);
				resp.setSetUserResult(ok(user.id));
			} catch (Fail f) {
				resp.setSetUserResult(f.into(new StatusType()));
			}
			return resp;
		}
	}

	private void checkUserName(String name, long ownId) {
		if (name == null || name.trim().isEmpty()) {
			throw invalid("A user needs a name.");
		}
		User other = store.users.get(name.toLowerCase(Locale.ENGLISH));
		if (other != null && other.id != ownId) {
			throw new Fail(3421, "NAME_EXISTS", "A user named " + name + " already exists.");
		}
	}

	/* ******************** groups ******************** */

	private GroupType toWs(Group group) {
		GroupType ws = new GroupType();
		ws.setId(group.id);
		ws.setName(group.name);
		ws.setDescription(group.description);
		for (long memberId : group.memberIds) {
			User user = store.userById(memberId);
			if (user != null && !user.deleted) {
				KeyValuePairType member = new KeyValuePairType();
				member.setName(Long.toString(user.id));
				member.setValue(user.name);
				ws.getMembers().add(member);
			}
		}
		return ws;
	}

	@WebMethod(operationName = "GetGroupNames", action = ACTION + "GetGroupNames")
	@WebResult(name = "GetGroupNamesResponse", targetNamespace = NS, partName = "parameters")
	public GetGroupNamesResponse getGroupNames(@WebParam(partName = "parameters", name = "GetGroupNames", targetNamespace = NS) GetGroupNames req) {
		synchronized (store) {
			GetGroupNamesResponse resp = new GetGroupNamesResponse();
			try {
				auth(req.getTicket());
				for (Group group : store.groups.values()) {
					resp.getGetGroupNamesResult().add(group.name);
				}
				resp.setStatus(ok(0));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "GetGroups", action = ACTION + "GetGroups")
	@WebResult(name = "GetGroupsResponse", targetNamespace = NS, partName = "parameters")
	public GetGroupsResponse getGroups(@WebParam(partName = "parameters", name = "GetGroups", targetNamespace = NS) GetGroups req) {
		synchronized (store) {
			GetGroupsResponse resp = new GetGroupsResponse();
			try {
				auth(req.getTicket());
				ArrayOfGroupType result = new ArrayOfGroupType();
				for (Group group : store.groups.values()) {
					result.getGroup().add(toWs(group));
				}
				resp.setGetGroupsResult(result);
				resp.setStatus(ok(0));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "GetGroup", action = ACTION + "GetGroup")
	@WebResult(name = "GetGroupResponse", targetNamespace = NS, partName = "parameters")
	public GetGroupResponse getGroup(@WebParam(partName = "parameters", name = "GetGroup", targetNamespace = NS) GetGroup req) {
		synchronized (store) {
			GetGroupResponse resp = new GetGroupResponse();
			try {
				auth(req.getTicket());
				Group group = req.getGroupName() != null && !req.getGroupName().isEmpty()
						? store.groups.get(req.getGroupName().toLowerCase(Locale.ENGLISH)) : store.groupById(req.getGroupId());
				if (group == null) {
					throw new Fail(3422, "NOT_FOUND", "No group " + (req.getGroupName() != null ? req.getGroupName() : req.getGroupId()) + ".");
				}
				resp.setGetGroupResult(toWs(group));
				resp.setStatus(ok(group.id));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "NewGroup", action = ACTION + "NewGroup")
	@WebResult(name = "NewGroupResponse", targetNamespace = NS, partName = "parameters")
	public NewGroupResponse newGroup(@WebParam(partName = "parameters", name = "NewGroup", targetNamespace = NS) NewGroup req) {
		synchronized (store) {
			NewGroupResponse resp = new NewGroupResponse();
			try {
				admin(req.getTicket());
				checkGroupName(req.getGroupName(), 0);
				Group group = new Group(req.isSaveToDB() ? store.nextId.getAndIncrement() : 0, req.getGroupName(), req.getDescription());
				if (req.isSaveToDB()) {
					store.groups.put(group.name.toLowerCase(Locale.ENGLISH), group);
				}
				resp.setNewGroupResult(toWs(group));
				resp.setStatus(ok(group.id));
			} catch (Fail f) {
				resp.setStatus(f.into(new StatusType()));
			}
			return resp;
		}
	}

	@WebMethod(operationName = "SetGroup", action = ACTION + "SetGroup")
	@WebResult(name = "SetGroupResponse", targetNamespace = NS, partName = "parameters")
	public SetGroupResponse setGroup(@WebParam(partName = "parameters", name = "SetGroup", targetNamespace = NS) SetGroup req) {
		synchronized (store) {
			SetGroupResponse resp = new SetGroupResponse();
			try {
				admin(req.getTicket());
				GroupType ws = req.getGroup();
				checkGroupName(ws.getName(), ws.getId());
				List<Long> memberIds = new ArrayList<>();
				for (KeyValuePairType member : ws.getMembers()) {
					User user = member.getName() != null && member.getName().matches("\\d+") ? store.userById(Long.parseLong(member.getName()))
							: member.getValue() != null ? store.users.get(member.getValue().toLowerCase(Locale.ENGLISH)) : null;
					if (user == null) {
						throw new Fail(1013, "NOT_FOUND", "No user " + member.getName() + "/" + member.getValue() + ".");
					}
					memberIds.add(user.id);
				}
				Group group;
				if (ws.getId() <= 0) {
					group = new Group(store.nextId.getAndIncrement(), ws.getName(), ws.getDescription());
				} else {
					group = store.groupById(ws.getId());
					if (group == null) {
						throw new Fail(3422, "NOT_FOUND", "No group " + ws.getId() + ".");
					}
					store.groups.values().remove(group);
					group.name = ws.getName();
					group.description = ws.getDescription();
				}
				group.memberIds.clear();
				group.memberIds.addAll(memberIds);
				store.groups.put(group.name.toLowerCase(Locale.ENGLISH), group);
				resp.setSetGroupResult(ok(group.id));
			} catch (Fail f) {
				resp.setSetGroupResult(f.into(new StatusType()));
			}
			return resp;
		}
	}

	private void checkGroupName(String name, long ownId) {
		if (name == null || name.trim().isEmpty()) {
			throw invalid("A group needs a name.");
		}
		Group other = store.groups.get(name.toLowerCase(Locale.ENGLISH));
		if (other != null && other.id != ownId) {
			throw new Fail(3423, "NAME_EXISTS", "A group named " + name + " already exists.");
		}
	}
}
