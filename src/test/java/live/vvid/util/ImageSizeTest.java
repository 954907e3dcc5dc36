/*
 * Checks that ImageSize.parse reads width and height from "WxH" text and throws
 * NumberFormatException for anything else.
 */
package live.vvid.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A chat photo's "image_size" extra ("WxH") sizes its cell before the image loads. */
@RunWith(RobolectricTestRunner.class)
public class ImageSizeTest {
    @Test
    public void parsesWidthByHeightAndRejectsOtherText() {
        assertEquals(new ImageSize(640, 480), ImageSize.parse("640x480"));
        // A "*" between the numbers is accepted as well as "x".
        assertEquals(new ImageSize(3, 4), ImageSize.parse("3*4"));
        for (String bad : new String[] {"640", "axb", "640x"}) {
            try {
                ImageSize.parse(bad);
                // Reaching this line means parse accepted the bad text, so the test fails naming
                // it.
                throw new AssertionError(bad);
            } catch (NumberFormatException expected) {
                // the cell keeps its default size
            }
        }
    }
}
