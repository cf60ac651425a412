package com.talvetro.gc.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

/**
 * A DataRequest whose answer is handed on as an object: with parseJsonRequired() the body is parsed
 * into a JSONObject or JSONArray, else the raw string is given.
 */
public abstract class UpdateRequest extends DataRequest
{
	protected boolean parseJsonRequired()
	{
		return true;
	}

	public int getParserType()
	{
		return 0;
	}

	public abstract void onSuccess(Object result);

	@Override
	public final void onSuccess(String body)
	{
		if (!parseJsonRequired())
		{
			onSuccess((Object) body);
			return;
		}
		Object json;
		try
		{
			json = new JSONTokener(body).nextValue();
		}
		catch (JSONException e)
		{
			json = null;
		}
		if (json instanceof JSONObject || json instanceof JSONArray)
		{
			onSuccess(json);
		}
		else
		{
			onFail("bad answer: " + body);
		}
	}

	/**
	 * Builds a resource object from JSON: each public field takes the value of the key with its name.
	 */
	public static <T> T parse(JSONObject o, Class<T> type)
	{
		try
		{
			T obj = type.getDeclaredConstructor().newInstance();
			for (Field f : type.getFields())
			{
				if (Modifier.isStatic(f.getModifiers()) || o.isNull(f.getName()))
				{
					continue;
				}
				Object v = o.get(f.getName());
				Class<?> c = f.getType();
				if (c == int.class)
				{
					f.setInt(obj, o.getInt(f.getName()));
				}
				else if (c == long.class)
				{
					f.setLong(obj, o.getLong(f.getName()));
				}
				else if (c == float.class)
				{
					f.setFloat(obj, (float) o.getDouble(f.getName()));
				}
				else if (c == double.class)
				{
					f.setDouble(obj, o.getDouble(f.getName()));
				}
				else if (c == boolean.class)
				{
					f.setBoolean(obj, o.getBoolean(f.getName()));
				}
				else if (c == String.class)
				{
					f.set(obj, String.valueOf(v));
				}
				else if (c.isArray())
				{
					JSONArray a = (JSONArray) v;
					Class<?> e = c.getComponentType();
					Object arr = java.lang.reflect.Array.newInstance(e, a.length());
					for (int i = 0; i < a.length(); i++)
					{
						java.lang.reflect.Array.set(arr, i, e == int.class ? a.getInt(i)
								: e == String.class ? a.getString(i) : parse(a.getJSONObject(i), e));
					}
					f.set(obj, arr);
				}
				else if (c == List.class)
				{
					Class<?> e = (Class<?>) ((ParameterizedType) f.getGenericType())
							.getActualTypeArguments()[0];
					f.set(obj, parseList((JSONArray) v, e));
				}
				else
				{
					f.set(obj, parse((JSONObject) v, c));
				}
			}
			return obj;
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("can't read " + type.getSimpleName() + " from " + o, e);
		}
	}

	public static <T> List<T> parseList(JSONArray a, Class<T> type)
	{
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < a.length(); i++)
		{
			Object v = a.opt(i);
			list.add(type == String.class ? type.cast(String.valueOf(v)) : parse((JSONObject) v, type));
		}
		return list;
	}
}
