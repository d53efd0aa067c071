/*
 * Runs a study session on one screen. StudyScreen starts the route in the view model, follows
 * vm.study, and shows one of four things: the summary, the current question, a back button after a
 * persistence error, or a spinner. The view model owns all session state; the composables here
 * only render StudyUiState and send answers, spelling input, marks and continue taps back to it. A
 * remembered TtsManager speaks words using the pronunciation settings, and the screen reports
 * whether it is resumed so the view model can count response time. LowEnergyScreen uses
 * lowEnergyDue to decide whether to offer a short review or a rest card.
 */
package io.torvoza.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavHostController
import io.torvoza.app.StudySource
import io.torvoza.app.StudyUiState
import io.torvoza.app.TorvoZaViewModel
import io.torvoza.app.data.db.WordWithWrong
import io.torvoza.app.data.db.WordbookSummary
import io.torvoza.app.diagnostics.TtsManager
import io.torvoza.app.domain.study.RecallSignal
import io.torvoza.app.domain.study.StudyPhase
import io.torvoza.app.domain.study.StudySessionSummary
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * One route's study session: the question with its four options, the feedback and spelling
 * correction after an answer, and the summary once the session is complete. Leaving ends the
 * session through finishStudyExit; the answers given so far stay recorded.
 */
@Composable
internal fun StudyScreen(vm: TorvoZaViewModel, navController: NavHostController, source: String, date: String?, wordbookId: String?) {
    val state by vm.study.collectAsState()
    val settings by vm.settings.collectAsState()
    val wordbooks by vm.wordbooks.collectAsState()
    val wrongWords by vm.wrongWords.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var askExit by remember { mutableStateOf(false) }
    // remember keeps one TtsManager for as long as this screen stays composed. DisposableEffect
    // hands it to TtsDisposable, whose result runs when the screen leaves composition.
    val tts = remember { TtsManager(context) }
    DisposableEffect(tts) { TtsDisposable(tts) }
    // With Unit as the key, the route's arguments start the session once per entry into
    // composition. Recomposition never restarts it, even if the arguments are read again.
    LaunchedEffect(Unit) { vm.startRoute(source, date, wordbookId) }
    // Applies rate and pitch on first composition and again whenever either setting changes, so
    // later speak calls use the current values.
    LaunchedEffect(settings.pronunciationRate, settings.pronunciationPitch) {
        tts.configure(settings.pronunciationRate, settings.pronunciationPitch)
    }
    val question = state.question
    // Keyed on attemptId, so each new attempt speaks its word at most once. Recompositions of the
    // same attempt do not replay it, and the setting is read when the attempt appears.
    LaunchedEffect(question?.attemptId) {
        if (question != null && settings.autoplayPronunciation) tts.speak(question.word.spelling)
    }
    // The response time counts only while the screen is in front.
    LifecycleResumeEffect(vm) {
        // onPauseOrDispose also covers leaving composition, so visibility is set back to false
        // whether the screen is paused or removed.
        vm.setStudyScreenVisible(true)
        onPauseOrDispose { vm.setStudyScreenVisible(false) }
    }
    // finishStudyExit suspends and runs in the composition's scope. The back stack is popped only
    // when it returns true; on false the screen stays where it is.
    val leave: () -> Unit = { scope.launch { if (vm.finishStudyExit()) navController.popBackStack() } }
    // With no question on screen (loading, summary or error), leaving happens at once; otherwise
    // the confirm dialog opens first. The system back gesture and the top bar arrow share this
    // handler.
    val back = { if (question == null) leave() else askExit = true }
    BackHandler(onBack = back)

    TorvoZaPage(if (state.source == StudySource.LOW_ENERGY) "低能量空间" else "学习", onBack = back) {
        (state.persistenceError ?: state.lastError)?.let { Text(it, color = visual.error) }
        when {
            // Branch order matters. The summary wins even if a question is still set, a question
            // comes before a persistence error, and the bare back button appears only for a
            // persistence error with no question. takeIf turns the low-energy action into null
            // when nothing is due, which hides its button.
            state.phase == StudyPhase.SESSION_COMPLETE -> StudySummary(
                summary = state.summary,
                onLowEnergy = { vm.continueLowEnergyStudy() }.takeIf { lowEnergyDue(wordbooks.firstOrNull { it.id == settings.wordbookId }, wrongWords) },
                onDone = leave,
            )
            // The speak lambda captures the question from this composition, so it always
            // pronounces the word currently shown.
            question != null -> StudyQuestionContent(vm, state, speak = { tts.speak(question.word.spelling) })
            state.persistenceError != null -> TextButton(onClick = leave, content = TorvoZaAppSingletons.goBackLabel)
            else -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        }
    }

    // Dismissing the dialog or choosing to continue only hides it; only the confirm button calls
    // leave.
    if (askExit) {
        AlertDialog(
            onDismissRequest = { askExit = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        askExit = false
                        leave()
                    },
                    content = TorvoZaAppSingletons.exitStudyLabel,
                )
            },
            dismissButton = { TextButton(onClick = { askExit = false }, content = TorvoZaAppSingletons.continueStudyLabel) },
            title = TorvoZaAppSingletons.exitStudyTitle,
            text = TorvoZaAppSingletons.exitStudyText,
        )
    }
}

