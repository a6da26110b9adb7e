/*
 * Swaps System.out for a buffer to capture loadMap's report on a map resource that is not present.
 * The finally block restores the stream even if the assertion fails, and the test then expects
 * null plus the path in the message.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MapLoaderTest {

    @Test
    public void aMissingMapIsReportedAndGivesNull() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            assertNull(new MapLoader().loadMap("/res/map/m02.map"));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("load error.../res/map/m02.map"));
    }
}
