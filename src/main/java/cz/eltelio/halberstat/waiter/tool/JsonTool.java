/*
 * Converts between objects and JSON via Gson, rebuilding org.json types from Gson's string output.
 * createJson and createEntity handle only @Expose fields, while createJsonArray serializes every
 * field; each create method returns null when the output is not an object or an array
 * respectively.
 */
package cz.eltelio.halberstat.waiter.tool;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonTool
{

	public static JSONObject createJson(Object entity)
	{
		JSONObject result = null;
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		String jsonString = gson.toJson(entity);
		try
		{
			result = new JSONObject(jsonString);
		}
		catch (JSONException e)
		{
		}

		return result;
	}

	public static JSONArray createJsonArray(Object entity)
	{
		JSONArray result = null;
		Gson gson = new GsonBuilder().create();
		String jsonString = gson.toJson(entity);
		try
		{
			result = new JSONArray(jsonString);
		}
		catch (JSONException e)
		{

		}

		return result;
	}

	public static <T> T createEntity(String jsonString, Class<T> clazz)
	{
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		T result = gson.fromJson(jsonString, clazz);
		return result;
	}
}
