/*
 * Maps one row of the tRA_SetUser table to an object and offers static queries over users, their
 * parent/child links in tRA_SetUserUser and their group links in tRA_SetUserGroup. Cursors,
 * bundles and JSON all load through loadData, and every writer goes through saveData, so both must
 * keep the same column names. The group, child and permission lists are cached lazily in fields
 * and dropped together by clearCache, so changes made to links from outside need a clearCache
 * before the getters see them. For cloud sync, loadFromJson turns group and child uids into local
 * ids and keeps them until saveJson stores the row as SENT and reconciles both link tables against
 * them. Permissions come from group permission rows, with two exceptions: admin names get a fixed
 * default set, and under the Montenegro configuration two invoice areas depend on admin group
 * membership instead.
 */
package eu.ralsaren.pantheonra.entity;

import util.SoapPropertyHelper;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.bumptech.glide.AppHelpers;
import com.bumptech.glide.QueryHelpers;

import licensing.SecurityArea;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import app.core.AppException;

import app.util.RecordAccessor;
import app.util.FormatUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.config.FiscalConfig;
import app.database.DbSession;
import app.enums.Country2;
import app.enums.DocumentStatus;

public class User extends eu.ralsaren.pantheonra.entity.SyncableEntity implements eu.ralsaren.pantheonra.entity.IJsonifiable {

    public static final String USER_REL_TABLE = "tRA_SetUserUser";
    public static final String GROUP_REL_TABLE = "tRA_SetUserGroup";
    public static final String TABLE = "tRA_SetUser";
    /**
     * Key column and sort column names used with the generic _get and _queryAll helpers; USERNAME
     * also sets the order of querySearch results.
     */
    public static final String ID = "user_id";
    public static final String USERNAME = "user_name";
    public static final String UID = "user_uid";
    public String code;
    public String domain_name;
    public String display_name;
    public String oib;
    public boolean is_active;
    public Long anUserId;
    public String usersite_username;
    public String email;
    public boolean is_gdpr;
    public String operator_code;
    public String user_uid;
    private String user_name;
    /**
     * Holds either a value starting with sha1$, which verifyPassword checks through AppHelpers, or
     * a value it compares literally.
     */
    private String password;
    private Date created_at;
    /**
     * Local ids resolved from the JSON groups and children arrays. Null means the JSON had no such
     * key, and saveJson then leaves those links untouched.
     */
    private HashSet<Long> jsonGroupIds;
    private HashSet<Long> jsonChildrenIds;
    /**
     * Lazy caches filled by getChildren and getGroups; null means not loaded yet.
     */
    private eu.ralsaren.pantheonra.entity.EntityList<eu.ralsaren.pantheonra.entity.User> children;
    private eu.ralsaren.pantheonra.entity.EntityList<eu.ralsaren.pantheonra.entity.Group> groups;
    /**
     * Null means not computed yet; getPermissions fills it once and clearCache resets it.
     */
    private ArrayList<SecurityArea> mPermissions;
    private String pin;

    /**
     * Copies every persisted column except the id and sync state, and none of the cached lists,
     * then stamps a fresh created_at. Because equals compares created_at, a copy normally does not
     * equal its source.
     */
    public User(User user)
    {
        super();
        code = user.code;
        user_name = user.user_name;
        user_uid = user.user_uid;
        domain_name = user.domain_name;
        display_name = user.display_name;
        password = user.password;
        oib = user.oib;
        is_active = user.is_active;
        anUserId = user.anUserId;
        usersite_username = user.usersite_username;
        email = user.email;
        pin = user.pin;
        created_at = new Date(); // novi timestamp
        is_gdpr = user.is_gdpr;
        operator_code = user.operator_code;
    }

    public User()
    {
        created_at = new Date();
    }

    /**
     * Appends the fixed list of 21 areas. getPermissions calls it only on a list it has just
     * created, so no duplicates arise there.
     */
    private void addDefaultPermissions() {
        if (this.mPermissions == null)
            this.mPermissions = new ArrayList();
        this.mPermissions.add(SecurityArea.CANCEL_INVOICE);
        this.mPermissions.add(SecurityArea.PRINT_INVOICE_COPY);
        this.mPermissions.add(SecurityArea.CASH_REGISTER);
        this.mPermissions.add(SecurityArea.CONFIGURATION);
        this.mPermissions.add(SecurityArea.INCOMING_INVOICE);
        this.mPermissions.add(SecurityArea.INVOICE);
        this.mPermissions.add(SecurityArea.JOURNAL_CLOSE);
        this.mPermissions.add(SecurityArea.JOURNAL_OPEN);
        this.mPermissions.add(SecurityArea.MEASURE);
        this.mPermissions.add(SecurityArea.PARTNER);
        this.mPermissions.add(SecurityArea.PAYMENT_TYPE);
        this.mPermissions.add(SecurityArea.PRODUCT);
        this.mPermissions.add(SecurityArea.PRODUCT_CATEGORY);
        this.mPermissions.add(SecurityArea.PRODUCT_GROUP);
        this.mPermissions.add(SecurityArea.RESTORE_BACKUP);
        this.mPermissions.add(SecurityArea.TAX);
        this.mPermissions.add(SecurityArea.TAX_GROUP);
        this.mPermissions.add(SecurityArea.USER);
        this.mPermissions.add(SecurityArea.ZONE);
        this.mPermissions.add(SecurityArea.ORDER);
        this.mPermissions.add(SecurityArea.ORDER_CREATE);
    }

    /**
     * Case-insensitive comparison that tolerates nulls: any null operand gives false, even when
     * both are null.
     */
    private static boolean equalsIgnoreCase(String val1, String val2)
    {
        return val1 != null && val2 != null && val1.equalsIgnoreCase(val2);
    }