@Composable
private fun StudyQuestionContent(vm: TorvoZaViewModel, state: StudyUiState, speak: () -> Unit) {
    // Draws nothing if the question has become null between the caller's check and this read.
    val question = state.question ?: return
    val word = question.word
    val spellingRequester = remember { BringIntoViewRequester() }
    // Keyed on phase, so the scroll runs once each time the phase changes to SPELLING_CORRECTION,
    // targeting the Column that carries spellingRequester further down.
    LaunchedEffect(state.phase) {
        if (state.phase == StudyPhase.SPELLING_CORRECTION) bringSpellingCorrectionIntoView(spellingRequester)
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // index is zero-based and shown one-based. Index 0 of 10 shows "1 / 10" with a bar at 0.1,
        // and coerceAtLeast(1) keeps the division defined when total is 0.
        Text("${state.index + 1} / ${state.total}", color = visual.secondary)
        LinearProgressIndicator(
            progress = { (state.index + 1f) / state.total.coerceAtLeast(1) },
            modifier = Modifier.fillMaxWidth(),
            color = visual.accent,
            trackColor = visual.accent.copy(alpha = 0.15f),
        )
    }
    // Only the previous answer's spelling and meaning are shown, as a small reminder above the new
    // question.
    state.previousAnswer?.let { Text("上一题  ${it.spelling}：${it.meaning}", color = visual.secondary, style = MaterialTheme.typography.bodySmall) }
    TorvoZaSection {
        Text(word.spelling, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.SemiBold)
        word.phonetic?.takeIf { it.isNotBlank() }?.let { Text(it, color = visual.secondary) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = speak, content = TorvoZaAppSingletons.pronounceLabel)
            // The mark is one-way here: once uncertainMarked is set, the button shows the marked
            // label and is disabled.
            TextButton(onClick = vm::markCurrentUncertain, enabled = !state.uncertainMarked) {
                Text(if (state.uncertainMarked) "已标记不确定" else "不确定")
            }
            Spacer(Modifier.weight(1f))
            // Archiving is offered only while the question is unanswered.
            TextButton(onClick = vm::archiveCurrentWord, enabled = state.phase == StudyPhase.QUESTION, content = TorvoZaAppSingletons.archiveWordLabel)
        }
    }
    // Options are coloured by string equality. Before an answer all use onSurface; afterwards the
    // correct meaning uses accent, a wrong choice uses error, and the rest are dimmed. Two options
    // with the same text would get the same colour.
    question.options.forEach { option ->
        val color = when {
            state.selectedMeaning == null -> MaterialTheme.colorScheme.onSurface
            option == word.meaning -> visual.accent
            option == state.selectedMeaning -> visual.error
            else -> visual.secondary
        }
        // The buttons accept taps only in the QUESTION phase, so no option can be tapped during
        // feedback or spelling.
        OutlinedButton(onClick = { vm.answer(option) }, enabled = state.phase == StudyPhase.QUESTION, modifier = Modifier.fillMaxWidth()) {
            Text(option, color = color)
        }
    }
    // listOfNotNull drops a missing signal or time before joining. For example, STRONG with 1234
    // ms gives "记得牢 · 1.2 秒". Locale.US keeps the decimal point regardless of the device locale.
    val recall = listOfNotNull(
        when (state.recallSignal) {
            RecallSignal.STRONG -> "记得牢"
            RecallSignal.HESITANT -> "想了一会儿"
            RecallSignal.MISSED -> "没想起来"
            null -> null
        },
        state.responseTimeMs?.let { String.format(Locale.US, "%.1f 秒", it / 1000f) },
    ).joinToString(" · ")
    when (state.phase) {
        StudyPhase.ANSWER_FEEDBACK_CORRECT -> {
            Text("答对了  $recall", color = visual.accent, fontWeight = FontWeight.Medium)
            // Without manualContinueCorrect this phase shows only the text and no button.
            if (state.manualContinueCorrect) {
                Button(onClick = vm::continueCorrectAnswer, modifier = Modifier.fillMaxWidth()) { Text("继续") }
            }
        }
        StudyPhase.ANSWER_FEEDBACK_WRONG -> TorvoZaSection("答错了") {
            Text(recall, color = visual.error)
            Text("${word.spelling}：${word.meaning}", fontWeight = FontWeight.Medium)
            word.example?.takeIf { it.isNotBlank() }?.let { Text(it, color = visual.secondary) }
            Button(onClick = vm::continueWrongExplanation, modifier = Modifier.fillMaxWidth()) { Text("继续") }
        }
        // The requester sits on the wrapping Column, so the whole spelling section, field and
        // button included, is what gets brought into view.
        StudyPhase.SPELLING_CORRECTION -> Column(Modifier.bringIntoViewRequester(spellingRequester)) {
            TorvoZaSection("拼写一遍") {
                Text(word.meaning, color = visual.secondary)
                // The field shows state.spellingInput and sends each edit to the view model. The
                // keyboard's Done action and the button below both call submitSpelling, and
                // spellingError drives both the error outline and the hint.
                OutlinedTextField(
                    value = state.spellingInput,
                    onValueChange = vm::setSpellingInput,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("输入单词") },
                    isError = state.spellingError,
                    supportingText = if (state.spellingError) ({ Text("拼写不对，再试一次") }) else null,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { vm.submitSpelling() }),
                )
                Button(onClick = vm::submitSpelling, modifier = Modifier.fillMaxWidth()) { Text("提交") }
            }
        }
        else -> Unit
    }
}

