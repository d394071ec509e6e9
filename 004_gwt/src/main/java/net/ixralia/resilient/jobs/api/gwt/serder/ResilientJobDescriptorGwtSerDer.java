/*
 * Converts a job descriptor to and from a GWT JSON object, with one named key per field: five
 * strings, the status enum, an int attempt count and two dates. deserialize and serialize handle
 * null and allocate the target, then delegate to deserializeTo and serializeTo, which do the
 * per-field work. The overloads taking a set of property names skip each named key, letting a
 * caller fill or emit only part of a descriptor. Status conversion goes through
 * ResilientJobStatusGwtSerDer; every other field goes through the shared converters in
 * GwtSerDerUtils.
 */
package net.ixralia.resilient.jobs.api.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.HashSet;
import java.util.Set;

import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.resilient.jobs.api.ResilientJobDescriptor;

public class ResilientJobDescriptorGwtSerDer implements GwtSerDer<ResilientJobDescriptor> {

	public ResilientJobDescriptor deserialize(JSONValue value) {
		if (value == null) {
			return null;
		}
		// isObject returns null for any JSON value that is not an object, such as an array or
		// string, and that case yields null rather than an empty descriptor.
		JSONObject obj = value.isObject();
		if (obj == null) {
			return null;
		} else {
			ResilientJobDescriptor ret = new ResilientJobDescriptor();
			deserializeTo(ret, obj);
			return ret;
		}
	}

	/**
	 * Overwrites every field of obj from valObj; a key absent from valObj is read as a null
	 * JSONValue and passed to the field converter as such.
	 */
	public void deserializeTo(ResilientJobDescriptor obj, JSONObject valObj) {
		JSONValue id = valObj.get("id");
		obj.id = GwtSerDerUtils.STRING.deserialize(id);
		JSONValue type = valObj.get("type");
		obj.type = GwtSerDerUtils.STRING.deserialize(type);
		JSONValue entityId = valObj.get("entityId");
		obj.entityId = GwtSerDerUtils.STRING.deserialize(entityId);
		JSONValue domainUid = valObj.get("domainUid");
		obj.domainUid = GwtSerDerUtils.STRING.deserialize(domainUid);
		JSONValue status = valObj.get("status");
		// A fresh status converter is created for each call, and it returns null when the key is
		// absent.
		obj.status = new ResilientJobStatusGwtSerDer().deserialize(status);
		JSONValue attempt = valObj.get("attempt");
		obj.attempt = GwtSerDerUtils.INT.deserialize(attempt);
		JSONValue error = valObj.get("error");
		obj.error = GwtSerDerUtils.STRING.deserialize(error);
		JSONValue createdAt = valObj.get("createdAt");
		obj.createdAt = GwtSerDerUtils.DATE.deserialize(createdAt);
		JSONValue updatedAt = valObj.get("updatedAt");
		obj.updatedAt = GwtSerDerUtils.DATE.deserialize(updatedAt);
	}

	/**
	 * Fields whose names appear in propertiesToIgnore keep whatever value obj already had, so with
	 * {"error"} an existing error text survives while the other eight fields are replaced.
	 */
	public void deserializeTo(ResilientJobDescriptor obj, JSONObject valObj, Set<String> propertiesToIgnore) {
		if (!propertiesToIgnore.contains("id")) {
			JSONValue id = valObj.get("id");
			obj.id = GwtSerDerUtils.STRING.deserialize(id);
		}
		if (!propertiesToIgnore.contains("type")) {
			JSONValue type = valObj.get("type");
			obj.type = GwtSerDerUtils.STRING.deserialize(type);
		}
		if (!propertiesToIgnore.contains("entityId")) {
			JSONValue entityId = valObj.get("entityId");
			obj.entityId = GwtSerDerUtils.STRING.deserialize(entityId);
		}
		if (!propertiesToIgnore.contains("domainUid")) {
			JSONValue domainUid = valObj.get("domainUid");
			obj.domainUid = GwtSerDerUtils.STRING.deserialize(domainUid);
		}
		if (!propertiesToIgnore.contains("status")) {
			JSONValue status = valObj.get("status");
			obj.status = new ResilientJobStatusGwtSerDer().deserialize(status);
		}
		if (!propertiesToIgnore.contains("attempt")) {
			JSONValue attempt = valObj.get("attempt");
			obj.attempt = GwtSerDerUtils.INT.deserialize(attempt);
		}
		if (!propertiesToIgnore.contains("error")) {
			JSONValue error = valObj.get("error");
			obj.error = GwtSerDerUtils.STRING.deserialize(error);
		}
		if (!propertiesToIgnore.contains("createdAt")) {
			JSONValue createdAt = valObj.get("createdAt");
			obj.createdAt = GwtSerDerUtils.DATE.deserialize(createdAt);
		}
		if (!propertiesToIgnore.contains("updatedAt")) {
			JSONValue updatedAt = valObj.get("updatedAt");
			obj.updatedAt = GwtSerDerUtils.DATE.deserialize(updatedAt);
		}
	}

