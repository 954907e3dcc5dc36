// Stand-in for biz.kasual.materialnumberpicker.MaterialNumberPicker (MaterialNumberPicker, not served): a NumberPicker set up by a builder.
package biz.kasual.materialnumberpicker;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.widget.NumberPicker;

/**
 * A NumberPicker. Text colour, text size and a hidden separator take effect where the platform's
 * NumberPicker offers them (Android 10 and later).
 */
public class MaterialNumberPicker extends NumberPicker {

    public MaterialNumberPicker(Context context) {
        super(context);
    }

    public static class Builder {
        private final MaterialNumberPicker picker;

        public Builder(Context context) {
            picker = new MaterialNumberPicker(context);
        }

        public Builder minValue(int minValue) {
            picker.setMinValue(minValue);
            return this;
        }

        public Builder maxValue(int maxValue) {
            picker.setMaxValue(maxValue);
            return this;
        }

        public Builder defaultValue(int defaultValue) {
            picker.setValue(defaultValue);
            return this;
        }

        public Builder backgroundColor(int color) {
            picker.setBackgroundColor(color);
            return this;
        }

        /**
         * Only a fully transparent colour is applied, by hiding the separator.
         */
        public Builder separatorColor(int color) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Color.alpha(color) == 0) {
                picker.setSelectionDividerHeight(0);
            }
            return this;
        }

        public Builder textColor(int color) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                picker.setTextColor(color);
            }
            return this;
        }

        /**
         * The size is in scaled pixels.
         */
        public Builder textSize(float size) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, picker.getResources().getDisplayMetrics()));
            }
            return this;
        }

        public Builder enableFocusability(boolean focusable) {
            picker.setDescendantFocusability(focusable ? FOCUS_AFTER_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
            return this;
        }

        public Builder wrapSelectorWheel(boolean wrap) {
            picker.setWrapSelectorWheel(wrap);
            return this;
        }

        public MaterialNumberPicker build() {
            return picker;
        }
    }
}
