/*
 * Gives GWT code typed access to job status values held as bare JavaScript strings, with one
 * factory per status name and a converter from the Java enum.
 */
package net.ixralia.resilient.jobs.api.gwt.js;

import com.google.gwt.core.client.JavaScriptObject;

import net.ixralia.resilient.jobs.api.ResilientJobStatus;

public class JsResilientJobStatus extends JavaScriptObject {

	protected JsResilientJobStatus() {
	}

	/**
	 * The object is itself a JS string, so returning this yields the status text, e.g. "RETRY".
	 */
	public final native String value() /*-{
    return this;
	}-*/;

	public static final native JsResilientJobStatus PENDING() /*-{
    return "PENDING";
	}-*/;

	public static final native JsResilientJobStatus RUNNING() /*-{
    return "RUNNING";
	}-*/;

	public static final native JsResilientJobStatus RETRY() /*-{
    return "RETRY";
	}-*/;

	public static final native JsResilientJobStatus SUCCESS() /*-{
    return "SUCCESS";
	}-*/;

	public static final native JsResilientJobStatus FAILED() /*-{
    return "FAILED";
	}-*/;

	public static final native JsResilientJobStatus CANCELLED() /*-{
    return "CANCELLED";
	}-*/;

	/**
	 * A null status, or any constant the switch does not list, maps to null.
	 */
	public static final JsResilientJobStatus create(ResilientJobStatus status) {
		if (status == null) return null;
		switch (status) {
			case PENDING : return PENDING();
			case RUNNING : return RUNNING();
			case RETRY : return RETRY();
			case SUCCESS : return SUCCESS();
			case FAILED : return FAILED();
			case CANCELLED : return CANCELLED();
		}
		return null;
	}


}
