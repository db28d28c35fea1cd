/*
 * Stand-in for ColorEnvelope of the skydoves colour-picker library, whose version with this API no
 * registry serves: the colour chosen in ColorPickerDialog.
 */
package com.skydoves.colorpickerpreference;

public class ColorEnvelope {

    private final int color;

    ColorEnvelope(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
