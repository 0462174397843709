/*
 * Holds a display name, typeface and style for one font choice; toString returns the name.
 */
package com.calravio.pickitcommon.preview.decorate;

import android.graphics.Typeface;

class Font {

    String name;
    Typeface typeface;
    int style;

    public Font(String name, Typeface typeface, int style) {
        this.name = name;
        this.typeface = typeface;
        this.style = style;
    }

    @Override
    public String toString() {
        return name;
    }

}
