/*
 * Builds the app shell: the theme, the navigation graph, the bottom tab bar, the global dialogs,
 * and the shared building blocks that screens draw with. TorvoZaApp chooses dark or light from
 * settings.themeMode and installs the Material scheme and the matching TorvoZaVisual together
 * through LocalVisual. It then hosts the NavHost inside a transparent Scaffold over an optional
 * background picture. A single TorvoZaViewModel is passed to every screen, so all routes read and
 * change the same state. Notices become snackbars, a pending reminder opens a review once
 * wordbooks exist, and the crash and update dialogs sit above every route.
 */
package io.torvoza.app.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import io.torvoza.app.BuildIdentity
import io.torvoza.app.R
import io.torvoza.app.StudySource
import io.torvoza.app.TorvoZaViewModel
import io.torvoza.app.data.db.WordbookSummary
import io.torvoza.app.data.settings.BackupReminderPolicy
import io.torvoza.app.domain.companion.AiCompanionAction
import io.torvoza.app.domain.companion.AiDailyPlanRequest
import io.torvoza.app.domain.companion.AiWrongWordContext
import io.torvoza.app.domain.study.DailyStudyQuota
import io.torvoza.app.reminder.ReminderOpenRequest
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * The app's own colours beside the Material scheme; screens and the composable singletons read
 * them through [visual].
 */
@Immutable
internal data class TorvoZaVisual(
    val accent: Color,
    val secondary: Color,
    val error: Color,
)

/**
 * The light palette; TorvoZaApp feeds the chosen palette into both the Material scheme and
 * LocalVisual.
 */
private val LightVisual = TorvoZaVisual(accent = Color(0xFF2F6B5B), secondary = Color(0xFF6B7078), error = Color(0xFFB3261E))
/**
 * The dark counterpart, chosen whenever the resolved theme is dark.
 */
private val DarkVisual = TorvoZaVisual(accent = Color(0xFF8FCBB6), secondary = Color(0xFFA0A5AD), error = Color(0xFFF2B8B5))

/**
 * A static local recomposes everything below its provider when the value changes, which suits a
 * palette that changes only on a theme switch. Code outside any provider reads LightVisual.
 */
private val LocalVisual = staticCompositionLocalOf { LightVisual }

/**
 * The colours of the theme in force, read during composition.
 */
internal val visual: TorvoZaVisual
    /**
     * ReadOnlyComposable lets screens read this getter during composition without it creating its
     * own group.
     */
    @Composable
    @ReadOnlyComposable
    get() = LocalVisual.current

/**
 * Kai-style typeface for single glyphs that stand apart from the theme text, such as the archive
 * mark "归".
 */
internal val TorvoZaKaiti = FontFamily(Font(R.font.torvoza_kaiti))

/**
 * Suspend predicate that is true once the list holds at least one wordbook.
 */
private val booksNotEmpty: suspend (List<WordbookSummary>) -> Boolean = { it.isNotEmpty() }

/**
 * Click handler that forwards each call to the view model's crash dismissal.
 */
private class DismissPreviousCrashAction(
    private val viewModel: TorvoZaViewModel,
) : () -> Unit {
    /**
     * Passed as the crash dialog's dismiss button handler.
     */
    override fun invoke() = viewModel.dismissPreviousCrash()
}

/**
 * Does the same as DismissPreviousCrashAction, calling dismissPreviousCrash on each invoke.
 */
private class DismissPreviousCrashDialogAction(
    private val viewModel: TorvoZaViewModel,
) : () -> Unit {
    /**
     * Passed as the crash dialog's onDismissRequest, so tapping outside or pressing back also
     * clears the report.
     */
    override fun invoke() = viewModel.dismissPreviousCrash()
}