@Composable
private fun StudySummary(summary: StudySessionSummary, onLowEnergy: (() -> Unit)?, onDone: () -> Unit) {
    // A session with zero answers gets the "nothing to study" title and none of the count lines.
    TorvoZaSection(if (summary.answers == 0) "这一轮没有要学的词" else "本轮完成") {
        if (summary.answers > 0) {
            Text("答题 ${summary.answers} · 答对 ${summary.correct} · 答错 ${summary.wrong}")
            // Categories with zero drop out. For example, 3 new words, 0 reviews and 2 retries
            // give "新词 3 · 错词 2".
            Text(
                listOf("新词" to summary.newWords, "复习" to summary.reviews, "错词" to summary.retries, "自由学习" to summary.free)
                    .filter { it.second > 0 }
                    .joinToString(" · ") { "${it.first} ${it.second}" },
                color = visual.secondary,
            )
            Text("正确率 ${summary.accuracy}% · 平均用时 ${summary.averageResponseSeconds} 秒")
            Text("记得牢 ${summary.strongRecalls} · 想了一会儿 ${summary.hesitantRecalls} · 没想起来 ${summary.missedRecalls}", color = visual.secondary)
        }
    }
    // The challenging-word list appears independently of the answer count, whenever the summary
    // has any.
    if (summary.challengingWords.isNotEmpty()) {
        TorvoZaSection("值得再看的词") {
            summary.challengingWords.forEach { Text("${it.spelling}  ${it.meaning}") }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The low-energy button appears only when the caller passed a non-null action, and it then
        // shares the row equally with the done button.
        onLowEnergy?.let { OutlinedButton(onClick = it, modifier = Modifier.weight(1f)) { Text("继续低能量复习") } }
        // Both branches call onDone; only the label changes, between going back when nothing was
        // answered and stopping here after a session.
        if (summary.answers == 0) {
            Button(onClick = onDone, modifier = Modifier.weight(1f), content = TorvoZaAppSingletons.goBackLabel)
        } else {
            Button(onClick = onDone, modifier = Modifier.weight(1f), content = TorvoZaAppSingletons.stopHereLabel)
        }
    }
}

/**
 * The low-energy space: a rest card when nothing is due, else the start of a short review of
 * wrong and due words.
 */
@Composable
internal fun LowEnergyScreen(vm: TorvoZaViewModel, navController: NavHostController) {
    val settings by vm.settings.collectAsState()
    val wordbooks by vm.wordbooks.collectAsState()
    val wrongWords by vm.wrongWords.collectAsState()
    // book is null until the wordbooks list holds the current id, so the due count falls back to 0
    // and only wrong words can make the session available.
    val book = wordbooks.firstOrNull { it.id == settings.wordbookId }
    TorvoZaPage("低能量空间", onBack = { navController.popBackStack() }) {
        // Uses the same test as the summary's low-energy button, so both places agree on when a
        // session is offered.
        if (lowEnergyDue(book, wrongWords)) {
            TorvoZaSection {
                Text("待处理错词 ${wrongWords.size} · 到期复习 ${book?.dueCount ?: 0}")
                Text("最多复习 3 个，答错也不要求拼写。", color = visual.secondary)
                Button(
                    onClick = {
                        // The session takes this screen's place, so leaving it returns to where the space was opened.
                        navController.navigate(Routes.study(StudySource.LOW_ENERGY)) { popUpTo(Routes.LOW_ENERGY) { inclusive = true } }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("开始低能量复习") }
            }
        } else {
            TorvoZaCard(content = TorvoZaAppSingletons.lowEnergyRestContent)
            // The rest button only pops this screen; it records nothing.
            Button(onClick = { navController.popBackStack() }, modifier = Modifier.fillMaxWidth(), content = TorvoZaAppSingletons.restTodayLabel)
        }
    }
}

/**
 * True when the current wordbook has wrong words to settle or reviews due, the words a low-energy
 * session takes.
 */
private fun lowEnergyDue(book: WordbookSummary?, wrongWords: List<WordWithWrong>): Boolean =
    wrongWords.isNotEmpty() || (book?.dueCount ?: 0) > 0