    /**
     * Normalizes the input the same way setUserName does before comparing, so 'ana' and 'ana@'
     * plus site_ref find the same stored row. UPPER on both sides makes the match ignore case.
     */
    public static eu.ralsaren.pantheonra.entity.User getByUsernameNormalized(String username) {
        if(username == null)
            return null;
        // napravi isto kao i setUserName
        String normalized = normalizeUserName(username);
        Log.log(3, "User", "Normalized username '" + username + "' to '" + normalized + "'");

        return eu.ralsaren.pantheonra.entity.Entity._queryFirst("tRA_SetUser", "user_id", eu.ralsaren.pantheonra.entity.User.class, "SELECT * FROM tRA_SetUser WHERE UPPER(user_name) = UPPER( ? )", new String[]{normalized});
    }

    public static String getNextCode(Character codePrefix)
    {
        return QueryHelpers.nextCode("tRA_SetUser", codePrefix, 'U');
    }

    public static eu.ralsaren.pantheonra.entity.EntityList<eu.ralsaren.pantheonra.entity.User> query()
    {
        return eu.ralsaren.pantheonra.entity.Entity._queryAll("tRA_SetUser", "user_id", eu.ralsaren.pantheonra.entity.User.class, "SELECT * FROM tRA_SetUser", null);
    }

    /**
     * Lists only users that are parents of nobody, because canBeChild refuses users that have
     * children. When parentId is given, the parent itself is excluded as well.
     */
    public static eu.ralsaren.pantheonra.entity.EntityList<eu.ralsaren.pantheonra.entity.User> queryAvailableAsChildren(Long parentId)
    {
        if (parentId != null) {
            String[] argsS1 = new String[1];
            argsS1[0] = parentId.toString();
            // parentId is bound as text, so it must be non-null, which the branch above checks.
            return eu.ralsaren.pantheonra.entity.Entity._queryAll("tRA_SetUser", "user_id", eu.ralsaren.pantheonra.entity.User.class, "SELECT *   FROM tRA_SetUser WHERE user_id <> ?    AND user_id NOT IN (SELECT parent_user_id FROM tRA_SetUserUser)", argsS1);
        } else {
            return eu.ralsaren.pantheonra.entity.Entity._queryAll("tRA_SetUser", "user_id", eu.ralsaren.pantheonra.entity.User.class, "SELECT *   FROM tRA_SetUser WHERE user_id NOT IN (SELECT parent_user_id FROM tRA_SetUserUser)", null);
        }
    }

    /**
     * A null COUNT result is reported as 0 users.
     */
    public static int getNumberOfUsers()
    {
        Long count = QueryHelpers.queryLong("SELECT COUNT(*) FROM tRA_SetUser", null);
        if (count == null)
            return 0;
        return count.intValue();
    }

    /**
     * Checks group_name against two names and display_name against one, ignoring case. A null
     * group or null names never match.
     */
    private static boolean isMontenegroAdminGroup(eu.ralsaren.pantheonra.entity.Group group)
    {
        if (group == null)
            return false;
        return equalsIgnoreCase(group.group_name, "POS_ADMIN")
                || equalsIgnoreCase(group.group_name, "Administratori")
                || equalsIgnoreCase(group.display_name, "Administratori");
    }

    /**
     * Only these two areas are gated by admin group membership under the Montenegro configuration;
     * every other area goes through the normal permission list.
     */
    private static boolean isMontenegroAdminOnlyPermission(SecurityArea area)
    {
        return area == SecurityArea.CANCEL_INVOICE
                || area == SecurityArea.PRINT_INVOICE_COPY;
    }

    /**
     * Reads each column from the accessor, passing the current field value as the first argument.
     * useId false, as used for JSON, keeps the local id, and useSyncStatus false keeps the current
     * sync state. Fields are assigned one by one, so an AppException part way through leaves the
     * earlier fields updated and the later ones unchanged.
     */
    private void loadData(RecordAccessor rec, boolean useId, boolean useSyncStatus) throws AppException {
        if (useId)
            id = rec.getLong(id, "user_id", false);
        user_uid = rec.getString(user_uid, "user_uid", false);
        code = rec.getString(code, "code", true);
        user_name = rec.getString(user_name, "user_name", true);
        domain_name = rec.getString(domain_name, "domain_name", true);
        display_name = rec.getString(display_name, "display_name", true);
        password = rec.getString(password, "password", true);
        oib = rec.getString(oib, "oib", true);
        email = rec.getString(email, "email", true);
        usersite_username = rec.getString(usersite_username, "usersite_username", true);
        anUserId = rec.getLong(anUserId, "anUserId", true);
        pin = rec.getString(pin, "pin", true);
        // Boolean columns are read through SoapPropertyHelper rather than the accessor, again
        // seeded with the current value.
        is_active = SoapPropertyHelper.readBoolean(is_active, rec, "is_active");
        created_at = rec.getDate(created_at, "created_at", true);
        is_gdpr = SoapPropertyHelper.readBoolean(is_gdpr, rec, "is_gdpr");
        operator_code = rec.getString(operator_code, "operator_code", true);
        // sync_status is held as a code string and turned back into an enum with
        // DocumentStatus.fromCode.
        if (useSyncStatus)
            sync_status = DocumentStatus.fromCode(rec.getString(null, "sync_status", false));
    }