	public JSONValue serialize(ResilientJobDescriptor value) {
		if (value == null) {
			return null;
		} else {
			JSONObject ret = new JSONObject();
			serializeTo(value, ret);
			return ret;
		}
	}

	/**
	 * Writes all nine keys into ret, replacing any existing entries with the same names; other
	 * keys already in ret are left in place.
	 */
	public void serializeTo(ResilientJobDescriptor value, JSONObject ret) {
		JSONValue id = GwtSerDerUtils.STRING.serialize(value.id);
		ret.put("id", id);
		JSONValue type = GwtSerDerUtils.STRING.serialize(value.type);
		ret.put("type", type);
		JSONValue entityId = GwtSerDerUtils.STRING.serialize(value.entityId);
		ret.put("entityId", entityId);
		JSONValue domainUid = GwtSerDerUtils.STRING.serialize(value.domainUid);
		ret.put("domainUid", domainUid);
		JSONValue status = new ResilientJobStatusGwtSerDer().serialize(value.status);
		ret.put("status", status);
		JSONValue attempt = GwtSerDerUtils.INT.serialize(value.attempt);
		ret.put("attempt", attempt);
		JSONValue error = GwtSerDerUtils.STRING.serialize(value.error);
		ret.put("error", error);
		JSONValue createdAt = GwtSerDerUtils.DATE.serialize(value.createdAt);
		ret.put("createdAt", createdAt);
		JSONValue updatedAt = GwtSerDerUtils.DATE.serialize(value.updatedAt);
		ret.put("updatedAt", updatedAt);
	}

	/**
	 * Ignored names produce no key at all, so with {"createdAt", "updatedAt"} the output holds
	 * seven keys; any entry ret already had under an ignored name stays untouched.
	 */
	public void serializeTo(ResilientJobDescriptor value, JSONObject ret, Set<String> propertiesToIgnore) {
		if (!propertiesToIgnore.contains("id")) {
			JSONValue id = GwtSerDerUtils.STRING.serialize(value.id);
			ret.put("id", id);
		}
		if (!propertiesToIgnore.contains("type")) {
			JSONValue type = GwtSerDerUtils.STRING.serialize(value.type);
			ret.put("type", type);
		}
		if (!propertiesToIgnore.contains("entityId")) {
			JSONValue entityId = GwtSerDerUtils.STRING.serialize(value.entityId);
			ret.put("entityId", entityId);
		}
		if (!propertiesToIgnore.contains("domainUid")) {
			JSONValue domainUid = GwtSerDerUtils.STRING.serialize(value.domainUid);
			ret.put("domainUid", domainUid);
		}
		if (!propertiesToIgnore.contains("status")) {
			JSONValue status = new ResilientJobStatusGwtSerDer().serialize(value.status);
			ret.put("status", status);
		}
		if (!propertiesToIgnore.contains("attempt")) {
			JSONValue attempt = GwtSerDerUtils.INT.serialize(value.attempt);
			ret.put("attempt", attempt);
		}
		if (!propertiesToIgnore.contains("error")) {
			JSONValue error = GwtSerDerUtils.STRING.serialize(value.error);
			ret.put("error", error);
		}
		if (!propertiesToIgnore.contains("createdAt")) {
			JSONValue createdAt = GwtSerDerUtils.DATE.serialize(value.createdAt);
			ret.put("createdAt", createdAt);
		}
		if (!propertiesToIgnore.contains("updatedAt")) {
			JSONValue updatedAt = GwtSerDerUtils.DATE.serialize(value.updatedAt);
			ret.put("updatedAt", updatedAt);
		}
	}

	/**
	 * A new empty set is built on each call, so callers may add to it without affecting later
	 * results.
	 */
	public Set<String> propertiesToIgnore() {
		return new HashSet<String>();
	}

}
