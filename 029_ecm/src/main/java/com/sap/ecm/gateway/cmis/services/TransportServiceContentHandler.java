/*
 * Turns streaming JSON parser callbacks into JSONObject trees and hands each completed top-level
 * object to the transport service's importItem. The outermost array is never built as an object;
 * it only frames the stream, and parsing stops when it closes. Inner objects and arrays are pushed
 * on a stack, and when one completes it is attached to the container below it, under the pending
 * key if that container is an object. Entry keys wait on their own stack until their value is
 * attached.
 */
package com.sap.ecm.gateway.cmis.services;

import java.io.IOException;
import java.util.Stack;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.impl.json.JSONArray;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.chemistry.opencmis.commons.impl.json.parser.ContentHandler;
import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParseException;

/***
 * Content handler for parsing JSON transport content; every top-level object is imported.
 */

public class TransportServiceContentHandler implements ContentHandler {

	/**
	 * Receives every top-level object as soon as it is complete.
	 */
	private TransportServiceEcm transportServiceEcm = null;
	/**
	 * The nesting depth of arrays; depth 1 is the outer frame and is not pushed.
	 */
	private int arrayCounter = 0;
	/**
	 * The nesting depth of objects; returning to 0 marks a finished top-level item.
	 */
	private int objectCounter = 0;
	/**
	 * The containers still being filled, innermost on top.
	 */
	private Stack<Object> stack = new Stack<Object>();
	/**
	 * Each key is pushed when its entry starts and popped when its value is attached to the
	 * enclosing object.
	 */
	private Stack<String> keys = new Stack<String>();

	public TransportServiceContentHandler(TransportServiceEcm transportServiceEcm) {
		this.transportServiceEcm = transportServiceEcm;
	}

	public void startJSON() throws JSONParseException, IOException {
	}

	public void endJSON() throws JSONParseException, IOException {
	}

	public boolean startArray() throws JSONParseException, IOException {
		arrayCounter++;
		// Only nested arrays get a JSONArray, so top-level objects sit directly on an empty stack.
		if (arrayCounter > 1) {
			stack.push(new JSONArray());
		}
		return true;
	}

	public boolean endArray() throws JSONParseException, IOException {
		arrayCounter--;
		// Returning false when the outer array closes tells the parser to stop.
		if (arrayCounter == 0) {
			return false; // stop parsing
		}
		// The finished array is attached to its parent, which must be an object or an array, or a
		// CmisRuntimeException is thrown.
		JSONArray array = (JSONArray) stack.pop();
		Object lastElement = stack.lastElement();
		if (lastElement instanceof JSONObject) {
			String key = keys.pop();
			((JSONObject)lastElement).put(key, array);
		} else if (lastElement instanceof JSONArray) {
			((JSONArray)lastElement).add(array);
		} else {
			throw new CmisRuntimeException();
		}
		return true;
	}

	public boolean startObject() throws JSONParseException, IOException {
		objectCounter++;
		stack.push(new JSONObject());
		return true;
	}

	public boolean endObject() throws JSONParseException, IOException {
		objectCounter--;
		JSONObject jsonObject = (JSONObject) stack.pop();
		// When the object depth returns to 0, the stack must be empty; the object is then imported
		// instead of being attached to a parent.
		if (objectCounter == 0) {
			// top-level object finished
			if (stack.size() > 0) {
				// should never happen
				throw new CmisRuntimeException();
			}
			transportServiceEcm.importItem(jsonObject);
		}
		else {
			Object lastElement = stack.lastElement();
			if (lastElement instanceof JSONObject) {
				String key = keys.pop();
				((JSONObject)lastElement).put(key, jsonObject);
			} else if (lastElement instanceof JSONArray) {
				((JSONArray)lastElement).add(jsonObject);
			} else {
				throw new CmisRuntimeException();
			}
		}
		return true;
	}

	public boolean startObjectEntry(String key) throws JSONParseException, IOException {
		keys.add(key);
		return true;
	}

	public boolean endObjectEntry() throws JSONParseException, IOException {
		return true;
	}

	/**
	 * A primitive is attached to the innermost container, under the pending key if that container
	 * is an object.
	 */
	public boolean primitive(Object value) throws JSONParseException, IOException {
		Object lastElement = stack.lastElement();
		if (lastElement instanceof JSONObject) {
			String key = keys.pop();
			((JSONObject)lastElement).put(key, value);
		} else if (lastElement instanceof JSONArray) {
			((JSONArray)lastElement).add(value);
		} else {
			throw new CmisRuntimeException();
		}
		return true;
	}

}
