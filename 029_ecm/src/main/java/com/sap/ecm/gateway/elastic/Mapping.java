/*
 * Builds Elasticsearch mapping documents as nested Document maps, each with a root holding a
 * "properties" entry. The three public entry points differ by source: predefinedProperties
 * declares a fixed set of bookkeeping fields, propertiesFor derives fields from a CMIS type
 * definition, and extractionProperties describes an attachment field with its extracted metadata
 * and disables _source. Every field is described through a FieldBuilder, whose chained setters
 * collect settings and whose end() renders them as a Document. The private put(FieldBuilder) then
 * stores that Document under the field name.
 */
package com.sap.ecm.gateway.elastic;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

/**
 * Defines the field types to be indexed for the different types of documents to feed in Elastic. Fields are declared by
 * predefinedProperties(), extractionProperties() and propertiesFor(). For example, the timestamp field is declared to be of type long.
 */
public class Mapping extends Document {
	private static final long serialVersionUID = -6183725231497091330L;

	private Mapping() {
	}

	public static Mapping predefinedProperties() {
		final Mapping properties = new Mapping();
		final Mapping result = new Mapping();
		// The properties map is placed under the "properties" key first, and the fields are added
		// to it afterwards.
		result.put(properties(), properties);
		// Identifier-like strings are stored, indexed as not_analyzed so they match only as whole
		// values, and get fielddata {"format": "disabled"}.
		properties.put(field(Utils.state()).type("string").store(true).index(notAnalyzed()).fielddata(disabled()));
		properties.put(field(Utils.timestamp()).type("long").store(true));
		properties.put(field(Utils.changeToken()).type("string").store(true).index(notAnalyzed()).fielddata(disabled()));
		properties.put(field(Utils.contentId()).type("string").store(true).index(notAnalyzed()).fielddata(disabled()));
		// Content is the one predefined field run through the standard analyzer and not stored, so
		// it can be searched but is not returned as a stored field.
		properties.put(field(Utils.content()).type("string").analyzer(Utils.standard()).fielddata(disabled()));

		// The simple analyzer lets the name be searched by its words.
		properties.put(field(Utils.analyzedName()).type("string").analyzer(Utils.simple()).fielddata(disabled()));
		properties.put(field(Utils.errorState()).type("string").store(true).index(notAnalyzed()).fielddata(disabled()));
		properties.put(field(Utils.stateInfo()).type("string").store(true).index(notAnalyzed()).fielddata(disabled()));
		properties.put(field(Utils.isQueryable()).type("boolean").fielddata(disabled()));
		properties.put(field(Utils.queryableTypes()).type("string").index(notAnalyzed()).fielddata(disabled()));
		properties.put(field(Utils.principals()).type("string").index(notAnalyzed()).fielddata(disabled()));
		properties.put(field(Utils.ancestors()).type("string").index(notAnalyzed()).fielddata(disabled()));

		return result;
	}

	/**
	 * The entry key is the builder's name, and the value is the Document from end().
	 */
	private void put(FieldBuilder field) {
		put(field.name(), field.end());
	}

	/**
	 * Collects one field's settings; a setting left null is still handed to putConditionally in
	 * end().
	 */
	private static class FieldBuilder {
		private String name;
		private String type;
		private Document fields;
		private Boolean store;
		private String index;
		private String analyzer;
		private Document format;
		private Boolean includeInAll;  

		/**
		 * field() passes false here, while subField() uses the one-argument constructor and leaves
		 * includeInAll null.
		 */
		private FieldBuilder(String name, boolean includeInAll) {
			this(name);
			this.includeInAll = includeInAll;
		}

		private FieldBuilder(String name) {
			this.name = name;
		}

		private FieldBuilder type(String value) {
			this.type = value;
			return this;
		}

		private FieldBuilder fields(Document value) {
			this.fields = value;
			return this;
		}

		private FieldBuilder store(boolean value) {
			// store(false) leaves the field null rather than false, so callers such as
			// propertiesFor, which pass locationFor's result, do not set an explicit false.
			if (value == true) {
				this.store = value;
			}
			return this;
		}
		
		private FieldBuilder index(String value) {
			this.index = value;
			return this;
		}
		
		private FieldBuilder analyzer(String value) {
			this.analyzer = value;
			return this;
		}

		public FieldBuilder fielddata(String value) {
			// A null value leaves format untouched; otherwise it becomes a nested Document, e.g.
			// "disabled" gives {"format": "disabled"}.
			if (value != null) {
			    format = new Document();
			    format.put("format", value);
			}
			return this;
		}

		private String name() {
			return name;
		}

		private Document end() {
			final Document result = new Document();
			result.putConditionally("type", type);
			result.putConditionally("fields", fields);
			result.putConditionally("index", index);
			result.putConditionally("store", store);
			result.putConditionally("analyzer", analyzer);
			result.putConditionally("fielddata", format);
			// include_in_all is considered only for fields without sub-fields, so the attachment
			// and multi_field entries in extractionProperties do not get it.
			if (fields == null) {
				result.putConditionally("include_in_all", includeInAll);
			}
			return result;
		}
	}

