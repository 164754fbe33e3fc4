// Stands in for the web services' operations: each SOAP operation the app sends, read from and written to the State.
package stubserver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;

import stubserver.State.*;
import stubserver.StubServer.Node;

class Ops {
	/** A raw-service failure, answered with HTTP 500 and a SOAP Fault */
	static class Fault extends RuntimeException {
		Fault(String message) {
			super(message);
		}
	}

	/** A MobileApp failure, answered with its ErrorCode and ErrorMessage */
	static class Err extends RuntimeException {
		final int code;

		Err(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static final Set<String> RAW = Set.of("GetUserInformation", "GetAccountInformation", "GetRecentCalls",
			"GetMissedAndAfterHoursCalls", "GetMissedAndAfterHoursReports", "GetCallDetailWithRecentActivity", "GetUsersByAccount",
			"AddJournalNote", "SaveCallDetailMinimal", "SearchGroupsByPage", "SearchAccountsByPage");
	private static final String[] PERIODS = {"Daily", "Weekly", "Monthly"};
	private static final int[] DAYS = {1, 7, 30};
	/** The Team Results report's fields, as the app reads them; any other result counts under Other */
	private static final List<String> RESULT_FIELDS = List.of("AppointmentSet", "LeftMessage", "NoAnswer", "NotInterested", "WrongNumber",
			"Other");

	private final State mState;
	private final String mBase;
	private final StringBuilder mOut = new StringBuilder();
	private Node mReq;

	Ops(State state, String base) {
		mState = state;
		mBase = base;
	}

	/** The reply element for the operation node; auth is the AuthenticationHeader */
	String run(Node op, Node auth) throws Exception {
		mReq = op;
		mOut.setLength(0);
		String ns = op.ns.isEmpty() ? "" : " xmlns=\"" + esc(op.ns) + "\"";
		if (RAW.contains(op.name)) {
			User u = mState.user(auth.get("Username"));
			if (u == null || !State.hash(u.username, u.password).equals(auth.get("Password")) || !session(auth, u))
				throw new Fault("Not signed in");
			raw(op.name, u);
			return "<" + op.name + "Response" + ns + "><" + op.name + "Result>" + mOut + "</" + op.name + "Result></" + op.name + "Response>";
		}
		int code = 0;
		String message = "";
		try {
			mobile(op.name, auth);
		} catch (Err e) {
			mOut.setLength(0);
			code = e.code;
			message = e.getMessage();
		}
		return "<" + op.name + "Response" + ns + "><" + op.name + "Result><ErrorCode>" + code + "</ErrorCode><ErrorMessage>" + esc(message)
				+ "</ErrorMessage>" + mOut + "</" + op.name + "Result></" + op.name + "Response>";
	}

	private boolean session(Node auth, User u) {
		try {
			return Integer.valueOf(u.id).equals(mState.sessions.get(Integer.parseInt(auth.get("SessionId"))));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	// ---- MobileApp (ksoap2, SOAP 1.2) ----

	private void mobile(String op, Node auth) throws Exception {
		User u = mState.user(auth.get("Username"));
		if (u == null || !State.hash(u.username, u.password).equals(auth.get("Password")))
			throw new Err(4, "The username or password is incorrect.");
		boolean signIn = op.equals("ValidateUserAccess") || op.equals("Login");
		if (!signIn && !session(auth, u))
			throw new Err(3, "Your session has expired. Please sign in again.");
		if (u.has("update") && !op.equals("ValidateUserAccess"))
			throw new Err(8, "Please update the app to continue.");
		switch (op) {
			case "ValidateUserAccess":
				e("IsValidLogin", true).e("ForceAppUpdate", u.has("update")).e("RescueManagementPermission", u.perm).e("HasMissed", u.has("missed"));
				break;
			case "Login":
				u.pushKey = p("pushNotificationKey");
				u.device = p("deviceType") + " / " + p("operatingSystem") + " " + p("operatingSystemVersion") + " / " + p("appVersion");
				e("UserId", u.id).e("SessionId", mState.newSession(u)).e("AccountId", u.account).e("AccountName", mState.accounts.get(u.account).name)
						.e("HasClickToCall", u.has("ctc")).e("IsEnterpriseUser", u.has("enterprise")).e("RescueManagementPermission", u.perm)
						.e("ForceAccountSelection", u.has("pickacct"));
				break;
			case "Logout":
				mState.sessions.remove(Integer.parseInt(auth.get("SessionId")));
				break;
			case "GetAccountList":
				e("AccountId", u.account).o("AccountCollection");
				if (!u.perm.equals("None"))
					for (String id : u.accounts)
						o("Account").e("Id", id).e("Name", mState.accounts.get(id).name).c("Account");
				c("AccountCollection");
				break;
			case "ChangeAccount":
				if (!u.accounts.contains(p("accountId")))
					throw new Err(2, "You have no access to that account.");
				u.account = p("accountId");
				break;
			case "GetUserSettings":
				e("PushMissed", u.push[0]).e("PushAfterHours", u.push[1]).e("PushAbandoned", u.push[2]).e("PushBusy", u.push[3])
						.e("PushCompleted", u.push[4]).e("PushNoAnswer", u.push[5]).e("PhoneNumber", u.phone).e("CallerId", u.callerId);
				break;
			case "SaveUserSettings":
				u.phone = p("phoneNumber").replaceAll("\\D", "");
				u.callerId = p("callerId").replaceAll("\\D", "");
				break;
			case "GetRescueTypeList":
				o("RescueTypeCollection");
				for (RescueType t : mState.rescueTypes.values())
					if (t.account.equals(u.account))
						o("RescueType").e("Id", t.id).e("Name", t.name).e("IsSubscribed", u.subscribed.contains(t.id)).c("RescueType");
				c("RescueTypeCollection");
				break;
			case "SaveSubscribedRescueTypes":
				u.subscribed.removeIf(id -> mState.rescueTypes.get(id).account.equals(u.account));
				Node ids = mReq.child("rescueTypeIds");
				if (ids != null)
					for (Node n : ids.kids)
						if (mState.rescueTypes.containsKey(Integer.parseInt(n.text.toString().trim())))
							u.subscribed.add(Integer.parseInt(n.text.toString().trim()));
				break;
			case "SaveMissedCallNotificationSettings":
				String[] keys = {"pushMissed", "pushAfterHours", "pushAbandoned", "pushBusy", "pushCompleted", "pushNoAnswer"};
				for (int i = 0; i < keys.length; i++)
					u.push[i] = b(keys[i]);
				u.reactAccount = p("reactAccount");
				u.reactGroup = p("reactGroup");
				break;
			case "GetRescueList":
				rescueList(u);
				break;
			case "GetRescueDetail":
				rescueDetail(rescue(u));
				break;
			case "GetFollowUpResultTypeList":
				rescue(u);
				o("FollowUpResultTypeCollection");
				for (ResultType t : mState.resultTypes.values())
					if (t.lists.contains(p("rescueResult")))
						o("FollowUpResultType").e("Id", t.id).e("Name", t.name).c("FollowUpResultType");
				c("FollowUpResultTypeCollection");
				break;
			case "GetAgentList": {
				Rescue r = rescue(u);
				o("AgentCollection");
				for (User a : agents(mState.account(r)))
					o("Agent").e("UserId", a.id).e("FirstName", a.first).e("LastName", a.last).c("Agent");
				c("AgentCollection");
				break;
			}
			case "AssignRescue": {
				Rescue r = rescue(u);
				User a = mState.users.get(i("assignedUserId"));
				if (a == null || !agents(mState.account(r)).contains(a))
					throw new Err(2, "That user cannot take rescues for this account.");
				if (!b("bypassWarning") && r.assignee != null && r.assignee != a.id) {
					e("WarningMessage", "This rescue is already assigned to " + mState.users.get(r.assignee).name() + ".");
					break;
				}
				r.assignee = a.id;
				r.training = b("isTrainingOpportunity");
				if (!p("note").isEmpty())
					activity(r, u, "", p("note"));
				e("WarningMessage", "");
				break;
			}
			case "AddRescueNote":
				activity(rescue(u), u, "", p("note"));
				break;
			case "SaveRescue": {
				Rescue r = rescue(u);
				r.rep = (p("repFirstName") + " " + p("repLastName")).trim();
				r.leadFirst = p("leadFirstName");
				r.leadLast = p("leadLastName");
				break;
			}
			case "SaveRescueResult": {
				Rescue r = rescue(u);
				r.result = p("rescueResult");
				if (mReq.child("followUpResult") != null)
					setStatus(r, i("followUpResult"));
				break;
			}
			case "CloseRescue": {
				Rescue r = rescue(u);
				r.result = "Closed";
				r.training = b("isTrainingOpportunity");
				setStatus(r, i("followUpResultId"));
				break;
			}
			case "SaveFollowUpActivity":
				saveActivity(u);
				break;
			case "MakeClickToCall": {
				Lead l = mState.lead(p("leadPhoneNumber").replaceAll("\\D", ""));
				if (dnc(u, l))
					break;
				Call last = null;
				for (Call c : mState.calls.values())
					if (c.lead.equals(l.phone) && u.accounts.contains(c.account) && (last == null || c.start > last.start))
						last = c;
				String account = last != null ? last.account : u.accounts.contains(u.reactAccount) ? u.reactAccount : u.accounts.get(0);
				String group = last != null ? last.group : mState.accounts.get(account).defaultGroup;
				newCall(u, l, account, group);
				e("LeadFirstName", l.first).e("LeadLastName", l.last);
				break;
			}
			case "MakeClickToCallForRescue": {
				Rescue r = rescue(u);
				Call orig = mState.calls.get(r.call);
				Lead l = mState.lead(orig.lead);
				if (dnc(u, l))
					break;
				Activity a = activity(r, u, newCall(u, l, orig.account, orig.group).id, "");
				e("FollowUpId", a.id);
				break;
			}
			case "GetAllReports":
				rescueReports(u);
				break;
			default:
				throw new Fault("Unknown operation " + op);
		}
	}

	/** The account's agents: its users with View rescue permission */
	private List<User> agents(String account) {
		List<User> list = new ArrayList<>();
		for (User a : mState.users.values())
			if (a.accounts.contains(account) && a.perm.equals("View"))
				list.add(a);
		return list;
	}

	private Rescue rescue(User u) {
		Rescue r = mState.rescues.get(p("rescueId"));
		if (r == null || !u.accounts.contains(mState.account(r)) || u.perm.equals("None"))
			throw new Err(2, "That rescue is no longer available.");
		return r;
	}

	/** The follow-up status from a result type id and other text; 0 or -1 without text keeps it */
	private void setStatus(Rescue r, int resultId) {
		String text = resultText(resultId, p("otherText"));
		if (text != null)
			r.status = text;
	}

	private String resultText(int id, String other) {
		if (!other.isEmpty())
			return other;
		ResultType t = mState.resultTypes.get(id);
		return t == null ? null : t.name;
	}

	private void saveActivity(User u) {
		for (Rescue r : mState.rescues.values())
			for (Activity a : r.activities)
				if (a.id.equals(p("followUpActivityId")) && u.accounts.contains(mState.account(r))) {
					String text = resultText(i("followUpResultId"), p("otherText"));
					if (text == null)
						throw new Err(7, "Choose a call result.");
					a.result = text;
					r.status = text;
					return;
				}
		throw new Err(2, "That call is no longer available.");
	}

	private Activity activity(Rescue r, User u, String call, String note) {
		Activity a = new Activity();
		a.id = mState.nextId("FA");
		a.rescue = r.id; a.user = u.id; a.call = call; a.note = note; a.result = "";
		a.when = System.currentTimeMillis();
		r.activities.add(a);
		return a;
	}

	/** Writes the DNC answer and returns true when the call must not be placed */
	private boolean dnc(User u, Lead l) {
		if (!u.has("ctc"))
			throw new Err(7, "Click-to-call is not turned on for you.");
		if (u.phone.isEmpty())
			throw new Err(7, "Set your click-to-call phone number in Settings first.");
		if (l.phone.length() != 10)
			throw new Err(7, "Enter a 10-digit phone number.");
		boolean blocked = l.dnc.equals("block") || (l.dnc.equals("warn") && !b("overrideDnc"));
		e("DncMessage", blocked ? "This number is on the " + (l.dnc.equals("block") ? "national" : "company") + " Do Not Call list." : "").e("CanBeOverridden", l.dnc.equals("warn"));
		return blocked;
	}

	private static String dncText(Lead l) {
		return l.dnc.equals("block") ? "National Do Not Call list" : l.dnc.equals("warn") ? "Company Do Not Call list" : "Not on a Do Not Call list";
	}

	/** A click-to-call call from the user's phone to the lead, still in progress */
	private Call newCall(User u, Lead l, String account, String group) {
		Call c = new Call();
		c.id = mState.nextId("C");
		c.account = account; c.group = group; c.campaign = ""; c.lead = l.phone; c.rep = u.id;
		c.service = "ClickToCall"; c.cdr = "Completed"; c.term = "None";
		c.start = System.currentTimeMillis();
		mState.calls.put(c.id, c);
		return c;
	}

	private void rescueList(User u) {
		String queue = p("rescueType");
		long from = rangeStart(i("dateRange"), i("utcOffset"));
		List<Rescue> list = new ArrayList<>();
		for (Rescue r : mState.rescues.values()) {
			String q = State.queue(r);
			boolean mine = r.assignee != null && r.assignee == u.id;
			if (!mState.account(r).equals(u.account) || r.start < from || u.perm.equals("None"))
				continue;
			if (u.perm.equals("Edit") ? !u.subscribed.contains(r.type) : !mine)
				continue;
			if (queue.isEmpty() || queue.equals(q) || (queue.equals("AssignedToCurrentUser") && mine && q.startsWith("Assigned")))
				list.add(r);
		}
		list.sort((a, b) -> Long.compare(b.start, a.start));
		o("RescueSummaryCollection");
		for (Rescue r : list) {
			o("RescueSummary").e("Id", r.id).e("SubType", mState.rescueTypes.get(r.type).name).e("StartedOn", utcTime(r.start))
					.e("Reason", r.reason).e("Result", r.result).e("FollowUpStatus", r.status);
			assignee(r).e("Note", r.note).c("RescueSummary");
		}
		c("RescueSummaryCollection");
	}

	private Ops assignee(Rescue r) {
		User a = r.assignee == null ? null : mState.users.get(r.assignee);
		return e("IsAssigned", a != null).e("UserFirstName", a == null ? "" : a.first).e("UserLastName", a == null ? "" : a.last);
	}

	private void rescueDetail(Rescue r) {
		Call c = mState.calls.get(r.call);
		Campaign cp = mState.campaigns.get(c.campaign);
		Lead l = mState.lead(c.lead);
		e("Id", r.id).e("CallId", r.call).e("SubType", mState.rescueTypes.get(r.type).name).e("StartedOn", utcTime(r.start))
				.e("Reason", r.reason).e("Note", r.note);
		assignee(r).e("FollowUpStatus", r.status).e("Result", r.result).e("CampaignPhoneNumber", cp == null ? "" : cp.number)
				.e("CampaignName", cp == null ? "" : cp.label).e("AccountName", mState.accounts.get(c.account).name).e("CallEvalRep", r.rep)
				.e("LeadFirstName", r.leadFirst).e("LeadLastName", r.leadLast).e("LeadPhoneNumber", l.phone).e("DncStatus", dncText(l))
				.e("CallDisable", l.dnc.equals("block")).e("AudioUrl", audio(c)).e("IsTrainingOpportunity", r.training).o("FollowUpActivities");
		for (Activity a : r.activities) {
			Call ac = a.call.isEmpty() ? null : mState.calls.get(a.call);
			User by = mState.users.get(a.user);
			o("FollowUpActivity").e("Id", a.id).e("RescueId", a.rescue).e("CallId", a.call)
					.e("CallDescription", (ac == null ? "Note by " : "Call by ") + by.name()).e("OccurredOn", utcTime(a.when)).e("UserId", a.user)
					.e("Note", a.note).e("DurationInMinutes", ac == null ? "0" : minutes(ac.secs)).e("CallStatus", ac == null ? "" : ac.cdr)
					.e("ActivityResult", a.result).e("AudioUrl", audio(ac)).e("Type", ac == null ? "Note" : "Call").c("FollowUpActivity");
		}
		c("FollowUpActivities");
	}

	private void rescueReports(User u) {
		int off = i("utcOffset");
		for (int p = 0; p < 3; p++) {
			long from = rangeStart(DAYS[p], off);
			Map<String, Integer> n = new LinkedHashMap<>();
			for (Rescue r : mState.rescues.values()) {
				if (!mState.account(r).equals(u.account) || r.start < from)
					continue;
				n.merge("TotalReviewed", 1, Integer::sum);
				n.merge(State.queue(r), 1, Integer::sum);
				n.merge(r.training ? "TrainingOpportunities" : "NotTrainingOpportunities", 1, Integer::sum);
				String key = r.status.replace(" ", "");
				if (!key.isEmpty())
					n.merge(RESULT_FIELDS.contains(key) ? key : "Other", 1, Integer::sum);
			}
			String dates = "<StartDate>" + local(from, off) + "</StartDate><EndDate>" + local(System.currentTimeMillis(), off).substring(0, 10)
					+ "T23:59:59</EndDate>";
			o(PERIODS[p] + "ReportCollection");
			o("Report").raw(dates).e("Name", "Team Totals");
			for (String k : new String[] {"TotalReviewed", "Unassigned", "AssignedNoResults", "AssignedResults", "ReadyForClose", "Closed"})
				e(k, n.getOrDefault(k, 0));
			c("Report").o("Report").raw(dates).e("Name", "Team Results");
			for (String k : RESULT_FIELDS)
				e(k, n.getOrDefault(k, 0));
			c("Report").o("Report").raw(dates).e("Name", "Training Opportunities").e("TrainingOpportunities", n.getOrDefault("TrainingOpportunities", 0))
					.e("NotTrainingOpportunities", n.getOrDefault("NotTrainingOpportunities", 0)).c("Report");
			c(PERIODS[p] + "ReportCollection");
		}
	}

	// ---- Raw services (Call, User, Account, Search; SOAP 1.1) ----

	private void raw(String op, User u) {
		switch (op) {
			case "GetUserInformation": {
				User who = mState.user(p("userId"));
				if (who == null)
					throw new Fault("Unknown user");
				Account a = mState.accounts.get(who.accounts.get(0));
				e("DefaultAccountId", a.id).e("DefaultNumberGroupId", a.defaultGroup)
						.e("DefaultNumberGroupName", mState.groups.get(a.defaultGroup).name).o("Permissions")
						.e("CanViewMissed", who.has("missed")).e("NumberOfAccounts", who.accounts.size()).e("CanViewAllAccounts", false)
						.e("CanViewChildAccounts", false).e("CanViewResellerAccounts", false).e("IsResellerAccount", false)
						.e("AllowCallPlayback", who.has("playback")).e("CanEditCallerInfo", who.has("editcaller"))
						.e("CanEditRepInfo", who.has("editrep")).o("SectionAccess").e("AccessLevel", "Full").e("AccessLevel", "Full")
						.e("AccessLevel", "Full").e("AccessLevel", who.has("react") ? "Full" : "None").c("SectionAccess").c("Permissions");
				break;
			}
			case "GetAccountInformation": {
				Account a = account(u, p("accountId"));
				e("Id", a.id).e("Name", a.name).e("DefaultNumberGroupId", a.defaultGroup);
				break;
			}
			case "GetRecentCalls":
			case "GetMissedAndAfterHoursCalls": {
				boolean missed = op.startsWith("GetMissed");
				List<Call> list = calls(u, rangeStart(i("dateRange"), i("utcOffset")), missed);
				int count = i("count");
				for (Call c : list.subList(0, count > 0 ? Math.min(count, list.size()) : list.size()))
					summary(missed ? "MissedCallSummary" : "CallSummary", c);
				break;
			}
			case "GetMissedAndAfterHoursReports":
				missedReports(u);
				break;
			case "GetCallDetailWithRecentActivity":
				callDetail(call(u));
				break;
			case "GetUsersByAccount":
				account(u, p("accountId"));
				for (User a : mState.users.values())
					if (a.accounts.contains(p("accountId")))
						o("UserInformation").e("Id", a.id).o("Name").e("First", a.first).e("Last", a.last).c("Name").c("UserInformation");
				break;
			case "AddJournalNote":
				mState.addNote(call(u), u.id, System.currentTimeMillis(), p("note"));
				t("true");
				break;
			case "SaveCallDetailMinimal": {
				Call c = call(u);
				Lead l = mState.lead(c.lead);
				l.first = p("leadFirstName"); l.last = p("leadLastName"); l.street = p("leadStreet"); l.city = p("leadCity");
				l.state = p("leadState"); l.zip = p("leadZip"); l.plus4 = p("leadZipPlus4"); l.email = p("leadEmail");
				l.businessName = b("leadIsBusiness") ? p("leadBusinessName") : "";
				User rep = p("agentId").isEmpty() ? null : mState.users.get(i("agentId"));
				c.rep = rep != null && rep.accounts.contains(c.account) ? rep.id : null;
				c.reviewed = b("isReviewed");
				c.invalid = b("isInvalid");
				c.appointment = b("hasAppointment");
				if (!p("comments").isEmpty())
					c.comments = p("comments");
				t("true");
				break;
			}
			case "SearchGroupsByPage": {
				account(u, p("accountNumber"));
				List<Group> list = new ArrayList<>();
				for (Group g : mState.groups.values())
					if (g.account.equals(p("accountNumber")))
						list.add(g);
				for (Group g : page(list))
					o("GroupSearchResult").e("NumberGroupId", g.id).e("NumberGroupName", g.name).c("GroupSearchResult");
				break;
			}
			case "SearchAccountsByPage": {
				List<Account> list = new ArrayList<>();
				for (String id : u.accounts) {
					Account a = mState.accounts.get(id);
					if (matches(a.id, p("customerNumber")) && matches(a.name, p("customerName")))
						list.add(a);
				}
				for (Account a : page(list))
					o("AccountSearchResult").e("AccountId", a.id).e("AccountName", a.name).c("AccountSearchResult");
				break;
			}
		}
	}

	private boolean matches(String value, String search) {
		String v = value.toLowerCase(), s = search.toLowerCase();
		return b("nameStartsWith") ? v.startsWith(s) : v.contains(s);
	}

	/** pageSize 0 = all */
	private <T> List<T> page(List<T> list) {
		int size = i("pageSize"), from = Math.max(0, i("pageNumber") - 1) * size;
		return size <= 0 ? list : list.subList(Math.min(from, list.size()), Math.min(from + size, list.size()));
	}

	private Account account(User u, String id) {
		if (!u.accounts.contains(id))
			throw new Fault("No access to account " + id);
		return mState.accounts.get(id);
	}

	private Call call(User u) {
		Call c = mState.calls.get(p("callId").isEmpty() ? p("voiceServerCallId") : p("callId"));
		if (c == null || !u.accounts.contains(c.account))
			throw new Fault("Unknown call");
		return c;
	}

	/** Calls of the request's account and group since from, newest first, through the type or missed filters */
	private List<Call> calls(User u, long from, boolean missed) {
		String account = account(u, p("accountId")).id, group = p("groupId");
		List<Call> list = new ArrayList<>();
		for (Call c : mState.calls.values()) {
			if (!c.account.equals(account) || (!group.isEmpty() && !group.equals(c.group)) || c.start < from)
				continue;
			if (missed ? missedFilter(c) : b(Map.of("IncomingCall", "getInbound", "ClickableCall", "getClickToTalk", "IndirectCall",
					"getOutbound", "ClickToCall", "getClickToCall").getOrDefault(c.service, "getInbound")))
				list.add(c);
		}
		list.sort((a, b) -> Long.compare(b.start, a.start));
		return list;
	}

	private boolean missedFilter(Call c) {
		String status = Map.of("AbandonedVoiceView", "getAbandoned", "Busy", "getBusy", "Completed", "getCompleted", "NoAnswer", "getNoAnswer")
				.getOrDefault(c.cdr, "");
		return ((c.missed && b("getMissed")) || (c.afterHours && b("getAfterHours"))) && (status.isEmpty() || b(status))
				&& b(mState.calledBack(c) ? "getCalledBack" : "getNoAction");
	}

	private void summary(String tag, Call c) {
		Lead l = mState.lead(c.lead);
		Campaign cp = mState.campaigns.get(c.campaign);
		User rep = c.rep == null ? null : mState.users.get(c.rep);
		o(tag).e("CallId", c.id).e("CallerPhoneNumber", c.lead).e("CallerIsBusiness", !l.businessName.isEmpty())
				.e("CallerBusinessName", l.businessName).o("CallerName").e("First", l.first).e("Last", l.last).c("CallerName");
		if (rep != null)
			o("RepName").e("First", rep.first).e("Last", rep.last).c("RepName");
		e("TerminationCause", c.term).e("CdrStatus", c.cdr).e("CallDurationInMinutes", minutes(c.secs)).e("Service", c.service)
				.e("CampaignName", cp == null ? "" : cp.label).e("CampaignNumber", cp == null ? "" : cp.number).e("CallMadeOn", utcTimeWithFraction(c.start))
				.e("Redirect", cp == null ? "" : cp.destination).e("IsMissed", c.missed).e("IsAfterHours", c.afterHours)
				.e("IsCalledBack", mState.calledBack(c)).e("HasAudio", c.audio).e("IsListenedTo", c.listened).c(tag);
	}

	private void callDetail(Call c) {
		Lead l = mState.lead(c.lead);
		Campaign cp = mState.campaigns.get(c.campaign);
		User rep = c.rep == null ? null : mState.users.get(c.rep);
		e("Id", c.id).e("VoiceServerCallId", c.id).o("Account").e("Id", c.account).e("Name", mState.accounts.get(c.account).name).c("Account")
				.e("Comments", c.comments).e("AudioUrl", audio(c)).o("Lead").o("Name").e("First", l.first).e("Last", l.last).c("Name")
				.o("Address").e("Street", l.street).e("City", l.city).e("State", l.state).e("Zip", l.zip).e("Plus4", l.plus4).c("Address")
				.e("PhoneNumber", l.phone).e("Email", l.email).e("IsBusiness", !l.businessName.isEmpty()).e("BusinessName", l.businessName)
				.e("DoNotCallStatus", dncText(l)).c("Lead");
		if (rep != null)
			o("Rep").e("Id", rep.id).o("Name").e("First", rep.first).e("Last", rep.last).c("Name").c("Rep");
		e("TerminationCause", c.term).e("CallStatus", c.cdr).o("ServiceNumber").e("Label", cp == null ? "" : cp.label)
				.e("ExternalPhoneNumber", cp == null ? "" : cp.number).e("DestinationPhoneNumber", cp == null ? "" : cp.destination).c("ServiceNumber")
				.e("ServiceType", c.service).o("CallTimePeriod").e("StartedOn", utcTimeWithFraction(c.start))
				.e("Duration", String.format("%02d:%02d:%02d", c.secs / 3600, c.secs / 60 % 60, c.secs % 60)).c("CallTimePeriod")
				.e("IsReviewed", c.reviewed).e("HasAppointment", c.appointment).e("IsInvalid", c.invalid).e("IsMissed", c.missed)
				.e("IsAfterHours", c.afterHours).e("IsCalledBack", mState.calledBack(c)).e("IsListenedTo", c.listened);
		// Calls with the same number in the account, and this call's notes, newest first
		List<Object[]> rows = new ArrayList<>();
		for (Call o : mState.calls.values())
			if (o.account.equals(c.account) && o.lead.equals(c.lead))
				rows.add(new Object[] {o.start, o});
		for (Note n : c.notes)
			rows.add(new Object[] {n.when, n});
		rows.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
		o("RecentActivity");
		for (Object[] row : rows) {
			o("RecentActivity");
			if (row[1] instanceof Call) {
				Call o = (Call) row[1];
				e("CallId", o.id).e("OccurredOn", utcTime(o.start)).e("CallDescription", describe(o)).e("DurationInMinutes", minutes(o.secs))
						.e("CallStatus", o.cdr).e("AudioUrl", audio(o));
			} else {
				Note n = (Note) row[1];
				e("OccurredOn", utcTime(n.when)).e("CallDescription", "Journal note by " + mState.users.get(n.user).name()).e("Note", n.text);
			}
			c("RecentActivity");
		}
		c("RecentActivity");
	}

	private String describe(Call c) {
		User rep = c.rep == null ? null : mState.users.get(c.rep);
		Campaign cp = mState.campaigns.get(c.campaign);
		String by = rep == null ? "" : " by " + rep.name();
		switch (c.service) {
			case "ClickToCall": return "Click to call" + by;
			case "IndirectCall": return "Outbound call" + by;
			case "ClickableCall": return "Clickable call to " + (cp == null ? "" : cp.label);
			default: return "Inbound call to " + (cp == null ? "" : cp.label);
		}
	}

	private void missedReports(User u) {
		int off = i("utcOffset");
		for (int p = 0; p < 3; p++) {
			long from = rangeStart(DAYS[p], off);
			Map<String, Integer> missed = new TreeMap<>(), after = new TreeMap<>(), missedResults = new LinkedHashMap<>(),
					afterResults = new LinkedHashMap<>();
			int[] hours = new int[24];
			for (Call c : calls(u, from, true)) {
				String label = mState.campaigns.containsKey(c.campaign) ? mState.campaigns.get(c.campaign).label : "";
				String result = mState.calledBack(c) ? "Called Back" : "No Action";
				if (c.missed) {
					missed.merge(label, 1, Integer::sum);
					missedResults.merge(result, 1, Integer::sum);
				}
				if (c.afterHours) {
					after.merge(label, 1, Integer::sum);
					afterResults.merge(result, 1, Integer::sum);
				}
				hours[Instant.ofEpochMilli(c.start).atOffset(ZoneOffset.ofHours(off)).getHour()]++;
			}
			Map<String, Integer> hourly = new LinkedHashMap<>();
			for (int h = 0; h < 24; h++)
				if (hours[h] > 0)
					hourly.put((h % 12 == 0 ? 12 : h % 12) + (h < 12 ? " AM" : " PM"), hours[h]);
			o(PERIODS[p] + "Reports").e("StartDate", local(from, off))
					.e("EndDate", local(System.currentTimeMillis(), off).substring(0, 10) + "T23:59:59");
			report("MissedByCampaignReport", missed).report("AfterHoursByCampaignReport", after).report("HourlyReport", hourly)
					.report("MissedResultsReport", missedResults).report("AfterHoursResultsReport", afterResults).c(PERIODS[p] + "Reports");
		}
	}

	private Ops report(String tag, Map<String, Integer> bars) {
		o(tag);
		for (Map.Entry<String, Integer> b : bars.entrySet())
			o("ReportItem").e("Label", b.getKey()).e("Count", b.getValue()).c("ReportItem");
		return c(tag);
	}

	// ---- values ----

	private String audio(Call c) {
		return c != null && c.audio ? mBase + "/rec/" + c.id + ".wav" : "";
	}

	/** Start of the last days local calendar days (today included), local = UTC + offset hours */
	private static long rangeStart(int days, int offset) {
		ZoneOffset zone = ZoneOffset.ofHours(Math.max(-18, Math.min(18, offset)));
		return LocalDate.now(zone).minusDays(Math.max(1, days) - 1).atStartOfDay().toInstant(zone).toEpochMilli();
	}

	private static String local(long t, int offset) {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").format(Instant.ofEpochMilli(t).atOffset(ZoneOffset.ofHours(offset)));
	}

	private static String utcTime(long t) {
		return local(t, 0);
	}

	private static String utcTimeWithFraction(long t) {
		return utcTime(t) + ".0000000Z";
	}

	private static String minutes(int secs) {
		return String.format(Locale.US, "%.2f", secs / 60.0);
	}

	private String p(String name) {
		return mReq.get(name);
	}

	private int i(String name) {
		try {
			return Integer.parseInt(p(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private boolean b(String name) {
		return p(name).equalsIgnoreCase("true");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private Ops o(String tag) {
		mOut.append('<').append(tag).append('>');
		return this;
	}

	private Ops c(String tag) {
		mOut.append("</").append(tag).append('>');
		return this;
	}

	private Ops t(Object text) {
		mOut.append(esc(String.valueOf(text)));
		return this;
	}

	private Ops raw(String xml) {
		mOut.append(xml);
		return this;
	}

	private Ops e(String tag, Object value) {
		return o(tag).t(value).c(tag);
	}
}
