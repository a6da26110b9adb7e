/*
 * Each test opens its own named store in the emulator's memory record store, so start runs first.
 * The first add to a new store seeds five sample rows, giving six. Once six rows are stored, a new
 * top score enters first and a new low one replaces the lowest, RIVER.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The score table: sample rows in a new store, highest first, six rows at most. */
public class ScoreStoreTest {

    @Test
    public void sampleRowsSeedOnlyAnEmptyStore() {
        GameHost.start();
        new ScoreStore("SEEDED").addScore("ONE", 1, 0);
        assertEquals(6, new ScoreStore("SEEDED").loadScores().length);
    }

    @Test
    public void aNewRowTakesTheLowestsPlaceAtSixRows() {
        GameHost.start();
        ScoreStore store = new ScoreStore("CAPPED");
        store.addScore("TOP", 30000, 1);
        store.addScore("LOW", 50, 1);
        String[][] rows = store.loadScores();
        String[] names = {"TOP", "ZED", "pixel", "ACE", "nova", "LOW"};
        assertEquals(names.length, rows.length);
        for (int i = 0; i < names.length; ++i) {
            assertEquals(names[i], rows[i][0]);
        }
    }
}
