/*
 * Holds one row's cells as strings, labelled with a location string.
 */
package io.torvoza.app.data.importer

data class ImportTableRow(
    val location: String,
    val fields: List<String>,
)
