/*
 * Parser holding a search result whose tag id is set at construction.
 */
package com.fendelix.streams.parsers;

import com.fendelix.streams.model.SearchResult;

public class TagInfoParser extends BaseParser {

	public SearchResult result = new SearchResult();

	public TagInfoParser(long tagId) {
		result.tagId = tagId;
	}
	
}
