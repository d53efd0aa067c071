/*
 * Names a sheet and holds its rows in order.
 */
package io.torvoza.app.data.importer

data class ImportWorksheet(
    val name: String,
    val rows: List<ImportTableRow>,
)
