package com.talvetro.gc;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 从工程包中读取资源和assets中的文件
 */
public class ResourceLoader
{
	private Context mContext;
	private Resources mServiceResources;

	public ResourceLoader(Context context) {
		mContext = context;
		mServiceResources = context.getResources();
	}

	/**
	 * Returns null if the id is not in this context's resources. It logs the id instead of
	 * throwing.
	 */
	public Drawable getDrawable(int id)
	{
		Drawable d = null;
		try
		{
			d = mServiceResources.getDrawable(id);
		}
		catch (Resources.NotFoundException e)
		{
			Log.e("DGC", "resource id " + id
					+ " not found, please place this drawble to your package resource folder");
		}
		return d;
	}

	/**
	 * Returns the full text of the channel.txt asset, decoded with the platform default charset.
	 * It returns an empty string if the asset is missing or reading fails.
	 */
	public String readChannelIdentifier()
	{
		AssetManager assets = mContext.getResources().getAssets();

		String value = "";
		InputStream inputStream = null;
		ByteArrayOutputStream outStream = null;

		try
		{
			inputStream = assets.open("channel.txt");

			int bufferSize = 32;
			byte[] bytes = new byte[bufferSize];
			int len = inputStream.read(bytes);
			outStream = new ByteArrayOutputStream(bufferSize);

			while (len > 0)
			{
				outStream.write(bytes, 0, len);
				len = inputStream.read(bytes);
			}

			// Not trimmed, so a trailing newline in the file stays in the value.
			value = outStream.toString();
		}
		catch (IOException e)
		{
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
				}
			}

			if (outStream != null)
			{
				try
				{
					outStream.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		return value;
	}
	
	/**
	 * Same contract as readChannelIdentifier, for products.txt: the full contents, or an empty
	 * string on any IOException.
	 */
	public String readProducts()
	{
		AssetManager assets = mContext.getResources().getAssets();

		String value = "";
		InputStream inputStream = null;
		ByteArrayOutputStream outStream = null;

		try
		{
			inputStream = assets.open("products.txt");

			int bufferSize = 1024;
			byte[] bytes = new byte[bufferSize];
			int len = inputStream.read(bytes);
			// The buffer grows as needed, so the small initial capacity does not cap the result.
			outStream = new ByteArrayOutputStream(32);

			while (len > 0)
			{
				outStream.write(bytes, 0, len);
				len = inputStream.read(bytes);
			}

			value = outStream.toString();
		}
		catch (IOException e)
		{
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
				}
			}

			if (outStream != null)
			{
				try
				{
					outStream.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		return value;
	}
}
