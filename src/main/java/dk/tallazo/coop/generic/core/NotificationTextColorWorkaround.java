/*
 * Reads the colour once and caches it in the static field, which stays null until extractColors
 * has run.
 */
package dk.tallazo.coop.generic.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * A custom notification layout must use the system's notification text colour to stay readable
 * on every status bar; extractColors reads it from the platform's notification text style.
 */
public class NotificationTextColorWorkaround {

	public static Integer notification_text_color = null;

	public static void extractColors(Context context) {
		if (notification_text_color != null) {
			return;
		}
		TypedArray a = context.obtainStyledAttributes(android.R.style.TextAppearance_StatusBar_EventContent,
				new int[] { android.R.attr.textColor });
		// Black when the style has no text colour; recycle returns the array to the system.
		notification_text_color = a.getColor(0, Color.BLACK);
		a.recycle();
	}
}
