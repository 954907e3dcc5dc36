/*
 * Holds a single region choice, ANY, with the value 0.
 */
package live.vvid.enums;

/**
 * The region wanted when matching, sent as countryFavor. value is what the server takes.
 */
public enum AreaFavor {
    ANY(0);

    public final int value;

    AreaFavor(int value) {
        this.value = value;
    }
}
