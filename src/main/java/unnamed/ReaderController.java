/*
 * Links a search thread to its progress form. startFetch stores the form, the direction and the
 * end value, then starts a SearchThread that calls step and showMatch, which both use that stored
 * form.
 */
package unnamed;

public final class ReaderController
{
	private SearchThread fetcher;
	private final DictionaryReader context;
	private DocumentController activePage = null;

	private SearchProgressForm content;
	private boolean forward;
	private int target;



	final void setPage(DocumentController page)
	{
		this.activePage = page;
	}

	

	ReaderController(DictionaryReader context)
	{
		this.context = context;
	}



	final Thread startFetch(SearchProgressForm browser, String pattern, int mode, boolean scan, int max, int first, int last)
	{
		this.content = browser;
		// Only the low three bits of mode pick the direction: values 0 and 1 count progress
		// upward, and any other value counts down toward last.
		int major = mode & 7;
		this.forward = (major == 0) || (major == 1);
		this.target = last;
		this.fetcher = new SearchThread(this.context, this);
		this.fetcher.configure(pattern, mode, scan, max, first);
		this.fetcher.start();

		return this.fetcher;
	}



	public final boolean step(int fetchCount)
	{
		// For a backward search the form gets target minus fetchCount, so 500 and 120 give 380.
		// The form's cancel flag is returned.
		if (this.forward)
			this.content.setProgress(fetchCount);
		else
			this.content.setProgress(this.target - fetchCount);

		return this.content.isCancelled();
	}

	
	
	public final void openLink(int id, int dicOff, int recOff, String title)
	{
		new Config(this.context.getName(), this.context.getRecordIndex(id), this.context.getRecordIndex(this.context.header.textLength), id, dicOff, recOff, title);
	}
	

	
	public final void showMatch(int matchStart, int matchEnd) {
		if (this.activePage != null)
			this.activePage.pager.showMatch(matchStart < 0 ? -1 : Math.max(0, matchStart - 40), matchStart, matchEnd, true, true);
		else
			context.close();
		
		if (matchStart >= 0)
			content.showResult(true);
		else
			content.showResult(false);
	}
}
