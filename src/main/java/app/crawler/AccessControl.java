package app.crawler;

import java.util.ArrayList;
import java.util.List;

/**
 * Who may use the back office: the crawler's owner ({@code system.property.owner}) and the users it is shared with
 * ({@code system.property.users}, one a line, "*" for anyone); anyone while no owner is bound. The session's user
 * is the one that {@link LocaleSettings#login} accepted.
 */
public class AccessControl {

    private final AppContext context;

    public AccessControl(AppContext context) {
        this.context = context;
    }

    /**
     * The owner and the users the crawler is shared with.
     */
    public List<String> getRules() {
        List<String> rules = new ArrayList<String>();
        String users = context.getSystemConfig().getProperty("system.property.owner") + "\n"
                + context.getSystemConfig().getProperty("system.property.users");
        // Splits on any line ending, so CRLF, LF and CR lists all work; blank lines are dropped.
        for (String user : users.split("\r\n|\n|\r")) {
            if (!"".equals(user.trim())) {
                rules.add(user.trim());
            }
        }
        return rules;
    }

    /**
     * Everyone passes while the owner property is blank, and "*" among the rules admits anyone; a
     * null user passes only in those two cases.
     */
    public boolean isValidUser(String user) {
        List<String> rules = getRules();
        return "".equals(context.getSystemConfig().getProperty("system.property.owner").trim())
                || rules.contains("*") || rules.contains(user);
    }

    /**
     * Whether a user is logged into the session.
     */
    public boolean isEnabled() {
        return context.getSessionContext().getUserName() != null;
    }

    /**
     * Whether the session's user may call the method; the owner and the shared users may call every one.
     */
    public boolean isAllowed(String type, String method) {
        // Neither type nor method is consulted, so the answer is the same for every call of the
        // session.
        return isValidUser(context.getSessionContext().getUserName());
    }

    // Records such as HTTP request profiles have no owner of their own: the crawler's owner owns them all and the
    // users it is shared with share them; the ids name no one else.

    public boolean isAdmin(Long userId) {
        // The userId is not consulted: only the session's user is compared with the owner, and a
        // blank owner makes everyone admin.
        String owner = context.getSystemConfig().getProperty("system.property.owner").trim();
        return "".equals(owner) || owner.equals(context.getSessionContext().getUserName());
    }

    /**
     * Like isAdmin, neither id is consulted.
     */
    public boolean isOwner(Long userId, Long id) {
        return isAdmin(userId);
    }

    public boolean isShared(Long id) {
        return isValidUser(context.getSessionContext().getUserName());
    }

    public boolean isGroupMember(Long groupId, Long id) {
        return isShared(id);
    }

    /** Nothing is held per record, so a changed record leaves nothing to drop. */
    public void invalidate(Long id) {
    }
}
