/*
 * A BaseParser subclass whose SearchResult is created up front, holding the search term.
 */
package com.fendelix.streams.parsers;

import com.fendelix.streams.model.SearchResult;

public class GoogleParser extends BaseParser {
	public SearchResult result;
	
	
	public GoogleParser(String term) {
		result = new SearchResult();
		result.term = term;
	}

}
