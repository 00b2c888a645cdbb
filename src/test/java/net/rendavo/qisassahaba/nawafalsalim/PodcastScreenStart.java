/*
 * Launches the screen through AppHost, prints the toolbar title, each attached list row's visible
 * texts and the labels of the playback buttons, then draws the whole window into a bitmap and
 * saves it as a PNG.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README), not a test: mvn test skips it by its name. It opens the app
 * as the launcher does on a phone-sized screen, prints what the screen shows and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PodcastScreenStart {

	@Test
	public void start() throws Exception {
		Podcast31158 activity = new AppHost().launch();
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		System.out.println("Toolbar: " + toolbar.getTitle());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Only rows the RecyclerView has laid out are children, so rows off screen are not
		// printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i), new StringBuilder()).toString().trim());
		}
		int[] buttons = {R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
		StringBuilder words = new StringBuilder("Buttons:");
		for (int id : buttons) {
			words.append(" [").append(((Button) activity.findViewById(id)).getText()).append(']');
		}
		System.out.println(words);
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size; native graphics mode is what makes the draw call
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is resolved against the working directory, and FileOutputStream fails if the
		// target folder does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
	}

	/**
	 * Walks the tree depth first and adds each visible TextView's text followed by " | "; the
	 * caller trims the trailing separator. A Button is a TextView, so button labels inside a row
	 * are included as well.
	 */
	private static StringBuilder texts(View view, StringBuilder into) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			into.append(((TextView) view).getText()).append(" | ");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), into);
			}
		}
		return into;
	}
}
