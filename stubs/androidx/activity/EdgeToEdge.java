// Stand-in for androidx.activity.EdgeToEdge (androidx.activity 1.8+): that release needs androidx.core 1.8
// and lifecycle 2.6, which do not link against this build's framework resources. Makes the window draw
// behind transparent system bars, without the library's scrims and icon styles.
package androidx.activity;

import android.graphics.Color;
import android.os.Build;
import android.view.Window;

import androidx.core.view.WindowCompat;

public final class EdgeToEdge {

	public static void enable(ComponentActivity activity) {
		Window window = activity.getWindow();
		WindowCompat.setDecorFitsSystemWindows(window, false);
		if (Build.VERSION.SDK_INT < 21) {
			return;
		}
		window.setStatusBarColor(Color.TRANSPARENT);
		window.setNavigationBarColor(Color.TRANSPARENT);
	}
}
