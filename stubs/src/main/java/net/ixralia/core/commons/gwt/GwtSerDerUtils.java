// Stand-in for the platform's GWT serializers of plain values: strings, ints, dates as epoch
// milliseconds, lists, and enums by name.
package net.ixralia.core.commons.gwt;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNull;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class GwtSerDerUtils {

	public static final GwtSerDer<String> STRING = new GwtSerDer<String>() {
		public String deserialize(JSONValue value) {
			JSONString s = value == null ? null : value.isString();
			return s == null ? null : s.stringValue();
		}

		public JSONValue serialize(String value) {
			return value == null ? JSONNull.getInstance() : new JSONString(value);
		}
	};

	public static final GwtSerDer<Integer> INT = new GwtSerDer<Integer>() {
		public Integer deserialize(JSONValue value) {
			JSONNumber n = value == null ? null : value.isNumber();
			return n == null ? 0 : (int) n.doubleValue();
		}

		public JSONValue serialize(Integer value) {
			return value == null ? JSONNull.getInstance() : new JSONNumber(value);
		}
	};

	public static final GwtSerDer<Date> DATE = new GwtSerDer<Date>() {
		public Date deserialize(JSONValue value) {
			JSONNumber n = value == null ? null : value.isNumber();
			return n == null ? null : new Date((long) n.doubleValue());
		}

		public JSONValue serialize(Date value) {
			return value == null ? JSONNull.getInstance() : new JSONNumber(value.getTime());
		}
	};

	private GwtSerDerUtils() {
	}

	public static class ListSerDer<T> implements GwtSerDer<List<T>> {

		private final GwtSerDer<T> element;

		public ListSerDer(GwtSerDer<T> element) {
			this.element = element;
		}

		public List<T> deserialize(JSONValue value) {
			JSONArray array = value == null ? null : value.isArray();
			if (array == null) {
				return null;
			}
			List<T> ret = new ArrayList<>(array.size());
			for (int i = 0; i < array.size(); i++) {
				ret.add(element.deserialize(array.get(i)));
			}
			return ret;
		}

		public JSONValue serialize(List<T> value) {
			if (value == null) {
				return JSONNull.getInstance();
			}
			JSONArray ret = new JSONArray();
			for (int i = 0; i < value.size(); i++) {
				ret.set(i, element.serialize(value.get(i)));
			}
			return ret;
		}
	}

	public static <E extends Enum<E>> E deserializeEnum(Class<E> type, JSONValue value) {
		JSONString s = value.isString();
		return s == null ? null : Enum.valueOf(type, s.stringValue());
	}
}
