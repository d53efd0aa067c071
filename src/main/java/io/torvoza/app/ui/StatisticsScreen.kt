/*
 * Shows answer counts for today, this week and a chosen month, plus a calendar of that month whose
 * red days open a study session for that day's wrong words. The screen holds two choices of its
 * own: whether to count all books, and which month is shown. Any change to either calls
 * vm.refreshStatistics again, and the results come back through the view model's three statistics
 * flows. MonthCalendar lays the month out in Monday-first weeks and matches each date to its day
 * summary by the date's ISO string.
 */
package io.torvoza.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import io.torvoza.app.StudySource
import io.torvoza.app.TorvoZaViewModel
import io.torvoza.app.data.db.StudyCounts
import io.torvoza.app.data.db.StudyDaySummary
import java.time.YearMonth

/**
 * Today, this week and a month of answers, for the current book or all books; the month calendar
 * opens a day's wrong words for study.
 */
@Composable
internal fun StatisticsScreen(vm: TorvoZaViewModel, navController: NavHostController) {
    // Each collected flow recomposes only the parts that read it, so a refresh that changes the
    // month alone redraws only the month section.
    val settings by vm.settings.collectAsState()
    val today by vm.statisticsToday.collectAsState()
    val week by vm.statisticsWeek.collectAsState()
    val month by vm.statisticsMonth.collectAsState()
    // rememberSaveable keeps the switch and the shown month across recreation. YearMonth is
    // Serializable, so the default saver can store it.
    var allBooks by rememberSaveable { mutableStateOf(false) }
    var shown by rememberSaveable { mutableStateOf(YearMonth.now()) }
    // Both values are keys, so the effect runs once on entry and again whenever either changes. A
    // change cancels any refresh still running and asks for figures matching the new choice.
    LaunchedEffect(allBooks, shown) { vm.refreshStatistics(allBooks, shown) }

    TorvoZaPage("学习统计", onBack = navController::popBackStack) {
        SwitchRow("统计全部词书", allBooks) { allBooks = it }
        TorvoZaSection("今天") { CountsText(today) }
        TorvoZaSection("本周") { CountsText(week) }
        TorvoZaSection {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // YearMonth is immutable, so minusMonths returns a new value that handles the year
                // boundary: stepping back from January gives December of the previous year. The
                // new value changes the effect key above.
                TextButton(onClick = { shown = shown.minusMonths(1) }, content = TorvoZaAppSingletons.previousMonthIcon)
                Text("${shown.year}年${shown.monthValue}月", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                TextButton(onClick = { shown = shown.plusMonths(1) }, content = TorvoZaAppSingletons.nextMonthIcon)
            }
            CountsText(month.counts)
            // The route carries the tapped day's ISO date and settings.wordbookId. The all-books
            // switch does not change which id is passed.
            MonthCalendar(shown, month.days) { date ->
                navController.navigate(Routes.study(StudySource.STATISTICS, date, settings.wordbookId))
            }
            Text("有错题的日子标成红色，点一下重练当天的错词。", color = visual.secondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun CountsText(counts: StudyCounts) {
    // The day-count suffix is part of the else branch, so it never follows the "no answers"
    // message. It appears only when activeDays is positive: for example, 12 answers, 9 correct, 3
    // wrong and 2 active days give "答题 12 次 · 答对 9 · 答错 3 · 学习 2 天".
    Text(
        if (counts.answers == 0) "还没有作答。" else "答题 ${counts.answers} 次 · 答对 ${counts.correct} · 答错 ${counts.wrong}" +
            if (counts.activeDays > 0) " · 学习 ${counts.activeDays} 天" else "",
        color = visual.secondary,
    )
}

/**
 * The month's days in weeks from Monday; a day with answers is tinted, a day with wrong answers
 * is red and opens its study.
 */
@Composable
private fun MonthCalendar(month: YearMonth, days: List<StudyDaySummary>, onWrongDay: (String) -> Unit) {
    // associateBy keeps the last summary for each date, so duplicate dates in the list collapse
    // into one cell.
    val byDate = days.associateBy { it.date }
    // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so the value minus one is the number
    // of blank cells before day 1. A 31-day month starting on Sunday gets 6 nulls plus 31 dates,
    // which makes 37 cells and six rows.
    val cells = List(month.atDay(1).dayOfWeek.value - 1) { null } + (1..month.lengthOfMonth()).map { month.atDay(it) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row {
            listOf("一", "二", "三", "四", "五", "六", "日").forEach {
                Text(it, modifier = Modifier.weight(1f), color = visual.secondary, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
            }
        }
        // chunked(7) leaves the final week short. getOrNull turns the missing indexes into null,
        // so every row still has seven equal-weight boxes and the columns stay aligned.
        cells.chunked(7).forEach { week ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                (0 until 7).forEach { index ->
                    val date = week.getOrNull(index)
                    // LocalDate.toString() gives yyyy-MM-dd, so a summary matches only if its date
                    // string uses that same format. Leading blank cells find no summary.
                    val summary = date?.let { byDate[it.toString()] }
                    val wrong = (summary?.wrong ?: 0) > 0
                    // A wrong answer takes precedence over a plain answered day. A day without a
                    // summary stays transparent.
                    val tint = when {
                        wrong -> visual.error.copy(alpha = 0.2f)
                        summary != null -> visual.accent.copy(alpha = 0.2f)
                        else -> Color.Transparent
                    }
                    // Only wrong days get the clickable modifier. There date cannot be null,
                    // because wrong needs a summary and a summary needs a date, so date.toString()
                    // passes a real ISO date.
                    Box(
                        Modifier.weight(1f).aspectRatio(1f).background(tint, RoundedCornerShape(8.dp))
                            .then(if (wrong) Modifier.clickable { onWrongDay(date.toString()) } else Modifier),
                        contentAlignment = Alignment.Center,
                    ) {
                        date?.let { Text("${it.dayOfMonth}", color = if (wrong) visual.error else MaterialTheme.colorScheme.onSurface) }
                    }
                }
            }
        }
    }
}
