/*
 * Runs as a GWTTestCase in the module that getModuleName names. It round-trips a fully filled
 * descriptor, checks that ignored field names are neither written nor read, checks the status
 * serder and overlay against enum names, and points both endpoints at a root nothing serves so
 * each must report failure.
 */
package net.ixralia.resilient.jobs.tests.client;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.junit.client.GWTTestCase;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.ixralia.core.api.AsyncHandler;
import net.ixralia.resilient.jobs.api.ResilientJobDescriptor;
import net.ixralia.resilient.jobs.api.ResilientJobStatus;
import net.ixralia.resilient.jobs.api.gwt.endpoint.ResilientJobsGwtEndpoint;
import net.ixralia.resilient.jobs.api.gwt.endpoint.ResilientJobsSockJsEndpoint;
import net.ixralia.resilient.jobs.api.gwt.js.JsResilientJobStatus;
import net.ixralia.resilient.jobs.api.gwt.serder.ResilientJobDescriptorGwtSerDer;
import net.ixralia.resilient.jobs.api.gwt.serder.ResilientJobStatusGwtSerDer;

/**
 * The GWT client code compiled to JavaScript and run in a browser: serders, the status overlay,
 * and the endpoints' error path.
 */
public class GwtClientTests extends GWTTestCase {

	@Override
	public String getModuleName() {
		return "net.ixralia.resilient.jobs.tests.GwtClient";
	}

	public void testDescriptorSerDer_roundTrips_andKeepsIgnoredFields() {
		ResilientJobDescriptor job = new ResilientJobDescriptor();
		job.id = "id-1";
		job.type = "delete_user";
		job.entityId = "user-1";
		job.domainUid = "d1";
		job.status = ResilientJobStatus.RETRY;
		job.attempt = 3;
		job.error = "boom";
		job.createdAt = new Date(1_700_000_000_000L);
		job.updatedAt = new Date(1_700_000_100_000L);
		ResilientJobDescriptorGwtSerDer serder = new ResilientJobDescriptorGwtSerDer();

		// Joining all nine fields into one string compares them at once, dates by getTime().
		assertEquals(fields(job), fields(serder.deserialize(serder.serialize(job))));

		Set<String> ignored = new HashSet<>(Arrays.asList("error", "attempt"));
		JSONObject json = new JSONObject();
		json.put("error", new JSONString("kept"));
		// serializeTo skips ignored names: error keeps the preset "kept" and attempt is never
		// added, while fields such as entityId are written.
		serder.serializeTo(job, json, ignored);
		assertEquals("kept", json.get("error").isString().stringValue());
		assertNull(json.get("attempt"));
		assertEquals("user-1", json.get("entityId").isString().stringValue());

		ResilientJobDescriptor target = new ResilientJobDescriptor();
		target.error = "mine";
		target.attempt = 7;
		// deserializeTo likewise leaves ignored fields of the target as they were, keeping "mine"
		// and 7, while status is read from the JSON.
		serder.deserializeTo(target, serder.serialize(job).isObject(), ignored);
		assertEquals("mine", target.error);
		assertEquals(7, target.attempt);
		assertEquals(ResilientJobStatus.RETRY, target.status);
	}

	public void testStatusSerDer_andOverlay_useTheStatusName() {
		ResilientJobStatusGwtSerDer serder = new ResilientJobStatusGwtSerDer();
		// null maps to null in both directions, not to JSONNull.
		assertNull(serder.serialize(null));
		assertNull(serder.deserialize(null));
		assertEquals("FAILED", serder.serialize(ResilientJobStatus.FAILED).isString().stringValue());
		assertEquals(ResilientJobStatus.FAILED, serder.deserialize(new JSONString("FAILED")));
		for (ResilientJobStatus status : ResilientJobStatus.values()) {
			// Every status, not only FAILED, gives an overlay whose value() is its name.
			assertEquals(status.name(), JsResilientJobStatus.create(status).value());
		}
	}

	public void testEndpoints_reportFailure_whenNothingServesTheirRoot() {
		// Keeps the test open for up to 20 s; finishTest runs only after both endpoints have
		// failed, and any success fails at once.
		delayTestFinish(20_000);
		// A one-element array so the anonymous handler can change the count.
		int[] failures = { 0 };
		AsyncHandler<List<ResilientJobDescriptor>> handler = new AsyncHandler<List<ResilientJobDescriptor>>() {
			@Override
			public void success(List<ResilientJobDescriptor> value) {
				fail("nothing serves that root");
			}

			@Override
			public void failure(Throwable e) {
				if (++failures[0] == 2) {
					finishTest();
				}
			}
		};
		new ResilientJobsGwtEndpoint("key", "d1").withRoot("/nothing-here").list(handler);
		new ResilientJobsSockJsEndpoint("key", "d1").withRoot("/nothing-here").list(handler);
	}

	/**
	 * Calls getTime() on both dates, so a descriptor with a null date would throw
	 * NullPointerException here.
	 */
	private static String fields(ResilientJobDescriptor d) {
		return d.id + "|" + d.type + "|" + d.entityId + "|" + d.domainUid + "|" + d.status + "|" + d.attempt + "|"
				+ d.error + "|" + d.createdAt.getTime() + "|" + d.updatedAt.getTime();
	}
}
