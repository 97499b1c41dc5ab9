package com.drasaria.lagu.korea;

import android.app.Activity;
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

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric as Android would, from the launcher screen (or the screen named by
 * -Dscreen=Audio485443 and so on), with Host in Android's part, prints the texts on screen and
 * writes target/screen.png.
 * Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// -Dscreen names a class in this package, and StartActivity is the default.
		String screen = System.getProperty("screen", "StartActivity");
		Class<? extends Activity> type = Class.forName("com.drasaria.lagu.korea." + screen)
				.asSubclass(Activity.class);
		Activity activity;

		try (Host host = new Host()) {
			// The host is closed before measuring and drawing, which use the screen as it stood
			// then.
			activity = Robolectric.buildActivity(type).setup().get();
			host.run();
		}

		View root = activity.getWindow().getDecorView();

		// Laid out at exactly 480×800, the size of the bitmap below.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		print(root);

		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);

		root.draw(new Canvas(bitmap));

		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Screen written to target/screen.png");
	}

	/**
	 * Prints only visible views. A hidden group's children are skipped too, and empty texts are
	 * left out.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}

		if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
			System.out.println(((TextView)view).getText());
		}

		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				print(((ViewGroup)view).getChildAt(i));
			}
		}
	}
}
