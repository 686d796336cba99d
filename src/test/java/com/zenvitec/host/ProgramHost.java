/*
 * Boots the application under Robolectric with native graphics and follows a chain of up to five
 * activity starts. The chain begins at the manifest's launcher activity, or at the class named by
 * the start system property. It then prints the visible view tree of the last activity and of any
 * dialog still showing, and renders that activity's decor view into target/screen.png. All the
 * work happens in one pass of start on the main thread. The print and idName helpers only format
 * the view hierarchy recursively.
 */
package com.zenvitec.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvitec.df.sprite.Layer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program under Robolectric, its host: the application from the manifest, then the
 * manifest's launcher activity and every activity it starts, and prints what the screen shows.
 * Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramHost {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName() + " \"" + app.getApplicationInfo().loadLabel(app.getPackageManager()) + "\"");
		// Robolectric は TextureView を描かないので、ソフトウェア描画のホストとして普通の View のレイヤーを使う
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false;
		// -Dstart=<activity class> starts there instead of the launcher (runs begin behind the licence check)
		String start = System.getProperty("start");
		// An empty start property counts as unset. The launcher intent that replaces it is null
		// when the manifest declares no launcher activity, which the next check reports.
		Intent intent = (start != null && !start.isEmpty())
				? new Intent().setClassName(app, start)
				: app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (intent == null) {
			System.out.println("The manifest declares no launcher activity.");
			return;
		}
		Activity activity = null;
		// Each pass builds the activity that the current intent names and drains the main looper
		// so its posted work runs. It then takes the next activity that was started. The loop ends
		// when nothing new was started or after five activities, so two activities that keep
		// starting each other cannot loop forever. activity ends as the last one built.
		for (int i = 0; intent != null && i < 5; i++) {
			// Class.forName and asSubclass throw if the component is not an Activity class on the
			// test classpath, and that ends the run with an exception.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			System.out.println("Starting " + cls.getName());
			activity = Robolectric.buildActivity(cls, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedActivity();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
		print(root, "  ");
		// ShadowDialog still returns the most recent dialog after it has been dismissed, so
		// isShowing keeps a closed one from being printed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			print(dialog.getWindow().getDecorView(), "  ");
		}
		// A decor view that was never laid out reports zero size. Falling back to 480 by 800 keeps
		// createBitmap from getting a zero dimension.
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and the target directory must
		// already exist or FileOutputStream throws.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}

	/**
	 * A view that is not VISIBLE is skipped together with its whole subtree. Each printed line
	 * holds the class's simple name, then #id and the quoted text when there are any, indented two
	 * more spaces per level of depth.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = (view instanceof TextView) ? " \"" + ((TextView)view).getText() + "\"" : "";
		String id = view.getId() != View.NO_ID && view.getResources() != null ? " #" + idName(view) : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}

	/**
	 * An id that is not in the resource table makes getResourceEntryName throw
	 * Resources.NotFoundException, a RuntimeException, so the raw integer is printed instead.
	 */
	private static String idName(View view) {
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return Integer.toString(view.getId());
		}
	}
}
