/*
 * Converts job status enum values to and from JSON strings holding the constant name, e.g. FAILED
 * becomes "FAILED"; null maps to null in both directions.
 */
package net.ixralia.resilient.jobs.api.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;

import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.resilient.jobs.api.ResilientJobStatus;

public class ResilientJobStatusGwtSerDer implements GwtSerDer<ResilientJobStatus> {

	public ResilientJobStatus deserialize(JSONValue value) {
		if (value == null) {
			return null;
		}
		// Parsing the string into a constant is left to deserializeEnum; only a null JSON
		// reference is handled here.
		return GwtSerDerUtils.deserializeEnum(ResilientJobStatus.class, value);
	}

	public void deserializeTo(ResilientJobStatus obj, JSONObject valObj) {
	}

	public JSONValue serialize(ResilientJobStatus value) {
		if (value == null) {
			return null;
		} else {
			return new JSONString(value.name());
		}
	}

	public void serializeTo(ResilientJobStatus value, JSONObject ret) {
	}

}
