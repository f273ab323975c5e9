/*
 * Launches the main menu as the launcher does, with native graphics so views really draw into a
 * bitmap. The test walks the visible view tree to print every non-empty text, and draws the decor
 * view into target/start-screen.png. It then checks the game name, the progress and the coin
 * count.
 */
package com.zendanor.ftdiva1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's start: the stand-in server, the application and the launcher from the manifest. Also the README's
 * start command: it writes a screenshot of the main menu to target/start-screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGameTest extends ServerTest {
	@Test
	public void launcherShowsNameProgressAndCoins() throws Exception {
		FTDMainActivity activity = Robolectric.buildActivity(FTDMainActivity.class).setup().get();
		// Idling lets tasks posted during start-up, such as answers from the stub server, update
		// the screen before it is read and drawn.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();

		List<String> texts = new ArrayList<>();
		collectTexts(root, texts);
		System.out.println("Texts on the screen: " + texts);
		File shot = new File("target/start-screen.png");
		// The bitmap takes the decor view's laid-out size, and the view draws itself into it. PNG
		// is lossless, so the quality value 100 has no effect.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(shot)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + shot.getAbsolutePath());

		assertEquals(activity.getString(R.string.app_name), text(activity, R.id.ftd3like_menu_game_name));
		// Progress must read 0 over some number, and the coins must be digits only. This leaves
		// the exact values to the server data.
		assertTrue(text(activity, R.id.ftd3like_menu_progress_title).matches("0/\\d+"));
		assertTrue(text(activity, R.id.ftd3like_menu_coins).matches("\\d+"));
	}

	private static String text(FTDMainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void collectTexts(View view, List<String> texts) {
		// Invisible or gone views are skipped together with their children, so only texts a player
		// would see are collected, in depth-first order.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
