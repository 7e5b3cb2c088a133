/*
 * Produces CMIS type definitions as JSON text: document types based on cmis:document, folder types
 * based on cmis:folder, and child types that name another definition through parentId. Each public
 * method is static, takes no arguments and shares no state. Each one chains StringBuilder appends
 * into one complete JSON object that begins with a "cvers" entry from
 * Const.CURRENT_VERSION_TYPE_DEF. The private getPerfProperties supplies the property array for
 * both performance types. Nothing here forces a call order, but derivedAttachment, test:restricted
 * and test:obsolete point at ids written by other methods, so those id strings must stay
 * identical.
 */
package com.sap.ecm.gateway.commons.util;

import org.apache.chemistry.opencmis.commons.enums.ContentStreamAllowed;

/**
 * The class has no fields, so calls never affect one another and can run in any order. The
 * top-level keys follow CMIS type-definition attribute names: id, localName, localNamespace,
 * queryName, displayName, description, baseId, parentId and the is* flags. Property entries use
 * the CMIS enum spellings for propertyType, cardinality and updatability, such as "datetime",
 * "multi" and "oncreate". Document builders also write contentStreamAllowed and isVersionable. No
 * folder builder writes these two keys, because in CMIS they belong only to document types.
 */
public class ModelHelper {

	/**
	 * Returns the "attachment" document type, the widest definition here. It has eighteen property
	 * definitions: a single-valued and a multi-valued entry for each of the eight CMIS property
	 * types (uri, html, decimal, datetime, integer, id, boolean, string). It also has
	 * integerMultiNoSearchProp and stringMultiNoSearchProp, the only two entries with isQueryable
	 * false. Every entry is readwrite, not inherited and optional. contentStreamAllowed is written
	 * as the literal "allowed" instead of through ContentStreamAllowed. isFulltextIndexed and
	 * isIncludedInSupertypeQuery are both true.
	 */
	public static String getAttachmentType() {
		// Type 1: Attachment type
		String type1 = new StringBuilder("{").append(" \n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF)
				.append(" ,").append("\n \"contentStreamAllowed\" : \"allowed\" ,")
				.append("\n \"isVersionable\" : false ,").append("\n \"id\" : \"attachment\" ,")
				.append("\n \"localName\" : \"Attachment\" ,").append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"attachment\" ,").append("\n \"displayName\" : \"Attachment\" ,")
				.append("\n \"description\" : \"SAP Attachment Type\" ,").append("\n \"baseId\" : \"cmis:document\" ,")
				.append("\n \"parentId\" : \"cmis:document\" ,").append("\n \"isCreatable\" : true ,")
				.append("\n \"isFileable\" : true ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isIncludedInSupertypeQuery\" : true ,").append("\n \"isFulltextIndexed\" : true ,")
				.append("\n \"isControllableACL\" : false ,").append("\n \"isControllablePolicy\" : false ,")
				.append("\n \"propertyDefinitions\" : [ ")
				// uri
				.append("\n { \"id\" : \"uriProp\" ,").append("\n \"localName\" : \"uriProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"uriProp\" ,")
				.append("\n \"description\" : \"Uri Prop\" ,").append("\n \"displayName\" : \"uriPropD\" ,")
				.append("\n \"propertyType\" : \"uri\" ,").append("\n \"cardinality\" : \"single\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				.append("\n { \"id\" : \"uriMultiProp\" ,").append("\n \"localName\" : \"uriMultiProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"uriMultiProp\" ,")
				.append("\n \"description\" : \"Uri Multi Prop\" ,")
				.append("\n \"displayName\" : \"uriMultiPropD\" ,").append("\n \"propertyType\" : \"uri\" ,")
				.append("\n \"cardinality\" : \"multi\" ,").append("\n \"updatability\" : \"readwrite\" ,")
				.append("\n \"isInherited\" : false ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isRequired\" : false} ,")
				// html
				.append("\n { \"id\" : \"htmlProp\" ,").append("\n \"localName\" : \"htmlProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"htmlProp\" ,")
				.append("\n \"description\" : \"Html Prop\" ,").append("\n \"displayName\" : \"htmlPropD\" ,")
				.append("\n \"propertyType\" : \"html\" ,").append("\n \"cardinality\" : \"single\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				.append("\n { \"id\" : \"htmlMultiProp\" ,").append("\n \"localName\" : \"htmlMultiProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"htmlMultiProp\" ,")
				.append("\n \"description\" : \"Html Multi Prop\" ,")
				.append("\n \"displayName\" : \"htmlMultiPropD\" ,").append("\n \"propertyType\" : \"html\" ,")
				.append("\n \"cardinality\" : \"multi\" ,").append("\n \"updatability\" : \"readwrite\" ,")
				.append("\n \"isInherited\" : false ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isRequired\" : false} ,")
				// decimal
				.append("\n { \"id\" : \"decimalProp\" ,").append("\n \"localName\" : \"decimalProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"decimalProp\" ,")
				.append("\n \"description\" : \"Decimal Prop\" ,").append("\n \"displayName\" : \"decimalPropD\" ,")
				.append("\n \"propertyType\" : \"decimal\" ,").append("\n \"cardinality\" : \"single\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				.append("\n { \"id\" : \"decimalMultiProp\" ,").append("\n \"localName\" : \"decimalMultiProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"decimalMultiProp\" ,")
				.append("\n \"description\" : \"Decimal Multi Prop\" ,")
				.append("\n \"displayName\" : \"decimalMultiPropD\" ,").append("\n \"propertyType\" : \"decimal\" ,")
				.append("\n \"cardinality\" : \"multi\" ,").append("\n \"updatability\" : \"readwrite\" ,")
				.append("\n \"isInherited\" : false ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isRequired\" : false} ,")
				// date
				.append("\n { \"id\" : \"dateProp\" ,").append("\n \"localName\" : \"dateProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"dateProp\" ,")
				.append("\n \"description\" : \"Date Prop\" ,").append("\n \"displayName\" : \"datePropD\" ,")
				.append("\n \"propertyType\" : \"datetime\" ,").append("\n \"cardinality\" : \"single\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				.append("\n { \"id\" : \"dateMultiProp\" ,").append("\n \"localName\" : \"dateMultiProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"dateMultiProp\" ,")
				.append("\n \"description\" : \"Date Multi Prop\" ,")
				.append("\n \"displayName\" : \"dateMultiPropD\" ,").append("\n \"propertyType\" : \"datetime\" ,")
				.append("\n \"cardinality\" : \"multi\" ,").append("\n \"updatability\" : \"readwrite\" ,")
				.append("\n \"isInherited\" : false ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isRequired\" : false} ,")
				// integer
				.append("\n { \"id\" : \"integerProp\" ,").append("\n \"localName\" : \"integerProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"integerProp\" ,")
				.append("\n \"description\" : \"Integer Prop\" ,").append("\n \"displayName\" : \"integerPropD\" ,")
				.append("\n \"propertyType\" : \"integer\" ,").append("\n \"cardinality\" : \"single\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				.append("\n { \"id\" : \"integerMultiProp\" ,")
				.append("\n \"localName\" : \"integerMultiProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"integerMultiProp\" ,")
				.append("\n \"description\" : \"Integer Prop\" ,")
				.append("\n \"displayName\" : \"integerMultiPropD\" ,")
				.append("\n \"propertyType\" : \"integer\" ,").append("\n \"cardinality\" : \"multi\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				.append("\n { \"id\" : \"integerMultiNoSearchProp\" ,")
				.append("\n \"localName\" : \"integerMultiNoSearchProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"integerMultiNoSearchProp\" ,")
				.append("\n \"description\" : \"Integer Prop No Search\" ,")
				.append("\n \"displayName\" : \"integerMultiNoSearchPropD\" ,")
				.append("\n \"propertyType\" : \"integer\" ,").append("\n \"cardinality\" : \"multi\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : false ,").append("\n \"isRequired\" : false} ,")
				// id
				.append("\n { \"id\" : \"idProp\" ,").append("\n \"localName\" : \"idProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"idProp\" ,")
				.append("\n \"description\" : \"ID Prop\" ,").append("\n \"displayName\" : \"idPropD\" ,")
				.append("\n \"propertyType\" : \"id\" ,").append("\n \"cardinality\" : \"single\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				.append("\n { \"id\" : \"idMultiProp\" ,").append("\n \"localName\" : \"idMultiProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"idMultiProp\" ,")
				.append("\n \"description\" : \"ID Multi Prop\" ,").append("\n \"displayName\" : \"idMultiPropD\" ,")
				.append("\n \"propertyType\" : \"id\" ,").append("\n \"cardinality\" : \"multi\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				// bool
				.append("\n { \"id\" : \"boolProp\" ,").append("\n \"localName\" : \"boolProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"boolProp\" ,")
				.append("\n \"description\" : \"Bool Prop\" ,").append("\n \"displayName\" : \"boolPropD\" ,")
				.append("\n \"propertyType\" : \"boolean\" ,").append("\n \"cardinality\" : \"single\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				.append("\n { \"id\" : \"boolMultiProp\" ,").append("\n \"localName\" : \"boolProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"boolMultiProp\" ,")
				.append("\n \"description\" : \"Bool Multi Prop\" ,")
				.append("\n \"displayName\" : \"boolMultiPropD\" ,").append("\n \"propertyType\" : \"boolean\" ,")
				.append("\n \"cardinality\" : \"multi\" ,").append("\n \"updatability\" : \"readwrite\" ,")
				.append("\n \"isInherited\" : false ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isRequired\" : false} ,")
				// string
				.append("\n { \"id\" : \"stringProp\" ,").append("\n \"localName\" : \"stringProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"stringProp\" ,")
				.append("\n \"description\" : \"String Prop\" ,").append("\n \"displayName\" : \"stringPropD\" ,")
				.append("\n \"propertyType\" : \"string\" ,").append("\n \"cardinality\" : \"single\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				.append("\n { \"id\" : \"stringMultiNoSearchProp\" ,")
				.append("\n \"localName\" : \"stringMultiNoSearchProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"stringMultiNoSearchProp\" ,")
				.append("\n \"description\" : \"String Multi no Search Prop\" ,")
				.append("\n \"displayName\" : \"stringMultiNoSearchPropD\" ,")
				.append("\n \"propertyType\" : \"string\" ,").append("\n \"cardinality\" : \"multi\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : false ,").append("\n \"isRequired\" : false} ,")
				.append("\n { \"id\" : \"stringMultiProp\" ,").append("\n \"localName\" : \"stringMultiProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"stringMultiProp\" ,")
				.append("\n \"description\" : \"String Multi Prop\" ,")
				.append("\n \"displayName\" : \"stringMultiPropD\" ,").append("\n \"propertyType\" : \"string\" ,")
				.append("\n \"cardinality\" : \"multi\" ,").append("\n \"updatability\" : \"readwrite\" ,")
				.append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false}]}").toString();

		// Each property object ends with "} ," except the last one, which ends with "}]}" and so
		// closes the entry, the array and the outer object together. To add a property after
		// stringMultiProp, change that entry's "}]}" to "} ," and end the new entry with "}]}", or
		// the JSON will not parse. A new String is built on every call and nothing is cached, so
		// callers can keep or change the result freely.
		return type1;
	}

	/**
	 * Returns "derivedAttachment", a document type whose parentId is "attachment", the id written
	 * by getAttachmentType, while its baseId stays cmis:document. Its own propertyDefinitions
	 * array is empty, so under CMIS inheritance it declares nothing beyond what its parent
	 * defines. It sets isIncludedInSupertypeQuery and isFulltextIndexed to false, the opposite of
	 * its parent. It is the only builder that writes a fixed "_id" object with a "$oid" key, so
	 * every call returns the same _id value.
	 */
	public static String getDerivedAttachmentType() {
		// Type 1: Derived attachment type
		String type1 = new StringBuilder("{").append(" \n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF)
				.append(" ,").append("\"contentStreamAllowed\" : \"allowed\" ,")
				.append("\n \"isVersionable\" : false ,")
				.append("\n \"_id\" : { \"$oid\" : \"4d903f62d429ae72652e6c3b\"} ,")
				.append("\n \"id\" : \"derivedAttachment\" ,").append("\n \"localName\" : \"DerivedAttachment\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"derivedAttachment\" ,")
				.append("\n \"displayName\" : \"DerivedAttachment\" ,")
				.append("\n \"description\" : \"SAP Attachment Type\" ,").append("\n \"baseId\" : \"cmis:document\" ,")
				.append("\n \"parentId\" : \"attachment\" ,")
				.append("\n \"isCreatable\" : true ,").append("\n \"isFileable\" : true ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isIncludedInSupertypeQuery\" : false ,")
				.append("\n \"isFulltextIndexed\" : false ,").append("\n \"isControllableACL\" : false ,")
				.append("\n \"isControllablePolicy\" : false ,").append("\n \"propertyDefinitions\" : [ ").append("\n ]}")
				.toString();

		// The contentStreamAllowed entry follows " ," with no newline, while the other keys start
		// on a new line. JSON ignores whitespace between tokens, so this only changes layout. The
		// empty array is written as "[ " followed by "\n ]}". That closing literal ends both the
		// array and the outer object, so it must stay last.
		return type1;
	}

	/**
	 * Returns the folder type "test:attachmentPropsFolder", with baseId and parentId both
	 * cmis:folder, carrying sixteen property definitions. These have the same ids, types and flags
	 * as the attachment type, minus integerMultiNoSearchProp and stringMultiNoSearchProp, so all
	 * sixteen are queryable. Its localName "AttachmentFolder" and displayName "AttachmentFolderD"
	 * also appear in several other folder types here. Only id and queryName tell these folder
	 * types apart.
	 */
	public static String getAttachmentPropsFolderType() {
		// Type 2: Attachments Props folder type
		String type2 = new StringBuilder("{").append("\n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF)
				.append(" ,").append("\n \"id\" : \"test:attachmentPropsFolder\" ,")
				.append("\n \"localName\" : \"AttachmentFolder\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"test:attachmentPropsFolder\" ,")
				.append("\n \"displayName\" : \"AttachmentFolderD\" ,")
				.append("\n \"description\" : \"SAP Attachment Folder Type\" ,")
				.append("\n \"baseId\" : \"cmis:folder\" ,").append("\n \"parentId\" : \"cmis:folder\" ,")
				.append("\n \"isCreatable\" : true ,").append("\n \"isFileable\" : true ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isIncludedInSupertypeQuery\" : true ,")
				.append("\n \"isFulltextIndexed\" : false ,").append("\n \"isControllableACL\" : false ,")
				.append("\n \"isControllablePolicy\" : false ,").append("\n \"propertyDefinitions\" : [ ")
				// uri
				.append("\n { \"id\" : \"uriProp\" ,").append("\n \"localName\" : \"uriProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"uriProp\" ,")
				.append("\n \"description\" : \"Uri Prop\" ,").append("\n \"displayName\" : \"uriPropD\" ,")
				.append("\n \"propertyType\" : \"uri\" ,").append("\n \"cardinality\" : \"single\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				.append("\n { \"id\" : \"uriMultiProp\" ,").append("\n \"localName\" : \"uriMultiProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"uriMultiProp\" ,")
				.append("\n \"description\" : \"Uri Multi Prop\" ,")
				.append("\n \"displayName\" : \"uriMultiPropD\" ,").append("\n \"propertyType\" : \"uri\" ,")
				.append("\n \"cardinality\" : \"multi\" ,").append("\n \"updatability\" : \"readwrite\" ,")
				.append("\n \"isInherited\" : false ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isRequired\" : false} ,")
				// html
				.append("\n { \"id\" : \"htmlProp\" ,").append("\n \"localName\" : \"htmlProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"htmlProp\" ,")
				.append("\n \"description\" : \"Html Prop\" ,").append("\n \"displayName\" : \"htmlPropD\" ,")
				.append("\n \"propertyType\" : \"html\" ,").append("\n \"cardinality\" : \"single\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				.append("\n { \"id\" : \"htmlMultiProp\" ,").append("\n \"localName\" : \"htmlMultiProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"htmlMultiProp\" ,")
				.append("\n \"description\" : \"Html Multi Prop\" ,")
				.append("\n \"displayName\" : \"htmlMultiPropD\" ,").append("\n \"propertyType\" : \"html\" ,")
				.append("\n \"cardinality\" : \"multi\" ,").append("\n \"updatability\" : \"readwrite\" ,")
				.append("\n \"isInherited\" : false ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isRequired\" : false} ,")
				// decimal
				.append("\n { \"id\" : \"decimalProp\" ,").append("\n \"localName\" : \"decimalProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"decimalProp\" ,")
				.append("\n \"description\" : \"Decimal Prop\" ,").append("\n \"displayName\" : \"decimalPropD\" ,")
				.append("\n \"propertyType\" : \"decimal\" ,").append("\n \"cardinality\" : \"single\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				.append("\n { \"id\" : \"decimalMultiProp\" ,").append("\n \"localName\" : \"decimalMultiProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"decimalMultiProp\" ,")
				.append("\n \"description\" : \"Decimal Multi Prop\" ,")
				.append("\n \"displayName\" : \"decimalMultiPropD\" ,").append("\n \"propertyType\" : \"decimal\" ,")
				.append("\n \"cardinality\" : \"multi\" ,").append("\n \"updatability\" : \"readwrite\" ,")
				.append("\n \"isInherited\" : false ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isRequired\" : false} ,")
				// date
				.append("\n { \"id\" : \"dateProp\" ,").append("\n \"localName\" : \"dateProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"dateProp\" ,")
				.append("\n \"description\" : \"Date Prop\" ,").append("\n \"displayName\" : \"datePropD\" ,")
				.append("\n \"propertyType\" : \"datetime\" ,").append("\n \"cardinality\" : \"single\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				.append("\n { \"id\" : \"dateMultiProp\" ,").append("\n \"localName\" : \"dateMultiProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"dateMultiProp\" ,")
				.append("\n \"description\" : \"Date Multi Prop\" ,")
				.append("\n \"displayName\" : \"dateMultiPropD\" ,").append("\n \"propertyType\" : \"datetime\" ,")
				.append("\n \"cardinality\" : \"multi\" ,").append("\n \"updatability\" : \"readwrite\" ,")
				.append("\n \"isInherited\" : false ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isRequired\" : false} ,")
				// integer
				.append("\n { \"id\" : \"integerProp\" ,").append("\n \"localName\" : \"integerProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"integerProp\" ,")
				.append("\n \"description\" : \"Integer Prop\" ,").append("\n \"displayName\" : \"integerPropD\" ,")
				.append("\n \"propertyType\" : \"integer\" ,").append("\n \"cardinality\" : \"single\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				.append("\n { \"id\" : \"integerMultiProp\" ,")
				.append("\n \"localName\" : \"integerMultiProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"integerMultiProp\" ,")
				.append("\n \"description\" : \"Integer Prop\" ,")
				.append("\n \"displayName\" : \"integerMultiPropD\" ,")
				.append("\n \"propertyType\" : \"integer\" ,").append("\n \"cardinality\" : \"multi\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				// id
				.append("\n { \"id\" : \"idProp\" ,").append("\n \"localName\" : \"idProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"idProp\" ,")
				.append("\n \"description\" : \"ID Prop\" ,").append("\n \"displayName\" : \"idPropD\" ,")
				.append("\n \"propertyType\" : \"id\" ,").append("\n \"cardinality\" : \"single\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				.append("\n { \"id\" : \"idMultiProp\" ,").append("\n \"localName\" : \"idMultiProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"idMultiProp\" ,")
				.append("\n \"description\" : \"ID Multi Prop\" ,").append("\n \"displayName\" : \"idMultiPropD\" ,")
				.append("\n \"propertyType\" : \"id\" ,").append("\n \"cardinality\" : \"multi\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				// bool
				.append("\n { \"id\" : \"boolProp\" ,").append("\n \"localName\" : \"boolProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"boolProp\" ,")
				.append("\n \"description\" : \"Bool Prop\" ,").append("\n \"displayName\" : \"boolPropD\" ,")
				.append("\n \"propertyType\" : \"boolean\" ,").append("\n \"cardinality\" : \"single\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				.append("\n { \"id\" : \"boolMultiProp\" ,").append("\n \"localName\" : \"boolProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"boolMultiProp\" ,")
				.append("\n \"description\" : \"Bool Multi Prop\" ,")
				.append("\n \"displayName\" : \"boolMultiPropD\" ,").append("\n \"propertyType\" : \"boolean\" ,")
				.append("\n \"cardinality\" : \"multi\" ,").append("\n \"updatability\" : \"readwrite\" ,")
				.append("\n \"isInherited\" : false ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isRequired\" : false} ,")
				// string
				.append("\n { \"id\" : \"stringProp\" ,").append("\n \"localName\" : \"stringProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"stringProp\" ,")
				.append("\n \"description\" : \"String Prop\" ,").append("\n \"displayName\" : \"stringPropD\" ,")
				.append("\n \"propertyType\" : \"string\" ,").append("\n \"cardinality\" : \"single\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				.append("\n { \"id\" : \"stringMultiProp\" ,").append("\n \"localName\" : \"stringMultiProp\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"stringMultiProp\" ,")
				.append("\n \"description\" : \"String Multi Prop\" ,")
				.append("\n \"displayName\" : \"stringMultiPropD\" ,").append("\n \"propertyType\" : \"string\" ,")
				.append("\n \"cardinality\" : \"multi\" ,").append("\n \"updatability\" : \"readwrite\" ,")
				.append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false}]}").toString();

		// The property blocks here are copied text, not shared with getAttachmentType. Editing a
		// property in one builder does not change the other, so a change meant for both types must
		// be made in both places. The last entry, stringMultiProp, again carries the closing
		// "}]}".
		return type2;
	}

	/**
	 * Returns "contentAllowed", a document type with no properties of its own. Its
	 * contentStreamAllowed value comes from ContentStreamAllowed.ALLOWED.value(), which OpenCMIS
	 * spells "allowed". This method, getContentNotAllowedType and getContentRequiredType give one
	 * type for each of the three ContentStreamAllowed constants. Apart from that value and their
	 * names, the three share the same flags: creatable, fileable, queryable, not versionable, not
	 * full-text indexed and not included in supertype queries.
	 */
	public static String getContentAllowedType() {
		// Type 3: Content Allowed
		String type3 = new StringBuilder("{ \n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF).append(" ,")
				.append("\n \"contentStreamAllowed\" : \"").append(ContentStreamAllowed.ALLOWED.value())
				.append("\" ,").append("\n \"isVersionable\" : false ,")
				.append("\n \"id\" : \"contentAllowed\" ,").append("\n \"localName\" : \"contentAllowedL\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"contentAllowed\" ,")
				.append("\n \"displayName\" : \"contentAllowedD\" ,")
				.append("\n \"description\" : \"SAP Type Content Allowed\" ,")
				.append("\n \"baseId\" : \"cmis:document\" ,").append("\n \"parentId\" : \"cmis:document\" ,")
				.append("\n \"isCreatable\" : true ,").append("\n \"isFileable\" : true ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isIncludedInSupertypeQuery\" : false ,")
				.append("\n \"isFulltextIndexed\" : false ,").append("\n \"isControllableACL\" : false ,")
				.append("\n \"isControllablePolicy\" : false ,").append("\n \"propertyDefinitions\" : [ ").append("\n]}")
				.toString();

		// The opening brace and "cvers" key come from one literal here, while getAttachmentType
		// appends "{" separately; both give the same tokens. The version constant is appended
		// without surrounding quotes, so its string form lands in the JSON as a bare token. It
		// must therefore be a valid bare JSON value, such as a number.
		return type3;
	}

	/**
	 * Returns "contentNotAllowed", whose contentStreamAllowed value comes from
	 * ContentStreamAllowed.NOTALLOWED.value(), which OpenCMIS spells "notallowed". Under CMIS, a
	 * document of this type may not carry a content stream. Its id, localName, queryName and
	 * displayName all use the same text, "contentNotAllowed". Its description is the same generic
	 * text used by the content-required type.
	 */
	public static String getContentNotAllowedType() {
		// Type 4: Content not Allowed
		String type4 = new StringBuilder("{ \n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF).append(" ,")
				.append("\n \"contentStreamAllowed\" : \"").append(ContentStreamAllowed.NOTALLOWED.value())
				.append("\" ,").append("\n \"isVersionable\" : false ,")
				.append("\n \"id\" : \"contentNotAllowed\" ,")
				.append("\n \"localName\" : \"contentNotAllowed\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"contentNotAllowed\" ,")
				.append("\n \"displayName\" : \"contentNotAllowed\" ,")
				.append("\n \"description\" : \"SAP Type\" ,").append("\n \"baseId\" : \"cmis:document\" ,")
				.append("\n \"parentId\" : \"cmis:document\" ,").append("\n \"isCreatable\" : true ,")
				.append("\n \"isFileable\" : true ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isIncludedInSupertypeQuery\" : false ,")
				.append("\n \"isFulltextIndexed\" : false ,").append("\n \"isControllableACL\" : false ,")
				.append("\n \"isControllablePolicy\" : false ,").append("\n \"propertyDefinitions\" : [ ").append("\n]}")
				.toString();

		// The enum value sits between two hand-written quote characters: the literal ending in
		// "\"" before it and the literal "\" ," after it. With NOTALLOWED, the output line is
		// "contentStreamAllowed" : "notallowed" ,. If either quote literal is dropped, the value
		// becomes a bare word and the JSON no longer parses.
		return type4;
	}

	/**
	 * Returns "test:contentRequired", whose contentStreamAllowed comes from
	 * ContentStreamAllowed.REQUIRED.value(), spelled "required". Under CMIS, every document of
	 * this type must have a content stream. Its id and queryName carry the "test:" prefix, but
	 * localName and displayName do not. A lookup by type id must use "test:contentRequired", not
	 * "contentRequired", unlike "contentAllowed" and "contentNotAllowed", which have no prefix.
	 */
	public static String getContentRequiredType() {
		// Type 5: Content required
		String type5 = new StringBuilder("{ \n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF).append(" ,")
				.append("\n \"contentStreamAllowed\" : \"").append(ContentStreamAllowed.REQUIRED.value())
				.append("\" ,").append("\n \"isVersionable\" : false ,")
				.append("\n \"id\" : \"test:contentRequired\" ,")
				.append("\n \"localName\" : \"contentRequired\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"test:contentRequired\" ,")
				.append("\n \"displayName\" : \"contentRequired\" ,")
				.append("\n \"description\" : \"SAP Type\" ,").append("\n \"baseId\" : \"cmis:document\" ,")
				.append("\n \"parentId\" : \"cmis:document\" ,").append("\n \"isCreatable\" : true ,")
				.append("\n \"isFileable\" : true ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isIncludedInSupertypeQuery\" : false ,")
				.append("\n \"isFulltextIndexed\" : false ,").append("\n \"isControllableACL\" : false ,")
				.append("\n \"isControllablePolicy\" : false ,").append("\n \"propertyDefinitions\" : [ ").append("\n]}")
				.toString();

		// The three content-stream types differ only in their names and the one enum constant.
		// Tracing REQUIRED gives the line "contentStreamAllowed" : "required" ,, with every other
		// flag matching the allowed and not-allowed variants.
		return type5;
	}

	/**
	 * Returns "test:versioning", the only document type here with isVersionable true. It carries
	 * one optional, readwrite, single-valued, queryable string property, "stringTestProp". The
	 * array opens with "[ ", then a separate "\n {", and the property keys start in the next
	 * append. The attachment builders put the brace and the id in one literal instead; both forms
	 * give the same JSON tokens.
	 */
	public static String getVersioningType() {
		// Type 6: Versionable type
		String type6 = new StringBuilder("{ \n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF).append(" ,")
				.append("\n \"contentStreamAllowed\" : \"").append(ContentStreamAllowed.ALLOWED.value())
				.append("\" ,").append("\n \"isVersionable\" : true ,")
				.append("\n \"id\" : \"test:versioning\" ,").append("\n \"localName\" : \"versioningL\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"test:versioning\" ,")
				.append("\n \"displayName\" : \"versioningD\" ,")
				.append("\n \"description\" : \"SAP Type Versioning\" ,")
				.append("\n \"baseId\" : \"cmis:document\" ,").append("\n \"parentId\" : \"cmis:document\" ,")
				.append("\n \"isCreatable\" : true ,").append("\n \"isFileable\" : true ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isIncludedInSupertypeQuery\" : false ,")
				.append("\n \"isFulltextIndexed\" : false ,").append("\n \"isControllableACL\" : false ,")
				.append("\n \"isControllablePolicy\" : false ,").append("\n \"propertyDefinitions\" : [ ")
				.append("\n {")
				// string
				.append("\n \"id\" : \"stringTestProp\" ,").append("\n \"localName\" : \"stringTestPropL\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"stringTestProp\" ,")
				.append("\n \"description\" : \"String Test Prop\" ,")
				.append("\n \"displayName\" : \"stringTestPropD\" ,").append("\n \"propertyType\" : \"string\" ,")
				.append("\n \"cardinality\" : \"single\" ,").append("\n \"updatability\" : \"readwrite\" ,")
				.append("\n \"isInherited\" : false ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isRequired\" : false}]}").toString();

		// The property id "stringTestProp" is also used by getFolderType's only property. The
		// read-only, on-create and required variants instead add their type id to the property id;
		// for example, "stringTestProp" plus "ReadOnlyPropDocType" gives
		// "stringTestPropReadOnlyPropDocType". That keeps those property ids distinct from each
		// other.
		return type6;
	}

	/**
	 * Returns "ReadOnlyPropDocType", whose single string property
	 * "stringTestPropReadOnlyPropDocType" has updatability "readonly". Under CMIS, a client sets
	 * such a property neither on create nor on update. This builder matches the on-create and
	 * required document builders except for the type id, the property id and queryName, and the
	 * one flag that varies. All three share localName "testTypeL", displayName "testTypeD" and the
	 * same description.
	 */
	public static String getWithReadOnlyPropDocType() {
		// Type 7: Document type with a read-only property
		String type7 = new StringBuilder("{ \n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF).append(" ,")
				.append("\n \"contentStreamAllowed\" : \"").append(ContentStreamAllowed.ALLOWED.value())
				.append("\" ,").append("\n \"isVersionable\" : false ,")
				.append("\n \"id\" : \"ReadOnlyPropDocType\" ,")
				.append("\n \"localName\" : \"testTypeL\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"ReadOnlyPropDocType\" ,")
				.append("\n \"displayName\" : \"testTypeD\" ,")
				.append("\n \"description\" : \"SAP Test Type \" ,")
				.append("\n \"baseId\" : \"cmis:document\" ,").append("\n \"parentId\" : \"cmis:document\" ,")
				.append("\n \"isCreatable\" : true ,").append("\n \"isFileable\" : true ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isIncludedInSupertypeQuery\" : false ,")
				.append("\n \"isFulltextIndexed\" : false ,").append("\n \"isControllableACL\" : false ,")
				.append("\n \"isControllablePolicy\" : false ,").append("\n \"propertyDefinitions\" : [ ")
				.append("\n {")
				// string
				.append("\n \"id\" : \"stringTestPropReadOnlyPropDocType\" ,")
				.append("\n \"localName\" : \"stringTestPropL\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"stringTestPropReadOnlyPropDocType\" ,")
				.append("\n \"description\" : \"String Test Prop\" ,")
				.append("\n \"displayName\" : \"stringTestPropD\" ,").append("\n \"propertyType\" : \"string\" ,")
				.append("\n \"cardinality\" : \"single\" ,").append("\n \"updatability\" : \"readonly\" ,") // readonly
																											// property
				.append("\n \"isInherited\" : false ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isRequired\" : false}]}").toString(); // optional
																	// property

		return type7;
	}

	/**
	 * Returns "OncreatePropDocType", whose property "stringTestPropOncreatePropDocType" has
	 * updatability "oncreate". Under CMIS, such a property can be set only when the object is
	 * created and stays fixed afterwards. Compared with getWithReadOnlyPropDocType, only the ids,
	 * the queryNames and that updatability value differ. The property stays optional, so creating
	 * a document without it is allowed.
	 */
	public static String getWithOncreatePropDocType() {
		// Type 8: Document type with an oncreate property
		String type8 = new StringBuilder("{ \n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF).append(" ,")
				.append("\n \"contentStreamAllowed\" : \"").append(ContentStreamAllowed.ALLOWED.value())
				.append("\" ,").append("\n \"isVersionable\" : false ,")
				.append("\n \"id\" : \"OncreatePropDocType\" ,")
				.append("\n \"localName\" : \"testTypeL\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"OncreatePropDocType\" ,")
				.append("\n \"displayName\" : \"testTypeD\" ,")
				.append("\n \"description\" : \"SAP Test Type \" ,")
				.append("\n \"baseId\" : \"cmis:document\" ,").append("\n \"parentId\" : \"cmis:document\" ,")
				.append("\n \"isCreatable\" : true ,").append("\n \"isFileable\" : true ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isIncludedInSupertypeQuery\" : false ,")
				.append("\n \"isFulltextIndexed\" : false ,").append("\n \"isControllableACL\" : false ,")
				.append("\n \"isControllablePolicy\" : false ,").append("\n \"propertyDefinitions\" : [ ")
				.append("\n {")
				// string
				.append("\n \"id\" : \"stringTestPropOncreatePropDocType\" ,")
				.append("\n \"localName\" : \"stringTestPropL\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"stringTestPropOncreatePropDocType\" ,")
				.append("\n \"description\" : \"String Test Prop\" ,")
				.append("\n \"displayName\" : \"stringTestPropD\" ,").append("\n \"propertyType\" : \"string\" ,")
				.append("\n \"cardinality\" : \"single\" ,").append("\n \"updatability\" : \"oncreate\" ,") // oncreate
																											// property
				.append("\n \"isInherited\" : false ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isRequired\" : false}]}").toString(); // optional
																	// property

		return type8;
	}

	/**
	 * Returns "test:testType", whose property "stringTestProptestType" is readwrite with
	 * isRequired true. Only this builder and getWithRequiredPropFolderType mark a property as
	 * required. Under CMIS, creating an object of the type without a value for it is an error. The
	 * property id ends in "testType", the type id without its "test:" prefix, and its queryName
	 * matches the property id exactly.
	 */
	public static String getWithRequiredPropDocType() {
		// Type 9: Document type with a required property
		String type9 = new StringBuilder("{ \n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF).append(" ,")
				.append("\n \"contentStreamAllowed\" : \"").append(ContentStreamAllowed.ALLOWED.value())
				.append("\" ,").append("\n \"isVersionable\" : false ,")
				.append("\n \"id\" : \"test:testType\" ,")
				.append("\n \"localName\" : \"testTypeL\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"test:testType\" ,")
				.append("\n \"displayName\" : \"testTypeD\" ,")
				.append("\n \"description\" : \"SAP Test Type \" ,")
				.append("\n \"baseId\" : \"cmis:document\" ,").append("\n \"parentId\" : \"cmis:document\" ,")
				.append("\n \"isCreatable\" : true ,").append("\n \"isFileable\" : true ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isIncludedInSupertypeQuery\" : false ,")
				.append("\n \"isFulltextIndexed\" : false ,").append("\n \"isControllableACL\" : false ,")
				.append("\n \"isControllablePolicy\" : false ,").append("\n \"propertyDefinitions\" : [ ")
				.append("\n {")
				// string
				.append("\n \"id\" : \"stringTestProptestType\" ,")
				.append("\n \"localName\" : \"stringTestPropL\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"stringTestProptestType\" ,")
				.append("\n \"description\" : \"String Test Prop\" ,")
				.append("\n \"displayName\" : \"stringTestPropD\" ,").append("\n \"propertyType\" : \"string\" ,")
				.append("\n \"cardinality\" : \"single\" ,").append("\n \"updatability\" : \"readwrite\" ,")
				.append("\n \"isInherited\" : false ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isRequired\" : true}]}").toString(); // required
																	// property

		return type9;
	}

	/**
	 * Returns "Uncreatable", a document type with isCreatable false. Its other values match the
	 * contentAllowed type: allowed content stream, not versionable, and no properties of its own.
	 * Under CMIS, no object can be created directly with this type. The definition itself remains
	 * queryable and fileable, since those flags stay true.
	 */
	public static String getUncreatableType() {
		// Type 10: Uncreatable document type
		String type10 = new StringBuilder("{ \n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF).append(" ,")
				.append("\n \"contentStreamAllowed\" : \"").append(ContentStreamAllowed.ALLOWED.value())
				.append("\" ,").append("\n \"isVersionable\" : false ,")
				.append("\n \"id\" : \"Uncreatable\" ,").append("\n \"localName\" : \"UncreatableL\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"Uncreatable\" ,")
				.append("\n \"displayName\" : \"UncreatableD\" ,")
				.append("\n \"description\" : \"SAP Type Uncreatable\" ,")
				.append("\n \"baseId\" : \"cmis:document\" ,").append("\n \"parentId\" : \"cmis:document\" ,")
				.append("\n \"isCreatable\" : false ,") // not creatable
														// type
				.append("\n \"isFileable\" : true ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isIncludedInSupertypeQuery\" : false ,")
				.append("\n \"isFulltextIndexed\" : false ,").append("\n \"isControllableACL\" : false ,")
				.append("\n \"isControllablePolicy\" : false ,").append("\n \"propertyDefinitions\" : [ ").append("\n]}")
				.toString();

		// The returned JSON ends with an empty propertyDefinitions array closed by "\n]}". As in
		// the other empty-array builders, that single literal closes both the array and the
		// object.
		return type10;
	}

	/**
	 * Returns the folder type "attachmentFolder", with one optional, readwrite, single-valued
	 * string property, "stringTestProp". Like every folder builder here, it sets
	 * isIncludedInSupertypeQuery to true. Its id differs from "test:attachmentPropsFolder" in both
	 * name and prefix, yet the two share localName, displayName and description. Code that picks
	 * one of them must compare id or queryName, not the display fields.
	 */
	public static String getFolderType() {
		// Type 11: Attachments folder type
		String type11 = new StringBuilder("{").append("\n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF)
				.append(" ,").append("\n \"id\" : \"attachmentFolder\" ,")
				.append("\n \"localName\" : \"AttachmentFolder\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"attachmentFolder\" ,")
				.append("\n \"displayName\" : \"AttachmentFolderD\" ,")
				.append("\n \"description\" : \"SAP Attachment Folder Type\" ,")
				.append("\n \"baseId\" : \"cmis:folder\" ,").append("\n \"parentId\" : \"cmis:folder\" ,")
				.append("\n \"isCreatable\" : true ,").append("\n \"isFileable\" : true ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isIncludedInSupertypeQuery\" : true ,")
				.append("\n \"isFulltextIndexed\" : false ,").append("\n \"isControllableACL\" : false ,")
				.append("\n \"isControllablePolicy\" : false ,").append("\n \"propertyDefinitions\" : [ ")
				.append("\n {")
				// string
				.append("\n \"id\" : \"stringTestProp\" ,").append("\n \"localName\" : \"stringTestPropL\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"stringTestProp\" ,")
				.append("\n \"description\" : \"String Test Prop\" ,")
				.append("\n \"displayName\" : \"stringTestPropD\" ,").append("\n \"propertyType\" : \"string\" ,")
				.append("\n \"cardinality\" : \"single\" ,").append("\n \"updatability\" : \"readwrite\" ,")
				.append("\n \"isInherited\" : false ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isRequired\" : false}]}").toString();

		// The JSON tail reads false}]}: the three closers end the property object, the array and
		// the folder type object in that order.
		return type11;
	}

	/**
	 * Returns "test:UncreatableFolderType", the folder counterpart of getUncreatableType. It has
	 * isCreatable false, an empty propertyDefinitions array, and no contentStreamAllowed or
	 * isVersionable key. Apart from creatability and the ids, its flags match getFolderType. Under
	 * CMIS, folders of this type cannot be created directly.
	 */
	public static String getUncreatableFolderType() {
		// Type 12: Uncreatable folder type
		String type12 = new StringBuilder("{").append("\n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF)
				.append(" ,").append("\n \"id\" : \"test:UncreatableFolderType\" ,")
				.append("\n \"localName\" : \"AttachmentFolder\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"test:UncreatableFolderType\" ,")
				.append("\n \"displayName\" : \"AttachmentFolderD\" ,")
				.append("\n \"description\" : \"SAP Attachment Folder Type\" ,")
				.append("\n \"baseId\" : \"cmis:folder\" ,").append("\n \"parentId\" : \"cmis:folder\" ,")
				.append("\n \"isCreatable\" : false ,") // uncreatable type
				.append("\n \"isFileable\" : true ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isIncludedInSupertypeQuery\" : true ,")
				.append("\n \"isFulltextIndexed\" : false ,").append("\n \"isControllableACL\" : false ,")
				.append("\n \"isControllablePolicy\" : false ,").append("\n \"propertyDefinitions\" : [ ").append("\n]}")
				.toString();

		// The array is opened with "[ " and closed by "\n]}" with nothing between them. If a
		// property is added, it must go before that closing literal and end with "}" rather than
		// "} ,".
		return type12;
	}

	/**
	 * Returns "ReadOnlyPropFolderType", the folder version of the read-only document type. Its
	 * single string property has updatability "readonly". The property id ends in the folder type
	 * id, which keeps it distinct from the document version:
	 * "stringTestPropReadOnlyPropFolderType" versus "stringTestPropReadOnlyPropDocType".
	 */
	public static String getWithReadOnlyPropFolderType() {
		// Type 13: folder type with a read-only property
		String type13 = new StringBuilder("{").append("\n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF)
				.append(" ,").append("\n \"id\" : \"ReadOnlyPropFolderType\" ,")
				.append("\n \"localName\" : \"AttachmentFolder\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"ReadOnlyPropFolderType\" ,")
				.append("\n \"displayName\" : \"AttachmentFolderD\" ,")
				.append("\n \"description\" : \"SAP Attachment Folder Type\" ,")
				.append("\n \"baseId\" : \"cmis:folder\" ,").append("\n \"parentId\" : \"cmis:folder\" ,")
				.append("\n \"isCreatable\" : true ,").append("\n \"isFileable\" : true ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isIncludedInSupertypeQuery\" : true ,")
				.append("\n \"isFulltextIndexed\" : false ,").append("\n \"isControllableACL\" : false ,")
				.append("\n \"isControllablePolicy\" : false ,").append("\n \"propertyDefinitions\" : [ ")
				.append("\n {")
				// string
				.append("\n \"id\" : \"stringTestPropReadOnlyPropFolderType\" ,")
				.append("\n \"localName\" : \"stringTestPropL\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"stringTestPropReadOnlyPropFolderType\" ,")
				.append("\n \"description\" : \"String Test Prop\" ,")
				.append("\n \"displayName\" : \"stringTestPropD\" ,").append("\n \"propertyType\" : \"string\" ,")
				.append("\n \"cardinality\" : \"single\" ,").append("\n \"updatability\" : \"readonly\" ,") // readonly
																											// property
				.append("\n \"isInherited\" : false ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isRequired\" : false}]}").toString(); // optional
																	// property

		return type13;
	}

	/**
	 * Returns "OncreatePropFolderType", whose single optional string property has updatability
	 * "oncreate". Under CMIS, the property can be set only when the folder is created. Like the
	 * other folder types here, its localName is "AttachmentFolder" and its baseId and parentId are
	 * cmis:folder.
	 */
	public static String getWithOncreatePropFolderType() {
		// Type 14: folder type with an oncreate property
		String type14 = new StringBuilder("{").append("\n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF)
				.append(" ,").append("\n \"id\" : \"OncreatePropFolderType\" ,")
				.append("\n \"localName\" : \"AttachmentFolder\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"OncreatePropFolderType\" ,")
				.append("\n \"displayName\" : \"AttachmentFolderD\" ,")
				.append("\n \"description\" : \"SAP Attachment Folder Type\" ,")
				.append("\n \"baseId\" : \"cmis:folder\" ,").append("\n \"parentId\" : \"cmis:folder\" ,")
				.append("\n \"isCreatable\" : true ,").append("\n \"isFileable\" : true ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isIncludedInSupertypeQuery\" : true ,")
				.append("\n \"isFulltextIndexed\" : false ,").append("\n \"isControllableACL\" : false ,")
				.append("\n \"isControllablePolicy\" : false ,").append("\n \"propertyDefinitions\" : [ ")
				.append("\n {")
				// string
				.append("\n \"id\" : \"stringTestPropOncreatePropFolderType\" ,")
				.append("\n \"localName\" : \"stringTestPropL\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"stringTestPropOncreatePropFolderType\" ,")
				.append("\n \"description\" : \"String Test Prop\" ,")
				.append("\n \"displayName\" : \"stringTestPropD\" ,").append("\n \"propertyType\" : \"string\" ,")
				.append("\n \"cardinality\" : \"single\" ,").append("\n \"updatability\" : \"oncreate\" ,") // oncreate
																											// property
				.append("\n \"isInherited\" : false ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isRequired\" : false}]}").toString(); // optional
																	// property

		return type14;
	}

	/**
	 * Returns "RequiredPropFolderType", whose single string property is readwrite with isRequired
	 * true. Under CMIS, a folder of this type needs a value for it at creation. Its type id has no
	 * "test:" prefix, unlike its document counterpart "test:testType". Its property id is the type
	 * id added to "stringTestProp".
	 */
	public static String getWithRequiredPropFolderType() {
		// Type 15: folder type with a required property
		String type15 = new StringBuilder("{").append("\n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF)
				.append(" ,").append("\n \"id\" : \"RequiredPropFolderType\" ,")
				.append("\n \"localName\" : \"AttachmentFolder\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"RequiredPropFolderType\" ,")
				.append("\n \"displayName\" : \"AttachmentFolderD\" ,")
				.append("\n \"description\" : \"SAP Attachment Folder Type\" ,")
				.append("\n \"baseId\" : \"cmis:folder\" ,").append("\n \"parentId\" : \"cmis:folder\" ,")
				.append("\n \"isCreatable\" : true ,").append("\n \"isFileable\" : true ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isIncludedInSupertypeQuery\" : true ,")
				.append("\n \"isFulltextIndexed\" : false ,").append("\n \"isControllableACL\" : false ,")
				.append("\n \"isControllablePolicy\" : false ,").append("\n \"propertyDefinitions\" : [ ")
				.append("\n {")
				// string
				.append("\n \"id\" : \"stringTestPropRequiredPropFolderType\" ,")
				.append("\n \"localName\" : \"stringTestPropL\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"stringTestPropRequiredPropFolderType\" ,")
				.append("\n \"description\" : \"String Test Prop\" ,")
				.append("\n \"displayName\" : \"stringTestPropD\" ,").append("\n \"propertyType\" : \"string\" ,")
				.append("\n \"cardinality\" : \"single\" ,").append("\n \"updatability\" : \"readwrite\" ,")
				.append("\n \"isInherited\" : false ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isRequired\" : true}]}").toString(); // required
																	// property

		return type15;
	}

	/**
	 * Returns "perftestdoc", a document type whose properties come from getPerfProperties. The
	 * flag list ends with "isControllablePolicy\" : false ,", so its trailing comma leads into the
	 * "propertyDefinitions" key the helper starts with. The final "}" appended afterwards closes
	 * the outer object, because the helper's text stops at the array's "]".
	 */
	public static String getPerfTestDocType() {
		// Type 16: Performance Test Document type
		String type16 = new StringBuilder("{ \n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF).append(" ,")
				.append("\n \"contentStreamAllowed\" : \"allowed\" ,").append("\n \"isVersionable\" : false ,")
				.append("\n \"id\" : \"perftestdoc\" ,").append("\n \"localName\" : \"perftestdoc\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,").append("\n \"queryName\" : \"perftestdoc\" ,")
				.append("\n \"displayName\" : \"PerformanceTestDocType\" ,")
				.append("\n \"description\" : \"Performance Test Document Type\" ,")
				.append("\n \"baseId\" : \"cmis:document\" ,").append("\n \"parentId\" : \"cmis:document\" ,")
				.append("\n \"isCreatable\" : true ,").append("\n \"isFileable\" : true ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isIncludedInSupertypeQuery\" : true ,")
				.append("\n \"isFulltextIndexed\" : false ,").append("\n \"isControllableACL\" : false ,")
				.append("\n \"isControllablePolicy\" : false ,")
				.append(getPerfProperties()).append("}").toString();

		// Worked tail: ... "isControllablePolicy" : false , then "propertyDefinitions" : [ ...
		// "isRequired" : false}], then }. The array closes with "]" and the object with "}", so
		// removing the trailing append("}") leaves the object unterminated.
		return type16;
	}

	/**
	 * Returns "perftestfolder", the folder counterpart of the performance document type. Both
	 * receive the same property text, so both declare string100, string50, string20 and
	 * stringUnique. Being a folder type, it has no contentStreamAllowed or isVersionable key. Its
	 * closing "}" is appended after the helper's text in the same way.
	 */
	public static String getPerfTestFolderType() {
		// Type 17: Performance Test Folder type
		String type17 = new StringBuilder("{").append("\n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF)
				.append(" ,").append("\n \"id\" : \"perftestfolder\" ,")
				.append("\n \"localName\" : \"perftestfolder\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"perftestfolder\" ,")
				.append("\n \"displayName\" : \"PerformanceTestFolderType\" ,")
				.append("\n \"description\" : \"Performance Test Folder Type\" ,")
				.append("\n \"baseId\" : \"cmis:folder\" ,").append("\n \"parentId\" : \"cmis:folder\" ,")
				.append("\n \"isCreatable\" : true ,").append("\n \"isFileable\" : true ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isIncludedInSupertypeQuery\" : true ,")
				.append("\n \"isFulltextIndexed\" : false ,").append("\n \"isControllableACL\" : false ,")
				.append("\n \"isControllablePolicy\" : false ,")
				.append(getPerfProperties()).append("}").toString();

		// A property added to getPerfProperties shows up in both perftestdoc and perftestfolder.
		// There is no way here to give only one of them an extra property without writing that
		// array separately.
		return type17;
	}

	/**
	 * A private helper, called only by getPerfTestDocType and getPerfTestFolderType. It returns a
	 * fragment, not a complete JSON object. The fragment starts with a newline and the
	 * "propertyDefinitions" key and ends at "]", with no leading comma and no closing brace. Each
	 * caller must therefore supply the comma before it and the "}" after it.
	 */
	private static String getPerfProperties() {
		// Declares four single-valued, readwrite, optional, queryable string properties. The
		// descriptions state how many distinct values each should hold (100, 50, 20, unique).
		// Nothing here enforces those counts: the four definitions differ only in id, names and
		// description. Entries are separated by "} ," and the last ends in "}]", so a new entry
		// needs the same comma change as in the builders.
		String props = "\n \"propertyDefinitions\" : [ " + "\n { \"id\" : \"string100\" ,"
				+ "\n \"localName\" : \"string100\" ," + "\n \"localNamespace\" : \"com.sap.ecm\" ,"
				+ "\n \"queryName\" : \"string100\" ,"
				+ "\n \"description\" : \"String with 100 different values\" ,"
				+ "\n \"displayName\" : \"string100\" ," + "\n \"propertyType\" : \"string\" ,"
				+ "\n \"cardinality\" : \"single\" ," + "\n \"updatability\" : \"readwrite\" ,"
				+ "\n \"isInherited\" : false ," + "\n \"isQueryable\" : true ,"
				+ "\n \"isRequired\" : false} ," + "\n { \"id\" : \"string50\" ,"
				+ "\n \"localName\" : \"string50\" ," + "\n \"localNamespace\" : \"com.sap.ecm\" ,"
				+ "\n \"queryName\" : \"string50\" ,"
				+ "\n \"description\" : \"String with 50 different values\" ,"
				+ "\n \"displayName\" : \"string50\" ," + "\n \"propertyType\" : \"string\" ,"
				+ "\n \"cardinality\" : \"single\" ," + "\n \"updatability\" : \"readwrite\" ,"
				+ "\n \"isInherited\" : false ," + "\n \"isQueryable\" : true ,"
				+ "\n \"isRequired\" : false} ," + "\n { \"id\" : \"string20\" ,"
				+ "\n \"localName\" : \"string20\" ," + "\n \"localNamespace\" : \"com.sap.ecm\" ,"
				+ "\n \"queryName\" : \"string20\" ,"
				+ "\n \"description\" : \"String with 20 different values\" ,"
				+ "\n \"displayName\" : \"string20\" ," + "\n \"propertyType\" : \"string\" ,"
				+ "\n \"cardinality\" : \"single\" ," + "\n \"updatability\" : \"readwrite\" ,"
				+ "\n \"isInherited\" : false ," + "\n \"isQueryable\" : true ,"
				+ "\n \"isRequired\" : false} ," + "\n { \"id\" : \"stringUnique\" ,"
				+ "\n \"localName\" : \"stringUnique\" ," + "\n \"localNamespace\" : \"com.sap.ecm\" ,"
				+ "\n \"queryName\" : \"stringUnique\" ,"
				+ "\n \"description\" : \"String with Uniue value\" ,"
				+ "\n \"displayName\" : \"stringUnique\" ," + "\n \"propertyType\" : \"string\" ,"
				+ "\n \"cardinality\" : \"single\" ," + "\n \"updatability\" : \"readwrite\" ,"
				+ "\n \"isInherited\" : false ," + "\n \"isQueryable\" : true ,"
				+ "\n \"isRequired\" : false}]";

		// Both callers receive text built from the same literals. As a result, the document and
		// folder performance types always declare identical property lists, and an edit here
		// changes both.
		return props;
	}

	/**
	 * Returns "test:note", a document type that is full-text indexed and included in supertype
	 * queries. It has two properties: a single-valued datetime "test:releaseDate" and a
	 * multi-valued string "test:validForReleases". Unlike the attachment properties, its property
	 * ids carry the "test:" prefix. getSapRestrictedType and getSapObsoleteType name this type
	 * through parentId "test:note".
	 */
	public static String getSapNoteType() {
		// Type 18: Note type
		String type18 = new StringBuilder("{").append("\n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF)
				.append(" ,").append("\n \"contentStreamAllowed\" : \"allowed\" ,")
				.append("\n \"isVersionable\" : false ,").append("\n \"id\" : \"test:note\" ,")
				.append("\n \"localName\" : \"note\" ,").append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"test:note\" ,").append("\n \"displayName\" : \"SAP Note\" ,")
				.append("\n \"description\" : \"SAP Note Type\" ,").append("\n \"baseId\" : \"cmis:document\" ,")
				.append("\n \"parentId\" : \"cmis:document\" ,").append("\n \"isCreatable\" : true ,")
				.append("\n \"isFileable\" : true ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isIncludedInSupertypeQuery\" : true ,").append("\n \"isFulltextIndexed\" : true ,")
				.append("\n \"isControllableACL\" : false ,").append("\n \"isControllablePolicy\" : false ,")
				.append("\n \"propertyDefinitions\" : [ ")
				// Release Date
				.append("\n { \"id\" : \"test:releaseDate\" ,").append("\n \"localName\" : \"releaseDate\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"test:releaseDate\" ,")
				.append("\n \"description\" : \"Note Release Date\" ,").append("\n \"displayName\" : \"releaseDate\" ,")
				.append("\n \"propertyType\" : \"datetime\" ,").append("\n \"cardinality\" : \"single\" ,")
				.append("\n \"updatability\" : \"readwrite\" ,").append("\n \"isInherited\" : false ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isRequired\" : false} ,")
				// Valid for Releases
				.append("\n { \"id\" : \"test:validForReleases\" ,")
				.append("\n \"localName\" : \"validForReleases\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"test:validForReleases\" ,")
				.append("\n \"description\" : \"Valid Releases of Note\" ,")
				.append("\n \"displayName\" : \"validForReleases\" ,").append("\n \"propertyType\" : \"string\" ,")
				.append("\n \"cardinality\" : \"multi\" ,").append("\n \"updatability\" : \"readwrite\" ,")
				.append("\n \"isInherited\" : false ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isRequired\" : false}]}").toString();

		// The id written here must stay exactly "test:note". The restricted and obsolete types
		// hard-code it as their parentId rather than reading it from this method.
		return type18;
	}

	/**
	 * Returns "test:restricted", whose parentId is "test:note" while its baseId stays
	 * cmis:document. It has no properties of its own, so under CMIS inheritance it carries only
	 * the note type's releaseDate and validForReleases. isIncludedInSupertypeQuery is false, the
	 * opposite of its parent. isFulltextIndexed stays true, matching the parent.
	 */
	public static String getSapRestrictedType() {
		// Type 19: Restricted note type
		String type19 = new StringBuilder("{").append("\n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF)
				.append(" ,").append("\n \"contentStreamAllowed\" : \"allowed\" ,")
				.append("\n \"isVersionable\" : false ,").append("\n \"id\" : \"test:restricted\" ,")
				.append("\n \"localName\" : \"restricted\" ,").append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"test:restricted\" ,")
				.append("\n \"displayName\" : \"SAP Restricted Note\" ,")
				.append("\n \"description\" : \"SAP Restricted Note Type\" ,")
				.append("\n \"baseId\" : \"cmis:document\" ,").append("\n \"parentId\" : \"test:note\" ,")
				.append("\n \"isCreatable\" : true ,").append("\n \"isFileable\" : true ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isIncludedInSupertypeQuery\" : false ,")
				.append("\n \"isFulltextIndexed\" : true ,").append("\n \"isControllableACL\" : false ,")
				.append("\n \"isControllablePolicy\" : false ,").append("\n \"propertyDefinitions\" : [ ")
				.append("\n]}").toString();

		// The empty array closes with "\n]}" after "[ ", giving an empty list of declared
		// properties. If the parent id changes, this type's parentId literal must change with it.
		return type19;
	}

	/**
	 * Returns "test:obsolete", a second child of "test:note", which adds one single-valued
	 * datetime property, "test:obsoleteDate". Under CMIS inheritance it carries three properties:
	 * its own plus the two declared by the note type. Like the restricted type, it is full-text
	 * indexed but excluded from supertype queries.
	 */
	public static String getSapObsoleteType() {
		// Type 20: Obsolete note type
		String type20 = new StringBuilder("{").append("\n \"cvers\" : ").append(Const.CURRENT_VERSION_TYPE_DEF)
				.append(" ,").append("\n \"contentStreamAllowed\" : \"allowed\" ,")
				.append("\n \"isVersionable\" : false ,").append("\n \"id\" : \"test:obsolete\" ,")
				.append("\n \"localName\" : \"obsolete\" ,").append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"test:obsolete\" ,")
				.append("\n \"displayName\" : \"SAP Obsolete Note\" ,")
				.append("\n \"description\" : \"SAP Obsolete Note Type\" ,")
				.append("\n \"baseId\" : \"cmis:document\" ,").append("\n \"parentId\" : \"test:note\" ,")
				.append("\n \"isCreatable\" : true ,").append("\n \"isFileable\" : true ,")
				.append("\n \"isQueryable\" : true ,").append("\n \"isIncludedInSupertypeQuery\" : false ,")
				.append("\n \"isFulltextIndexed\" : true ,").append("\n \"isControllableACL\" : false ,")
				.append("\n \"isControllablePolicy\" : false ,").append("\n \"propertyDefinitions\" : [ ")
				.append("\n { \"id\" : \"test:obsoleteDate\" ,").append("\n \"localName\" : \"obsoleteDate\" ,")
				.append("\n \"localNamespace\" : \"com.sap.ecm\" ,")
				.append("\n \"queryName\" : \"test:obsoleteDate\" ,")
				.append("\n \"description\" : \"Note Obsoletion Date\" ,")
				.append("\n \"displayName\" : \"obsoleteDate\" ,").append("\n \"propertyType\" : \"datetime\" ,")
				.append("\n \"cardinality\" : \"single\" ,").append("\n \"updatability\" : \"readwrite\" ,")
				.append("\n \"isInherited\" : false ,").append("\n \"isQueryable\" : true ,")
				.append("\n \"isRequired\" : false}]}").toString();

		// Renaming "test:note" in getSapNoteType without changing the parentId literal here and in
		// getSapRestrictedType would leave both children pointing to an id that no builder
		// produces.
		return type20;
	}
}
