/*
 * Produces a device identifier for the ChecksumCodec contract in two ways. readId tries a list of
 * system property keys and turns the digits of the first usable value into eight hex characters.
 * When none works, it falls back to an id generated once, encrypted with a key derived from the
 * platform name and kept in a record store. The key that succeeded is remembered in the static
 * cachedId, so later calls go straight to it. fetchId instead queues fetchTask on the display
 * thread and blocks until onAction stores the alert's answer and wakes it.
 */
package unnamed;

import com.ralvavex.j2me.library.MainMidlet;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

public final class DeviceIdProvider extends ChecksumCodec 
implements ActionHandler
{
    
    /**
     * Static, so it is shared by every instance. It is null until the first readId. After that it
     * holds the property key whose value gave the id, or the last key whenever the record-store
     * path was taken.
     */
    public static String cachedId = null;
    
    /**
     * Static yet assigned by each constructor, so the most recently built provider decides whose
     * Display is used.
     */
    private static MainMidlet midlet;
    
    private RecordStore store = null;
    
    /**
     * onAction reacts only to this action code; answers with other codes are ignored.
     */
    private static int requestCode = 1;
    /**
     * Written by onAction and read by fetchId after its wait; fetchId resets it to null each time.
     */
    private String result;
    private StreamCipher cipher;
 
    
    private static final char[] CHECK_ALPHABET  = ALPHABET;
    
    
    /**
     * Tried in order by readId. The last entry also serves, in cachedId, as the marker for the
     * record-store path.
     */
    private final String PROPERTY_KEYS[] = {
        "phone.imei",
        "com.nokia.IMEI",
        "com.nokia.mid.imei",
        "com.sonyericsson.imei",
        "IMEI",
        "com.motorola.IMEI",
        "com.samsung.imei",
        "com.siemens.imei",
        "",
        "without.imei"        
    };
    
    private Runnable fetchTask = new PasswordPromptTask(this);

    
    public DeviceIdProvider(MainMidlet midlet) {
        this.midlet = midlet;
        this.cipher = new StreamCipher();
    }
    
    
    /**
     * For requestCode, OK stores the AlertForm input and cancel stores an empty string; in both
     * cases fetchId is woken.
     */
    public final void onAction(int actionCode, boolean ok, AlertForm alert) {
        if (actionCode == requestCode) {
            if (ok) {
                result = alert.getInput();
            } else {
                result = "";
            }
            // wake fetchId once the screen AlertForm restores (a queued setCurrent) is current:
            // else that screen covers the alert the waiting thread shows next
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    synchronized (DeviceIdProvider.this) {
                        DeviceIdProvider.this.notify();
                    }
                }
            });
        } 
    }

    
    /**
     * The record store is tried twice. A first loadOrCreateId that finds a record failing its
     * check deletes the store and returns null, and the second call then finds an empty store and
     * creates a fresh id.
     */
    public final String readId() {
        String result = null;
        if (cachedId != null) {
            if (cachedId.equals("without.imei")) {
                result = loadOrCreateId();
                if (result == null) {
                    result = loadOrCreateId();
                }
            } else {
                result = readProperty(cachedId);
            }
        } else {
            // Read all properties and return the first one not null.
            int i = 0;
            String[] tmp = new String[10];
            while ((result == null) && (i < PROPERTY_KEYS.length)) {
                tmp[i] = System.getProperty(PROPERTY_KEYS[i]);
                result = readProperty(PROPERTY_KEYS[i]);
                i++;
            }

            // The loop stops right after the first non-null result, so i reaches the key count
            // only when no key before the last gave one; even a result from the last key is then
            // replaced by the stored id.
            if (i >= PROPERTY_KEYS.length) {
                result = loadOrCreateId();
                // Retry once in case of failure.
                if (result == null) {
                    result = loadOrCreateId();
                }
            }

            // save the key, so we can cache it
            cachedId = PROPERTY_KEYS[i - 1];
        }
        return result;
    }
    
    
    /**
     * Takes the first 15 digits of the value into the even slots of a 30-byte buffer, leaving the
     * odd slots at 0, and writes the buffer's CRC32 as 8 upper-case hex digits, most significant
     * first. Other characters are skipped. Returns null if the property is missing, has fewer than
     * 15 digits, or has a NUL before the 15th digit.
     */
    private static String readProperty(String property) {
        char x;
        int i;
        int j;

        String val = System.getProperty(property);
        if (val == null) {
            return null;
        }
        byte[] data = new byte[30];

        // Every other byte gets the next digit of the property value.
        j = 0;
        for (i = 0; j < data.length; i++) {
            if (i >= val.length()) {
                return null;
            }
            x = val.charAt(i);
            if ((x >= '0') && (x <= '9')) {
                data[j] = (byte)x;
                j += 2;
            } else if (x == '\0') {
                return null;
            }
        }

        int cs = crc32(data);

        char[] result = new char[8];
        for (i = 0; i < 8; i++) {
            j = cs & 0xF;
            // Nibble 11 gives 'A' + 1 = 'B'; nibble 7 gives 0x30 + 7 = '7'.
            result[7 - i] = (char)((j < 10) ? (j + 0x30) : (j + 'A' - 10));
            cs >>= 4;
        }

        return new String(result);
    }

    
    /**
     * Returns the stored id, first creating and storing one when the store is empty. A decrypted
     * id that fails its check causes the store to be deleted and null to be returned. Exceptions
     * are swallowed, so the result is whatever had been set before a failure.
     */
    private String loadOrCreateId() {
        String result = null;
        String id = null;
        boolean nuke = false;

        // Open record store for the generated id.
        try {
            this.store = RecordStore.openRecordStore("rms_for_pid", true);
        } catch (Exception e) {
        }

        try {
            int numRecords = this.store.getNumRecords();
            if (numRecords == 0) {
                // Create a new id.
                long time = System.currentTimeMillis();

                String op   = System.getProperty("microedition.platform");
                Random rand;
                
                (rand = new Random()).setSeed(System.currentTimeMillis());
                long num    = (long)rand.nextInt() * 3000L % 3000L;
                // These 6 encoded characters form the body of the id; makeCheckedId inserts two
                // check characters, giving 8.
                String toEn = encode(op + time + num, 6);
                
                // Add an id entry.
                result = id = makeCheckedId(toEn);
                byte[] data = id.getBytes();
                // The 16-character key depends only on the platform property, so the same key is
                // rebuilt on every load to decrypt the record.
                String key = encode("" + System.getProperty("microedition.platform"), 16);
                byte[] passWord = new byte[key.length()];
                for (int i=0; i < key.length(); i++) {
                    passWord[i] = (byte)(key.charAt(i));
                }
                // Encrypt the id.
                data = cipher.crypt(passWord, data, false);
                this.store.addRecord(data, 0, data.length);
            } else {
                try {
                    // Retrieve the stored id.
                    byte[] passWord = store.getRecord(1);
                    // Derive the key from the platform name.
                    String key = encode("" + System.getProperty("microedition.platform"), 16);
                    byte[] data = new byte[key.length()];
                    for (int i = 0; i < key.length(); i++) {
                        data[i] = (byte)(key.charAt(i));
                    }
                    // Decrypt the id.
                    passWord = cipher.crypt(data, passWord, true);
                    result = id = new String(passWord);
                    // Verify record.
                    String p1 = id.substring(0, 3);
                    // An id is laid out as 3 characters, a check, 3 characters and a check.
                    // Rebuilding it from positions 0 to 2 and 4 to 6 must reproduce it exactly,
                    // and a different platform property changes both checks.
                    String p2 = id.substring(4, 7);
                    String to = makeCheckedId(p1 + p2);
                    if (!result.equals(to)) {
                        nuke = true;
                        result = null;
                    }
                } catch (Exception e) { 
                    // ignore
                }
            }
        } catch (Exception e) {
            // ignore
        }

        try {
            this.store.closeRecordStore();
        } catch (Exception ouch) {
        }

        // Deletion waits until the store is closed, since a record store cannot be deleted while
        // it is open.
        if (nuke) {
            if (RecordStore.listRecordStores() != null) {
                try {
                    RecordStore.deleteRecordStore("rms_for_pid");
                } catch (Exception ouch) {
                }
            }
        }

        return result;
    }
    

    /**
     * Must not be called on the display thread. It waits for a notify that onAction queues with
     * callSerially, and that notify runs on the display thread. An interrupt ends the wait early
     * and returns the current result.
     */
    public final String fetchId() {
        result = null;
        Display.getDisplay(midlet).callSerially(fetchTask);

        synchronized (this) {
            try {
                wait();
            } catch (InterruptedException ignore) {
            }
        }

        return result;
    }

    
    /**
     * Computes the CRC32 of text plus the platform property, folds in its upper half, and places
     * one check character after the third character and one at the end. Each check comes from one
     * low byte b as b/34 XOR b%34 over the 34-letter alphabet, reduced by 34 if it reaches 34. For
     * b = 200: 5 XOR 30 = 27, which gives '3'.
     */
    private static String makeCheckedId(String text) {
        int i;
        int j;
        int crc;

        if (text == null) {
            return null;
        }

        String op = text + System.getProperty("microedition.platform");
        byte[] data = new byte[op.length()];
        for (i = 0; i < op.length(); i++) {
            data[i] = (byte)op.charAt(i);
        }

        crc = crc32(data);
        crc ^= (crc >> 16);

        char[] cs = new char[2];
        for (j = 0; j < 2; j++) {
            i = crc & 0xFF;
            i = i / CHECK_ALPHABET.length ^ i % CHECK_ALPHABET.length;
            if (i >= CHECK_ALPHABET.length) {
                i -= CHECK_ALPHABET.length;
            }
            cs[j] = (CHECK_ALPHABET[i]);
            crc >>= 8;
        }

        String p1 = text.substring(0, 3), p2 = text.substring(3);

        return p1 + cs[0] + p2 + cs[1];
    }

    
    static MainMidlet getMidlet() {
        return midlet;
    }


    static int getRequestCode() {
        return requestCode;
    }

}
