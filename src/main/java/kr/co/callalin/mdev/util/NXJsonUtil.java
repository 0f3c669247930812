/*
 * Wraps one lazily built Gson instance for turning objects into JSON text and back, with adapters
 * so org.json JSONObject values can be written and read. Every public method goes through
 * sharedGson, which creates the instance on first use and reuses it afterwards. A JSONObject is
 * written by reparsing its text into a string-keyed map that Gson can serialize, and read by
 * handing the element's text to the JSONObject constructor. Conversion failures on either side are
 * logged and replaced with an empty object rather than thrown.
 */
package kr.co.callalin.mdev.util;

import android.support.v4.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import kr.co.callalin.mdev.log.NXLog;

import org.json.JSONException;
import org.json.JSONObject;

public class NXJsonUtil {
	/**
	 * Assigned once inside the lock in sharedGson and only read after that.
	 */
	private static Gson gson;

	public static String toJsonString(Object value) {
		return sharedGson().toJson(value);
	}

	public static String toJsonString(Object value, Type type) {
		return sharedGson().toJson(value, type);
	}

	public static <T> T fromObject(String jsonValue, Class<T> classOfT) {
		return sharedGson().fromJson(jsonValue, classOfT);
	}

	public static <T> T fromObject(String jsonValue, Type typeOfT) {
		return sharedGson().fromJson(jsonValue, typeOfT);
	}

	private static Gson sharedGson() {
		if (gson == null) {
			synchronized (NXJsonUtil.class) {
				// The second null test stops two threads that both saw null outside the lock from
				// each building an instance.
				if (gson == null) {
					GsonBuilder builder = new GsonBuilder();
					builder.registerTypeAdapter(JSONObject.class, new JSONObjectDeserializer());
					builder.registerTypeAdapter(JSONObject.class, new JSONObjectSerializer());
					gson = builder.create();
				}
			}
		}
		return gson;
	}

	public static class JSONObjectSerializer implements JsonSerializer<JSONObject> {

		@Override
		public JsonElement serialize(JSONObject src, Type typeOfSrc, JsonSerializationContext context) {
			JsonElement element;
			try {
				String jsonStr = src.toString();
				NXLog.debug("jsonStr:" + jsonStr);
				Type type = new TypeToken<ArrayMap<String, Object>>() {
				}.getType();
				// A plain Gson parses the text into a map, and the context then serializes that
				// map with the shared settings.
				element = context.serialize(new Gson().fromJson(jsonStr, type));
			} catch (Exception e) {
				NXLog.error(e.toString());
				// Any exception while converting produces an empty object, {}, instead of reaching
				// the caller.
				element = context.serialize(new ArrayMap<String, Object>());
			}
			return element;
		}
	}

	public static class JSONObjectDeserializer implements JsonDeserializer<JSONObject> {

		@Override
		public JSONObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			JSONObject object;
			try {
				String jsonStr = json.toString();
				NXLog.debug("jsonElement.toString():" + jsonStr);
				object = new JSONObject(jsonStr);

			} catch (JSONException e) {
				NXLog.error(e.toString());
				// Text that is not a JSON object, such as the array [1], makes the constructor
				// throw, so the caller gets an empty JSONObject.
				object = new JSONObject();
			}
			return object;
		}
	}
}
