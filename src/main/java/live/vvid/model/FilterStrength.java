/*
 * Defines five selectable filter strength levels, each tied to a radio button id and a fixed set
 * of float parameters. It converts either a radio id or a stored integer back to a level. Both
 * lookups fall back to STRENGTH_2 for unknown input, so they never return null.
 */
package live.vvid.model;

import live.vvid.R;

public enum FilterStrength {
    STRENGTH_0(0, R.id.rb_filter_0, 10f, 7f, 0.4f, 0.2f),
    STRENGTH_1(1, R.id.rb_filter_1, 10f, 7f, 0.5f, 0.4f),
    STRENGTH_2(2, R.id.rb_filter_2, 10f, 7f, 0.8f, 0.6f),
    STRENGTH_3(3, R.id.rb_filter_3, 10f, 7f, 1.0f, 0.8f),
    STRENGTH_4(4, R.id.rb_filter_4, 10f, 7f, 1.0f, 1.0f);

    /**
     * Stable integer for storage; fromValue maps it back, e.g. 3 gives STRENGTH_3.
     */
    public final int value;
    public final int rbId;
    public final float baseLevel;
    public final float secondLevel;
    public final float intensity;
    public final float contrast;

    /**
     * baseLevel and secondLevel are the same for all five levels; only intensity and contrast rise
     * from level to level.
     */
    FilterStrength(int value, int rbId, float baseLevel, float secondLevel, float intensity, float contrast) {
        this.value = value;
        this.rbId = rbId;
        this.baseLevel = baseLevel;
        this.secondLevel = secondLevel;
        this.intensity = intensity;
        this.contrast = contrast;
    }

    /**
     * Any id other than the five radio buttons, e.g. -1, yields STRENGTH_2, the same as
     * rb_filter_2.
     */
    public static FilterStrength fromRadioId(int rbId) {
        FilterStrength strength;
        switch (rbId) {
            case R.id.rb_filter_0:
                strength = STRENGTH_0;
                break;
            case R.id.rb_filter_1:
                strength = STRENGTH_1;
                break;

            case R.id.rb_filter_3:
                strength = STRENGTH_3;
                break;
            case R.id.rb_filter_4:
                strength = STRENGTH_4;
                break;
            case R.id.rb_filter_2:
            default:
                strength = STRENGTH_2;
                break;
        }
        return strength;
    }

    /**
     * Out-of-range values such as -1 or 5 fall through to STRENGTH_2.
     */
    public static FilterStrength fromValue(int value) {
        FilterStrength strength;
        switch (value) {
            case 0:
                strength = STRENGTH_0;
                break;
            case 1:
                strength = STRENGTH_1;
                break;

            case 3:
                strength = STRENGTH_3;
                break;
            case 4:
                strength = STRENGTH_4;
                break;
            case 2:
            default:
                strength = STRENGTH_2;
                break;
        }
        return strength;
    }
}
