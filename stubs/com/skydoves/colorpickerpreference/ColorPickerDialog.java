/*
 * Stand-in for ColorPickerDialog of the skydoves colour-picker library, whose version with this API
 * no registry serves. Its Builder makes an AlertDialog in which red, green and blue sliders pick a
 * colour, shown in a swatch above them; the positive button hands that colour to a ColorListener
 * and keeps it under the preference name, from which the next picker starts.
 */
package com.skydoves.colorpickerpreference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog {

    public static class Builder extends AlertDialog.Builder {

        private final SharedPreferences preferences;
        private final View swatch;
        private final SeekBar[] sliders = new SeekBar[3];
        private String preferenceName;

        public Builder(Context context, int theme) {
            super(context, theme);
            preferences = context.getSharedPreferences("ColorPickerDialog", Context.MODE_PRIVATE);
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, padding, padding, padding);
            swatch = new View(context);
            layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 3));
            int[] tints = {Color.RED, Color.GREEN, Color.BLUE};
            for (int i = 0; i < sliders.length; i++) {
                sliders[i] = new SeekBar(context);
                sliders[i].setMax(255);
                sliders[i].setProgress(255);
                sliders[i].setBackgroundColor(tints[i] & 0x40FFFFFF);
                sliders[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        swatch.setBackgroundColor(getColor());
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                layout.addView(sliders[i]);
            }
            swatch.setBackgroundColor(getColor());
            setView(layout);
        }

        private int getColor() {
            return Color.rgb(sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress());
        }

        /** The picker starts from the colour last chosen under this name. */
        public Builder setPreferenceName(String preferenceName) {
            this.preferenceName = preferenceName;
            int color = preferences.getInt(preferenceName, getColor());
            sliders[0].setProgress(Color.red(color));
            sliders[1].setProgress(Color.green(color));
            sliders[2].setProgress(Color.blue(color));
            return this;
        }

        public Builder setPositiveButton(String text, final ColorListener colorListener) {
            setPositiveButton(text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    int color = getColor();
                    preferences.edit().putInt(preferenceName, color).apply();
                    colorListener.onColorSelected(new ColorEnvelope(color));
                }
            });
            return this;
        }
    }
}
