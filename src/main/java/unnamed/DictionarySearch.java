/*
 * Searches the dictionary books found in storage for a term. getEnabledEntries loads the cached
 * book list, keeps the dictionary entries in a field and flushes the cache. search fills that
 * field on first use, then runs searchEntry on each entry whose language matches, which collects
 * one ItemRecord per match into a shared vector.
 */
package unnamed;

import java.util.Vector;

public final class DictionarySearch {
	private FileStorage storage;
	private DictionaryInfo[] entries;
	private ObjectCache index;

	public DictionarySearch(FileStorage storage) {
		this.storage = storage;
		new BlockHelper(this);
		this.index = new ObjectCache(storage);
	}

	/**
	 * The entries field keeps only dictionary entries, in cache order. The returned array is
	 * every entry, sorted.
	 */
	public final DictionaryInfo[] getEnabledEntries() {
		this.index.load();
		DictionaryInfo[] entries = this.index.loadDocuments(this.storage.findBooks());
		Vector enabledVector = new Vector();
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].isDictionary()) {
				enabledVector.addElement(entries[i]);
			}
		}
		int enabledCount = enabledVector.size();
		this.entries = new DictionaryInfo[enabledCount];
		for (int i = 0; i < enabledCount; i++) {
			this.entries[i] = (DictionaryInfo) enabledVector.elementAt(i);
		}
		MergeSort.sort(entries);
		this.index.flush();
		return entries;
	}

	/**
	 * Returns null for a null term before anything is loaded, and throws FormatException when no
	 * dictionary entry is available after loading.
	 */
	public final ItemRecord[] search(String searchTerm, int language) throws FormatException {
		Vector results = new Vector();
		if (searchTerm == null) {
			return null;
		}
		if (this.entries == null) {
			getEnabledEntries();
		}
		if (this.entries == null || this.entries.length <= 0) {
			throw new FormatException("No dictionary available");
		}
		for (int j = 0; j < this.entries.length; j++) {
			// The low byte of language must equal bits 8-15 of the language pair; language 0 searches every
			// entry. For example, pair 0x0305 matches language 3.
			if ((language & 0xff) == ((this.entries[j].getLanguagePair() >>> 8) & 0xff) || language == 0) {
				searchEntry(searchTerm, this.entries[j], results);
			}
		}
		ItemRecord[] resultArray = new ItemRecord[results.size()];
		for (int k = 0; k < results.size(); k++) {
			resultArray[k] = (ItemRecord) results.elementAt(k);
		}
		return resultArray;
	}

	/**
	 * Opens the named book, reads its header and record 0, and returns true when at least one
	 * match was found. Matches are appended to resultsVector, so results from earlier entries stay
	 * in front. The reader is closed on normal return and on ContentException or BookException.
	 */
	private boolean searchEntry(String searchTerm, DictionaryInfo dictInfo, Vector resultsVector) {
		PdbReader reader = null;
		boolean found = false;
		Vector searchResults = new Vector();
		try {
			String dictName = dictInfo.getName();
			reader = this.storage.openBook(dictName);
			if (reader == null) {
				return false;
			}
			MobiHeader mobiHeader = new MobiHeader(reader.getHeader(), reader.getRecord(0));
			// A negative dictionaryIndex means the book has no dictionary index, so it adds no
			// results.
			if (mobiHeader.dictionaryIndex < 0) {
				reader.close();
				return false;
			}
			WordSearcher wordSearcher = new WordSearcher(reader, mobiHeader.dictionaryIndex);
			wordSearcher.openSubIndex(mobiHeader.dictionarySubIndex);
			RecordDecoder recordDecoder = new RecordDecoder(wordSearcher);
			wordSearcher.collectMatches(searchTerm, searchResults, true);
			if (searchResults.size() > 0) {
				found = true;
			}
			for (int k = 0; k < searchResults.size(); k++) {
				RoutedPosition routedPosition = (RoutedPosition) searchResults.elementAt(k);
				MutablePoint recordRef = routedPosition.target;
				String wordText = wordSearcher.getWord(recordRef);
				int index = recordDecoder.findIndex(recordRef);
				// Each match carries the book name and title, the index record and both languages,
				// with the other strings empty and a final argument of 0.
				Template payload = new Template(dictName, mobiHeader.getTitle(), mobiHeader.dictionaryIndex, mobiHeader.inputLanguage, mobiHeader.outputLanguage, "", "", "", "", "", 0);
				ItemRecord itemRecord = new ItemRecord(wordText, index, routedPosition.offset, payload);
				resultsVector.addElement(itemRecord);
			}
			reader.close();
		} catch (ContentException e) {
			reader.close();
			found = false;
		} catch (BookException e) {
			reader.close();
			found = false;
		}
		return found;
	}
}
