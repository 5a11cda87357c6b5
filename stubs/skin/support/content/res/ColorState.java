// Stand-in for skin-support's skin.support.content.res.ColorState (skin.support:skin-support, served by
// no registry): user-chosen colours of one colour resource, per view state.
package skin.support.content.res;

import android.content.res.ColorStateList;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class ColorState {

    final String colorDefault;
    final String colorChecked;
    final String colorPressed;
    final String colorSelected;

    private ColorState(ColorBuilder b) {
        colorDefault = b.colorDefault;
        colorChecked = b.colorChecked;
        colorPressed = b.colorPressed;
        colorSelected = b.colorSelected;
    }

    /** The default colour, or 0 when none was given. */
    public int getDefaultColor() {
        return colorDefault == null ? 0 : Color.parseColor(colorDefault);
    }

    public ColorStateList parse() {
        List<int[]> states = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        if (colorChecked != null) { states.add(new int[]{android.R.attr.state_checked}); colors.add(Color.parseColor(colorChecked)); }
        if (colorPressed != null) { states.add(new int[]{android.R.attr.state_pressed}); colors.add(Color.parseColor(colorPressed)); }
        if (colorSelected != null) { states.add(new int[]{android.R.attr.state_selected}); colors.add(Color.parseColor(colorSelected)); }
        states.add(new int[0]);
        colors.add(getDefaultColor());
        int[] c = new int[colors.size()];
        for (int i = 0; i < c.length; i++) c[i] = colors.get(i);
        return new ColorStateList(states.toArray(new int[0][]), c);
    }

    public static class ColorBuilder {
        String colorDefault;
        String colorChecked;
        String colorPressed;
        String colorSelected;

        public ColorBuilder setColorDefault(String color) { colorDefault = color; return this; }

        public ColorBuilder setColorChecked(String color) { colorChecked = color; return this; }

        public ColorBuilder setColorPressed(String color) { colorPressed = color; return this; }

        public ColorBuilder setColorSelected(String color) { colorSelected = color; return this; }

        public ColorState build() {
            if (colorDefault == null) throw new IllegalArgumentException("default colour missing");
            return new ColorState(this);
        }
    }
}
