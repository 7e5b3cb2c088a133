/*
 * Decides whether the user in an EcmContext may perform a CMIS action on an object, and trims
 * object lists down to what that user may read. Two static tables drive the check: an Action
 * becomes a permission key string, and the key becomes the least Permission required.
 * hasPermission then grants access through ownership or admin status, or through an ACE whose
 * principal is one of the caller's aliases and whose first permission ranks at least that high.
 * The key table, minus three keys, is also exported as CMIS permission mappings, each listing its
 * permission plus the nearest "cmis:" permission above it.
 */
package com.sap.ecm.gateway.commons.acl;

import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.PermissionMapping;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PermissionMappingDataImpl;

/**
 * This class implements ACL functionality, and is used to determine whether a call into the repository (based on the desired {@link Action}) can be made, and to check users/groups against aliases.
 * 
 */
public class AclEngine {
    /**
     * Maps each supported CMIS Action to its permission key; filled once in the static initializer
     * and afterwards read only by getPermissionKey.
     */
    private static final Map<Action, String> PERMISSION_KEY_MAPPING;

    /**
     * Maps permission keys to the least Permission that satisfies them; read by getPermission, and
     * through it by both isAllowableAction overloads, and by getPermissionMapping.
     */
    private static final Map<String, Permission> PERMISSION_MAPPING;

    /**
     * These three keys are the ones getPermissionMapping leaves out of the exported mapping; the
     * first also serves as a key in both tables.
     */
    private static final String CAN_GET_CONTENT_STREAM_OBJECT = "canGetContentStream.Object";
    private static final String CAN_GET_RENDITIONS_OBJECT = "canGetRenditions.Object";
    private static final String CAN_GET_FOLDER_TREE_FOLDER = "canGetFolderTree.Folder";

    static {
        // Initializes the PERMISSION_KEY_MAPPING map.
        PERMISSION_KEY_MAPPING = new HashMap<Action, String>();
        // Runs only after the map above is assigned, because it writes to the static field
        // directly; calling it earlier would fail with a NullPointerException during class
        // initialization.
        initActionToPermissionKeyMapping();

        // Initializes the PERMISSION_MAPPING map.
        PERMISSION_MAPPING = new HashMap<String, Permission>();
        initPermissionKeyToPermissionMapping();
    }

    /**
     * Example: CAN_UPDATE_PROPERTIES becomes "canUpdateProperties.Object", which becomes WRITE
     * (code 20), so a user whose only matching ACE starts with "cmis:read" (code 10) is refused
     * unless they own the object or are an admin.
     */
    public static boolean isAllowableAction(EcmContext context, Action action, ObjectData object) {
        return hasPermission(context, object, getPermission(getPermissionKey(action)));
    }

