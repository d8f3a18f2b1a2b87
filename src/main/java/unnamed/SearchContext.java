package unnamed;

/**
 * Shared search context of the index lookups; the index code only asks for the instance.
 */
final class SearchContext {
	private static SearchContext instance;

	private SearchContext() {
	}

	static SearchContext getInstance() {
		if (instance == null) {
			instance = new SearchContext();
		}

		return instance;
	}
}