@Composable
fun TorvoZaApp(pendingRoute: ReminderOpenRequest?, onRouteConsumed: (String) -> Unit) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, and every screen
    // receives this same instance as a parameter.
    val vm: TorvoZaViewModel = viewModel()
    val settings by vm.settings.collectAsState()
    // Any value other than "dark" or "light" follows the system setting, which recomposes the
    // shell when it changes.
    val dark = when (settings.themeMode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    val palette = if (dark) DarkVisual else LightVisual
    // Only primary, background, surface, onSurfaceVariant and error are set; all other roles keep
    // the defaults of darkColorScheme or lightColorScheme.
    val colors = if (dark) {
        darkColorScheme(
            primary = palette.accent,
            background = Color(0xFF121416),
            surface = Color(0xFF1E2125),
            onSurfaceVariant = palette.secondary,
            error = palette.error,
        )
    } else {
        lightColorScheme(
            primary = palette.accent,
            background = Color(0xFFF4F2ED),
            surface = Color.White,
            onSurfaceVariant = palette.secondary,
            error = palette.error,
        )
    }
    MaterialTheme(colorScheme = colors) {
        // The palette is provided inside MaterialTheme from the same dark flag, so visual and
        // colorScheme always describe the same theme.
        CompositionLocalProvider(LocalVisual provides palette) {
            val navController = rememberNavController()
            // Reading the current entry as state redraws the bottom bar on every navigation.
            val entry by navController.currentBackStackEntryAsState()
            val snackbar = remember { SnackbarHostState() }
            val notice by vm.notice.collectAsState()
            // showSnackbar suspends until the snackbar goes away, and clearNotice runs only after
            // that. A new notice cancels the running effect, so only the latest notice reaches
            // clearNotice.
            LaunchedEffect(notice) {
                notice?.let {
                    snackbar.showSnackbar(it)
                    vm.clearNotice()
                }
            }
            // A reminder's route waits for the seeded wordbooks, then opens the due review and
            // reports its token so the same delivery is not applied again.
            LaunchedEffect(pendingRoute) {
                // Without a pending request the effect ends at once.
                val request = pendingRoute ?: return@LaunchedEffect
                vm.wordbooks.first(booksNotEmpty)
                // Only the wordbook id comes from the request; the date argument stays at its
                // empty default.
                navController.navigate(Routes.study(StudySource.HOME_REVIEW, wordbookId = request.wordbookId))
                // If pendingRoute changes before the wordbooks arrive, the wait is cancelled and
                // the newer request takes over; the older token is then never reported.
                onRouteConsumed(request.token)
            }
            // Three layers: the theme background, the optional picture over it, and a transparent
            // Scaffold so the picture shows through.
            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                CustomBackground(settings.customBackgroundUri, settings.customBackgroundOpacity)
                // A route outside Routes.roots, or a null route before the first destination,
                // hides the bottom bar.
                Scaffold(
                    containerColor = Color.Transparent,
                    contentColor = MaterialTheme.colorScheme.onBackground,
                    snackbarHost = { SnackbarHost(snackbar) },
                    bottomBar = {
                        val route = entry?.destination?.route
                        if (route in Routes.roots) RootBar(route, navController)
                    },
                ) { padding ->
                    NavHost(navController, startDestination = Routes.HOME, modifier = Modifier.padding(padding)) {
                        // All route screens are registered inside this NavHost, which starts at
                        // HOME.
                        torvoZaScreens(vm, navController)
                    }
                }
            }
            // Drawn after the Box and outside the NavHost, so these dialogs overlay whichever
            // route is showing.
            GlobalDialogs(vm, navController)
        }
    }
}

/**
 * Every route's screen, one entry each.
 */