    /**
     * Example with site_ref 'shop': 'ana maria' loses its space and has no @, so it becomes
     * 'anamaria@shop'. 'ana@x' has a host with no dot that differs from site_ref, so it becomes
     * 'ana@shop'. A null input gives null.
     */
    public static String normalizeUserName(String username) {
        if (username == null)
            return null;

        // Removes every space, not only leading and trailing ones, so the later trim only affects
        // other whitespace such as tabs.
        username = username.replace(" ", ""); // odstranjuje spaceove

        // Only the first @ counts; everything after it, including further @ signs, is treated as
        // the host.
        int i = username.indexOf("@");
        if(i >= 0)
        {
            String hostNameFromUserName = username.substring(i+1);

            // A host is kept if it equals site_ref ignoring case, or if its first dot has at least
            // two characters before it and at least two after it. Host 'abcd.ef' (dot at index 4,
            // length 7, so 4 < 5) is kept; host 'a.bc' (dot at index 1) is replaced.
            if(hostNameFromUserName.equalsIgnoreCase(QueryHelpers.W("site_ref")) || (hostNameFromUserName.indexOf(".") > 1 && hostNameFromUserName.indexOf(".") < hostNameFromUserName.length() - 2)) { // hostname iz username-a je identičan hostu iz postavki ili sadži valjanu domenu
                // jednostavno vrati username koji je već unesen
            }
            else // za host-ove koji nisu niti isti niti imaju domenu, zamjeni host sa onim iz postavki
            {
                // username ne sadrži hostname koji je isti kao i u postavkama, onda ga primjeni
                String preHostnameSuffix = username.substring(0, i);
                username = preHostnameSuffix + "@" + QueryHelpers.W("site_ref");
            }
        }
        else // ako nema znak @
        {
            String terminatedUserName = username.trim(); // odstranjuje eventualne praznine
            username = terminatedUserName + "@" + QueryHelpers.W("site_ref");
        }
        return username;
    }

    public static eu.ralsaren.pantheonra.entity.EntityList<eu.ralsaren.pantheonra.entity.User> queryByGroupName(String groupName)
    {
        final String[] argsS1 = new String[1];
        argsS1[0] = groupName;
        // Matches group_name exactly and case-sensitively through the link table.
        return eu.ralsaren.pantheonra.entity.Entity._queryAll("tRA_SetUser", "user_id", eu.ralsaren.pantheonra.entity.User.class, "SELECT u.* FROM tRA_SetUser u INNER JOIN tRA_SetUserGroup ug ON u.user_id = ug.user_id INNER JOIN tRA_UserGroup g ON ug.group_id = g.group_id WHERE g.group_name = ?", argsS1);
    }

    public static ArrayList<eu.ralsaren.pantheonra.entity.User> queryBySyncStatus(DocumentStatus syncStatus){
        // The status is bound in the string form produced by FormatUtils.valueToString.
        String[] ttt = {FormatUtils.valueToString(syncStatus)};
        return eu.ralsaren.pantheonra.entity.Entity._queryAll(TABLE, ID, eu.ralsaren.pantheonra.entity.User.class,
                "SELECT * FROM "+TABLE+" WHERE sync_status = ?", ttt);
    }

    /**
     * userId must be non-null, because toString is called on it directly.
     */
    public static eu.ralsaren.pantheonra.entity.EntityList<eu.ralsaren.pantheonra.entity.User> queryChildren(Long userId)
    {
        java.lang.String[] argsS1 = new java.lang.String[1];
        argsS1[0] = userId.toString();
        java.lang.StringBuilder query = new java.lang.StringBuilder();
        query.append("SELECT u.* FROM tRA_SetUser u JOIN tRA_SetUserUser x ON u.user_id = x.child_user_id WHERE x.parent_user_id = ? ");
        return eu.ralsaren.pantheonra.entity.Entity._queryAll("tRA_SetUser", "user_id", eu.ralsaren.pantheonra.entity.User.class, query.toString(), argsS1);
    }

    /**
     * Counts link rows that name userId as parent; canBeChild uses it. userId must be non-null.
     */
    public static long queryChildrenCount(Long userId)
    {
        Long count;
        String[] argsS1 = new String[1];
        argsS1[0] = userId.toString();
        java.lang.StringBuilder stringBuilder = new java.lang.StringBuilder();
        stringBuilder.append("SELECT COUNT(*) FROM tRA_SetUserUser x WHERE x.parent_user_id = ? ");
        count = QueryHelpers.queryLong(stringBuilder.toString(), argsS1);
        if (count == null)
            return 0;
        return count;
    }

    /**
     * Counts users with the same oib. With userId null, as for a new user, every row with that oib
     * counts; otherwise the user's own row is excluded, so editing a user without changing the oib
     * gives 0.
     */
    public static long queryOibCount(String oib, Long userId)
    {
        Long count;
        if (userId == null) {
            String[] argsS1 = new String[1];
            argsS1[0] = oib;
            java.lang.StringBuilder stringBuilder = new java.lang.StringBuilder();
            stringBuilder.append("SELECT COUNT(*) FROM tRA_SetUser WHERE oib = ? ");
            count = QueryHelpers.queryLong(stringBuilder.toString(), argsS1);
            if (count == null)
                return 0;
            return count;
        }
        else {
            String[] argsS1 = new String[2];
            argsS1[0] = oib;
            argsS1[1] = "" + userId;
            java.lang.StringBuilder stringBuilder = new java.lang.StringBuilder();
            stringBuilder.append("SELECT COUNT(*) FROM tRA_SetUser WHERE oib = ? AND user_id != ?");
            count = QueryHelpers.queryLong(stringBuilder.toString(), argsS1);
            if (count == null)
                return 0;
            return count;
        }
    }

    /**
     * Counts link rows that name userId as child; canBeParent uses it. userId must be non-null.
     */
    public static long queryParentCount(Long userId)
    {
        Long count;
        String[] argsS1 = new String[1];
        argsS1[0] = userId.toString();
        java.lang.StringBuilder stringBuilder = new java.lang.StringBuilder();
        stringBuilder.append("SELECT COUNT(*) FROM tRA_SetUserUser x WHERE x.child_user_id = ? ");
        count = QueryHelpers.queryLong(stringBuilder.toString(), argsS1);
        if (count == null)
            return 0;
        return count;
    }