    /**
     * Ownership or admin rights win without reading the ACL at all; otherwise access needs an ACE
     * naming one of the caller's aliases, additional principals included, whose leading permission
     * implies the required one. ACEs for other principals are ignored, so an empty ACL denies
     * everyone except owners and admins.
     */
    private static boolean hasPermission(EcmContext context, ObjectData object, Permission permission) {
        // Owners and admins have all rights
        if (isOwner(context, object)) {
            return true;
        }

        // The loop returns on the first qualifying ACE, so the order of ACEs changes only how soon
        // it stops, never the result.
        for (Ace ace : object.getAcl().getAces()) {
            if (hasAliasWithAddPrincipals(context, ace.getPrincipalId()) && imply(ace.getPermissions(), permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike hasAliasWithAddPrincipals, only the bare user name and the everyone principal count
     * here; makesVisibleFor is its caller.
     */
    private static boolean hasAlias(String userName, String alias) {
        return getAliases(userName).contains(alias);
    }

    /**
     * Returns the aliases enclosing the given user. The aliases are currently the user name and the everyone principal.
     * 
     * @param userName
     *            The user name.
     * @return The aliases of the user enclosed in a list.
     */
    public static List<String> getAliases(String userName) {
        return Arrays.asList(userName, "{sap:builtin}everyone");
    }

    /**
     * Exact, case-sensitive string match against the list built by getAliasesWithAddPrincipals.
     */
    private static boolean hasAliasWithAddPrincipals(EcmContext context, String alias) {
        return getAliasesWithAddPrincipals(context).contains(alias);
    }

    /**
     * Returns aliases enclosing the principal of the context, and additionalPrincipals (if they have been set in AdditionalContextInfo in the EcmContext).
     */
    public static List<String> getAliasesWithAddPrincipals(EcmContext context) {
        String userName = context.getUsername();
        List<String> additionalPrincipals = context.getAdditionalContextInfo().getAdditionalPrincipals();
        List<String> result = new ArrayList<String>();
        
        // The user name and everyone always come first; additional principals follow in their
        // given order without repeats, e.g. additional ["{sap:builtin}everyone", "g1", "g1"]
        // yields [user, everyone, g1].
        result.add(userName);
        result.add("{sap:builtin}everyone");
        if (additionalPrincipals != null) {
            for (String nextPrincipal : additionalPrincipals) {
                // Avoid duplicates
                if (!result.contains(nextPrincipal)) {
                    result.add(nextPrincipal);
                }
            }
        }
        return result;
    }

    /**
     * Checks if the first of the given permissions is sufficient for the permission to be compared to.
     * 
     * @param permissions
     *            The permissions of an ACE.
     * @param otherPermission
     *            The required permission.
     * @return <code>true</code> if the first given permission implies the required permission.
     */
    private static boolean imply(List<String> permissions, Permission otherPermission) {
        // Example: an ACE with ["cmis:read", "cmis:write"] resolves to READ (10); against a WRITE
        // (20) requirement, 10 >= 20 fails, so the later "cmis:write" entry does not help.
        // fromString throws EnumConstantNotPresentException for a string no constant defines.
        Permission ownPermission = Permission.fromString(permissions.get(0));
        return ownPermission.implies(otherPermission);
    }

    private static Permission getPermission(String permissionKey) {
        return PERMISSION_MAPPING.get(permissionKey);
    }

    private static String getPermissionKey(Action action) {
        return PERMISSION_KEY_MAPPING.get(action);
    }

    /**
     * Turns a false result from isAllowableAction into a CmisPermissionDeniedException without a
     * message.
     */
    public static void checkAllowableAction(EcmContext context, Action action, ObjectData object) throws CmisPermissionDeniedException {
        if (!isAllowableAction(context, action, object)) {
            throw new CmisPermissionDeniedException();
        }
    }

    /**
     * Here the map keys are permission keys rather than Actions, so each object is checked against
     * its own key, e.g. {"canMove.Source": a, "canMove.Target": b} requires FILE_PLUS_READ (15) on
     * both. Every entry must pass; the first failure returns false, and an empty map returns true.
     */
    public static boolean isAllowableAction(EcmContext context, Map<String,ObjectData> objects) {
        for (Map.Entry<String, ObjectData> entry : objects.entrySet()) {
            if (!hasPermission(context, entry.getValue(), getPermission(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    public static void checkAllowableAction(EcmContext context, Map<String,ObjectData> objects) throws CmisPermissionDeniedException {
        if (!isAllowableAction(context, objects)) {
            throw new CmisPermissionDeniedException();
        }
    }

    /**
     * Admins count as owners of every object. Otherwise the first value of the "sap:owner"
     * property is turned into a string and matched against the caller's aliases with additional
     * principals, so an owner recorded as one of those additional principals, or as everyone,
     * makes the caller an owner too.
     */
    public static boolean isOwner(EcmContext context, ObjectData object) {
        if (isAdmin(context)) {
            return true;
        }
        
        String owner = object.getProperties().getProperties().get("sap:owner").getFirstValue().toString();
        
        return hasAliasWithAddPrincipals(context, owner);
    }
    
    /**
     * Any one of three sources suffices: the context's admin flag, the user name being
     * "{sap:builtin}admin", or that principal appearing among the additional principals.
     */
    public static boolean isAdmin(EcmContext context) {
    	List<String> additionalPrincipals = context.getAdditionalContextInfo().getAdditionalPrincipals(); 
    	
    	if (context.isAdminContext() || "{sap:builtin}admin".equals(context.getUsername()) ||
    			(additionalPrincipals != null && additionalPrincipals.contains("{sap:builtin}admin"))) {
    		return true;
    	}
    	return false;
    }

    /**
     * Only the exact current user name is accepted; aliases, additional principals and admin
     * status do not count here.
     */
    public static void checkNewOwner(EcmContext context, String owner) {
        if (!context.getUsername().equals(owner)) {
            throw new CmisConstraintException("New owner must be current user");
        }
    }

    /**
     * Removes entries in place through the iterator, so the list passed in must support removal; a
     * fixed-size list such as one from Arrays.asList throws UnsupportedOperationException at the
     * first invisible object.
     */
    public static void filterInvisibleObjects(List<ObjectData> objects, EcmContext context) {
        Iterator<ObjectData> iterator = objects.iterator();
        while (iterator.hasNext()) {
            ObjectData object = iterator.next();
            if (!visibleFrom(context, object)) {
                iterator.remove();
            }
        }
    }

    /**
     * Visibility equals CAN_GET_PROPERTIES, which maps to READ (code 10), so any matching ACE of
     * READ or above, ownership or admin status makes an object visible.
     */
    public static boolean visibleFrom(EcmContext context, ObjectData object) {
        return isAllowableAction(context, Action.CAN_GET_PROPERTIES, object);
    }

    /**
     * Asks only whether some ACE names the user or everyone, whatever its permission; additional
     * principals, ownership and admin status play no part.
     */
    public static boolean makesVisibleFor(Acl acl, String userName) {
        for (Ace ace : acl.getAces()) {
            if (hasAlias(userName, ace.getPrincipalId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works like filterInvisibleObjects, but tests the ObjectData wrapped in each child entry.
     */
    public static void filterInvisibleChildren(List<ObjectInFolderData> objects, EcmContext context) {
        Iterator<ObjectInFolderData> iterator = objects.iterator();
        while (iterator.hasNext()) {
            ObjectInFolderData object = iterator.next();
            if (!visibleFrom(context, object.getObject())) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns a map of permission key to permission mappings such that it does not contain any SAP-specific permission keys.
     */
    public static Map<String, PermissionMapping> getPermissionMapping() {
        // A new map is built on each call, so changes to the result never reach the static table.
        Map<String, PermissionMapping> result = new HashMap<String, PermissionMapping>();
        for (Map.Entry<String, Permission> mapping : PERMISSION_MAPPING.entrySet()) {
            if (!isSapKey(mapping.getKey())) {
                PermissionMappingDataImpl augmentedMapping = new PermissionMappingDataImpl();
                augmentedMapping.setKey(mapping.getKey());
                augmentedMapping.setPermissions(getAugmentedPermissions(mapping.getValue()));
                result.put(mapping.getKey(), augmentedMapping);
            }
        }
        return result;
    }

    private static boolean isSapKey(String key) {
        return key.equals(CAN_GET_CONTENT_STREAM_OBJECT) || key.equals(CAN_GET_RENDITIONS_OBJECT) || key.equals(CAN_GET_FOLDER_TREE_FOLDER);
    }

    /**
     * Returns the given permission and, if it differs, its augmented basic permission.
     */
    private static List<String> getAugmentedPermissions(Permission permission) {
        // Example: FILE_PLUS_READ gives ["sap:file", "cmis:write"], while READ gives only
        // ["cmis:read"], because augmenting an already basic permission returns the same constant,
        // which the identity test below detects.
        List<String> result = new LinkedList<String>();
        result.add(permission.toString());
        Permission augmentedPermission = permission.augmentToBasicPermission();
        if (augmentedPermission != permission) {
            result.add(augmentedPermission.toString());
        }
        return result;
    }

    /**
     * Fills the mapping of permission keys to the permission required for them.
     */
    private static void initPermissionKeyToPermissionMapping() {
        // Required levels rise as READ 10, FILE_PLUS_READ 15, WRITE 20, DELETE_PLUS_WRITE 25, ALL
        // 30; deleting needs DELETE_PLUS_WRITE, so a plain "cmis:write" ACE is not enough.
        PERMISSION_MAPPING.put("canGetDescendents.Folder", Permission.READ);
        PERMISSION_MAPPING.put("canGetFolderTree.Folder", Permission.READ);
        PERMISSION_MAPPING.put("canGetChildren.Folder", Permission.READ);
        PERMISSION_MAPPING.put("canGetFolderParent.Object", Permission.READ);
        PERMISSION_MAPPING.put("canGetParents.Folder", Permission.READ);
        PERMISSION_MAPPING.put("canCreateDocument.Folder", Permission.FILE_PLUS_READ);
        PERMISSION_MAPPING.put("canCreateFolder.Folder", Permission.FILE_PLUS_READ);
        PERMISSION_MAPPING.put("canGetProperties.Object", Permission.READ);
        PERMISSION_MAPPING.put("canGetRenditions.Object", Permission.READ);
        PERMISSION_MAPPING.put(CAN_GET_CONTENT_STREAM_OBJECT, Permission.READ);
        PERMISSION_MAPPING.put("canUpdateProperties.Object", Permission.WRITE);
        PERMISSION_MAPPING.put("canMove.Object", Permission.FILE_PLUS_READ);
        PERMISSION_MAPPING.put("canMove.Target", Permission.FILE_PLUS_READ);
        PERMISSION_MAPPING.put("canMove.Source", Permission.FILE_PLUS_READ);
        PERMISSION_MAPPING.put("canDelete.Object", Permission.DELETE_PLUS_WRITE);
        PERMISSION_MAPPING.put("canSetContent.Document", Permission.WRITE);
        PERMISSION_MAPPING.put("canDeleteContent.Document", Permission.WRITE);
        PERMISSION_MAPPING.put("canDeleteTree.Folder", Permission.DELETE_PLUS_WRITE);
        PERMISSION_MAPPING.put("canCheckout.Document", Permission.WRITE);
        PERMISSION_MAPPING.put("canCancelCheckout.Document", Permission.DELETE_PLUS_WRITE);
        PERMISSION_MAPPING.put("canCheckin.Document", Permission.DELETE_PLUS_WRITE);
        PERMISSION_MAPPING.put("canGetAllVersions.VersionSeries", Permission.READ);

        PERMISSION_MAPPING.put("canGetACL.Object", Permission.READ);
        // Applying an ACL needs ALL (30), the highest level a "cmis:" permission can hold.
        PERMISSION_MAPPING.put("canApplyACL.Object", Permission.ALL);
    }

    /**
     * Two keys in the permission table have no Action here, "canMove.Target" and "canMove.Source",
     * so they can be checked only through the map overload of isAllowableAction.
     */
    private static void initActionToPermissionKeyMapping() {
        PERMISSION_KEY_MAPPING.put(Action.CAN_GET_DESCENDANTS, "canGetDescendents.Folder");
        PERMISSION_KEY_MAPPING.put(Action.CAN_GET_FOLDER_TREE, "canGetFolderTree.Folder");
        PERMISSION_KEY_MAPPING.put(Action.CAN_GET_CHILDREN, "canGetChildren.Folder");
        PERMISSION_KEY_MAPPING.put(Action.CAN_GET_FOLDER_PARENT, "canGetFolderParent.Object");
        PERMISSION_KEY_MAPPING.put(Action.CAN_GET_OBJECT_PARENTS, "canGetParents.Folder");
        PERMISSION_KEY_MAPPING.put(Action.CAN_CREATE_DOCUMENT, "canCreateDocument.Folder");
        PERMISSION_KEY_MAPPING.put(Action.CAN_CREATE_FOLDER, "canCreateFolder.Folder");
        PERMISSION_KEY_MAPPING.put(Action.CAN_GET_PROPERTIES, "canGetProperties.Object");
        PERMISSION_KEY_MAPPING.put(Action.CAN_GET_RENDITIONS, "canGetRenditions.Object");
        PERMISSION_KEY_MAPPING.put(Action.CAN_GET_CONTENT_STREAM, CAN_GET_CONTENT_STREAM_OBJECT);
        PERMISSION_KEY_MAPPING.put(Action.CAN_UPDATE_PROPERTIES, "canUpdateProperties.Object");
        PERMISSION_KEY_MAPPING.put(Action.CAN_MOVE_OBJECT, "canMove.Object");
        PERMISSION_KEY_MAPPING.put(Action.CAN_DELETE_OBJECT, "canDelete.Object");
        PERMISSION_KEY_MAPPING.put(Action.CAN_SET_CONTENT_STREAM, "canSetContent.Document");
        PERMISSION_KEY_MAPPING.put(Action.CAN_DELETE_CONTENT_STREAM, "canDeleteContent.Document");
        PERMISSION_KEY_MAPPING.put(Action.CAN_DELETE_TREE, "canDeleteTree.Folder");
        PERMISSION_KEY_MAPPING.put(Action.CAN_CHECK_OUT, "canCheckout.Document");
        PERMISSION_KEY_MAPPING.put(Action.CAN_CANCEL_CHECK_OUT, "canCancelCheckout.Document");
        PERMISSION_KEY_MAPPING.put(Action.CAN_CHECK_IN, "canCheckin.Document");
        PERMISSION_KEY_MAPPING.put(Action.CAN_GET_ALL_VERSIONS, "canGetAllVersions.VersionSeries");
        PERMISSION_KEY_MAPPING.put(Action.CAN_GET_ACL, "canGetACL.Object");
        PERMISSION_KEY_MAPPING.put(Action.CAN_APPLY_ACL, "canApplyACL.Object");
    }
}