private fun NavGraphBuilder.torvoZaScreens(vm: TorvoZaViewModel, navController: NavHostController) {
    // Each route string maps to exactly one screen, and every screen gets the shared view model
    // and controller.
    composable(Routes.HOME) { HomeScreen(vm, navController) }
    composable(Routes.WORDBOOKS) { WordbooksScreen(vm, navController) }
    // Every study argument defaults to "", so a missing argument arrives as an empty string. date
    // and wordbookId become null through ifEmpty, while source stays "" when absent.
    composable(Routes.STUDY, arguments = studyArguments) { entry ->
        val source = entry.arguments?.getString("source").orEmpty()
        val date = entry.arguments?.getString("date")?.ifEmpty { null }
        val wordbookId = entry.arguments?.getString("wordbookId")?.ifEmpty { null }
        StudyScreen(vm, navController, source, date, wordbookId)
    }
    composable(Routes.WRONG) { WrongScreen(vm, navController) }
    composable(Routes.WRONG_ARCHIVE) { WrongArchiveScreen(vm, navController) }
    composable(Routes.STATISTICS) { StatisticsScreen(vm, navController) }
    composable(Routes.AI_TUTOR) { AiTutorScreen(vm, navController) }
    composable(Routes.LOW_ENERGY) { LowEnergyScreen(vm, navController) }
    composable(Routes.SETTINGS) { SettingsScreen(vm, navController) }
    composable(Routes.SETTINGS_LEARNING) { LearningSettingsScreen(vm, navController) }
    composable(Routes.SETTINGS_REMINDER) { ReminderSettingsScreen(vm, navController) }
    composable(Routes.SETTINGS_AI) { AiSettingsScreen(vm, navController) }
    composable(Routes.SETTINGS_DATA) { DataSettingsScreen(vm, navController) }
    composable(Routes.SETTINGS_CLOUD) { CloudBackupScreen(vm, navController) }
    composable(Routes.SETTINGS_APPEARANCE) { AppearanceSettingsScreen(vm, navController) }
    composable(Routes.SETTINGS_ABOUT) { AboutSettingsScreen(vm, navController) }
}

/**
 * A String default makes each argument an optional string, so a route that omits any of them still
 * matches.
 */
private val studyArguments = listOf("source", "date", "wordbookId").map { name ->
    navArgument(name) { defaultValue = "" }
}

/**
 * Opens a root route as a tab: the start destination stays below it and each tab keeps its state.
 */
internal fun NavHostController.navigateToRoot(route: String) = navigate(route) {
    // Popping back to the start destination with saveState stores the stacks of the tabs being
    // left, and restoreState brings a tab's stack back when that tab is chosen again.
    popUpTo(graph.findStartDestination().id) { saveState = true }
    // launchSingleTop stops a repeated tap on the current tab from pushing a second copy of it.
    launchSingleTop = true
    restoreState = true
}

