package io.torvoza.app.data.backup

/**
 * What a native backup holds, shown before a restore. integrityVerified is true for versions that
 * carry the SHA-256 block, which preview has already checked by decoding.
 */
data class BackupPreview(
    val exportedAt: Long,
    val wordbooks: Int,
    val words: Int,
    val studyEvents: Int,
    val unresolvedWrong: Int,
    val schemaVersion: Int,
    val integrityVerified: Boolean,
)
