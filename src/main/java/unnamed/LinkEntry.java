/*
 * Describes one link found while parsing tagged text. parse reads the current tag stack to set a
 * numeric link kind and, for action links, a parsed target; the getters expose the href, label,
 * offsets and the fields of that target. Unset offsets and file number start at -1.
 */
package unnamed;

public final class LinkEntry {

    private int anchorOffset;
    private int offset;
    private final int index;
    private int linkType;
    private int fileNumber;
    private String href;
    private String label;
    private String action;
    private NavAction target;

    public LinkEntry(int index) {
        anchorOffset = -1;
        offset = -1;
        linkType = 0;
        fileNumber = -1;
        href = null;
        label = null;
        action = null;
        target = null;
        this.index = index;
    }

    /**
     * Rebases a copy onto a split point. The copy's offset becomes relative to offset: a link at
     * 120 split at 100 becomes 20, and an unset -1 stays -1. The copy's anchor is 0, and the
     * source link's own offset is overwritten with offset.
     */
    public LinkEntry(LinkEntry link, int offset) {
        anchorOffset = -1;
        this.offset = -1;
        linkType = 0;
        fileNumber = -1;
        href = null;
        label = null;
        action = null;
        target = null;
        index = link.index;
        fileNumber = link.fileNumber;
        anchorOffset = 0;
        this.offset = link.offset != -1 ? link.offset - offset : link.offset;
        linkType = link.linkType;
        href = link.href;
        label = link.label;
        action = link.action;
        target = link.target;
        link.offset = offset;
    }

    /**
     * Checks in a fixed priority: a file number from id 59 wins, then an href by prefix, then an
     * action string. A BUY value from id 92 overrides whatever kind was chosen. Returns whether
     * any kind was set.
     */
    public final boolean parse(TagStack stack) {
        boolean chem = false;

        if ((fileNumber = stack.lastValueOf((short)59)) != -1) {
            chem = true;
            linkType = 3;
        } else
         if ((href = stack.textOfId((short)97)) != null) {
             String s;
             // Prefix checks are case-insensitive because they run on a lowercased copy; href
             // itself keeps its case.
             if ((s = href.toLowerCase()).startsWith("http")) {
                 chem = true;
                 linkType = 1;
             } else
             if (s.length() > 0 && s.charAt(0) == '$') {
                 chem = true;
                 linkType = 30;
             } else
             if (s.startsWith("oeb:livebook")) {
                 chem = true;
                 linkType = 12;
             }
         }
        String actionStr;
        // Action strings are parsed only when no earlier rule matched; a parsed target of any
        // other type is dropped, so the search and dial getters see only the three search kinds or
        // a dial.
        if (!chem && (actionStr = stack.textOfId((short)117)) != null) {
            target = new ActionParser(actionStr).getAction();
            if (target != null)
                if (target.isIndexSearch() || target.isFilteredIndexSearch() || target.isCondIndexSearch()) {
                    chem = true;
                    linkType = 31;
                } else

                if (target.isDial()) {
                    chem = true;
                    linkType = 32;
                } else
                if (target.isHistoryBack()) {
                    chem = true;
                    linkType = 33;
                } else {
                    target = null;
                }

        }
        action = stack.textOfId((short)92);
        if ("BUY".equals(action)) {
            chem = true;
            linkType = 34;
        }

        return chem;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    final void setAnchorOffset(int anchorOffset) {
        this.anchorOffset = anchorOffset;
    }

    final void setOffset(int offset) {
        this.offset = offset;
    }

    final void advanceAnchor(int newAnchorOffset) {
        // Shifts the offset by the anchor's move and keeps the distance between them: offset 50
        // with anchor 10 moved to 30 becomes 70.
        offset = offset - anchorOffset + newAnchorOffset;
        anchorOffset = newAnchorOffset;
    }

    public final int getAnchorOffset() {
        return anchorOffset;
    }

    public final int getOffset() {
        return offset;
    }

    public final int getFileNumber() {
        // An unset file number of -1 is reported, and stored, as 0.
        if (fileNumber < 0)
            fileNumber = 0;
        return fileNumber;
    }

    public final String getHref() {
        return href;
    }

    public final String getLabel() {
        return label;
    }

    /**
     * This getter and the search getters below return an empty string unless target is of the kind
     * their cast expects.
     */
    public final String getPhoneNumber() {
        String s = "";
        if (target != null && target.isDial()) s = ((DialItem)target).getLabel();
        return s;
    }

    public final String getSearchKey() {
        String s = "";
        if (target != null && (target.isIndexSearch() || target.isFilteredIndexSearch() || target.isCondIndexSearch())) s = ((SearchIndexItem)target).getKey();
        return s;
    }

    public final String getSearchTerm() {
        String s = "";
        if (target != null && (target.isFilteredIndexSearch() || target.isCondIndexSearch())) s = ((FilteredSearch)target).getTerm();
        return s;
    }

    public final String getSearchLabel() {
        String s = "";
        if (target != null && target.isCondIndexSearch()) s = ((ConditionalIndexSearch)target).getLabel();
        return s;
    }

    public final String getSearchValue() {
        String s = "";
        if (target != null && (target.isIndexSearch() || target.isFilteredIndexSearch() || target.isCondIndexSearch())) s = ((SearchIndexItem)target).getValue();
        return s;
    }

    public final String getSearchScope() {
        String s = "";
        if (target != null && target.isFilteredIndexSearch()) s = ((FilteredSearch)target).getScope();
        return s;
    }

    public final int getNumber() {
        return (new CharSlice(href)).parseDecimal(1);
    }

    final int getIndex() {
        return index;

    }

    /**
     * Kinds 1, 12 and 30 to 34 map to fixed codes; any other kind, including 0 and the file-link
     * kind 3, returns the entry's index instead.
     */
    final int getNormalizedType() {
        switch (linkType) {
            case 1:
                return 1;
            case 12:
                return 2;
            case 30:
                return 3;
            case 31:
                return 4;
            case 32:
                return 7;
            case 33:
                return 8;
            case 34:
                return 11;
            default:
                return index;
        }
    }
}
