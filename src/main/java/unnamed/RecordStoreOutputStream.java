/*
 * Collects DataOutputStream writes in memory and, on close, copies them into a caller-supplied
 * byte array at a given offset, then writes that whole array as one record of the "jms" record
 * store. open builds the buffer; nothing reaches storage until close runs.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordStoreOutputStream extends DataOutputStream {
    public static DataOutputStream open(int recordId, byte[] data, int offset) {
        return new RecordStoreOutputStream(new ByteArrayOutputStream(), recordId, data, offset);
    }

    public final void close() throws IOException {
        RecordStore store = null;

        try {
            this.buffer.flush();
            byte[] bytes = this.buffer.toByteArray();
            System.arraycopy(bytes, 0, this.data, this.offset, bytes.length);
            // false means a missing store is not created; that failure arrives as a
            // RecordStoreException and is rethrown as IOException, and the store is closed in
            // finally whenever it was opened.
            store = RecordStore.openRecordStore("jms", false);
            store.setRecord(this.recordId, this.data, 0, this.data.length);
        } catch (RecordStoreFullException e) {
            throw new IOException("儲存空間已滿");
        } catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }

        }

    }

    private RecordStoreOutputStream(ByteArrayOutputStream buffer, int recordId, byte[] data, int offset) {
        super(buffer);
        this.buffer = buffer;
        this.recordId = recordId;
        this.data = data;
        this.offset = offset;
    }

    public ByteArrayOutputStream buffer;

    public int recordId;

    public byte[] data;

    public int offset;
}
