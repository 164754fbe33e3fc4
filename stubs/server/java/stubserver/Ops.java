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
				element("IsValidLogin", true).element("ForceAppUpdate", u.has("update")).element("RescueManagementPermission", u.perm).element("HasMissed", u.has("missed"));
				break;
			case "Login":
				u.pushKey = param("pushNotificationKey");
				u.device = param("deviceType") + " / " + param("operatingSystem") + " " + param("operatingSystemVersion") + " / " + param("appVersion");
				element("UserId", u.id).element("SessionId", mState.newSession(u)).element("AccountId", u.account).element("AccountName", mState.accounts.get(u.account).name)
						.element("HasClickToCall", u.has("ctc")).element("IsEnterpriseUser", u.has("enterprise")).element("RescueManagementPermission", u.perm)
						.element("ForceAccountSelection", u.has("pickacct"));
				break;
			case "Logout":
				mState.sessions.remove(Integer.parseInt(auth.get("SessionId")));
				break;
			case "GetAccountList":
				element("AccountId", u.account).open("AccountCollection");
				if (!u.perm.equals("None"))
					for (String id : u.accounts)
						open("Account").element("Id", id).element("Name", mState.accounts.get(id).name).close("Account");
				close("AccountCollection");
				break;
			case "ChangeAccount":
				if (!u.accounts.contains(param("accountId")))
					throw new Err(2, "You have no access to that account.");
				u.account = param("accountId");
				break;
			case "GetUserSettings":
				element("PushMissed", u.push[0]).element("PushAfterHours", u.push[1]).element("PushAbandoned", u.push[2]).element("PushBusy", u.push[3])
						.element("PushCompleted", u.push[4]).element("PushNoAnswer", u.push[5]).element("PhoneNumber", u.phone).element("CallerId", u.callerId);
				break;
			case "SaveUserSettings":
				u.phone = param("phoneNumber").replaceAll("\\D", "");
				u.callerId = param("callerId").replaceAll("\\D", "");
				break;
			case "GetRescueTypeList":
				open("RescueTypeCollection");
				for (RescueType t : mState.rescueTypes.values())
					if (t.account.equals(u.account))
						open("RescueType").element("Id", t.id).element("Name", t.name).element("IsSubscribed", u.subscribed.contains(t.id)).close("RescueType");
				close("RescueTypeCollection");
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
					u.push[i] = boolParam(keys[i]);
				u.reactAccount = param("reactAccount");
				u.reactGroup = param("reactGroup");
				break;
			case "GetRescueList":
				rescueList(u);
				break;
			case "GetRescueDetail":
				rescueDetail(rescue(u));
				break;
			case "GetFollowUpResultTypeList":
				rescue(u);
				open("FollowUpResultTypeCollection");
				for (ResultType t : mState.resultTypes.values())
					if (t.lists.contains(param("rescueResult")))
						open("FollowUpResultType").element("Id", t.id).element("Name", t.name).close("FollowUpResultType");
				close("FollowUpResultTypeCollection");
				break;
			case "GetAgentList": {
				Rescue r = rescue(u);
				open("AgentCollection");
				for (User a : agents(mState.account(r)))
					open("Agent").element("UserId", a.id).element("FirstName", a.first).element("LastName", a.last).close("Agent");
				close("AgentCollection");
				break;
			}
			case "AssignRescue": {
				Rescue r = rescue(u);
				User a = mState.users.get(intParam("assignedUserId"));
				if (a == null || !agents(mState.account(r)).contains(a))
					throw new Err(2, "That user cannot take rescues for this account.");
				if (!boolParam("bypassWarning") && r.assignee != null && r.assignee != a.id) {
					element("WarningMessage", "This rescue is already assigned to " + mState.users.get(r.assignee).name() + ".");
					break;
				}
				r.assignee = a.id;
				r.training = boolParam("isTrainingOpportunity");
				if (!param("note").isEmpty())
					activity(r, u, "", param("note"));
				element("WarningMessage", "");
				break;
			}
			case "AddRescueNote":
				activity(rescue(u), u, "", param("note"));
				break;
			case "SaveRescue": {
				Rescue r = rescue(u);
				r.rep = (param("repFirstName") + " " + param("repLastName")).trim();
				r.leadFirst = param("leadFirstName");
				r.leadLast = param("leadLastName");
				break;
			}
			case "SaveRescueResult": {
				Rescue r = rescue(u);
				r.result = param("rescueResult");
				if (mReq.child("followUpResult") != null)
					setStatus(r, intParam("followUpResult"));
				break;
			}
			case "CloseRescue": {
				Rescue r = rescue(u);
				r.result = "Closed";
				r.training = boolParam("isTrainingOpportunity");
				setStatus(r, intParam("followUpResultId"));
				break;
			}
			case "SaveFollowUpActivity":
				saveActivity(u);
				break;
			case "MakeClickToCall": {
				Lead l = mState.lead(param("leadPhoneNumber").replaceAll("\\D", ""));
				if (dnc(u, l))
					break;
				Call last = null;
				for (Call c : mState.calls.values())
					if (c.lead.equals(l.phone) && u.accounts.contains(c.account) && (last == null || c.start > last.start))
						last = c;
				String account = last != null ? last.account : u.accounts.contains(u.reactAccount) ? u.reactAccount : u.accounts.get(0);
				String group = last != null ? last.group : mState.accounts.get(account).defaultGroup;
				newCall(u, l, account, group);
				element("LeadFirstName", l.first).element("LeadLastName", l.last);
				break;
			}
			case "MakeClickToCallForRescue": {
				Rescue r = rescue(u);
				Call orig = mState.calls.get(r.call);
				Lead l = mState.lead(orig.lead);
				if (dnc(u, l))
					break;
				Activity a = activity(r, u, newCall(u, l, orig.account, orig.group).id, "");
				element("FollowUpId", a.id);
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
		Rescue r = mState.rescues.get(param("rescueId"));
		if (r == null || !u.accounts.contains(mState.account(r)) || u.perm.equals("None"))
			throw new Err(2, "That rescue is no longer available.");
		return r;
	}

	/** The follow-up status from a result type id and other text; 0 or -1 without text keeps it */
	private void setStatus(Rescue r, int resultId) {
		String text = resultText(resultId, param("otherText"));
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
				if (a.id.equals(param("followUpActivityId")) && u.accounts.contains(mState.account(r))) {
					String text = resultText(intParam("followUpResultId"), param("otherText"));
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
		boolean blocked = l.dnc.equals("block") || (l.dnc.equals("warn") && !boolParam("overrideDnc"));
		element("DncMessage", blocked ? "This number is on the " + (l.dnc.equals("block") ? "national" : "company") + " Do Not Call list." : "").element("CanBeOverridden", l.dnc.equals("warn"));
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
		String queue = param("rescueType");
		long from = rangeStart(intParam("dateRange"), intParam("utcOffset"));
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
		open("RescueSummaryCollection");
		for (Rescue r : list) {
			open("RescueSummary").element("Id", r.id).element("SubType", mState.rescueTypes.get(r.type).name).element("StartedOn", utcTime(r.start))
					.element("Reason", r.reason).element("Result", r.result).element("FollowUpStatus", r.status);
			assignee(r).element("Note", r.note).close("RescueSummary");
		}
		close("RescueSummaryCollection");
	}

	private Ops assignee(Rescue r) {
		User a = r.assignee == null ? null : mState.users.get(r.assignee);
		return element("IsAssigned", a != null).element("UserFirstName", a == null ? "" : a.first).element("UserLastName", a == null ? "" : a.last);
	}

	private void rescueDetail(Rescue r) {
		Call c = mState.calls.get(r.call);
		Campaign cp = mState.campaigns.get(c.campaign);
		Lead l = mState.lead(c.lead);
		element("Id", r.id).element("CallId", r.call).element("SubType", mState.rescueTypes.get(r.type).name).element("StartedOn", utcTime(r.start))
				.element("Reason", r.reason).element("Note", r.note);
		assignee(r).element("FollowUpStatus", r.status).element("Result", r.result).element("CampaignPhoneNumber", cp == null ? "" : cp.number)
				.element("CampaignName", cp == null ? "" : cp.label).element("AccountName", mState.accounts.get(c.account).name).element("CallEvalRep", r.rep)
				.element("LeadFirstName", r.leadFirst).element("LeadLastName", r.leadLast).element("LeadPhoneNumber", l.phone).element("DncStatus", dncText(l))
				.element("CallDisable", l.dnc.equals("block")).element("AudioUrl", audio(c)).element("IsTrainingOpportunity", r.training).open("FollowUpActivities");
		for (Activity a : r.activities) {
			Call ac = a.call.isEmpty() ? null : mState.calls.get(a.call);
			User by = mState.users.get(a.user);
			open("FollowUpActivity").element("Id", a.id).element("RescueId", a.rescue).element("CallId", a.call)
					.element("CallDescription", (ac == null ? "Note by " : "Call by ") + by.name()).element("OccurredOn", utcTime(a.when)).element("UserId", a.user)
					.element("Note", a.note).element("DurationInMinutes", ac == null ? "0" : minutes(ac.secs)).element("CallStatus", ac == null ? "" : ac.cdr)
					.element("ActivityResult", a.result).element("AudioUrl", audio(ac)).element("Type", ac == null ? "Note" : "Call").close("FollowUpActivity");
		}
		close("FollowUpActivities");
	}

	private void rescueReports(User u) {
		int off = intParam("utcOffset");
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
			open(PERIODS[p] + "ReportCollection");
			open("Report").raw(dates).element("Name", "Team Totals");
			for (String k : new String[] {"TotalReviewed", "Unassigned", "AssignedNoResults", "AssignedResults", "ReadyForClose", "Closed"})
				element(k, n.getOrDefault(k, 0));
			close("Report").open("Report").raw(dates).element("Name", "Team Results");
			for (String k : RESULT_FIELDS)
				element(k, n.getOrDefault(k, 0));
			close("Report").open("Report").raw(dates).element("Name", "Training Opportunities").element("TrainingOpportunities", n.getOrDefault("TrainingOpportunities", 0))
					.element("NotTrainingOpportunities", n.getOrDefault("NotTrainingOpportunities", 0)).close("Report");
			close(PERIODS[p] + "ReportCollection");
		}
	}

	// ---- Raw services (Call, User, Account, Search; SOAP 1.1) ----

	private void raw(String op, User u) {
		switch (op) {
			case "GetUserInformation": {
				User who = mState.user(param("userId"));
				if (who == null)
					throw new Fault("Unknown user");
				Account a = mState.accounts.get(who.accounts.get(0));
				element("DefaultAccountId", a.id).element("DefaultNumberGroupId", a.defaultGroup)
						.element("DefaultNumberGroupName", mState.groups.get(a.defaultGroup).name).open("Permissions")
						.element("CanViewMissed", who.has("missed")).element("NumberOfAccounts", who.accounts.size()).element("CanViewAllAccounts", false)
						.element("CanViewChildAccounts", false).element("CanViewResellerAccounts", false).element("IsResellerAccount", false)
						.element("AllowCallPlayback", who.has("playback")).element("CanEditCallerInfo", who.has("editcaller"))
						.element("CanEditRepInfo", who.has("editrep")).open("SectionAccess").element("AccessLevel", "Full").element("AccessLevel", "Full")
						.element("AccessLevel", "Full").element("AccessLevel", who.has("react") ? "Full" : "None").close("SectionAccess").close("Permissions");
				break;
			}
			case "GetAccountInformation": {
				Account a = account(u, param("accountId"));
				element("Id", a.id).element("Name", a.name).element("DefaultNumberGroupId", a.defaultGroup);
				break;
			}
			case "GetRecentCalls":
			case "GetMissedAndAfterHoursCalls": {
				boolean missed = op.startsWith("GetMissed");
				List<Call> list = calls(u, rangeStart(intParam("dateRange"), intParam("utcOffset")), missed);
				int count = intParam("count");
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
				account(u, param("accountId"));
				for (User a : mState.users.values())
					if (a.accounts.contains(param("accountId")))
						open("UserInformation").element("Id", a.id).open("Name").element("First", a.first).element("Last", a.last).close("Name").close("UserInformation");
				break;
			case "AddJournalNote":
				mState.addNote(call(u), u.id, System.currentTimeMillis(), param("note"));
				text("true");
				break;
			case "SaveCallDetailMinimal": {
				Call c = call(u);
				Lead l = mState.lead(c.lead);
				l.first = param("leadFirstName"); l.last = param("leadLastName"); l.street = param("leadStreet"); l.city = param("leadCity");
				l.state = param("leadState"); l.zip = param("leadZip"); l.plus4 = param("leadZipPlus4"); l.email = param("leadEmail");
				l.businessName = boolParam("leadIsBusiness") ? param("leadBusinessName") : "";
				User rep = param("agentId").isEmpty() ? null : mState.users.get(intParam("agentId"));
				c.rep = rep != null && rep.accounts.contains(c.account) ? rep.id : null;
				c.reviewed = boolParam("isReviewed");
				c.invalid = boolParam("isInvalid");
				c.appointment = boolParam("hasAppointment");
				if (!param("comments").isEmpty())
					c.comments = param("comments");
				text("true");
				break;
			}
			case "SearchGroupsByPage": {
				account(u, param("accountNumber"));
				List<Group> list = new ArrayList<>();
				for (Group g : mState.groups.values())
					if (g.account.equals(param("accountNumber")))
						list.add(g);
				for (Group g : page(list))
					open("GroupSearchResult").element("NumberGroupId", g.id).element("NumberGroupName", g.name).close("GroupSearchResult");
				break;
			}
			case "SearchAccountsByPage": {
				List<Account> list = new ArrayList<>();
				for (String id : u.accounts) {
					Account a = mState.accounts.get(id);
					if (matches(a.id, param("customerNumber")) && matches(a.name, param("customerName")))
						list.add(a);
				}
				for (Account a : page(list))
					open("AccountSearchResult").element("AccountId", a.id).element("AccountName", a.name).close("AccountSearchResult");
				break;
			}
		}
	}

	private boolean matches(String value, String search) {
		String v = value.toLowerCase(), s = search.toLowerCase();
		return boolParam("nameStartsWith") ? v.startsWith(s) : v.contains(s);
	}

	/** pageSize 0 = all */
	private <T> List<T> page(List<T> list) {
		int size = intParam("pageSize"), from = Math.max(0, intParam("pageNumber") - 1) * size;
		return size <= 0 ? list : list.subList(Math.min(from, list.size()), Math.min(from + size, list.size()));
	}

	private Account account(User u, String id) {
		if (!u.accounts.contains(id))
			throw new Fault("No access to account " + id);
		return mState.accounts.get(id);
	}

	private Call call(User u) {
		Call c = mState.calls.get(param("callId").isEmpty() ? param("voiceServerCallId") : param("callId"));
		if (c == null || !u.accounts.contains(c.account))
			throw new Fault("Unknown call");
		return c;
	}

	/** Calls of the request's account and group since from, newest first, through the type or missed filters */
	private List<Call> calls(User u, long from, boolean missed) {
		String account = account(u, param("accountId")).id, group = param("groupId");
		List<Call> list = new ArrayList<>();
		for (Call c : mState.calls.values()) {
			if (!c.account.equals(account) || (!group.isEmpty() && !group.equals(c.group)) || c.start < from)
				continue;
			if (missed ? missedFilter(c) : boolParam(Map.of("IncomingCall", "getInbound", "ClickableCall", "getClickToTalk", "IndirectCall",
					"getOutbound", "ClickToCall", "getClickToCall").getOrDefault(c.service, "getInbound")))
				list.add(c);
		}
		list.sort((a, b) -> Long.compare(b.start, a.start));
		return list;
	}

	private boolean missedFilter(Call c) {
		String status = Map.of("AbandonedVoiceView", "getAbandoned", "Busy", "getBusy", "Completed", "getCompleted", "NoAnswer", "getNoAnswer")
				.getOrDefault(c.cdr, "");
		return ((c.missed && boolParam("getMissed")) || (c.afterHours && boolParam("getAfterHours"))) && (status.isEmpty() || boolParam(status))
				&& boolParam(mState.calledBack(c) ? "getCalledBack" : "getNoAction");
	}

	private void summary(String tag, Call c) {
		Lead l = mState.lead(c.lead);
		Campaign cp = mState.campaigns.get(c.campaign);
		User rep = c.rep == null ? null : mState.users.get(c.rep);
		open(tag).element("CallId", c.id).element("CallerPhoneNumber", c.lead).element("CallerIsBusiness", !l.businessName.isEmpty())
				.element("CallerBusinessName", l.businessName).open("CallerName").element("First", l.first).element("Last", l.last).close("CallerName");
		if (rep != null)
			open("RepName").element("First", rep.first).element("Last", rep.last).close("RepName");
		element("TerminationCause", c.term).element("CdrStatus", c.cdr).element("CallDurationInMinutes", minutes(c.secs)).element("Service", c.service)
				.element("CampaignName", cp == null ? "" : cp.label).element("CampaignNumber", cp == null ? "" : cp.number).element("CallMadeOn", utcTimeWithFraction(c.start))
				.element("Redirect", cp == null ? "" : cp.destination).element("IsMissed", c.missed).element("IsAfterHours", c.afterHours)
				.element("IsCalledBack", mState.calledBack(c)).element("HasAudio", c.audio).element("IsListenedTo", c.listened).close(tag);
	}

	private void callDetail(Call c) {
		Lead l = mState.lead(c.lead);
		Campaign cp = mState.campaigns.get(c.campaign);
		User rep = c.rep == null ? null : mState.users.get(c.rep);
		element("Id", c.id).element("VoiceServerCallId", c.id).open("Account").element("Id", c.account).element("Name", mState.accounts.get(c.account).name).close("Account")
				.element("Comments", c.comments).element("AudioUrl", audio(c)).open("Lead").open("Name").element("First", l.first).element("Last", l.last).close("Name")
				.open("Address").element("Street", l.street).element("City", l.city).element("State", l.state).element("Zip", l.zip).element("Plus4", l.plus4).close("Address")
				.element("PhoneNumber", l.phone).element("Email", l.email).element("IsBusiness", !l.businessName.isEmpty()).element("BusinessName", l.businessName)
				.element("DoNotCallStatus", dncText(l)).close("Lead");
		if (rep != null)
			open("Rep").element("Id", rep.id).open("Name").element("First", rep.first).element("Last", rep.last).close("Name").close("Rep");
		element("TerminationCause", c.term).element("CallStatus", c.cdr).open("ServiceNumber").element("Label", cp == null ? "" : cp.label)
				.element("ExternalPhoneNumber", cp == null ? "" : cp.number).element("DestinationPhoneNumber", cp == null ? "" : cp.destination).close("ServiceNumber")
				.element("ServiceType", c.service).open("CallTimePeriod").element("StartedOn", utcTimeWithFraction(c.start))
				.element("Duration", String.format("%02d:%02d:%02d", c.secs / 3600, c.secs / 60 % 60, c.secs % 60)).close("CallTimePeriod")
				.element("IsReviewed", c.reviewed).element("HasAppointment", c.appointment).element("IsInvalid", c.invalid).element("IsMissed", c.missed)
				.element("IsAfterHours", c.afterHours).element("IsCalledBack", mState.calledBack(c)).element("IsListenedTo", c.listened);
		// Calls with the same number in the account, and this call's notes, newest first
		List<Object[]> rows = new ArrayList<>();
		for (Call o : mState.calls.values())
			if (o.account.equals(c.account) && o.lead.equals(c.lead))
				rows.add(new Object[] {o.start, o});
		for (Note n : c.notes)
			rows.add(new Object[] {n.when, n});
		rows.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
		open("RecentActivity");
		for (Object[] row : rows) {
			open("RecentActivity");
			if (row[1] instanceof Call) {
				Call o = (Call) row[1];
				element("CallId", o.id).element("OccurredOn", utcTime(o.start)).element("CallDescription", describe(o)).element("DurationInMinutes", minutes(o.secs))
						.element("CallStatus", o.cdr).element("AudioUrl", audio(o));
			} else {
				Note n = (Note) row[1];
				element("OccurredOn", utcTime(n.when)).element("CallDescription", "Journal note by " + mState.users.get(n.user).name()).element("Note", n.text);
			}
			close("RecentActivity");
		}
		close("RecentActivity");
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
		int off = intParam("utcOffset");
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
			open(PERIODS[p] + "Reports").element("StartDate", local(from, off))
					.element("EndDate", local(System.currentTimeMillis(), off).substring(0, 10) + "T23:59:59");
			report("MissedByCampaignReport", missed).report("AfterHoursByCampaignReport", after).report("HourlyReport", hourly)
					.report("MissedResultsReport", missedResults).report("AfterHoursResultsReport", afterResults).close(PERIODS[p] + "Reports");
		}
	}

	private Ops report(String tag, Map<String, Integer> bars) {
		open(tag);
		for (Map.Entry<String, Integer> b : bars.entrySet())
			open("ReportItem").element("Label", b.getKey()).element("Count", b.getValue()).close("ReportItem");
		return close(tag);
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

	private String param(String name) {
		return mReq.get(name);
	}

	private int intParam(String name) {
		try {
			return Integer.parseInt(param(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private boolean boolParam(String name) {
		return param(name).equalsIgnoreCase("true");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private Ops open(String tag) {
		mOut.append('<').append(tag).append('>');
		return this;
	}

	private Ops close(String tag) {
		mOut.append("</").append(tag).append('>');
		return this;
	}

	private Ops text(Object text) {
		mOut.append(esc(String.valueOf(text)));
		return this;
	}

	private Ops raw(String xml) {
		mOut.append(xml);
		return this;
	}

	private Ops element(String tag, Object value) {
		return open(tag).text(value).close(tag);
	}
}
