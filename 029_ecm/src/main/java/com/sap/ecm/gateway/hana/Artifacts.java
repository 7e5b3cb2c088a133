/*
 * Keeps in one place the names of the HANA tables and columns the gateway works with. Most columns
 * come in pairs: an xxxName() method gives the raw name, and the matching xxx() method passes it
 * through Utils.identifier for use in SQL text. CMIS property columns are named by putting "p_"
 * before the property ID, and propertyQueryNameFor reverses that mapping. Tables are Table
 * objects. The per-space ones (objects, object trees and their copy) must be given their space
 * through in() before they are rendered, while TABLE_COLUMNS is rendered with its schema in front.
 */
package com.sap.ecm.gateway.hana;

public class Artifacts {

    public static Schema sys() {
        return new Schema("SYS");
    }

    /**
     * Each call returns a new SpaceTable, so setting the space on one instance never affects
     * another; call in(space) on it before rendering.
     */
    public static Table objects() {
        return new SpaceTable(OBJECTS);
    }

    public static Table objectTrees() {
        return new SpaceTable(OBJECT_TREES);
    }

    public static Table objectTreesCopy() {
        return new SpaceTable(OBJECT_TREES_COPY);
    }

    /**
     * Returned raw, not passed through Utils.identifier; Conditions uses RESULT and INTERIM as
     * table qualifiers in subtree conditions, e.g. INTERIM, a dot, then the RESULT_NODE
     * identifier.
     */
    public static String resultTable() {
        return "RESULT";
    }

    public static String interimTable() {
        return "INTERIM";
    }

    static String objectId() {
        return Utils.identifier(objectIdName());
    }

    static String objectIdName() {
        return columnNameFor("cmis:objectId");
    }

    /**
     * Only the cmis:objectId query name counts as the primary key; every other name, including
     * null, gives false.
     */
    static boolean isPrimaryKey(String queryName) {
        return "cmis:objectId".equals(queryName);
    }

    public static String queryableTypes() {
        return Utils.identifier(queryableTypesName());
    }

    public static String queryableTypesName() {
        return "queryableTypes";
    }

    public static String aclPrincipals() {
        return Utils.identifier(aclPrincipalsName());
    }

    public static String aclPrincipalsName() {
        return "aclPrincipals";
    }

    public static String aclPermissions() {
        return Utils.identifier(aclPermissionsName());
    }

    public static String aclPermissionsName() {
        return "aclPermissions";
    }

    public static String cmisName() {
        return Utils.identifier(cmisNameName());
    }

    static String cmisNameName() {
        return columnNameFor("cmis:name");
    }

    static String parentIds() {
        return Utils.identifier(parentIdsName());
    }

    static String parentIdsName() {
        return columnNameFor("sap:parentIds");
    }

    public static String treeParent() {
        return Utils.identifier(treeParentName());
    }

    public static String treeParentName() {
        return "treeParent";
    }

    static String cmisChangeToken() {
        return Utils.identifier(cmisChangeTokenName());
    }

    static String cmisChangeTokenName() {
        return columnNameFor("cmis:changeToken");
    }

    static String contentStreamId() {
        return Utils.identifier(contentStreamIdName());
    }

    static String contentStreamIdName() {
        return columnNameFor("cmis:contentStreamId");
    }

    /**
     * Unlike property columns, the content shadow column has no "p_" prefix; Conditions searches
     * it together with the cmis:name column in full-text conditions.
     */
    public static String contentShadow() {
        return Utils.identifier(contentShadowName());
    }

    static String contentShadowName() {
        return "content";
    }

    static String contentSet() {
        return Utils.identifier(contentSetName());
    }

    static String contentSetName() {
        return "contentSet";
    }

    static String persistenceState() {
        return Utils.identifier(persistenceStateName());
    }

    static String persistenceStateName() {
        return "persistenceState";
    }

    static String persistenceChangeToken() {
        return Utils.identifier(persistenceChangeTokenName());
    }

    static String persistenceChangeTokenName() {
        return "persistenceChangeToken";
    }

    public static String timestamp() {
        return Utils.identifier(timestampName());
    }

    static String timestampName() {
        return "timestamp";
    }

    /**
     * Determines the name of the column that contains the property <code>propertyId</code>.
     *
     * @param propertyId Property ID
     * @return Column name of <code>propertyId</code>.
     */
    public static String columnNameFor(String propertyId) {
        // Plain concatenation with no validation: "cmis:name" becomes "p_cmis:name", and a null
        // propertyId gives "p_null".
        return PROPERTY_PREFIX + propertyId;
    }