    /**
     * Returns the users linked to userId as its parents; userId must be non-null.
     */
    public static eu.ralsaren.pantheonra.entity.EntityList<eu.ralsaren.pantheonra.entity.User> queryParents(Long userId)
    {
        String[] argsS1 = new String[1];
        argsS1[0] = userId.toString();
        java.lang.StringBuilder query = new java.lang.StringBuilder();
        query.append("SELECT u.* FROM tRA_SetUser u JOIN tRA_SetUserUser x ON u.user_id = x.parent_user_id WHERE x.child_user_id = ? ");
        return eu.ralsaren.pantheonra.entity.Entity._queryAll("tRA_SetUser", "user_id", eu.ralsaren.pantheonra.entity.User.class, query.toString(), argsS1);
    }

    /**
     * Builds an optional WHERE clause from the search helpers over user_name, code and
     * display_name, and always sorts by user_name.
     */
    public static eu.ralsaren.pantheonra.entity.EntityList<eu.ralsaren.pantheonra.entity.User> querySearch(String query)
    {
        String clause = QueryHelpers.searchClause(query, "user_name", "code", "display_name");
        final String[] argsS1 = QueryHelpers.searchArgument(query);
        final String tableName = "tRA_SetUser";
        String whereQuery = "SELECT * FROM " + tableName;
        if(!TextUtils.isEmpty(clause))
            whereQuery = whereQuery + " WHERE " + clause;
        // Passes argsS1 and two more copies of it to FormatUtils.concatArrays, one set for each
        // searched column.
        final String[] args = (String[])FormatUtils.concatArrays(argsS1, new String[][]{ argsS1, argsS1 });
        return Entity._queryAll(tableName, ID, User.class, whereQuery + " order by " + USERNAME, args);
    }

    /**
     * A null id gives an empty list. Otherwise there are two branches: the user itself if it has
     * no children and an oib, or its children that are active and have an oib. For example, parent
     * 5 with child 7 (active, oib set) and child 8 (inactive) yields only user 7. The first branch
     * does not check is_active.
     */
    public static eu.ralsaren.pantheonra.entity.EntityList<eu.ralsaren.pantheonra.entity.User> queryUserForCashRegister(Long userId)
    {
        if (userId == null)
        {
            return new EntityList<>();
        }

        java.lang.String[] argsS3 = new java.lang.String[3];
        String userIdStr = userId.toString();
        argsS3[0] = userIdStr;
        argsS3[1] = userIdStr;
        argsS3[2] = userIdStr;

        java.lang.StringBuilder query = new java.lang.StringBuilder();
        query.append("SELECT * FROM tRA_SetUser WHERE ");
        query.append("(user_id = ? ");
        query.append("AND NOT EXISTS (SELECT user_id FROM tRA_SetUserUser WHERE parent_user_id = ?) ");
        query.append(" AND oib IS NOT NULL ) ");
        query.append(" OR ");
        query.append("(user_id IN (SELECT child_user_id FROM tRA_SetUserUser WHERE parent_user_id = ?) ");
        // is_active is compared with the text 'Y' here.
        query.append("AND is_active = 'Y' ");
        query.append("AND oib IS NOT NULL ");
        query.append(") ");
        return eu.ralsaren.pantheonra.entity.Entity._queryAll("tRA_SetUser", "user_id", eu.ralsaren.pantheonra.entity.User.class, query.toString(), argsS3);
    }

    /**
     * Writes the same columns that loadData reads, under the same names. It returns the accessor
     * so that putToJson can take its json object.
     */
    private RecordAccessor saveData(RecordAccessor rec, boolean useId, boolean useSyncStatus) throws org.json.JSONException {
        if (useId)
            rec.put("user_id", id);
        rec.put("user_uid", user_uid);
        rec.put("code", code);
        rec.put("user_name", user_name);
        rec.put("domain_name", domain_name);
        rec.put("display_name", display_name);
        rec.put("oib", oib);
        rec.put("password", password);
        rec.put("email", email);
        rec.put("anUserId", anUserId);
        rec.put("usersite_username", usersite_username);
        rec.put("pin", pin);
        rec.put("is_active", is_active);
        rec.put("created_at", created_at);
        rec.put("is_gdpr", is_gdpr);
        rec.put("operator_code", operator_code);
        if (useSyncStatus)
            rec.put("sync_status", sync_status);
        return rec;
    }

    /**
     * Strips '@' plus site_ref only when the host equals site_ref ignoring case. Other hosts,
     * names without @, and null are returned unchanged.
     */
    public static String simplifyUserName(String shortUsername) {
        if (shortUsername != null) {
            int i = shortUsername.indexOf("@");
            if (i >= 0) {
                String hostNameFromUserName = shortUsername.substring(i + 1);
                if (hostNameFromUserName.equalsIgnoreCase(QueryHelpers.W("site_ref")))
                    return shortUsername.substring(0, i);
            }
        }
        return shortUsername;
    }

    /**
     * A user may become a child only after it is saved and only while it has no children. Together
     * with canBeParent this keeps the links one level deep, and an unsaved user can never be a
     * child.
     */
    public boolean canBeChild()
    {
        return id != null && queryChildrenCount(id) == 0;
    }

    /**
     * An unsaved user can always become a parent; a saved one only while no link names it as a
     * child.
     */
    public boolean canBeParent()
    {
        return id == null || queryParentCount(id) == 0;
    }

    /**
     * Call this after changing group or child links outside this object, so that the next getter
     * queries the database again.
     */
    public void clearCache()
    {
        groups = null;
        children = null;
        mPermissions = null;
        jsonGroupIds = null;
        jsonChildrenIds = null;
    }

