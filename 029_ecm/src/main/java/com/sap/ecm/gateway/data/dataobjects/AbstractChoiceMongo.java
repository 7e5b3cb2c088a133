/*
 * Holds one choice entry for the typed Choice subclasses below: a display name, a list of values
 * of type T and nested sub-choices. Values are copied on both set and get, while the sub-choice
 * list is kept by reference.
 */
package com.sap.ecm.gateway.data.dataobjects;

import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.Choice;

/**
 * Abstract Implementation of the Choice Object. Do not use via Object, but via
 * specific implementation ChoiceStringMongo, ChoiceIntegerMongo, and
 * ChoiceBooleanMongo!
 */
public abstract class AbstractChoiceMongo<T> extends AbstractExtensionMongo implements Choice<T> {

	private static final long serialVersionUID = 1874932205478132970L;

	private String displayName;
	private List<T> value;
	private List<Choice<T>> choice;

	@Override
	public String getDisplayName() {
		return this.displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public List<T> getValue() {
		// Returns a fresh list so callers cannot change the stored values; it throws
		// NullPointerException if setValue was never called.
		List<T> copy = new ArrayList<T>();
		for (T v : this.value)
			copy.add(v);
		return copy;
	}

	public void setValue(List<T> value) {
		// Builds a new list from the argument rather than keeping it, so later edits to the
		// caller's list do not show here; a null argument throws NullPointerException.
		this.value = new ArrayList<T>();
		for (T v : value)
			this.value.add(v);
	}

	@Override
	public List<Choice<T>> getChoice() {
		return this.choice;
	}

	public void setChoice(List<Choice<T>> choice) {
		this.choice = choice;
	}

}
