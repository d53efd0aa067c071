/*
 * Distinguishes exporting an ordinary wordbook from exporting a wrong book.
 */
package io.torvoza.app.data.repository

enum class WordbookExportKind {
    WORDBOOK,
    WRONG_BOOK,
}
