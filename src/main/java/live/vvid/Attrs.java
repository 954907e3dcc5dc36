package live.vvid;

/**
 * The attribute sets the app's own views read with obtainStyledAttributes.
 */
public final class Attrs {
    public static final class Styleables {
        /**
         * Index 0 is iconRadius, the radius of the filter icon.
         */
        public static final int[] FilterRadioButton = R.styleable.FilterRadioButton;
    }
}
