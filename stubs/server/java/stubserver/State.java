// Stands in for the services' data: the in-memory state of the stand-in server, loaded from seed.txt.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class State {
	public static class User {
		public int id;
		public String username, password, first, last, perm, account, phone, callerId;
		public String pushKey = "", device = "", reactAccount = "", reactGroup = "";
		public List<String> accounts;
		public Set<String> flags;
		public Set<Integer> subscribed = new TreeSet<>();
		// PushMissed, PushAfterHours, PushAbandoned, PushBusy, PushCompleted, PushNoAnswer
		public boolean[] push = {true, true, true, true, true, true};

		public boolean has(String flag) {
			return flags.contains(flag);
		}

		public String name() {
			return first + " " + last;
		}
	}

	public static class Account {
		public String id, name, defaultGroup;
	}

	public static class Group {
		public String id, account, name;
	}

	public static class Campaign {
		public String number, group, label, destination;
	}

	public static class Lead {
		public String phone, first = "", last = "", businessName = "", street = "", city = "", state = "", zip = "", plus4 = "", email = "", dnc = "";
	}

	public static class Call {
		public String id, account, group, campaign, lead, service, cdr, term, comments = "";
		public Integer rep;
		public long start;
		public int secs;
		public boolean missed, afterHours, audio, listened, reviewed, invalid, appointment;
		public final List<Note> notes = new ArrayList<>();
	}

	public static class Note {
		public int user;
		public long when;
		public String text;
	}

	public static class RescueType {
		public int id;
		public String account, name;
	}

	public static class ResultType {
		public int id;
		public String name;
		public List<String> lists;
	}

	public static class Rescue {
		public String id, call, reason, note, result, status, rep, leadFirst, leadLast;
		public int type;
		public Integer assignee;
		public long start;
		public boolean training;
		public final List<Activity> activities = new ArrayList<>();
	}

	public static class Activity {
		public String id, rescue, call, result, note;
		public int user;
		public long when;
	}

	public final Map<Integer, User> users = new LinkedHashMap<>();
	public final Map<String, Account> accounts = new LinkedHashMap<>();
	public final Map<String, Group> groups = new LinkedHashMap<>();
	public final Map<String, Campaign> campaigns = new LinkedHashMap<>();
	public final Map<String, Lead> leads = new LinkedHashMap<>();
	public final Map<String, Call> calls = new LinkedHashMap<>();
	public final Map<Integer, RescueType> rescueTypes = new LinkedHashMap<>();
	public final Map<Integer, ResultType> resultTypes = new LinkedHashMap<>();
	public final Map<String, Rescue> rescues = new LinkedHashMap<>();
	/** SessionId to user id */
	public final Map<Integer, Integer> sessions = new HashMap<>();
	private int mNextId = 5000;

	// The app's salt, as its sign-in code writes it
	private static final String SALT = "0|\\|3 \\/\\/45 4554UL73D";

	public State(Path seed) throws Exception {
		long now = System.currentTimeMillis();
		for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = Arrays.copyOf(line.split("\\|", -1), 13);
			for (int i = 0; i < f.length; i++)
				f[i] = f[i] == null ? "" : f[i].trim();
			switch (f[0]) {
				case "account": {
					Account a = new Account();
					a.id = f[1]; a.name = f[2]; a.defaultGroup = f[3];
					accounts.put(a.id, a);
					break;
				}
				case "group": {
					Group g = new Group();
					g.id = f[1]; g.account = f[2]; g.name = f[3];
					groups.put(g.id, g);
					break;
				}
				case "campaign": {
					Campaign c = new Campaign();
					c.number = f[1]; c.group = f[2]; c.label = f[3]; c.destination = f[4];
					campaigns.put(c.number, c);
					break;
				}
				case "lead": {
					Lead l = lead(f[1]);
					l.first = f[2]; l.last = f[3]; l.businessName = f[4]; l.street = f[5]; l.city = f[6];
					l.state = f[7]; l.zip = f[8]; l.plus4 = f[9]; l.email = f[10]; l.dnc = f[11];
					break;
				}
				case "user": {
					User u = new User();
					u.id = Integer.parseInt(f[1]); u.username = f[2].toLowerCase(); u.password = f[3];
					u.first = f[4]; u.last = f[5]; u.perm = f[6]; u.accounts = list(f[7]);
					u.flags = new HashSet<>(list(f[8])); u.phone = f[9]; u.callerId = f[10];
					u.account = u.accounts.get(0);
					users.put(u.id, u);
					break;
				}
				case "call": {
					Call c = new Call();
					c.id = f[1]; c.lead = f[3]; c.rep = f[4].isEmpty() ? null : Integer.valueOf(f[4]);
					c.service = f[5]; c.cdr = f[6]; c.term = f[7]; c.start = ago(now, f[8]); c.secs = Integer.parseInt(f[9]);
					List<String> fl = list(f[10]);
					c.missed = fl.contains("missed"); c.afterHours = fl.contains("afterhours"); c.audio = fl.contains("audio");
					c.listened = fl.contains("listened"); c.reviewed = fl.contains("reviewed");
					c.invalid = fl.contains("invalid"); c.appointment = fl.contains("appointment");
					Campaign cp = campaigns.get(f[2]);
					c.campaign = cp == null ? "" : cp.number;
					c.group = cp == null ? f[2] : cp.group;
					c.account = groups.get(c.group).account;
					lead(c.lead);
					calls.put(c.id, c);
					break;
				}
				case "note":
					addNote(calls.get(f[1]), Integer.parseInt(f[2]), ago(now, f[3]), f[4]);
					break;
				case "rtype": {
					RescueType t = new RescueType();
					t.id = Integer.parseInt(f[1]); t.account = f[2]; t.name = f[3];
					rescueTypes.put(t.id, t);
					break;
				}
				case "result": {
					ResultType t = new ResultType();
					t.id = Integer.parseInt(f[1]); t.name = f[2]; t.lists = list(f[3]);
					resultTypes.put(t.id, t);
					break;
				}
				case "rescue": {
					Rescue r = new Rescue();
					r.id = f[1]; r.call = f[2]; r.type = Integer.parseInt(f[3]); r.start = ago(now, f[4]);
					r.reason = f[5]; r.note = f[6]; r.result = f[7]; r.status = f[8];
					r.assignee = f[9].isEmpty() ? null : Integer.valueOf(f[9]);
					r.training = Boolean.parseBoolean(f[10]);
					Call c = calls.get(r.call);
					r.rep = !f[11].isEmpty() ? f[11] : c.rep == null ? "" : users.get(c.rep).name();
					Lead l = lead(c.lead);
					r.leadFirst = l.first; r.leadLast = l.last;
					rescues.put(r.id, r);
					break;
				}
				case "activity": {
					Activity a = new Activity();
					a.id = f[1]; a.rescue = f[2]; a.user = Integer.parseInt(f[3]); a.when = ago(now, f[4]);
					a.call = f[5]; a.result = f[6]; a.note = f[7];
					rescues.get(a.rescue).activities.add(a);
					break;
				}
				default:
					throw new IllegalArgumentException("seed: " + line);
			}
		}
		// Every user starts subscribed to every rescue type of their accounts
		for (User u : users.values())
			for (RescueType t : rescueTypes.values())
				if (u.accounts.contains(t.account))
					u.subscribed.add(t.id);
	}

	private static List<String> list(String s) {
		List<String> l = new ArrayList<>();
		for (String p : s.split(","))
			if (!p.isBlank())
				l.add(p.trim());
		return l;
	}

	/** "-3d4h30m" before now */
	private static long ago(long now, String s) {
		long ms = 0;
		Matcher m = Pattern.compile("(\\d+)([dhm])").matcher(s);
		while (m.find())
			ms += Long.parseLong(m.group(1)) * (m.group(2).equals("d") ? 86400000L : m.group(2).equals("h") ? 3600000L : 60000L);
		return now - ms;
	}

	/** The app's password hash: Base64(MD5(salt + lower-case username + password)) */
	public static String hash(String username, String password) throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest((SALT + username.toLowerCase() + password).getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(md5);
	}

	public synchronized String nextId(String prefix) {
		return prefix + (++mNextId);
	}

	/** Starts a session for the user and returns its SessionId */
	public synchronized int newSession(User u) {
		int id;
		do
			id = 100000 + new Random().nextInt(900000);
		while (sessions.containsKey(id));
		sessions.put(id, u.id);
		return id;
	}

	public User user(String username) {
		for (User u : users.values())
			if (u.username.equals(username.toLowerCase()))
				return u;
		return null;
	}

	/** The lead for a phone number, made empty when unknown */
	public Lead lead(String phone) {
		return leads.computeIfAbsent(phone, p -> {
			Lead l = new Lead();
			l.phone = p;
			return l;
		});
	}

	public void addNote(Call c, int user, long when, String text) {
		Note n = new Note();
		n.user = user; n.when = when; n.text = text;
		c.notes.add(n);
	}

	/** Called back: an outbound or click-to-call call to the same number in the same account, made later */
	public boolean calledBack(Call c) {
		for (Call o : calls.values())
			if (o.account.equals(c.account) && o.lead.equals(c.lead) && o.start > c.start
					&& (o.service.equals("IndirectCall") || o.service.equals("ClickToCall")))
				return true;
		return false;
	}

	/** The rescue's queue: Closed, ReadyForClose, Unassigned, AssignedResults or AssignedNoResults */
	public static String queue(Rescue r) {
		if (r.result.equals("Closed") || r.result.equals("ReadyForClose"))
			return r.result;
		if (r.assignee == null)
			return "Unassigned";
		return r.status.isEmpty() ? "AssignedNoResults" : "AssignedResults";
	}

	public String account(Rescue r) {
		return calls.get(r.call).account;
	}
}