	private static FieldBuilder field(String name) {
		return new FieldBuilder(name, false);
	}
	
	private static FieldBuilder subField(String name) {
		return new FieldBuilder(name);
	}

	private static String properties() {
		return "properties";
	}
	
	private static String notAnalyzed() {
		return "not_analyzed";
	}
	
	private static String disabled() {
		return "disabled";
	}

	public static Mapping propertiesFor(TypeDefinition type) {
		final Mapping properties = new Mapping();
		final Mapping result = new Mapping();
		result.put(properties(), properties);
		// A null or non-queryable type yields a mapping whose properties are empty.
		if (type == null || type.isQueryable() == false) {
			return result;
		}
		for (PropertyDefinition<?> property : type.getPropertyDefinitions().values()) {
			// Only queryable properties get a field.
			if (!property.isQueryable()) {
				continue;
			}
			properties.put(property);
		}
		return result;
	}
	
	private void put(PropertyDefinition<?> property) {
		// The cases cover BOOLEAN, ID, INTEGER, DATETIME, DECIMAL, HTML, STRING and URI. DATETIME
		// is mapped to long like INTEGER, and DECIMAL is mapped to a not_analyzed string rather
		// than a number.
		switch (property.getPropertyType()) {

		case BOOLEAN: {
			put(field(nameFor(property)).type("boolean").store(locationFor(property)).fielddata(formatFor(property)));
			return;
		}

		case ID: {
			put(field(nameFor(property)).type("string").store(locationFor(property)).index(notAnalyzed()).fielddata(formatFor(property)));
			return;
		}

		case INTEGER: {
			put(field(nameFor(property)).type("long").store(locationFor(property)).fielddata(formatFor(property)));
			return;
		}
		
		case DATETIME: {
			put(field(nameFor(property)).type("long").store(locationFor(property)).fielddata(formatFor(property)));
			return;
		}

		case DECIMAL: {
			put(field(nameFor(property)).type("string").store(locationFor(property)).index(notAnalyzed()).fielddata(formatFor(property)));
			return;
		}

		case HTML: {
			put(field(nameFor(property)).type("string").store(locationFor(property)).index(notAnalyzed()).fielddata(formatFor(property)));
			return;
		}

		case STRING: {
			put(field(nameFor(property)).type("string").store(locationFor(property)).index(notAnalyzed()).fielddata(formatFor(property)));
			return;
		}

		case URI: {
			put(field(nameFor(property)).type("string").store(locationFor(property)).index(notAnalyzed()).fielddata(formatFor(property)));
			return;
		}
		}
	}
	
	private static String formatFor(PropertyDefinition<?> property) {
		// Orderable properties keep fielddata so they can be sorted on; all other properties get
		// fielddata disabled.
		return property.isOrderable() ? null : disabled();
	}
	
	private static boolean locationFor(PropertyDefinition<?> property) {
		// Only the change token property is stored; for every other property, store(false) leaves
		// store unset.
		return property.getId().equals("cmis:changeToken");
	}
	
	private static String nameFor(PropertyDefinition<?> property) {
		// The field name comes from the query name through Utils.nameFor, not from the property
		// id.
		return Utils.nameFor(property.getQueryName());
	}
	
	public static Document extractionProperties() {
		final Mapping properties = new Mapping();
		final Mapping fields = new Mapping();
		final Mapping subFields = new Mapping();
		final Mapping result = new Mapping();
		// _source is set to {"enabled": false}, so the original attachment body is not kept in the
		// index.
		result.put("_source", notEnabled());
		result.put(properties(), properties);

		// Content is nested: an attachment field whose fields include content again as a
		// multi_field. That multi_field has sub-fields for the text and a detected language.
		properties.put(field(Utils.content()).type("attachment").fields(fields));
		fields.put(field(Utils.content()).type("multi_field").fields(subFields));
		// The extracted text is stored but not indexed ("no").
		subFields.put(subField(Utils.content()).type("string").store(true).index(no()));
		subFields.put(subField("language").type("langdetect").store(true));
		// The metadata fields are not indexed. Only title, keywords, author and language are
		// stored.
		fields.put(field("name").index(no()));
		fields.put(field("title").store(true).index(no()));
		fields.put(field("date").index(no()));
		fields.put(field("keywords").store(true).index(no()));
		fields.put(field("author").store(true).index(no()));
		fields.put(field("content_type").index(no()));
		fields.put(field("content_length").index(no()));
		fields.put(field("language").store(true).index(no()));

		return result;
	}

	private static Document notEnabled() {
		final Document result = new Document();
		result.put("enabled", false);
		return result;
	}
	
	private static String no() {
		return "no";
	}

}
