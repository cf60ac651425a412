/*
 * Base for requests whose method, path and form are all fixed when the request is constructed. The
 * getters only return the stored values, so subclasses implement just onSuccess and onFail and
 * then call makeRequest. form builds the map that these calls pass to the constructor.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.request.UpdateRequest;

import java.util.HashMap;

/**
 * An API call with a fixed method, path and form; the subclass turns the parsed answer into
 * resources.
 */
abstract class ResourceCall extends UpdateRequest
{
	private final String mMethod;
	private final String mPath;
	private final HashMap<String, String> mData;

	ResourceCall(String method, String path, HashMap<String, String> data)
	{
		mMethod = method;
		mPath = path;
		mData = data;
	}

	@Override
	public String getMethod()
	{
		return mMethod;
	}

	@Override
	public String getPath()
	{
		return mPath;
	}

	@Override
	public HashMap<String, String> getData()
	{
		return mData;
	}

	/**
	 * A form of the given key and value pairs; null values are left out.
	 */
	static HashMap<String, String> form(String... pairs)
	{
		HashMap<String, String> data = new HashMap<String, String>();
		// Reads the arguments two at a time; a trailing key without a value is ignored, so
		// form("a", "1", "b") gives {a=1}, and a repeated key keeps its last value.
		for (int i = 0; i + 1 < pairs.length; i += 2)
		{
			if (pairs[i + 1] != null)
			{
				data.put(pairs[i], pairs[i + 1]);
			}
		}
		return data;
	}
}
