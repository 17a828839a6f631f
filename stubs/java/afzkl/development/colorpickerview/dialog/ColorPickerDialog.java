// Stand-in for afzkl's ColorPickerView library (afzkl.development.colorpickerview), which is not served: a plain colour dialog.
package afzkl.development.colorpickerview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A dialog to pick a colour: a row of old and new colour, swatches to choose from and, when asked for,
 * an alpha slider. {@link #getColor()} gives the chosen colour; the caller adds the buttons.
 */
public class ColorPickerDialog extends AlertDialog {

    /**
     * Unlike the library's dialog, which picks any colour on a saturation-value panel with a hue
     * bar, this stub offers only these fixed swatches plus the optional alpha slider.
     */
    private static final int[] SWATCHES = {
            Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY, Color.WHITE, 0xFF795548,
            Color.RED, 0xFFFF9800, Color.YELLOW, Color.GREEN, 0xFF009688, Color.CYAN,
            Color.BLUE, 0xFF3F51B5, 0xFF9C27B0, Color.MAGENTA, 0xFFE91E63, 0xFF8BC34A
    };
    private static final int SWATCHES_PER_ROW = 6;

    private int color;
    private final View newColorView;
    private final SeekBar alphaSlider;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        color = initialColor;

        int size = dp(context, 36);
        int margin = dp(context, 4);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));

        LinearLayout preview = new LinearLayout(context);
        View oldColorView = new View(context);
        oldColorView.setBackgroundColor(initialColor);
        preview.addView(oldColorView, new LinearLayout.LayoutParams(0, size, 1));
        newColorView = new View(context);
        newColorView.setBackgroundColor(initialColor);
        preview.addView(newColorView, new LinearLayout.LayoutParams(0, size, 1));
        root.addView(preview);

        LinearLayout row = null;
        for (int i = 0; i < SWATCHES.length; i++) {
            if (i % SWATCHES_PER_ROW == 0) {
                row = new LinearLayout(context);
                root.addView(row);
            }
            final int swatchColor = SWATCHES[i];
            View swatch = new View(context);
            swatch.setBackgroundColor(swatchColor);
            swatch.setTag(swatchColor);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNewColor((Color.alpha(color) << 24) | (swatchColor & 0x00FFFFFF));
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }

        alphaSlider = new SeekBar(context);
        alphaSlider.setMax(255);
        alphaSlider.setProgress(Color.alpha(initialColor));
        alphaSlider.setVisibility(View.GONE);
        alphaSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setNewColor((progress << 24) | (color & 0x00FFFFFF));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        root.addView(alphaSlider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setView(root);
    }

    private void setNewColor(int newColor) {
        color = newColor;
        newColorView.setBackgroundColor(newColor);
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSlider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getColor() {
        return color;
    }

    private static int dp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
