package net.ixralia.resilient.jobs.api.gwt.js;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsDate;

/**
 * Overlay over a plain JS object. Each accessor reads or writes the property of the same name with
 * no conversion. Dates stay JsDate and status stays a JS string.
 */
public class JsResilientJobDescriptor extends JavaScriptObject {

	/**
	 * Overlay types cannot be built with new; use create().
	 */
	protected JsResilientJobDescriptor() {
		// JS constructor
	}

	public final native String getId() /*-{
    return this.id;
	}-*/;

	public final native void setId(String id) /*-{
    this.id = id;
	}-*/;

	public final native String getType() /*-{
    return this.type;
	}-*/;

	public final native void setType(String type) /*-{
    this.type = type;
	}-*/;

	public final native String getEntityId() /*-{
    return this.entityId;
	}-*/;

	public final native void setEntityId(String entityId) /*-{
    this.entityId = entityId;
	}-*/;

	public final native String getDomainUid() /*-{
    return this.domainUid;
	}-*/;

	public final native void setDomainUid(String domainUid) /*-{
    this.domainUid = domainUid;
	}-*/;

	public final native JsResilientJobStatus getStatus() /*-{
    return this.status;
	}-*/;

	public final native void setStatus(JsResilientJobStatus status) /*-{
    this.status = status;
	}-*/;

	public final native int getAttempt() /*-{
    return this.attempt;
	}-*/;

	public final native void setAttempt(int attempt) /*-{
    this.attempt = attempt;
	}-*/;

	public final native String getError() /*-{
    return this.error;
	}-*/;

	public final native void setError(String error) /*-{
    this.error = error;
	}-*/;

	public final native JsDate getCreatedAt() /*-{
    return this.createdAt;
	}-*/;

	public final native void setCreatedAt(JsDate createdAt) /*-{
    this.createdAt = createdAt;
	}-*/;

	public final native JsDate getUpdatedAt() /*-{
    return this.updatedAt;
	}-*/;

	public final native void setUpdatedAt(JsDate updatedAt) /*-{
    this.updatedAt = updatedAt;
	}-*/;

	/**
	 * Returns an empty object, so every property is undefined until it is set.
	 */
	public static native JsResilientJobDescriptor create() /*-{
    return {};
	}-*/;
}
