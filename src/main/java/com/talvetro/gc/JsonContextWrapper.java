package com.talvetro.gc;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Wraps the game's challenge context as base64-encoded JSON.
 */
public class JsonContextWrapper
{
	public String encodeToBase64(HashMap<String, String> data)
	{
		String json = new JSONObject(data).toString();
		return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
