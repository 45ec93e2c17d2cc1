/*
 * Checks that user data written at an offset reads back from its own area, the first argument
 * choosing which, and that a negative read length is refused with 10497.
 */
package CTOS;

import static CTOS.CtKMS2SystemTest.assertError;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;


public class CtKMS2UserDataTest extends KMS2TestBase {

    @Test
    public void writtenDataReadsBackFromItsOwnArea() throws Exception {
        CtKMS2UserData data = new CtKMS2UserData();
        data.write(true, 100, "common".getBytes());
        // Both writes use offset 100; each read still gets its own bytes, so the two areas do not
        // overlap.
        data.write(false, 100, "app-only".getBytes());
        assertArrayEquals("common".getBytes(), data.read(true, 100, 6));
        assertArrayEquals("app-only".getBytes(), data.read(false, 100, 8));
    }

    @Test
    public void negativeReadLengthIs10497() {
        assertError(10497, () -> new CtKMS2UserData().read(true, 0, -1));
    }
}
