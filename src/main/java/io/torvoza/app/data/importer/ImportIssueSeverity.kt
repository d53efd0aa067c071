/*
 * Only ERROR blocks ParsedWordbook.canImport; WARNING issues never do.
 */
package io.torvoza.app.data.importer

enum class ImportIssueSeverity {
    ERROR,
    WARNING,
}
