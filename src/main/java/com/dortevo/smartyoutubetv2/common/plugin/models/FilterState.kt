/*
 * Holds the current sort and category filter choices, search text and page number, and can turn
 * the chosen filters into a keyed map or reset them.
 */
package com.dortevo.smartyoutubetv2.common.plugin.models

/**
 * UI State for Movies Plugin Filtering
 */
data class FilterState(
    var selectedSort: FilterSortItem? = null,
    var selectedGenre: CategoryItem? = null,
    var selectedCountry: CategoryItem? = null,
    var selectedYear: CategoryItem? = null,
    var selectedType: CategoryItem? = null,
    var searchQuery: String? = null,
    var currentPage: Int = 1
) {
    /**
     * Only filters that are set get a key: sort uses its value, the rest use their slug, and
     * searchQuery and currentPage are left out.
     */
    fun toMap(): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        selectedSort?.let { map["sort"] = it.value }
        selectedGenre?.let { map["category"] = it.slug }
        selectedCountry?.let { map["country"] = it.slug }
        selectedYear?.let { map["year"] = it.slug }
        selectedType?.let { map["type"] = it.slug }
        return map
    }
    
    fun hasActiveFilters(): Boolean = 
        selectedSort != null || selectedGenre != null || selectedCountry != null || 
        selectedYear != null || selectedType != null
        
    /**
     * Resets every filter and returns to page 1, but keeps searchQuery.
     */
    fun clear() {
        selectedSort = null
        selectedGenre = null
        selectedCountry = null
        selectedYear = null
        selectedType = null
        currentPage = 1
    }
}