@Composable
private fun RootBar(current: String?, navController: NavHostController) {
    Surface(color = MaterialTheme.colorScheme.surface) {
        Row(Modifier.fillMaxWidth().navigationBarsPadding().height(56.dp)) {
            // Tabs follow the order of Routes.roots, and each one gets an equal share of the
            // width.
            Routes.roots.forEach { route ->
                val selected = route == current
                // Role.Tab with the selected flag lets accessibility services announce the bar as
                // tabs with one selected.
                Box(
                    Modifier.weight(1f).fillMaxHeight().selectable(selected, role = Role.Tab) { navController.navigateToRoot(route) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = when (route) {
                            // HOME, WRONG and AI_TUTOR get their own labels; every other root
                            // shows the settings label.
                            Routes.HOME -> "今日"
                            Routes.WRONG -> "错题本"
                            Routes.AI_TUTOR -> "伴学"
                            else -> "设置"
                        },
                        color = if (selected) visual.accent else visual.secondary,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

/**
 * The chosen background picture over the theme background; an unreadable picture shows nothing.
 */
@Composable
private fun CustomBackground(uri: String?, opacity: Float) {
    val context = LocalContext.current
    // Keyed on uri, so a new choice reloads the picture and the value starts at null until
    // decoding finishes.
    val image by produceState<ImageBitmap?>(null, uri) {
        value = uri?.let {
            // Reading and decoding happen on the IO dispatcher, away from the main thread.
            withContext(Dispatchers.IO) {
                // runCatching turns a malformed URI, a lost permission or a read failure into
                // null. A null stream or data that cannot be decoded also yields null, and use
                // closes the stream in every case.
                runCatching {
                    context.contentResolver.openInputStream(Uri.parse(it))?.use(BitmapFactory::decodeStream)?.asImageBitmap()
                }.getOrNull()
            }
        }
    }
    // With no picture nothing is drawn. Otherwise it is cropped to fill the screen, with the
    // chosen opacity as alpha.
    image?.let {
        Image(it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = opacity)
    }
}

@Composable
private fun GlobalDialogs(vm: TorvoZaViewModel, navController: NavHostController) {
    val context = LocalContext.current
    val crash by vm.previousCrash.collectAsState()
    val update by vm.update.collectAsState()
    // The dialog shows while previousCrash is non-null. At most 8 lines of the report appear,
    // ending in an ellipsis.
    crash?.let { report ->
        AlertDialog(
            onDismissRequest = DismissPreviousCrashDialogAction(vm),
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.dismissPreviousCrash()
                        navController.navigate(Routes.SETTINGS_ABOUT)
                    },
                    content = TorvoZaAppSingletons.viewDiagnosticsLabel,
                )
            },
            dismissButton = { TextButton(onClick = DismissPreviousCrashAction(vm), content = TorvoZaAppSingletons.gotItLabel) },
            title = TorvoZaAppSingletons.previousCrashTitle,
            text = { Text(report, maxLines = 8, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall) },
        )
    }
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an Activity.
    // Opening the download page and choosing later both clear the update, so the dialog does not
    // come back.
    update.available?.let { info ->
        AvailableUpdateDialog(
            info = info,
            currentVersionName = BuildIdentity.versionName,
            onOpen = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadPageUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                vm.clearAvailableUpdate()
            },
            onLater = vm::clearAvailableUpdate,
        )
    }
}

/**
 * A rounded surface card; with onClick the whole card is the button.
 */
@Composable
internal fun TorvoZaCard(onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // The clickable Surface overload adds the click, its ripple and its button semantics; the
    // plain overload stays inert.
    if (onClick == null) {
        Surface(Modifier.fillMaxWidth(), shape = shape, color = MaterialTheme.colorScheme.surface, content = content)
    } else {
        Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = shape, color = MaterialTheme.colorScheme.surface, content = content)
    }
}

/**
 * A card holding a titled column of content.
 */
@Composable
internal fun TorvoZaSection(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    TorvoZaCard {
        // The title, when present, is the column's first item, so it gets the same 10 dp spacing
        // as the content.
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            title?.let { Text(it, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }
            content()
        }
    }
}

/**
 * A screen's title line; with onBack it leads with the back arrow.
 */
@Composable
internal fun TorvoZaTopBar(title: String, onBack: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        onBack?.let {
            // With no onBack the title starts at the left edge, with no space kept for the arrow.
            IconButton(onClick = it) {
                Icon(painterResource(R.drawable.ic_back), contentDescription = "返回", modifier = Modifier.size(20.dp), tint = visual.accent)
            }
        }
        Text(title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * A page: the title line, with the back arrow when onBack is given, over a scrolling column
 * of sections.
 */
@Composable
internal fun TorvoZaPage(title: String, onBack: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    // The whole page scrolls as one column, which gives content unbounded height. A nested
    // scrolling list in the same direction would need its own bounded height.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        TorvoZaTopBar(title, onBack)
        content()
    }
}

/**
 * A titled switch; the whole row toggles it.
 */
@Composable
internal fun SwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The row owns the toggle, and the Switch with a null callback only displays the state. Taps
    // anywhere on the row therefore change it, and accessibility reads one switch.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f))
        Switch(checked, onCheckedChange = null)
    }
}

