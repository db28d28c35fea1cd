/*
 * Stand-in for ColorListener of the skydoves colour-picker library, whose version with this API no
 * registry serves: told the colour the user chose in ColorPickerDialog.
 */
package com.skydoves.colorpickerpreference;

public interface ColorListener {

    void onColorSelected(ColorEnvelope colorEnvelope);
}
