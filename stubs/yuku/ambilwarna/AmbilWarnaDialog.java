/* Stand-in for the colour picker AmbilWarnaDialog: an AlertDialog of colour swatches. */
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

public class AmbilWarnaDialog {

	/** OK listener: told the colour chosen. */
	public interface OnAmbilWarnaListener {
		void onOk(int color);
	}

	/** The dialog; shown by the caller. */
	public final AlertDialog dialog;

	private int color;
	private final View preview;

	public AmbilWarnaDialog(Context context, int color, final OnAmbilWarnaListener listener) {
		this.color = color;
		float density = context.getResources().getDisplayMetrics().density;
		int size = (int) (40 * density);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		preview = new View(context);
		preview.setBackgroundColor(color);
		content.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size));

		// Two rows of six swatches: twelve hues around the colour wheel; a tap makes a swatch current
		for (int row = 0; row < 2; row++) {
			LinearLayout swatches = new LinearLayout(context);
			swatches.setOrientation(LinearLayout.HORIZONTAL);
			for (int k = 0; k < 6; k++) {
				// Only these twelve colours, or the starting one, can come back from the dialog;
				// the library offers a hue bar and a saturation-value square.
				final int swatchColor = Color.HSVToColor(new float[] { (row * 6 + k) * 30f, 0.8f, 0.9f });
				View swatch = new View(context);
				swatch.setBackgroundColor(swatchColor);
				swatch.setTag(swatchColor);
				swatch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AmbilWarnaDialog.this.color = swatchColor;
						preview.setBackgroundColor(swatchColor);
					}
				});
				swatches.addView(swatch, new LinearLayout.LayoutParams(0, size, 1f));
			}
			content.addView(swatches);
		}

		// Cancel tells no one here, unlike the library, whose listener also has onCancel.
		dialog = new AlertDialog.Builder(context)
				.setView(content)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onOk(AmbilWarnaDialog.this.color);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
