/*
 * Runs the app under Robolectric as a launcher rather than a check. TestSupport.startMain starts
 * StubServer and Main and waits for login. The visible texts of the window are then printed
 * depth-first, and the whole window is drawn into a bitmap saved as target/screenshot.png. Native
 * graphics mode makes the draw render actual pixels.
 */
package com.talvetro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvetro.tofu.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command, not a test: starts the stand-in and Main, lets the login finish, prints the
 * texts on screen and writes target/screenshot.png. Run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Main main = TestSupport.startMain();
		View root = main.getWindow().getDecorView();
		printTexts(root);
		// Sized from the laid-out decor view; createBitmap throws if either side is zero.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality value has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}

	private static void printTexts(View v)
	{
		// Only this view's own visibility is checked, so texts inside a hidden container are still
		// printed.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
		{
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
