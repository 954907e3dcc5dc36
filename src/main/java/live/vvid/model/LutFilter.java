/*
 * Lists the lookup-table color filters, each pairing a LUT image path with a preview image path;
 * both are relative paths, and the LUT images for LUT00 and LUT11 are PNG while the rest are JPEG.
 */
package live.vvid.model;

public enum LutFilter {
    LUT00("lut/lut00.png", "lut/preview_00.jpg"),
    LUT01("lut/lut01.jpg", "lut/preview_01.jpg"),
    LUT02("lut/lut02.jpg", "lut/preview_02.jpg"),
    LUT03("lut/lut03.jpg", "lut/preview_03.jpg"),
    LUT04("lut/lut04.jpg", "lut/preview_04.jpg"),
    LUT05("lut/lut05.jpg", "lut/preview_05.jpg"),
    LUT06("lut/lut06.jpg", "lut/preview_06.jpg"),
    LUT07("lut/lut07.jpg", "lut/preview_07.jpg"),
    LUT08("lut/lut08.jpg", "lut/preview_08.jpg"),
    LUT09("lut/lut09.jpg", "lut/preview_09.jpg"),
    LUT10("lut/lut10.jpg", "lut/preview_10.jpg"),
    LUT11("lut/lut11.png", "lut/preview_11.jpg"),
    ;

    public final String path;
    public final String previewPath;

    LutFilter(String path, String previewPath) {
        this.path = path;
        this.previewPath = previewPath;
    }
}
