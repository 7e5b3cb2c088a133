/*
 * Holds four counts that are fixed at construction and readable only through getters: the number
 * of values and their total size, each split between search properties and no-search properties.
 */
package com.sap.ecm.gateway.data.property;

public class ValueSizeHolder {

	private int searchPropsNumOfValues = 0;
	private int searchPropsSizeOfValues = 0;

	private int noSearchPropsNumOfValues = 0;
	private int noSearchPropsSizeOfValues = 0;

	/**
	 * Every field is assigned here, so the zero initialisers above are always replaced by the
	 * arguments.
	 */
	public ValueSizeHolder(int searchPropsNumOfValues, int searchPropsSizeOfValues,
			int noSearchPropsNumOfValues, int noSearchPropsSizeOfValues) {
		super();
		this.searchPropsNumOfValues = searchPropsNumOfValues;
		this.searchPropsSizeOfValues = searchPropsSizeOfValues;
		this.noSearchPropsNumOfValues = noSearchPropsNumOfValues;
		this.noSearchPropsSizeOfValues = noSearchPropsSizeOfValues;
	}

	public int getSearchPropsNumOfValues() {
		return searchPropsNumOfValues;
	}

	public int getSearchPropsSizeOfValues() {
		return searchPropsSizeOfValues;
	}

	public int getNoSearchPropsNumOfValues() {
		return noSearchPropsNumOfValues;
	}

	public int getNoSearchPropsSizeOfValues() {
		return noSearchPropsSizeOfValues;
	}

	
}