    @Override
    public void delete()
    {
        _delete("tRA_SetUser", "user_id");
    }

    @Override
    public void deleteRelation(Long relId)
    {
        // deleteRelation and saveRelation use the shared relation helpers on the group link table.
        // deleteUserRelation and saveUserRelation use them on the parent/child table, with
        // parent_user_id as the column for this user.
        _deleteRelation("tRA_SetUserGroup", "tRA_UserGroup", "user_id", "group_id", relId);
    }

    public void deleteUserRelation(Long userId)
    {
        _deleteRelation("tRA_SetUserUser", "tRA_SetUser", "parent_user_id", "child_user_id", userId);
    }

    /**
     * Compares every persisted column, including password, pin and created_at, on top of the
     * superclass check, but none of the cached lists. The contains checks in the commit-style
     * reconcilers depend on this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        User user = (User) o;

        if (is_active != user.is_active) return false;
        if (user_uid != null ? !user_uid.equals(user.user_uid) : user.user_uid != null)
            return false;
        if (code != null ? !code.equals(user.code) : user.code != null) return false;
        if (user_name != null ? !user_name.equals(user.user_name) : user.user_name != null)
            return false;
        if (domain_name != null ? !domain_name.equals(user.domain_name) : user.domain_name != null)
            return false;
        if (display_name != null ? !display_name.equals(user.display_name) : user.display_name != null)
            return false;
        if (password != null ? !password.equals(user.password) : user.password != null)
            return false;
        if (oib != null ? !oib.equals(user.oib) : user.oib != null) return false;
        if (anUserId != null ? !anUserId.equals(user.anUserId) : user.anUserId != null)
            return false;
        if (usersite_username != null ? !usersite_username.equals(user.usersite_username) : user.usersite_username != null)
            return false;
        if (email != null ? !email.equals(user.email) : user.email != null) return false;
        if (pin != null ? !pin.equals(user.pin) : user.pin != null) return false;
        if (is_gdpr != user.is_gdpr) return false;
        if (operator_code != null ? !operator_code.equals(user.operator_code) : user.operator_code != null)
            return false;
        return created_at != null ? created_at.equals(user.created_at) : user.created_at == null;
    }

    /**
     * Looks up a user by user_uid; loadFromJson calls it on a blank User to turn child uids into
     * local ids.
     */
    @Override
    public User get(String uuid)
    {
        String[] argsS1 = new String[1];
        argsS1[0] = uuid;
        return eu.ralsaren.pantheonra.entity.Entity._queryFirst("tRA_SetUser", "user_id", eu.ralsaren.pantheonra.entity.User.class, "SELECT * FROM tRA_SetUser WHERE user_uid = ?", argsS1);
    }

    public static User get(long id)
    {
        return _get(TABLE, ID, User.class, id);
    }

    /**
     * Loads the list once and caches it. An unsaved user gets an empty list that stays cached, so
     * after the first save clearCache is needed to see stored children.
     */
    public EntityList<User> getChildren()
    {
        if (children == null)
            if (id == null)
                children = new EntityList<User>();
            else
                children = queryChildren(id);
        return children;
    }

    /**
     * Builds a new set on each call; for an unsaved user it returns an empty set without touching
     * the cache.
     */
    public HashSet<Long> getChildrenIds() {
        HashSet<Long> result = new HashSet<>();
        if(id != null)
            for(User c : getChildren())
                result.add(c.id);
        return result;
    }

    public HashSet<Long> getGroupIds() {
        HashSet<Long> result = new HashSet<>();
        if(id != null)
            for(Group g : getGroups())
                result.add(g.id);
        return result;
    }

    /**
     * Same lazy caching as getChildren, with groups loaded by Group.queryByUserId.
     */
    public eu.ralsaren.pantheonra.entity.EntityList<eu.ralsaren.pantheonra.entity.Group> getGroups()
    {
        if (groups == null)
            if (id == null)
                groups = new eu.ralsaren.pantheonra.entity.EntityList<eu.ralsaren.pantheonra.entity.Group>();
            else
                groups = eu.ralsaren.pantheonra.entity.Group.queryByUserId(id);
        return groups;
    }

    /**
     * Computed once per cache lifetime. Admin and superadmin names get the default set without a
     * query, and an unsaved non-admin gets an empty list. Otherwise permission names are read
     * through the user's group links and mapped by exact enum name. A permission granted by
     * several groups is added once per row, so the list can hold duplicates.
     */
    public ArrayList<SecurityArea> getPermissions()
    {
        if (mPermissions == null)
        {
            eu.ralsaren.pantheonra.monitor.Log.log(3, "User", "Load permissions");
            mPermissions = new ArrayList();
            if (isAdmin() || isSuperAdmin())
            {
                addDefaultPermissions();
            }
            else
            {
                if (id == null)
                {
                    eu.ralsaren.pantheonra.monitor.Log.log(5, "User", "User id is null, returning empty permissions list");
                }
                else
                {
                    String query = "  SELECT p.permission_name   FROM tRA_SetUserGroup ug   JOIN tRA_SecGroupPermission gp ON gp.group_id = ug.group_id   JOIN tRA_SecPermission p ON p.permission_id = gp.permission_id  " + "WHERE ug.user_id = " + id;
                    Cursor c = DbSession.getDatabase().rawQuery(query, null);

                    if (c != null)
                    {
                        try
                        {
                            for (boolean ok = c.moveToFirst(); ok; ok = c.moveToNext())
                            {
                                String permissionName = c.getString(0);
                                SecurityArea perm = null;
                                try
                                {
                                    // valueOf throws for names that are not in the enum. That
                                    // leaves perm null, so the name is logged and skipped instead
                                    // of stopping the load.
                                    perm = SecurityArea.valueOf(permissionName);
                                }
                                catch (Exception e)
                                {
                                    // ne reaguj na pogresna imena
                                }

                                if ((perm == null) || (mPermissions == null))
                                    eu.ralsaren.pantheonra.monitor.Log.error("User", user_name + " unknown permission: " + permissionName);
                                else
                                {
                                    mPermissions.add(perm);
                                    eu.ralsaren.pantheonra.monitor.Log.log(3, "User", user_name + " has permission: " + permissionName);
                                }
                            }
                        }
                        finally
                        {
                            // Closing in finally releases the cursor even if reading a row throws.
                            c.close();
                        }
                    }
                }
            }
        }
        // Guarantees that callers never receive null.
        if (mPermissions == null)
            mPermissions = new ArrayList();
        return mPermissions;
    }

