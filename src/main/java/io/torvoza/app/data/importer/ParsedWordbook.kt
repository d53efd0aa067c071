/*
 * Carries the outcome of parsing a wordbook: the entries to import, the format label and the
 * issues found. Errors and warnings are filtered from issues on every access.
 */
package io.torvoza.app.data.importer

import io.torvoza.app.data.repository.WordImportEntry

data class ParsedWordbook(
    val name: String,
    val entries: List<WordImportEntry>,
    val format: String = "UNKNOWN",
    val totalRows: Int = entries.size,
    val issues: List<ImportIssue> = emptyList(),
) {
    val errors: List<ImportIssue>
        get() = issues.filter { it.severity == ImportIssueSeverity.ERROR }

    val warnings: List<ImportIssue>
        get() = issues.filter { it.severity == ImportIssueSeverity.WARNING }

    /**
     * False when there are no entries or any ERROR issue exists.
     */
    val canImport: Boolean
        get() = entries.isNotEmpty() && errors.isEmpty()
}