    /**
     * Determines the identifier for the column that contains the property <code>propertyId</code>.
     *
     * @param propertyId Property ID
     * @return Column identifier of <code>propertyId</code>.
     */
    public static String columnFor(String propertyId) {
        return Utils.identifier(columnNameFor(propertyId));
    }

    /**
     * Determines the query name of the property for a column.
     *
     * @param columnName Column name
     * @return Query name for <code>columnName</code> or <code>null</code> if it is not the column of a property.
     */
    static String propertyQueryNameFor(String columnName) {
        // Inverse of columnNameFor: "p_cmis:name" is stripped to "cmis:name", while "timestamp"
        // has no prefix and gives null.
        if (isPropertyColumn(columnName)) {
            return columnName.substring(PROPERTY_PREFIX.length());
        } else {
            return null;
        }
    }

    /**
     * Determines whether a column is a property column.
     *
     * @param columnName Column name
     * @return True if <code>columnName</code> is the name of a property column, false otherwise.
     */
    static boolean isPropertyColumn(String columnName) {
        // Plain prefix test, so columnName must not be null; bookkeeping columns such as
        // "persistenceState" return false.
        return columnName.startsWith(PROPERTY_PREFIX);
    }

    /**
     * Upper-case names for columns of the tree results and the system column catalog; Conditions
     * joins on RESULT_NODE and PATH and filters on TABLE_NAME.
     */
    static String resultNode() {
        return Utils.identifier(resultNodeName());
    }

    static String resultNodeName() {
        return "RESULT_NODE";
    }

    static String path() {
        return Utils.identifier(pathName());
    }

    static String pathName() {
        return "PATH";
    }

    static String tableName() {
        return Utils.identifier(tableNameName());
    }

    static String tableNameName() {
        return "TABLE_NAME";
    }

    static String columnName() {
        return Utils.identifier(columnNameName());
    }

    static String columnNameName() {
        return "COLUMN_NAME";
    }

    static String dataTypeName() {
        return Utils.identifier(dataTypeNameName());
    }

    static String dataTypeNameName() {
        return "DATA_TYPE_NAME";
    }

    /**
     * Table with a schema in front, rendered as the schema identifier, a dot, then the table
     * identifier; with a null schema only the table identifier is produced.
     */
    private static class SystemTable extends Artifacts.Table {

        private String schema;

        public SystemTable(String schema, String name) {
            super(name);
            this.schema = schema;
        }

        @Override
        public String toIdentifier() {
            StringBuffer result = new StringBuffer();
            if (schema != null) {
                result.append(Utils.identifier(schema));
                result.append('.');
            }
            result.append(super.toIdentifier());
            return result.toString();
        }

    }

    /**
     * The space lives in a mutable field set by in(), so the same instance renders a different
     * name after each call with a new space.
     */
    private static class SpaceTable extends Artifacts.Table implements Utils.Spaceable {

        private String space;

        public SpaceTable(String name) {
            super(name);
        }

        @Override
        public void in(String space) {
            this.space = space;
        }

        @Override
        public String toString() {
            checkForMissingSpace();
            // With space "s1", OBJECTS renders as "s1_objects"; toIdentifier inherited from Table
            // calls this method, so the identifier carries the space too.
            return space + "_" + super.toString();
        }

        /**
         * Hands the space to Utils.checkForMissing with its message before the space is joined
         * into the name.
         */
        private void checkForMissingSpace() {
            Utils.checkForMissing("Space for table missing", space);
        }

    }

    /**
     * Named table; equality and hash code use only the name and the exact runtime class, so two
     * SpaceTables with the same name are equal whatever their spaces.
     */
    public static class Table {

        private String name;

        public Table(String name) {
            this.name = name;
        }

        /**
         * Wraps toString() rather than the name field, so subclasses that override toString change
         * the identifier as well.
         */
        public String toIdentifier() {
            return Utils.identifier(toString());
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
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
            Table other = (Table) obj;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            return true;
        }

    }

    /**
     * Base names of the per-space tables; the space prefix is added only when a SpaceTable is
     * rendered.
     */
    static final String OBJECTS = "objects";

    static final String OBJECT_TREES = "objectTrees";

    static final String OBJECT_TREES_COPY = "objectTreesCopy";

    /**
     * Schema handle used to reach system views; sys() supplies the SYS schema.
     */
    public static class Schema {

        private String name;

        public Schema(String name) {
            this.name = name;
        }

        /**
         * Returns a new TABLE_COLUMNS table bound to this schema on each call.
         */
        public Table tableColumns() {
            return new SystemTable(name, "TABLE_COLUMNS");
        }

    }

    /**
     * Prefix that separates property columns from bookkeeping columns such as persistenceState or
     * timestamp.
     */
    private static final String PROPERTY_PREFIX = "p_";

}
