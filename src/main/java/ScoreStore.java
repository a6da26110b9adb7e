/*
 * Keeps high scores in a record store opened by name when the object is built. On first use it
 * seeds five default entries. loadScores returns a name/score/level table ordered by score,
 * highest first. addScore caps the store at six entries by deleting the lowest before adding. Both
 * methods swallow errors, so a store that failed to open yields an empty table and ignores new
 * scores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ScoreStore
{
    String name;
    private RecordStore store;
    
    /**
     * If opening fails, store stays null, and every later call fails inside its own catch.
     */
    public ScoreStore(final String name) {
        this.name = name;
        this.openStore();
    }
    
    private void openStore() {
        try {
            this.store = RecordStore.openRecordStore(this.name, true);
            // Seeding runs only on an empty store, so scores saved earlier survive restarts.
            if (this.store.getNumRecords() == 0) {
                this.seedDefaults();
            }
        }
        catch (Exception ex) {}
    }
    
    private void seedDefaults() {
        // The three arrays run in parallel: index i of each forms one entry, five in all.
        final String[] names = { "ACE", "nova", "ZED", "RIVER", "pixel" };
        final int[] scores = { 9000, 8450, 23500, 6605, 16450 };
        final int[] levels = { 2, 1, 0, 2, 3 };
        for (int i = 0; i < names.length; ++i) {
            final ScoreEntry scoreEntry = new ScoreEntry(this, names[i], scores[i], levels[i]);
            scoreEntry.save(this.store);
        }
    }
    
    public final String[][] loadScores() {
        // This 0x0 table is what callers get when enumeration fails.
        String[][] table = new String[0][0];
        int row = 0;
        final RecordComparator recordComparator = new RecordComparator() {
            // Each record's leading UTF name is skipped and its int score read; the higher score
            // sorts first, so 23500 against 9000 returns -1. A record that cannot be read compares
            // as score 0, and ties return 0, leaving their order to the enumeration.
            public final int compare(final byte[] record1, final byte[] record2) {
                int score1 = 0;
                int score2 = 0;
                try {
                    final ByteArrayInputStream in = new ByteArrayInputStream(record1);
                    final DataInputStream dataInputStream = new DataInputStream(in);
                    final ByteArrayInputStream in2 = new ByteArrayInputStream(record2);
                    final DataInputStream dataInputStream2 = new DataInputStream(in2);
                    dataInputStream.readUTF();
                    score1 = dataInputStream.readInt();
                    dataInputStream2.readUTF();
                    score2 = dataInputStream2.readInt();
                    in.close();
                    dataInputStream.close();
                    in2.close();
                    dataInputStream2.close();
                }
                catch (Exception ex) {}
                if (score1 > score2) {
                    return -1;
                }
                if (score1 < score2) {
                    return 1;
                }
                return 0;
            }
        };
        try {
            // Not kept updated: this is a snapshot, and the table is sized once from numRecords.
            final RecordEnumeration enumerateRecords = this.store.enumerateRecords(null, recordComparator, false);
            // One row per record, with columns name, score and level as strings; with the seeded
            // data, row 0 is ZED, 23500, 0.
            table = new String[enumerateRecords.numRecords()][3];
            while (enumerateRecords.hasNextElement()) {
                final ScoreEntry scoreEntry = new ScoreEntry(this);
                scoreEntry.load(this.store, enumerateRecords.nextRecordId());
                table[row][0] = scoreEntry.name;
                table[row][1] = "" + scoreEntry.score;
                table[row][2] = "" + scoreEntry.level;
                ++row;
            }
            enumerateRecords.destroy();
        }
        catch (Exception ex2) {}
        return table;
    }
    
    public final void addScore(final String name, final int score, final int level) {
        try {
            // With six records, the lowest is deleted and the new entry saved, giving six again,
            // so the check below (6 < 6) is false and nothing is added twice. With five records,
            // only the second branch runs and the count becomes six.
            if (this.store.getNumRecords() >= 6) {
                final RecordComparator recordComparator = new RecordComparator() {
                    public final int compare(final byte[] record1, final byte[] record2) {
                        int score1 = 0;
                        int score2 = 0;
                        try {
                            final ByteArrayInputStream in = new ByteArrayInputStream(record1);
                            final DataInputStream dataInputStream = new DataInputStream(in);
                            final ByteArrayInputStream in2 = new ByteArrayInputStream(record2);
                            final DataInputStream dataInputStream2 = new DataInputStream(in2);
                            dataInputStream.readUTF();
                            score1 = dataInputStream.readInt();
                            dataInputStream2.readUTF();
                            score2 = dataInputStream2.readInt();
                            in.close();
                            dataInputStream.close();
                            in2.close();
                            dataInputStream2.close();
                        }
                        catch (Exception ex) {}
                        if (score1 > score2) {
                            return -1;
                        }
                        if (score1 < score2) {
                            return 1;
                        }
                        return 0;
                    }
                };
                // This comparator matches the one in loadScores, so the walk below ends on the
                // lowest score.
                final RecordEnumeration enumerateRecords = this.store.enumerateRecords(null, recordComparator, true);
                // records are sorted by descending score, so the last id is the lowest score
                int lastId = 0;
                while (enumerateRecords.hasNextElement()) {
                    lastId = enumerateRecords.nextRecordId();
                }
                enumerateRecords.destroy();
                // If the enumeration is empty, lastId stays 0 and deleteRecord throws into the
                // outer catch, so nothing is added.
                this.store.deleteRecord(lastId);
                final ScoreEntry scoreEntry = new ScoreEntry(this, name, score, level);
                scoreEntry.save(this.store);
            }
            if (this.store.getNumRecords() < 6) {
                final ScoreEntry scoreEntry2 = new ScoreEntry(this, name, score, level);
                scoreEntry2.save(this.store);
            }
        }
        catch (Exception ex2) {}
    }
}
