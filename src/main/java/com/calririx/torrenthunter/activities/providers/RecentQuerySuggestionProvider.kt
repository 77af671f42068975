/*
 * Sets up a recent-suggestions provider that stores past search queries, with its own qualified
 * class name as the authority.
 */
package com.calririx.torrenthunter.activities.providers

import android.content.SearchRecentSuggestionsProvider

class RecentQuerySuggestionProvider : SearchRecentSuggestionsProvider() {

    init {
        setupSuggestions(RecentQuerySuggestionProvider::class.qualifiedName, DATABASE_MODE)
    }

    companion object {
        const val DATABASE_MODE = SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES
    }
}
