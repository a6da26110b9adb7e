/*
 * One high-score entry, stored as a name written with writeUTF followed by score and level as two
 * ints. save appends that as a new record, and load reads the fields back from a record id.
 * ScoreStore's comparators depend on this layout, because they skip the UTF string and read the
 * next int as the score.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

final class ScoreEntry
{
    String name;
    int score;
    int level;
    
    /**
     * Leaves every field at its default, for use before load fills them.
     */
    public ScoreEntry(final ScoreStore scoreStore) {
    }
    
    public ScoreEntry(final ScoreStore scoreStore, final String name, final int score, final int level) {
        this.name = name;
        this.score = score;
        this.level = level;
    }
    
    public final void save(final RecordStore recordStore) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(this.name);
            dataOutputStream.writeInt(this.score);
            dataOutputStream.writeInt(this.level);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // addRecord always creates a new record id; existing records are never overwritten.
            recordStore.addRecord(byteArray, 0, byteArray.length);
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Any failure, such as a bad id or a short record, is swallowed, and the fields keep their
     * earlier values (null and 0 on a fresh entry).
     */
    public final void load(final RecordStore recordStore, final int recordId) {
        try {
            final byte[] record = recordStore.getRecord(recordId);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            this.name = dataInputStream.readUTF();
            this.score = dataInputStream.readInt();
            this.level = dataInputStream.readInt();
            byteArrayInputStream.close();
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }
}
