/*
 * Describes one problem found during import and renders it as a single display line.
 */
package io.torvoza.app.data.importer

data class ImportIssue(
    val severity: ImportIssueSeverity,
    val location: String,
    val fieldName: String? = null,
    val message: String,
    val suggestion: String? = null,
) {
    /**
     * Built on each access, e.g. location "Row 3", field "word", message "empty" gives "Row 3 ·
     * word：empty", with a full-width colon and a full-width semicolon before any suggestion.
     */
    val displayText: String
        get() = buildString {
            append(location)
            fieldName?.let { append(" · ").append(it) }
            append("：").append(message)
            suggestion?.let { append("；").append(it) }
        }
}
