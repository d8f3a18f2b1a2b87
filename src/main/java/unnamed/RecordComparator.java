/*
 * Orders two record headers for sorting. One magic type sorts before everything, a second sorts
 * after all others, and two headers of neither type compare equal. When both have the second type,
 * the headers are parsed into RecordHeader and ordered by flag 64, then by revision when that flag
 * is set, then by start position.
 */
package unnamed;

public final class RecordComparator {
    public final int compareHeaders(byte[] header1, byte[] header2) {
        int type1 = ByteReader.readIntAt(header1, 0, true);
        int type2 = ByteReader.readIntAt(header2, 0, true);
        if (type1 == 1112555858) {
            return -1;
        }
        if (type2 == 1112555858) {
            return 1;
        }
        if (!((type1 == 1112231243) || (type2 == 1112231243))) {
            return 0;
        }
        if (!((type1 == 1112231243)) && (type2 == 1112231243)) {
            return -1;
        }
        if ((type1 == 1112231243) && !(type2 == 1112231243)) {
            return 1;
        }
        RecordHeader r1 = null;
        RecordHeader r2 = null;
        try {
            r1 = new RecordHeader(header1);
            r2 = new RecordHeader(header2);
        } catch (Exception e) {
            return 0;
        }
        // Headers with flag 64 set sort after those without it.
        boolean mobi1 = (r1.getFlags() & 64) != 0;
        boolean mobi2 = (r2.getFlags() & 64) != 0;
        if (mobi1 != mobi2) {
            if (mobi1) {
                return 1;
            } else {
                return -1;
            }
        }
        if (mobi1) {
            int revision1 = r1.getRevision();
            int revision2 = r2.getRevision();
            if (revision1 < revision2) {
                return -1;
            } else if (revision1 > revision2) {
                return 1;
            }
        }
        int start1 = r1.getStartPos();
        int start2 = r2.getStartPos();
        if (start1 < start2) {
            return -1;
        }
        if (start1 > start2) {
            return 1;
        }
        return 0;
    }
}
