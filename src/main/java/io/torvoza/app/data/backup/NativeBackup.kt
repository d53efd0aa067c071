/*
 * Holds one full snapshot of study data and settings, which NativeBackupCodec turns into JSON and
 * back. learningFlags defaults to empty, so a backup can be built without any flags.
 */
package io.torvoza.app.data.backup

import io.torvoza.app.data.db.LearningFlagEntity
import io.torvoza.app.data.db.ReviewStateEntity
import io.torvoza.app.data.db.StudyEventEntity
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.WordbookEntity
import io.torvoza.app.data.db.WrongStateEntity
import io.torvoza.app.data.settings.TorvoZaSettings

data class NativeBackup(
    val exportedAt: Long,
    val settings: TorvoZaSettings,
    val wordbooks: List<WordbookEntity>,
    val words: List<WordEntity>,
    val studyEvents: List<StudyEventEntity>,
    val reviewStates: List<ReviewStateEntity>,
    val wrongStates: List<WrongStateEntity>,
    val learningFlags: List<LearningFlagEntity> = emptyList(),
)