/**
 * A row that opens another screen, ending in the chevron.
 */
@Composable
internal fun TorvoZaLinkRow(title: String, subtitle: String? = null, onClick: () -> Unit) {
    TorvoZaCard(onClick = onClick) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Medium)
                subtitle?.let { Text(it, color = visual.secondary, style = MaterialTheme.typography.bodySmall) }
            }
            Icon(painterResource(R.drawable.ic_chevron_right), contentDescription = null, modifier = Modifier.size(20.dp), tint = visual.accent)
        }
    }
}

@Composable
private fun HomeScreen(vm: TorvoZaViewModel, navController: NavHostController) {
    // HomeScreen redraws whenever any of these flows emits.
    val settings by vm.settings.collectAsState()
    val today by vm.today.collectAsState()
    val wordbooks by vm.wordbooks.collectAsState()
    val wrongWords by vm.wrongWords.collectAsState()
    val companion by vm.aiCompanion.collectAsState()
    val backupStatus by vm.backupStatus.collectAsState()
    val backupUsage by vm.backupUsage.collectAsState()
    // book is null until the list holds settings.wordbookId, and the UI below falls back for that
    // case.
    val book = wordbooks.firstOrNull { it.id == settings.wordbookId }
    // Remaining counts come from the daily targets and today's review and new answers. Zero for
    // both switches the main button to the done card.
    val remaining = DailyStudyQuota.remaining(settings.dailyReviewTarget, settings.dailyNewTarget, today.reviewAnswers, today.newAnswers)
    // The request snapshots the values of this composition: the five unresolved wrong words with
    // the latest lastWrongAt come first, and a missing book sends an empty name and 0 due.
    val requestPlan = {
        vm.requestAiCompanion(
            AiDailyPlanRequest(
                wordbookName = book?.name.orEmpty(),
                newCompleted = today.newAnswers,
                newTarget = settings.dailyNewTarget,
                reviewCompleted = today.reviewAnswers,
                reviewTarget = settings.dailyReviewTarget,
                dueReviews = book?.dueCount ?: 0,
                unresolvedWrong = wrongWords.size,
                recentWrongWords = wrongWords.sortedByDescending { it.lastWrongAt }.take(5)
                    .map { AiWrongWordContext(it.spelling, it.meaning, it.wrongCount, it.wordbookName) },
            )
        )
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Column {
            TorvoZaTopBar("TorvoZa")
            // The Chinese locale gives the month, day and full Chinese weekday name for today.
            Text(LocalDate.now().format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA)), color = visual.secondary)
        }

        val exportReminder = BackupReminderPolicy.showExportReminder(backupStatus, backupUsage)
        val overdue = BackupReminderPolicy.showOverdueHint(backupStatus, System.currentTimeMillis())
        // The card appears only when at least one of the two backup hints applies, and each hint
        // has its own row.
        if (exportReminder || overdue) {
            TorvoZaCard {
                Column(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
                    if (exportReminder) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TextButton(onClick = { navController.navigate(Routes.SETTINGS_DATA) }, modifier = Modifier.weight(1f), content = TorvoZaAppSingletons.exportReminderLabel)
                            TextButton(onClick = vm::dismissExportReminder, content = TorvoZaAppSingletons.exportReminderDismissLabel)
                        }
                    }
                    if (overdue) {
                        TextButton(onClick = { navController.navigate(Routes.SETTINGS_DATA) }, content = TorvoZaAppSingletons.backupOverdueLabel)
                    }
                }
            }
        }

        // Before the book resolves, the section shows a preparing title and no count line, while
        // the progress bars still use today's figures.
        TorvoZaSection(book?.name ?: "正在准备词书…") {
            book?.let { Text("${it.wordCount} 词 · 已学 ${it.learnedCount} · 到期复习 ${it.dueCount} · 错题 ${wrongWords.size}", color = visual.secondary, style = MaterialTheme.typography.bodySmall) }
            TargetProgress("复习", today.reviewAnswers, settings.dailyReviewTarget)
            TargetProgress("新词", today.newAnswers, settings.dailyNewTarget)
            Text(
                if (today.answers == 0) "今天还没有作答。" else "今天答题 ${today.answers} 次，答对 ${today.correct} 次。",
                color = visual.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The start button is hidden only when both review and new work reach zero.
        if (remaining.review == 0 && remaining.new == 0) {
            TorvoZaCard(content = TorvoZaAppSingletons.todayDoneContent)
        } else {
            Button(onClick = { navController.navigate(Routes.study(StudySource.HOME)) }, modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp)) {
                Text("开始今日学习", fontWeight = FontWeight.Medium)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // These two buttons show whatever is left, even zero, and stay available after the
            // daily goal is met.
            OutlinedButton(onClick = { navController.navigate(Routes.study(StudySource.HOME_REVIEW)) }, modifier = Modifier.weight(1f)) {
                Text("只复习 · 剩 ${remaining.review}")
            }
            OutlinedButton(onClick = { navController.navigate(Routes.study(StudySource.HOME_NEW)) }, modifier = Modifier.weight(1f)) {
                Text("只学新词 · 剩 ${remaining.new}")
            }
        }

        // The whole card opens the low-energy space.
        TorvoZaCard(onClick = { navController.navigate(Routes.LOW_ENERGY) }, content = TorvoZaAppSingletons.lowEnergyEntryContent)

        TorvoZaSection(companion.reply?.title ?: "伴学建议") {
            val reply = companion.reply
            val error = companion.error
            // Loading is checked first, so a previous reply or error is hidden while a new request
            // runs. An error comes before a reply.
            when {
                companion.loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("正在整理今天的建议…", color = visual.secondary)
                }
                error != null -> {
                    Text(error, color = visual.error)
                    TextButton(onClick = requestPlan, content = TorvoZaAppSingletons.adviceRetryLabel)
                }
                reply != null -> {
                    Text(reply.message)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Actions other than these two show no action button, only the refresh.
                        when (reply.action) {
                            AiCompanionAction.START_DAILY_STUDY -> Button(onClick = { navController.navigate(Routes.study(StudySource.HOME)) }) {
                                Text(reply.actionLabel ?: "开始学习")
                            }
                            // navigateToRoot makes this behave like tapping the wrong-words tab,
                            // keeping the tab stacks consistent.
                            AiCompanionAction.REVIEW_WRONGS -> Button(onClick = { navController.navigateToRoot(Routes.WRONG) }) {
                                Text(reply.actionLabel ?: "复习错题")
                            }
                            else -> Unit
                        }
                        TextButton(onClick = requestPlan, content = TorvoZaAppSingletons.updateAdviceLabel)
                    }
                }
                else -> {
                    Text("按今天的进度，给出下一步该做什么。", color = visual.secondary)
                    TextButton(onClick = requestPlan, content = TorvoZaAppSingletons.todayAdviceLabel)
                }
            }
        }

        TorvoZaLinkRow("学习统计", "本周、本月与学习日历") { navController.navigate(Routes.STATISTICS) }
        TorvoZaLinkRow("词书", "切换、导入与管理词书") { navController.navigate(Routes.WORDBOOKS) }
    }
}

@Composable
private fun TargetProgress(label: String, done: Int, target: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row {
            Text(label, modifier = Modifier.weight(1f))
            Text("$done / $target", color = if (done >= target) visual.accent else MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium)
        }
        LinearProgressIndicator(
            progress = { if (target <= 0) 1f else (done.toFloat() / target).coerceAtMost(1f) },
            modifier = Modifier.fillMaxWidth(),
            color = visual.accent,
            trackColor = visual.accent.copy(alpha = 0.15f),
        )
    }
}
