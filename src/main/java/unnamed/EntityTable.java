package unnamed;

/**
 * The tag and attribute names of the markup, in lower case; a name's position is the id that the
 * parser reports for it, and CharFlags and OpcodeTable are indexed by the same ids. A null slot
 * names nothing: the ids 62, 110, 113, 120 and 123-129, 135 that the code reads are left so.
 */
public final class EntityTable {

	static final String[] table = {
		null, "html", "body", "div", "center", "title", "h1", "h2", "h3", "h4",                         // 0-9
		"h5", "h6", "b", "strong", "i", "em", "u", "s", "strike", "big",                              // 10-19
		"small", "sub", "sup", "font", "tt", "code", "pre", "blockquote", "ul", "ol",                 // 20-29
		"dl", "p", "br", "hr", "mbp:pagebreak", "dt", "dd", "span", "cite", "address",                // 30-39
		"li", "caption", "thead", "tbody", "table", "tr", "td", "th", "a", "script",                  // 40-49
		"img", "align", "color", "bgcolor", "width", "height", null, null, "recindex", "filepos",      // 50-59
		"border", "cellspacing", null, "cellpadding", "reference", "head", "type", "guide", "tfoot", null, // 60-69
		null, null, null, null, null, "kbd", "samp", "var", "dfn", null,                              // 70-79
		null, null, "ins", "del", null, null, "mbp:section", null, "menu", "colspan",                 // 80-89
		"rowspan", "valign", "rel", "dir", "noscript", "form", null, "href", null, null,              // 90-99
		null, null, null, null, null, "value", null, null, null, "size",                              // 100-109
		null, "class", null, null, null, null, null, "onclick", null, null,                           // 110-119
		null, null, null, null, null, null, null, null, null, null,                                   // 120-129
		"lorecindex", "hirecindex", null, null, null, null, "bordercolor"                             // 130-136
	};
}
