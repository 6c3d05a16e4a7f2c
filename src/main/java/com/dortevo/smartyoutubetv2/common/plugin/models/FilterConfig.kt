/*
 * Holds optional filter option lists in which genres, countries and years can each come in either
 * of two fields. The effective accessors collapse each pair into one non-null list.
 */
package com.dortevo.smartyoutubetv2.common.plugin.models

data class FilterConfig(
    val sort: List<FilterSortItem>? = null,
    val genres: List<CategoryItem>? = null,
    val countries: List<CategoryItem>? = null,
    val years: List<CategoryItem>? = null,
    val category: List<CategoryItem>? = null,
    val country: List<CategoryItem>? = null,
    val year: List<CategoryItem>? = null,
    val type: List<CategoryItem>? = null
) {
    /**
     * The fallback checks only for null. An empty genres list is returned as it is and category is
     * ignored, and the result is empty only when both fields are null. The next two accessors
     * follow the same rule.
     */
    fun effectiveGenres(): List<CategoryItem> = genres ?: category ?: emptyList()
    fun effectiveCountries(): List<CategoryItem> = countries ?: country ?: emptyList()
    fun effectiveYears(): List<CategoryItem> = years ?: year ?: emptyList()
    fun effectiveTypes(): List<CategoryItem> = type ?: emptyList()
}
