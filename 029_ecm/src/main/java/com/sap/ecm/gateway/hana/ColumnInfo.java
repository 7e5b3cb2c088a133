/*
 * Pairs a column name with its data type name; both are set once in the constructor and exposed
 * only through getters.
 */
package com.sap.ecm.gateway.hana;

public class ColumnInfo {

    private String columnName;

    private String dataTypeName;

    public ColumnInfo(String columnName, String dataTypeName) {
        this.columnName = columnName;
        this.dataTypeName = dataTypeName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getDataTypeName() {
        return dataTypeName;
    }

}
