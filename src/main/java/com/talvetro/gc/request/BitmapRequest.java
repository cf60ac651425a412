package com.talvetro.gc.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.WeakHashMap;

/**
 * Loads a picture off the main thread into an ImageView. The last URL asked for each view is
 * remembered, so a recycled row only shows its latest picture.
 */
public class BitmapRequest
{
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
	private static final WeakHashMap<ImageView, String> sLatestUrls = new WeakHashMap<ImageView, String>();

	/**
	 * A null or empty URL, or a failed load, leaves what the view shows.
	 */
	public static void fillImageView(String url, ImageView view)
	{
		fillImageView(url, view, false);
	}

	/**
	 * asBackground: set the picture as the view's background instead of its image.
	 */
	public static void fillImageView(final String url, final ImageView view,
			final boolean asBackground)
	{
		sLatestUrls.put(view, url);
		if (url == null || url.length() == 0)
		{
			return;
		}
		new Thread()
		{
			@Override
			public void run()
			{
				final Bitmap bitmap = load(url);
				if (bitmap == null)
				{
					return;
				}
				sMainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (!url.equals(sLatestUrls.get(view)))
						{
							return;
						}
						if (asBackground)
						{
							view.setBackgroundDrawable(new android.graphics.drawable.BitmapDrawable(
									view.getResources(), bitmap));
						}
						else
						{
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		}.start();
	}

	private static Bitmap load(String url)
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != 200)
			{
				return null;
			}
			InputStream in = conn.getInputStream();
			try
			{
				return BitmapFactory.decodeStream(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
