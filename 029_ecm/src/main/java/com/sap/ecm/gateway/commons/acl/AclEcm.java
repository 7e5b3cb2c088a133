/*
 * Wraps a CMIS Acl and keeps it canonical: one entry per principal, each with exactly one known
 * Permission, with encounteredAces indexing entries by principal. Construction checks the wrapped
 * list and rebuilds it if needed; every change goes through makeAclMutable, which copies the list
 * into an owned AccessControlListImpl on first write. On this rest merging, diffing against a new
 * ACL into add and remove sets, reduction to basic permissions, and conversion to and from integer
 * permission codes.
 */
package com.sap.ecm.gateway.commons.acl;

import com.sap.ecm.server.internal.AbstractAclEcm;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AccessControlEntryImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AccessControlListImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AccessControlPrincipalDataImpl;

public class AclEcm extends AbstractAclEcm implements Acl,
		PersistenceToAclEcmConverter {

	/**
	 * Current entries: the wrapped list while it is canonical and unchanged, otherwise mutableAcl.
	 */
	private Acl acl;
	/**
	 * When true, merging keeps the weaker of two permissions for a principal instead of the
	 * stronger; only decorateInverted sets it.
	 */
	private boolean isInverted;

	/**
	 * Owned copy that changes are written to; null until the first change.
	 */
	private AccessControlListImpl mutableAcl;
	/**
	 * Principal to its entry in acl; every insertion goes through this map, which keeps principals
	 * unique.
	 */
	private Map<String, Ace> encounteredAces = new HashMap<String, Ace>();

	@Override
	public List<CmisExtensionElement> getExtensions() {
		return acl.getExtensions();
	}

	@Override
	public void setExtensions(List<CmisExtensionElement> extensions) {
		acl.setExtensions(extensions);
	}

	@Override
	public List<Ace> getAces() {
		return acl.getAces();
	}

	@Override
	public Boolean isExact() {
		return acl.isExact();
	}

	/**
	 * Renders entries as principal/permission, e.g. [a/X, b/Y]; the length check skips the
	 * separator before the first entry, when the buffer holds only the bracket.
	 */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append('[');
		for (Ace ace : getAces()) {
			if (result.length() > 1) {
				result.append(", ");
			}
			result.append(ace.getPrincipalId());
			result.append('/');
			result.append(getSingleton(ace.getPermissions()));
		}
		result.append(']');
		return result.toString();
	}

	public static AclEcm decorate(Acl acl) {
		return new AclEcm(acl, false);
	}

	/**
	 * Wrapping another AclEcm reuses its entries and index without checking; any other Acl,
	 * including null, is checked and rebuilt if needed.
	 */
	private AclEcm(Acl acl, boolean isInverted) {
		this.isInverted = isInverted;
		mutableAcl = null;
		if (acl instanceof AclEcm) {
			// share the wrapped ACL; the source copies it again before its next change
			AclEcm aclEcm = (AclEcm) acl;
			aclEcm.mutableAcl = null;
			this.acl = aclEcm.acl;
			this.encounteredAces = new HashMap<String, Ace>(
					aclEcm.encounteredAces);
		} else {
			this.acl = acl;
			if (!isCanonical()) {
				canonicalize();
			}
		}
	}

	/**
	 * False for a null list, aces or exactness, a repeated principal, or an entry without exactly
	 * one permission; throws on a null principal or unknown permission reached first. It fills
	 * encounteredAces as it goes, which makeAclMutable clears before rebuilding.
	 */
	private boolean isCanonical() {
		if (acl == null || getAces() == null || isExact() == null) {
			return false;
		}
		for (Ace ace : getAces()) {
			if (!isCanonical(ace)) {
				return false;
			}
		}
		return true;
	}

	private boolean isCanonical(Ace ace) {
		if (!isCanonical(ace.getPrincipalId())
				|| !isCanonical(ace.getPermissions())) {
			return false;
		}
		encounteredAces.put(ace.getPrincipalId(), ace);
		return true;
	}

	private boolean isCanonical(String principalId) {
		checkPrincipal(principalId);
		return !encounteredAces.containsKey(principalId);
	}

	private static void checkPrincipal(String principalId) {
		if (principalId == null) {
			throw new CmisInvalidArgumentException("Unspecified principal");
		}
	}

	private static boolean isCanonical(List<String> permissions) {
		checkPermissions(permissions);
		if (permissions == null || permissions.size() != 1) {
			return false;
		}
		return true;
	}

	private static void checkPermissions(List<String> permissions) {
		if (permissions == null) {
			return;
		}
		for (String permission : permissions) {
			if (!Permission.isPresent(permission)) {
				throw new CmisConstraintException("Unknown permission");
			}
		}
	}

	/**
	 * Collapses repeated principals into one entry holding the dominating permission (the weakest
	 * when inverted) and drops entries without permissions; exactness is copied only when the
	 * source states it.
	 */
	private void canonicalize() {
		Acl nonCanonicalAcl = acl;
		// Nulling acl makes makeAclMutable start from an empty exact list instead of copying the
		// non-canonical entries.
		acl = null;
		makeAclMutable();
		if (nonCanonicalAcl != null) {
			if (nonCanonicalAcl.getAces() != null) {
				for (Ace nonCanonicalAce : nonCanonicalAcl.getAces()) {
					Permission canonicalPermission = canonicalize(nonCanonicalAce
							.getPermissions());
					if (canonicalPermission != null) {
						addAce(nonCanonicalAce.getPrincipalId(),
								canonicalPermission);
					}
				}
			}
			if (nonCanonicalAcl.isExact() != null) {
				mutableAcl.setExact(nonCanonicalAcl.isExact());
			}
		}
	}

	/**
	 * The first change copies each entry via createAce, keeping only its first permission and its
	 * extensions and marking it direct, and reindexes them; a null acl yields an empty exact list.
	 */
	private void makeAclMutable() {
		if (mutableAcl == null) {
			mutableAcl = new AccessControlListImpl();
			mutableAcl.setAces(new LinkedList<Ace>());
			encounteredAces.clear();
			if (acl != null) {
				List<Ace> aces = mutableAcl.getAces();
				for (Ace ace : getAces()) {
					addAce(aces, createAce(ace));
				}
				mutableAcl.setAces(aces);
				mutableAcl.setExact(isExact());
			} else {
				mutableAcl.setExact(true);
			}
			acl = mutableAcl;
		}
	}

	private void addAce(List<Ace> aces, AccessControlEntryImpl ace) {
		aces.add(ace);
		encounteredAces.put(ace.getPrincipalId(), ace);
	}

	private static AccessControlEntryImpl createAce(Ace ace) {
		AccessControlEntryImpl result = createAce(ace.getPrincipalId(),
				getSingleton(ace.getPermissions()));
		result.setExtensions(ace.getExtensions());
		return result;
	}

	private static AccessControlEntryImpl createAce(String principalId,
			String permission) {
		AccessControlEntryImpl result = new AccessControlEntryImpl();
		result.setPrincipal(new AccessControlPrincipalDataImpl(principalId));
		result.setPermissions(Collections.singletonList(permission));
		result.setDirect(true);
		return result;
	}

	private static <T> T getSingleton(List<T> list) {
		if (list == null || list.isEmpty()) {
			return null;
		}
		return list.get(0);
	}

	/**
	 * Keeps a running bound and replaces it only when the next permission truly dominates it, so
	 * of two that cannot be ordered the earlier stays; null when every element is null.
	 */
	private Permission canonicalize(List<String> permissions) {
		if (permissions == null || permissions.isEmpty()) {
			return null;
		}
		Permission boundingPermission = null;
		for (String permission : permissions) {
			if (trulyDominates(permission, boundingPermission)) {
				boundingPermission = Permission.fromString(permission);
			}
		}
		return boundingPermission;
	}

	/**
	 * A null permission never wins and anything beats a null bound; normal mode asks whether the
	 * new permission strictly implies the old, inverted mode the reverse.
	 */
	private boolean trulyDominates(String permission,
			Permission otherPermission) {
		if (permission == null) {
			return false;
		}
		if (otherPermission == null) {
			return true;
		}
		if (!isInverted) {
			return Permission.fromString(permission).trulyImplies(
					otherPermission);
		} else {
			return otherPermission
					.trulyImplies(Permission.fromString(permission));
		}
	}

	public void addAce(String principalId, Permission permission) {
		addAce(principalId, permission.toString());
	}

	/**
	 * An unseen principal is appended; a known one gets the new permission only when it truly
	 * dominates, so in normal mode a weaker permission leaves the entry unchanged.
	 */
	public void addAce(String principalId, String permission) {
		makeAclMutable();
		List<Ace> canonicalAces = mutableAcl.getAces();
		Ace encounteredAce = encounteredAces.get(principalId);
		if (encounteredAce == null) {
			addAce(canonicalAces, createAce(principalId, permission));
		} else {
			// The cast holds because after makeAclMutable every indexed entry was made by
			// createAce.
			if (trulyDominates(permission, encounteredAce.getPermissions())) {
				((AccessControlEntryImpl) encounteredAce)
						.setPermissions(Collections
								.singletonList(permission.toString()));
			}
		}
		mutableAcl.setAces(canonicalAces);
	}

	private boolean trulyDominates(String permission,
			List<String> otherPermissions) {
		return trulyDominates(permission,
				Permission.fromString(getSingleton(otherPermissions)));
	}

	public static AclEcm getEmpty() {
		return new AclEcm();
	}

	private AclEcm() {
		this(null, false);
	}

	public static AclEcm getStandard() {
		AclEcm result = getEmpty();
		result.addAce("{sap:builtin}everyone", Permission.ALL);
		return result;
	}

	/**
	 * Removal runs first and deletes a principal's whole entry whatever permission is named, so a
	 * principal in both lists ends with exactly the added permission, even if weaker than before.
	 * Null lists act as empty.
	 */
	public void addRemoveAces(Acl addAces, Acl removeAces) {
		removeAces(decorateInverted(removeAces).getAces());
		addAces(decorate(addAces).getAces());
	}

	private static AclEcm decorateInverted(Acl acl) {
		return new AclEcm(acl, true);
	}

	private void removeAces(List<Ace> aces) {
		for (Ace ace : aces) {
			removeAce(ace);
		}
	}

	private void removeAce(Ace ace) {
		makeAclMutable();
		Ace encounteredAce = encounteredAces.get(ace.getPrincipalId());
		if (encounteredAce != null) {
			List<Ace> aces = mutableAcl.getAces();
			removeAce(aces, encounteredAce);
			mutableAcl.setAces(aces);
		}
	}

	private static boolean imply(List<String> permissions,
			List<String> otherPermissions) {
		return Permission.fromString(getSingleton(permissions)).implies(
				Permission.fromString(getSingleton(otherPermissions)));
	}

	private void removeAce(List<Ace> aces, Ace ace) {
		aces.remove(ace);
		encounteredAces.remove(ace.getPrincipalId());
	}

	private void addAces(List<Ace> aces) {
		for (Ace ace : aces) {
			addAce(ace);
		}
	}

	private void addAce(Ace ace) {
		addAce(ace.getPrincipalId(), getSingleton(ace.getPermissions()));
	}

	/**
	 * Gathers newAcl's entries for principals this ACL lacks, plus its entries whose permission
	 * list differs from this ACL's for the same principal.
	 */
	public AclEcm calculateAddAcesFromDiff(Acl newAcl) {
		AclEcm newAclEcm = decorate(newAcl);
		List<Ace> addAces = getDiffAcesFromPrincipalDiff(newAclEcm);
		addAces.addAll(getAddAcesFromPermissionDiff(newAclEcm));
		return new AclEcm(addAces);
	}

	/**
	 * Starts empty and exact, then merges each entry, so repeated principals keep the dominating
	 * permission.
	 */
	private AclEcm(List<Ace> aces) {
		this();
		addAces(aces);
	}

	private List<Ace> getDiffAcesFromPrincipalDiff(Acl otherAcl) {
		List<Ace> result = new LinkedList<Ace>();
		for (Ace otherAce : otherAcl.getAces()) {
			if (encounteredAces.get(otherAce.getPrincipalId()) == null)
				result.add(otherAce);
		}
		return result;
	}

	private List<Ace> getAddAcesFromPermissionDiff(AclEcm newAcl) {
		List<Ace> result = new LinkedList<Ace>();
		for (Ace ace : getAces()) {
			Ace newAce = newAcl.encounteredAces.get(ace.getPrincipalId());
			if (newAce != null
					&& !newAce.getPermissions().equals(ace.getPermissions()))
				result.add(newAce);
		}
		return result;
	}

	/**
	 * Gathers this ACL's entries for principals absent from newAcl, plus those whose permission
	 * newAcl's permission for that principal does not imply.
	 */
	public AclEcm calculateRemoveAcesFromDiff(Acl newAcl) {
		AclEcm newAclEcm = decorate(newAcl);
		List<Ace> removeAces = newAclEcm.getDiffAcesFromPrincipalDiff(this);
		removeAces.addAll(getRemoveAcesFromPermissionDiff(newAclEcm));
		return new AclEcm(removeAces);
	}

	private List<Ace> getRemoveAcesFromPermissionDiff(AclEcm newAcl) {
		List<Ace> result = new LinkedList<Ace>();
		for (Ace newAce : newAcl.getAces()) {
			Ace ace = encounteredAces.get(newAce.getPrincipalId());
			if (ace != null
					&& trulyImply(ace.getPermissions(), newAce.getPermissions()))
				result.add(ace);
		}
		return result;
	}

	private static boolean trulyImply(List<String> permissions,
			List<String> otherPermissions) {
		return !imply(otherPermissions, permissions);
	}

	/**
	 * Returns this same instance when no entry holds a SAP permission; otherwise a new ACL of
	 * reduced permissions, marked not exact.
	 */
	public AclEcm reduceToBasicPermissions() {
		if (!containsSapPermissions()) {
			return this;
		}
		AclEcm result = new AclEcm();
		for (Ace ace : getAces()) {
			result.addAce(ace.getPrincipalId(),
					reduceToBasicPermission(ace.getPermissions()));
		}
		// mutableAcl is set because the no-argument constructor built it while canonicalizing a
		// null ACL.
		result.mutableAcl.setExact(false);
		return result;
	}

	private boolean containsSapPermissions() {
		for (Ace ace : getAces()) {
			if (containsSapPermission(ace.getPermissions())) {
				return true;
			}
		}
		return false;
	}

	private static boolean containsSapPermission(List<String> permissions) {
		return Permission.fromString(getSingleton(permissions))
				.isSapPermission();
	}

	private static Permission reduceToBasicPermission(List<String> permissions) {
		return Permission.fromString(getSingleton(permissions))
				.reduceToBasicPermission();
	}

	/**
	 * A fresh empty ACL that callers fill through addAce with integer codes and read back with
	 * getAclEcm.
	 */
	public static PersistenceToAclEcmConverter getConverter() {
		return new AclEcm();
	}

	@Override
	public void addAce(String principalId, int permission) {
		if (principalId == null || !Permission.isPresent(permission)) {
			throw new IllegalArgumentException("");
		}
		addAce(principalId, Permission.fromCode(permission));
	}

	@Override
	public AclEcm getAclEcm() {
		return this;
	}

	public void convert(AclEcmToPersistenceConverter converter) {
		for (Ace ace : getAces()) {
			converter.addAce(ace.getPrincipalId(), Permission.fromString(
					getSingleton(ace.getPermissions())).toCode());
		}
	}

	/**
	 * Also adds the owner with the HIDDEN_OWNER code when an owner is given and neither it nor the
	 * built-in everyone principal has an entry.
	 */
	public void convert(AclEcmToPersistenceConverter converter, String owner) {
		boolean everyOneOrOwnerFound = false;
		for (Ace ace : getAces()) {
			String principalId = ace.getPrincipalId();
			if (principalId.equals(owner)
					|| principalId.equals("{sap:builtin}everyone")) {
				everyOneOrOwnerFound = true;
			}
			int permission = Permission.fromString(
					getSingleton(ace.getPermissions())).toCode();
			converter.addAce(principalId, permission);
		}
		if (owner != null && !everyOneOrOwnerFound) {
			String principalId = owner;
			int permission = Permission.HIDDEN_OWNER.toCode();
			converter.addAce(principalId, permission);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Sums per-entry hashes, so like equals it ignores entry order and list type.
		for (Ace ace : getAces()) {
			result += prime * ace.getPrincipalId().hashCode()
					+ ace.getPermissions().hashCode();
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AclEcm otherAcl = (AclEcm) obj;
		if (getAces().size() != otherAcl.getAces().size()) {
			return false;
		}
		for (Ace ace : getAces()) {
			if (!contains(otherAcl.getAces(), ace)) {
				return false;
			}
		}
		return true;
	}

	private static boolean contains(List<Ace> aces, Ace otherAce) {
		for (Ace ace : aces) {
			if (equals(ace, otherAce)) {
				return true;
			}
		}
		return false;
	}

	private static boolean equals(Ace ace, Ace otherAce) {
		if (ace.getPrincipalId().equals(otherAce.getPrincipalId())
				&& ace.getPermissions().equals(otherAce.getPermissions())) {
			return true;
		}
		return false;
	}

	public boolean isEmpty() {
		return getAces().isEmpty();
	}

}