    public String getSimpleUserName() {
        return simplifyUserName(user_name);
    }

    /**
     * Uses the same stripping rule as simplifyUserName, so it returns the same value as
     * getSimpleUserName; a null name gives null.
     */
    public String getUserName() {
        if(user_name == null)
            return null;
        int i = user_name.indexOf("@");
        if (i >= 0) {
            String hostNameFromUserName = user_name.substring(i + 1);
            if (hostNameFromUserName.equalsIgnoreCase(QueryHelpers.W("site_ref")))
                return user_name.substring(0, i);
        }

        return user_name;
    }

    /**
     * Admin and superadmin names pass at once. Otherwise any group that isMontenegroAdminGroup
     * accepts grants the rights, using the cached group list.
     */
    public boolean hasMontenegroAdminPosRights()
    {
        if (isAdmin() || isSuperAdmin())
            return true;
        for (eu.ralsaren.pantheonra.entity.Group group : getGroups()) {
            if (isMontenegroAdminGroup(group))
                return true;
        }
        return false;
    }

    /**
     * True for any stored value, hashed or not, including an empty string.
     */
    public boolean hasPIN() {
        return pin != null;
    }

    /**
     * A blank or null password counts as none, which hasPIN does not apply to pins.
     */
    public boolean hasPassword() {
        return !FormatUtils.isBlank(password);
    }

