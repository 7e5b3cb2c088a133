/*
 * Provides a fixed set of CMIS permission definitions for five Permission values: READ,
 * FILE_PLUS_READ, WRITE, DELETE_PLUS_WRITE and ALL. Each is created once as a shared static
 * instance. A definition's id and its description are both that permission's toString text.
 * getPermissionDefinitionList builds one read-only list of the five, in that order, on its first
 * call and returns it from then on.
 */
package com.sap.ecm.gateway.data.repositorydata;

import com.sap.ecm.gateway.commons.acl.Permission;
import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.PermissionDefinition;

public class PermissionDefinitionDataMongo extends AbstractExtensionMongo implements PermissionDefinition{

	private static final long serialVersionUID = 1L;
	public static PermissionDefinitionDataMongo READ_DEF = new PermissionDefinitionDataMongo(Permission.READ, Permission.READ.toString()); 
	public static PermissionDefinitionDataMongo FILE_PLUS_READ_DEF = new PermissionDefinitionDataMongo(Permission.FILE_PLUS_READ, Permission.FILE_PLUS_READ.toString());	
	public static PermissionDefinitionDataMongo WRITE_DEF =new PermissionDefinitionDataMongo(Permission.WRITE, Permission.WRITE.toString()); 
	public static PermissionDefinitionDataMongo DELETE_PLUS_WRITE_DEF = new PermissionDefinitionDataMongo(Permission.DELETE_PLUS_WRITE, Permission.DELETE_PLUS_WRITE.toString());
	public static PermissionDefinitionDataMongo ALL_DEF = new PermissionDefinitionDataMongo(Permission.ALL, Permission.ALL.toString());
	private static List<PermissionDefinition> unmodifiablePermissionDefs=null;
	
	private Permission permission;
	private String description;

	/**
	 * Private, so the five static constants are the only instances, and callers receive the same
	 * text for id and description.
	 */
	private PermissionDefinitionDataMongo(Permission permission, String description) {
		this.permission = permission;
		this.description = description;
	}

	@Override
	public String getId() {
		return this.permission.toString();
	}

	@Override
	public String getDescription() {
		return this.description;
	}
	
	public static List<PermissionDefinition> getPermissionDefinitionList() {
		// The list is built on the first call and cached, so later calls return the same list
		// object. A caller that tries to add or remove entries gets an
		// UnsupportedOperationException from the unmodifiable wrapper.
		if (unmodifiablePermissionDefs == null) {
			ArrayList<PermissionDefinition> definitionList = new ArrayList<PermissionDefinition>();
			definitionList.add(PermissionDefinitionDataMongo.READ_DEF);
			definitionList.add(PermissionDefinitionDataMongo.FILE_PLUS_READ_DEF);
			definitionList.add(PermissionDefinitionDataMongo.WRITE_DEF);
			definitionList.add(PermissionDefinitionDataMongo.DELETE_PLUS_WRITE_DEF);
			definitionList.add(PermissionDefinitionDataMongo.ALL_DEF);

			unmodifiablePermissionDefs = Collections.unmodifiableList(definitionList);
		}

		return unmodifiablePermissionDefs;
	}

}
