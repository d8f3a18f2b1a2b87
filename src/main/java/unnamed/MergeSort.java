package unnamed;

public final class MergeSort
{
    /**
     * The elements must be DictionaryInfo. aux starts as a copy of a, so the top-level merge reads
     * from aux and writes the result back into a.
     */
    public static void sort(Object[] a)
    {
        Object[] aux = new Object[a.length];
        System.arraycopy(a, 0, aux, 0, a.length);
        mergeSort(aux, a, 0, a.length, 0);
    }

    private static void mergeSort(Object src[], Object dest[], int low, int high, int off)
    {
        // Insertion sort on smallest arrays
        int length;
        // Ranges shorter than 7 are insertion-sorted in place in dest.
        if((length = high - low) < 7)
        {
            for(int i = low; i < high; i++)
                for(int j = i; j > low && ((DictionaryInfo) dest[j - 1]).compareTo(dest[j]) > 0; j--)
                {
                    Object t = dest[j];
                    dest[j] = dest[j - 1];
                    dest[j - 1] = t;
                }

            return;
        }
        // Recursively sort halves of dest into src
        int destLow = low;
        int destHigh = high;
        low += off;
        high += off;
        // Addition binds tighter than the shift, so this is (low + high) / 2. For example, low 0
        // and high 10 give mid 5.
        int mid = low + high >> 1;
        mergeSort(dest, src, low, mid, -off);
        mergeSort(dest, src, mid, high, -off);
        // If list is already sorted, just copy from src to dest.  This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if(((DictionaryInfo) src[mid - 1]).compareTo(src[mid]) <= 0)
        {
            System.arraycopy(src, low, dest, destLow, length);
            return;
        }
        // Merge sorted halves (now in src) into dest

        for(int i = destLow, p = low, q = mid; i < destHigh; i++)
            if(q >= high || p < mid && ((DictionaryInfo) src[p]).compareTo(src[q]) <= 0)
                dest[i] = src[p++];
            else
                dest[i] = src[q++];

    }
}