    /**
     * Under the Montenegro configuration, CANCEL_INVOICE and PRINT_INVOICE_COPY skip the
     * permission list completely. For example, a user whose group grants CANCEL_INVOICE still gets
     * false unless the group is an admin group. All other checks search the cached list.
     */
    public boolean hasPermission(SecurityArea code)
    {
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO
                && isMontenegroAdminOnlyPermission(code))
            return hasMontenegroAdminPosRights();
        for (SecurityArea perm : getPermissions()) {
            if (perm.equals(code))
                return true;
        }
        return false;
    }

    /**
     * Uses the usual multiply-by-31 mix over the same fields that equals compares, starting from
     * the superclass hash, so equal users hash alike.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (user_uid != null ? user_uid.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (user_name != null ? user_name.hashCode() : 0);
        result = 31 * result + (domain_name != null ? domain_name.hashCode() : 0);
        result = 31 * result + (display_name != null ? display_name.hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (oib != null ? oib.hashCode() : 0);
        result = 31 * result + (is_active ? 1 : 0);
        result = 31 * result + (anUserId != null ? anUserId.hashCode() : 0);
        result = 31 * result + (usersite_username != null ? usersite_username.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (pin != null ? pin.hashCode() : 0);
        result = 31 * result + (created_at != null ? created_at.hashCode() : 0);
        result = 31 * result + (is_gdpr ? 1 : 0);
        result = 31 * result + (operator_code != null ? operator_code.hashCode() : 0);
        return result;
    }

    /**
     * Only the part before the first @ counts, and the match is case-sensitive: 'admin' and
     * 'admin@anything' are admins, but 'Admin' is not.
     */
    public boolean isAdmin()
    {
        if (user_name == null)
            return false;
        String[] username = user_name.split("\\@"); // tako se raspilti korisničko ime iz sites-a na admin i sitename
        return username[0].equals("admin");
    }

    /**
     * Matches group_name exactly and case-sensitively, unlike the case-insensitive admin group
     * test.
     */
    public boolean isInGroup(String groupName)
    {
        if (groupName == null)
            return false;
        for (eu.ralsaren.pantheonra.entity.Group group : getGroups())
        {
            if (groupName.equals(group.group_name))
                return true;
        }
        return false;
    }

    /**
     * Same rule as isAdmin, but the part before the first @ must be exactly 'ad'.
     */
    public boolean isSuperAdmin()
    {
        if (user_name == null)
            return false;
        return user_name.split("\\@")[0].equals("ad"); // tako se raspilti korisničko ime iz sites-a na ad i sitename
    }

    /**
     * Honours useId but always reads sync_status. An AppException is logged and swallowed, so a
     * failed read leaves the object partly updated.
     */
    @Override
    public void loadFromBundle(Bundle bundle, boolean useId)
    {
        try
        {
            RecordAccessor rec = new RecordAccessor(bundle);
            loadData(rec, useId, true);
        }
        catch (AppException e)
        {
            eu.ralsaren.pantheonra.monitor.Log.debugWithException("SyncableEntity", e.getMessage(), e);
        }
    }

    /**
     * Reads every column, including id and sync_status; failures are only logged.
     */
    @Override
    public void loadFromCursor(Cursor c)
    {
        RecordAccessor rec = new RecordAccessor(c);
        try
        {
            loadData(rec, true, true);
        }
        catch (AppException e)
        {
            eu.ralsaren.pantheonra.monitor.Log.debugWithException("SyncableEntity", e.getMessage(), e);
        }
    }

    /**
     * Clears the caches, then reads the columns without id or sync state, then turns the groups
     * and children uid arrays into local ids. A missing or JSON-null key leaves the matching set
     * null. An empty array gives an empty set, which saveJson treats as removing every current
     * link. A null entry or an unknown uid throws AppException and leaves the fields already
     * loaded in place.
     */
    @Override
    public void loadFromJson(JSONObject json) throws AppException
    {
        clearCache();
        try
        {
            RecordAccessor rec = new RecordAccessor(json);
            loadData(rec, false, false);
        }
        catch (AppException e)
        {
            // Wraps the read failure in the cloud load error, carrying the original message.
            throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{e.getMessage()});
        }

        jsonGroupIds = null;
        try
        {
            if (json.has("groups") && !json.isNull("groups"))
            {
                jsonGroupIds = new HashSet<Long>();
                JSONArray uids = json.getJSONArray("groups");
                // A blank Group is used only to call get(uid).
                eu.ralsaren.pantheonra.entity.Group e = new eu.ralsaren.pantheonra.entity.Group();
                for (int i = 0; i < uids.length(); i++)
                {
                    if (uids.isNull(i))
                    {
                        throw new AppException(R.string.error_cloud_entity_load_arg2, "tRA_SetUser", "Null grupa u listi grupa");
                    }
                    else
                    {
                        String uid = uids.getString(i);
                        Entity related = e.get(uid);
                        if (related == null)
                        {
                            throw new AppException(R.string.error_cloud_entity_load_bad_uid_arg3, "tRA_SetUser", "group_uid", uid);
                        }
                        else
                        {
                            jsonGroupIds.add(related.id);
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            throw new AppException(R.string.error_cloud_entity_load_arg2, e, new Object[]{"tRA_SetUser", e.getMessage()});
        }

        jsonChildrenIds = null;
        try
        {
            if (json.has("children") && !json.isNull("children"))
            {
                jsonChildrenIds = new HashSet<Long>();
                JSONArray uids = json.getJSONArray("children");
                // A blank User is used only to call the get(String) lookup defined above.
                eu.ralsaren.pantheonra.entity.User e = new eu.ralsaren.pantheonra.entity.User();
                for (int i = 0; i < uids.length(); i++)
                {
                    if (uids.isNull(i))
                    {
                        throw new AppException(R.string.error_cloud_entity_load_arg2, "tRA_SetUser", "Null korisnik u listi djece");
                    }
                    else
                    {
                        String uid = uids.getString(i);
                        Entity related = e.get(uid);
                        if (related == null)
                        {
                            throw new AppException(R.string.error_cloud_entity_load_bad_uid_arg3, "tRA_SetUser", "user_uid", uid);
                        }
                        else
                        {
                            jsonChildrenIds.add(related.id);
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            throw new AppException(R.string.error_cloud_entity_load_arg2, e, new Object[]{"tRA_SetUser", e.getMessage()});
        }
    }

    @Override
    public void markSent()
    {
        baseMarkSent("tRA_SetUser", "user_id");
    }

    /**
     * sync_status is always written here, and a JSONException is logged rather than thrown.
     */
    @Override
    public void putToContainer(RecordAccessor rec, boolean useId, boolean useSyncStatus)
    {
        try
        {
            saveData(rec, useId, true);
        }
        catch (org.json.JSONException e)
        {
            eu.ralsaren.pantheonra.monitor.Log.debugWithException("SyncableEntity", e.getMessage(), e);
        }
    }

    /**
     * Writes the columns without id or sync state, then adds groups and children as uid arrays,
     * the same shape loadFromJson reads. Filling the caches may query the database. Returns null
     * after reporting a JSONException.
     */
    @Override
    public JSONObject putToJson() {
        try {
            org.json.JSONObject json = saveData(new RecordAccessor(new JSONObject()), false, false).json;

            // grupe
            JSONArray groupUids = new JSONArray();
            for (Group g : getGroups())
                groupUids.put(g.group_uid);
            json.put("groups", groupUids);

            // djeca
            JSONArray childUids = new JSONArray();
            for (User u : getChildren())
                childUids.put(u.user_uid);
            json.put("children", childUids);

            return json;
        } catch (JSONException e) {
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
            return null;
        }
    }

    /**
     * Fills in a missing created_at, then gathers the column values through putContentValues. When
     * a status is given, it drops any 'syncStatus' key and puts the status code under
     * 'sync_status'; a null status leaves the values as gathered.
     */
    public void save(DocumentStatus syncStatus)
    {
        if (created_at == null)
            created_at = new Date();

        ContentValues values = new ContentValues();
        putContentValues(values, false);
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", syncStatus.code);
        }
        _save("tRA_SetUser", "user_id", values);
    }

    /**
     * Local edits are saved as READY, while rows from the cloud are saved as SENT through
     * saveJson.
     */
    @Override
    public void save()
    {
        save(DocumentStatus.READY);
    }

    /**
     * Works from the difference: it first adds links for ids in newIds that are not current, then
     * deletes current links that are not in newIds. For example, current {2,3} and new {3,4} adds
     * 4 and deletes 2. Current ids come from the cached children, which loadFromJson clears
     * beforehand. Past 1000 entries each loop calls ErrorsAndCallbacks.fail; the add loop then
     * returns and skips the delete pass.
     */
    public void saveChildrenRelations(HashSet<Long> newIds) {
        HashSet<Long> curIds = getChildrenIds();
        int n = 0;
        for(Long newId : newIds)
        {
            if(++n > 1000) // napuni bedasto dugackom listom
            {
                org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Zakaj tako puno?");
                return;
            }

            if(!curIds.contains(newId))
                saveUserRelation(newId);
        }

        n = 0;
        for(Long curId : curIds)
        {
            if(++n > 1000) // napuni bedasto dugackom listom
            {
                org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Zakaj tako puno?");
                break;
            }

            if(!newIds.contains(curId))
                deleteUserRelation(curId);
        }
    }

    /**
     * Treats the cached children list, possibly set by setChildren, as the wanted state and a
     * fresh query as the stored state, and reconciles them in one transaction. id must be non-null
     * because queryChildren calls toString on it. contains relies on User.equals, which compares
     * every column. Throwing past 1000 entries ends the transaction without marking it successful.
     */
    public void saveChildrenRelationsAndCommit() {
        getChildren(); // punimo listu djece
        EntityList<User> curList = User.queryChildren(id);

        DbSession.beginTransaction2();
        try {
            int n = 0;
            for(User cur : children)
            {
                if(++n > 1000) // napuni bedasto dugackom listom
                {
                    throw new RuntimeException("Zakaj tako puno?");
                }

                if(!curList.contains(cur))
                    saveUserRelation(cur.id);
            }

            n = 0;
            for(User cur : curList)
            {
                if(++n > 1000) // napuni bedasto dugackom listom
                {
                    throw new RuntimeException("Zakaj tako puno?");
                }

                if(!children.contains(cur))
                    deleteUserRelation(cur.id);
            }
            DbSession.setTransactionSuccessful2();
        } finally {
            DbSession.endTransaction();
        }
    }

    /**
     * Same add-then-delete reconciliation as saveChildrenRelations, applied to the group link
     * table.
     */
    public void saveGroupRelations(HashSet<Long> newGroupIds) {
        HashSet<Long> curGroupIds = getGroupIds();

        int n = 0;
        for(Long newGroupId : newGroupIds)
        {
            if(++n > 1000) // napuni bedasto dugackom listom
            {
                org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Zakaj tako puno?");
                return;
            }

            if(!curGroupIds.contains(newGroupId))
                saveRelation(newGroupId);
        }

        n = 0;
        for(Long curGroupId : curGroupIds)
        {
            if(++n > 1000) // napuni bedasto dugackom listom
            {
                org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Zakaj tako puno?");
                break;
            }

            if(!newGroupIds.contains(curGroupId))
                deleteRelation(curGroupId);
        }
    }

    /**
     * Same reconciliation as saveChildrenRelationsAndCommit, but with no enclosing transaction:
     * each link goes through its own AndCommit helper, and Group list membership decides what
     * changes.
     */
    public void saveGroupRelationsAndCommit() {
        getGroups(); // punimo listu grupa
        EntityList<Group> curGroups = Group.queryByUserId(id);

        int n = 0;
        for(Group newGroup : groups)
        {
            if(++n > 1000) // napuni bedasto dugackom listom
            {
                org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Zakaj tako puno?");
                return;
            }

            if(!curGroups.contains(newGroup))
                saveRelationAndCommit(newGroup.id);
        }

        n = 0;
        for(Group curGroup : curGroups)
        {
            if(++n > 1000) // napuni bedasto dugackom listom
            {
                org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Zakaj tako puno?");
                break;
            }

            if(!groups.contains(curGroup))
                deleteRelationAndCommit(curGroup.id);
        }
    }

    /**
     * Order matters. The row is stored first as SENT, then each link set is applied only if the
     * JSON carried its key, and the caches are cleared last so that lists built during
     * reconciliation are not reused.
     */
    @Override
    public void saveJson()
    {
        save(DocumentStatus.SENT);
        if (jsonGroupIds != null)
            saveGroupRelations(jsonGroupIds);
        if (jsonChildrenIds != null)
            saveChildrenRelations(jsonChildrenIds);
        clearCache();
    }

    @Override
    public void saveRelation(Long relId)
    {
        _saveRelation("tRA_SetUserGroup", "tRA_UserGroup", "user_id", "group_id", relId);
    }

    public void saveUserRelation(Long userId)
    {
        _saveRelation("tRA_SetUserUser", "tRA_SetUser", "parent_user_id", "child_user_id", userId);
    }

    /**
     * Replaces the cache with the wanted list, which saveChildrenRelationsAndCommit then writes;
     * nothing is stored before that.
     */
    public void setChildren(EntityList<User> childList)
    {
        children = childList;
    }

    /**
     * Stores the result of AppHelpers.hashPassword, called with a newly generated uid as its
     * second argument.
     */
    public void setPassword(String newPassword)
    {
        password = AppHelpers.hashPassword(newPassword, FormatUtils.generateUid());
    }

    public void setPin(String newPin) {
        pin = AppHelpers.hashPassword(newPin, FormatUtils.generateUid());
    }

    /**
     * Stores the value exactly as given, with no hashing.
     */
    public void setPinHashed(String newPin) {
        pin = newPin;
    }

    public void setUserName(String userName) {
        this.user_name = normalizeUserName(userName);
    }

    /**
     * A blank or null name shows the user list title resource instead.
     */
    @Override
    public String toString()
    {
        if (user_name != null && !user_name.trim().isEmpty())
            return getSimpleUserName();
        Resources resources = PantheonRAApplication.instance.getResources();
        return resources.getString(R.string.title_user_list);
    }

    /**
     * A stored value starting with sha1$ is checked through AppHelpers.checkPassword; any other
     * stored value must equal the input exactly. A null on either side gives false.
     */
    public boolean verifyPassword(String password2) {
        if ((password == null) || (password2 == null))
            return false;
        if (password.startsWith("sha1$"))
            return AppHelpers.checkPassword(password2, password);
        else
            return password.equals(password2);
    }

    /**
     * Follows the same rules as verifyPassword, applied to the pin.
     */
    public boolean verifyPin(String pin2) {
        if ((pin == null) || (pin2 == null))
            return false;
        if (pin.startsWith("sha1$"))
            return AppHelpers.checkPassword(pin2, pin);
        else
            return pin.equals(pin2);
    }
}
