/*
 * Sorts nullable strings in descending order, with nulls placed last.
 */
package io.torvoza.app.ui

class DescendingStringOrder : Comparator<String?> {
    override fun compare(a: String?, b: String?): Int = compareValues(b, a)
}
