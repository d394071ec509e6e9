// Stand-in for the platform's GWT JSON serializer of one type.
package net.ixralia.core.commons.gwt;

import com.google.gwt.json.client.JSONValue;

public interface GwtSerDer<T> {

	T deserialize(JSONValue value);

	JSONValue serialize(T value);
}
