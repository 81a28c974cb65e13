/*
 * Hosts the settings screen, the dialog machinery its sections share, and the helpers those
 * sections call. SettingsScreen re-reads the config, user and expiry inside key(tick), so any
 * helper that bumps tick rebuilds the whole column from fresh stored values. Rows and helpers
 * never draw dialogs themselves: they put an SDlg into the shared dlg state, DialogHost renders it
 * and calls its onSave or onPick, and closing sets dlg back to null. Most helpers follow one
 * pattern: read the stores, fill an SDlg, and in the callback write the stores, show a toast, then
 * refresh or restart at home or login.
 */
package com.eldenix.specter8k

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.eldenix.specter8k.ui.IsoBackdrop
import com.eldenix.specter8k.ui.SpecterColors
import com.eldenix.specter8k.ui.SpecterTheme
import com.eldenix.specter8k.ui.shapeTile
import com.eldenix.specter8k.ui.specterFocus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Compose settings: accounts and M3U, categories and parental lock, playback, history and
 * about, each section in its own file. Dialogs are described by [SDlg] and drawn here.
 */
class SettingsComposeActivity : ComponentActivity() {

    /** The dialog a row asks for. */
    sealed class SDlg {
        /**
         * One text field prefilled with initial; DialogHost trims the text before handing it to
         * onSave.
         */
        class Text1(val title: String, val hint: String, val initial: String, val onSave: (String) -> Unit) : SDlg()
        /**
         * Two fields that both start empty. A masked field hides its text and uses a numeric
         * password keyboard. onSave gets both values untrimmed, and confirmText labels the confirm
         * button.
         */
        class Text2(val title: String, val hint1: String, val hint2: String, val mask1: Boolean, val mask2: Boolean,
                    val confirmText: String, val onSave: (String, String) -> Unit) : SDlg()
        /**
         * A read-only body; its confirm button shares shareText as plain text through the system
         * chooser.
         */
        class Message(val title: String, val body: String, val shareText: String) : SDlg()
        /**
         * A list of tappable items with no confirm button; a pick closes the dialog and passes the
         * item's index.
         */
        class Menu(val title: String, val items: List<String>, val onPick: (Int) -> Unit) : SDlg()
        /**
         * One checkbox per item, starting from checked, which needs at least as many entries as
         * items. Save returns every flag in item order.
         */
        class Multi(val title: String, val items: List<String>, val checked: List<Boolean>, val onSave: (List<Boolean>) -> Unit) : SDlg()
        /**
         * Radio buttons that pick on tap, like Menu. selected marks the current index, and -1 or
         * any other index outside the list marks none.
         */
        class Choice(val title: String, val items: List<String>, val selected: Int, val onPick: (Int) -> Unit) : SDlg()
    }

    /**
     * The base context is wrapped by Lang.wrap before it is attached, so resources read through
     * this activity come from the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StepLog.mark(this, "settings2:create")
        Ui.applyOrientation(this)
        setContent { SpecterTheme { SettingsScreen() } }
    }

    /**
     * Holds the screen's shared state. dlg is the open dialog or null, tick is bumped to rebuild
     * the content, and warpNonce is bumped whenever the WARP state may have changed; the sections
     * receive these and change them.
     */
    @Composable
    private fun SettingsScreen() {
        val ctx = this
        val scope = rememberCoroutineScope()
        val dlg = remember { mutableStateOf<SDlg?>(null) }
        val tick = remember { mutableStateOf(0) }
        val warpNonce = remember { mutableStateOf(0) }
        val firstFocus = remember { FocusRequester() }
        // This is the launcher handed to PlaybackSection as warpConsent. On RESULT_OK the tunnel
        // is brought up in the screen's scope; on any other result only the counters are bumped,
        // so the switch redraws without a change.
        val warpConsent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            if (r.resultCode == Activity.RESULT_OK) scope.launch { connectWarp(ctx, warpNonce, tick) }
            else { warpNonce.value++; tick.value++ }
        }
        // versionName is read once per composition lifetime; a failed lookup or a null name gives
        // an empty string instead of a crash.
        val version = remember { runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: "" }
        IsoBackdrop(Modifier.fillMaxSize(), hazeSource = true) {
            // A change of tick drops and rebuilds everything in this block and runs the store
            // reads below again, so saved changes appear without separate state for each row.
            key(tick.value) {
                val cfg = AppStore.loadConfig(ctx)
                val user = AppStore.username(ctx).orEmpty()
                val expiry = AppStore.expiry(ctx).orEmpty()
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.settings), color = SpecterColors.textHigh, style = MaterialTheme.typography.titleLarge)
                    // The bullet and expiry are added only when an expiry is stored; otherwise the
                    // line is just the user name, which may be empty.
                    Text(user + if (expiry.isNotEmpty()) "  •  " + getString(R.string.account_expiry, expiry) else "", color = SpecterColors.textDim)
                    Spacer(Modifier.height(6.dp))
                    AccountSectionContent(this@SettingsComposeActivity, firstFocus, ctx, scope, this@SettingsComposeActivity, dlg, tick)
                    // This call and the PlaybackSection call return a function value, and the
                    // trailing () invokes it right here.
                    ParentalSectionContent(this@SettingsComposeActivity, ctx, scope, cfg, this@SettingsComposeActivity, dlg, tick)()
                    PlaybackSection(this@SettingsComposeActivity, SettingsStore.lang(ctx), ctx, scope, warpConsent, dlg, tick, warpNonce)()
                    SettingsHistorySection(this@SettingsComposeActivity, ctx)
                    AboutSectionContent(this@SettingsComposeActivity, ctx, version, user, expiry, tick, dlg)
                }
            }
        }
        // The dialog is drawn outside the keyed block, so a tick refresh does not reset it; its
        // close callback clears dlg.
        dlg.value?.let { DialogHost(it) { dlg.value = null } }
    }

    /**
     * A glass tile with an icon, a label and an optional dimmed value at the end. The label has
     * weight(1f), so it takes whatever width the icon and value leave. The caller's modifier goes
     * first in the chain.
     */
    @Composable
    fun SettingRow(iconRes: Int, label: String, value: String? = null, modifier: Modifier = Modifier, onClick: () -> Unit) {
        Row(
            modifier.fillMaxWidth().clip(shapeTile).background(SpecterColors.glass).specterFocus(shapeTile, 1f)
                .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(painterResource(iconRes), null, tint = SpecterColors.violetBright, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(12.dp))
            Text(label, color = SpecterColors.textHigh, modifier = Modifier.weight(1f))
            if (value != null) Text(value, color = SpecterColors.textDim)
        }
    }

    /**
     * A tap on the row and a toggle of the Switch both call onChange with the negated value. The
     * row holds no state, so checked must come from the caller's state for the switch to move.
     */
    @Composable
    fun SwitchRow(iconRes: Int, label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
        Row(
            Modifier.fillMaxWidth().clip(shapeTile).background(SpecterColors.glass).specterFocus(shapeTile, 1f)
                .clickable { onChange(!checked) }.padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(painterResource(iconRes), null, tint = SpecterColors.violetBright, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(12.dp))
            Text(label, color = SpecterColors.textHigh, modifier = Modifier.weight(1f))
            Switch(checked, onCheckedChange = onChange)
        }
    }

    /**
     * Renders one SDlg as an AlertDialog. Its edit state is remembered per d, so a new dialog
     * object starts with fresh fields and checks. Every kind has a Close button, and closing it or
     * dismissing from outside calls no callback.
     */
    @Composable
    private fun DialogHost(d: SDlg, close: () -> Unit) {
        // Two slots always exist so Text2 can use both; Text1 prefills slot 0, and every other
        // slot starts empty.
        val fields = remember(d) { mutableStateListOf(if (d is SDlg.Text1) d.initial else "", "") }
        // Filled only for Multi, from d.checked, so checks has entries only when the dialog is a
        // Multi.
        val checks = remember(d) { mutableStateListOf<Boolean>().apply { if (d is SDlg.Multi) addAll(d.checked) } }
        // A when with no else over the sealed class, so a new SDlg kind will not compile until it
        // gets a title branch here.
        val title = when (d) { is SDlg.Text1 -> d.title; is SDlg.Text2 -> d.title; is SDlg.Message -> d.title
            is SDlg.Menu -> d.title; is SDlg.Multi -> d.title; is SDlg.Choice -> d.title }
        // Returns a composable lambda bound to slot i, which the caller invokes with (). A masked
        // field also switches to the numeric password keyboard.
        fun field(i: Int, hint: String, mask: Boolean) = @Composable {
            OutlinedTextField(fields[i], { fields[i] = it }, singleLine = true, label = { Text(hint) },
                visualTransformation = if (mask) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = if (mask) KeyboardOptions(keyboardType = KeyboardType.NumberPassword) else KeyboardOptions.Default)
        }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(title, color = SpecterColors.textHigh) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    when (d) {
                        is SDlg.Text1 -> field(0, d.hint, false)()
                        is SDlg.Text2 -> { field(0, d.hint1, d.mask1)(); field(1, d.hint2, d.mask2)() }
                        is SDlg.Message -> Text(d.body, color = SpecterColors.textMid)
                        is SDlg.Menu -> d.items.forEachIndexed { i, s -> Text(s, color = SpecterColors.textHigh,
                            modifier = Modifier.fillMaxWidth().clickable { close(); d.onPick(i) }.padding(vertical = 12.dp)) }
                        is SDlg.Multi -> d.items.forEachIndexed { i, s -> Row(verticalAlignment = Alignment.CenterVertically) {
                            // A checkbox writes into checks, not into d.checked, so nothing is
                            // saved until the confirm button hands over the list.
                            Checkbox(checks[i], { checks[i] = it }); Text(s, color = SpecterColors.textHigh) } }
                        is SDlg.Choice -> d.items.forEachIndexed { i, s -> Row(Modifier.fillMaxWidth().clickable { close(); d.onPick(i) },
                            verticalAlignment = Alignment.CenterVertically) { RadioButton(i == d.selected, { close(); d.onPick(i) }); Text(s, color = SpecterColors.textHigh) } }
                    }
                }
            },
            confirmButton = {
                when (d) {
                    is SDlg.Text1 -> TextButton({ close(); d.onSave(fields[0].trim()) }) { Text(stringResource(R.string.save)) }
                    is SDlg.Text2 -> TextButton({ close(); d.onSave(fields[0], fields[1]) }) { Text(d.confirmText) }
                    is SDlg.Multi -> TextButton({ close(); d.onSave(checks.toList()) }) { Text(stringResource(R.string.save)) }
                    is SDlg.Message -> TextButton({
                        // Closes the dialog before launching the chooser, so the dialog is already
                        // gone when the share sheet opens.
                        close()
                        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, d.shareText), null))
                    }) { Text(stringResource(R.string.settings_share)) }
                    else -> {}
                }
            },
            dismissButton = { TextButton(close) { Text(stringResource(R.string.close)) } },
            containerColor = SpecterColors.navy850.copy(alpha = 0.97f),
        )
    }
}

/** The helpers of the Compose settings sections. */
object SettingsRoot {
    fun toast(ctx: Context, resId: Int) = Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show()

    /**
     * Bumping tick makes SettingsScreen rebuild its keyed content with values read again from the
     * stores.
     */
    fun refresh(tick: MutableState<Int>) { tick.value++ }

    /** After an account change, home opens afresh with the new session. */
    fun goHome(ctx: Context, activity: SettingsComposeActivity) {
        HomeComposeActivity.Prefetch.install(null)
        // NEW_TASK together with CLEAR_TASK removes every activity of the task and starts home as
        // the only one; finish() also ends this activity.
        ctx.startActivity(Intent(ctx, HomeComposeActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.finish()
    }

    /** The hide (or, with [lock], lock) set of [modes]: a multi-pick over their categories. */
    fun pickCategories(ctx: Context, scope: CoroutineScope, dlg: MutableState<SettingsComposeActivity.SDlg?>, cfg: PanelConfig,
                       tick: MutableState<Int>, lock: Boolean, modes: List<Mode>) {
        // The rows load on the IO dispatcher. Each row is a triple of stored key, shown label and
        // mode, and the dialog comes back on the scope's own dispatcher.
        scope.launch {
            val rows = withContext(Dispatchers.IO) { categoryRows(modes, ctx, cfg, AppStore.username(ctx).orEmpty(), AppStore.password(ctx).orEmpty()) }
            // An empty result, from a failed load or from no categories at all, shows a load error
            // and opens no dialog.
            if (rows.isEmpty()) { toast(ctx, R.string.load_error); return@launch }
            // lock chooses which stored set is edited: the lock set or the hide set.
            val current = if (lock) SettingsStore.locked(ctx) else SettingsStore.hidden(ctx)
            dlg.value = SettingsComposeActivity.SDlg.Multi(ctx.getString(if (lock) R.string.lock_cats else R.string.hide_cats),
                rows.map { it.second }, rows.map { it.first in current }) { flags ->
                // Choices of modes not listed here (not asked for, or not loaded) are kept; the
                // listed modes are rebuilt.
                val modeNames = rows.map { it.third.name }.toSet()
                // Keys are grouped by a "MODE:" prefix. For example, with rows for VOD only, a
                // stored key starting "LIVE:" is kept, while every key starting "VOD:" is dropped
                // and then added back only if ticked.
                val keep = current.filterNot { k -> modeNames.any { k.startsWith("$it:") } }.toMutableSet()
                // flags comes from the Multi dialog in row order, so index i refers to rows[i].
                rows.filterIndexed { i, _ -> flags[i] }.forEach { keep.add(it.first) }
                if (lock) SettingsStore.setLocked(ctx, keep) else SettingsStore.setHidden(ctx, keep)
                toast(ctx, R.string.saved); refresh(tick)
            }
        }
    }

    /** A new PIN, typed twice: at least 4 digits, both the same. */
    fun askNewPin(ctx: Context, tick: MutableState<Int>, dlg: MutableState<SettingsComposeActivity.SDlg?>) {
        // Both fields are masked, so both use the numeric password keyboard.
        dlg.value = SettingsComposeActivity.SDlg.Text2(ctx.getString(R.string.parental_lock), ctx.getString(R.string.pin_new),
            ctx.getString(R.string.pin_repeat), true, true, ctx.getString(R.string.ok)) { a0, b0 ->
            val a = a0.trim(); val b = b0.trim()
            // Checked in order, so the length rule wins. For example, "12" and "34" report too
            // short rather than a mismatch. Only the first entry's length is tested, and the
            // equality check covers the second.
            when {
                a.length < 4 -> toast(ctx, R.string.pin_short)
                a != b -> toast(ctx, R.string.pin_mismatch)
                else -> { SettingsStore.setPin(ctx, a); toast(ctx, R.string.pin_saved); refresh(tick) }
            }
        }
    }

    /** The category home shows for movies ([vod]) or series; "auto" takes the first ones. */
    fun pickHomeCat(ctx: Context, scope: CoroutineScope, dlg: MutableState<SettingsComposeActivity.SDlg?>, cfg: PanelConfig,
                    tick: MutableState<Int>, vod: Boolean) {
        scope.launch {
            val u = AppStore.username(ctx).orEmpty(); val p = AppStore.password(ctx).orEmpty()
            val cats = withContext(Dispatchers.IO) {
                if (vod) ContentApi.vodCategories(cfg.primaryHost, u, p) else ContentApi.seriesCategories(cfg.primaryHost, u, p)
            }
            // An empty category list, from a failed load or none on the panel, shows a load error
            // and opens no dialog.
            if (cats.isEmpty()) { toast(ctx, R.string.load_error); return@launch }
            val cur = if (vod) SettingsStore.homeVodCat(ctx) else SettingsStore.homeSeriesCat(ctx)
            // Index 0 is the automatic entry, so every category shifts down by one. A stored id
            // equal to cats[2].id selects 3. An unknown or empty id gives indexOfFirst -1, which
            // becomes 0, the automatic entry. Picking 0 stores an empty id, and picking w stores
            // cats[w - 1].id.
            dlg.value = SettingsComposeActivity.SDlg.Choice(ctx.getString(R.string.choose_category),
                listOf(ctx.getString(R.string.auto_first)) + cats.map { it.name }, cats.indexOfFirst { it.id == cur } + 1) { w ->
                val id = if (w == 0) "" else cats[w - 1].id
                if (vod) SettingsStore.setHomeVodCat(ctx, id) else SettingsStore.setHomeSeriesCat(ctx, id)
                toast(ctx, R.string.saved); refresh(tick)
            }
        }
    }

    /** The first host of the panel config that accepts [user], with its answer; null when none does. */
    fun detectHost(ctx: Context, user: String, pass: String): Pair<String, AuthResult>? {
        val cfg = AppStore.loadRawConfig(ctx)
        // Hosts are tried in list order, and the loop returns at the first answer with ok set. An
        // empty host list falls back to primaryHost alone.
        for (h in cfg.hosts().ifEmpty { listOf(cfg.primaryHost) }) {
            val r = XtreamApi.authenticate(h, user, pass)
            if (r.ok) return h to r
        }
        return null
    }
}

/**
 * A one-item Menu acts as the confirmation. Only picking OK clears the session and restarts at
 * login in a fresh task; Close or dismiss leaves everything as it was.
 */
internal fun logout(ctx: Context, act: SettingsComposeActivity, dlg: MutableState<SettingsComposeActivity.SDlg?>) {
    dlg.value = SettingsComposeActivity.SDlg.Menu(ctx.getString(R.string.settings_logout), listOf(ctx.getString(R.string.ok))) {
        AppStore.clearSession(ctx)
        ctx.startActivity(Intent(ctx, LoginComposeActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        act.finish()
    }
}

/**
 * The Menu index w maps back into the same list read here, so the picked entry's URL and name go
 * to M3uActivity as extras.
 */
internal fun openM3u(ctx: Context, dlg: MutableState<SettingsComposeActivity.SDlg?>) {
    val list = M3uStore.playlists(ctx)
    // With no saved playlists there is only a toast and no dialog.
    if (list.isEmpty()) { SettingsRoot.toast(ctx, R.string.no_m3u); return }
    dlg.value = SettingsComposeActivity.SDlg.Menu(ctx.getString(R.string.open_m3u), list.map { it.name }) { w ->
        ctx.startActivity(Intent(ctx, M3uActivity::class.java).putExtra("m3u_url", list[w].url).putExtra("m3u_name", list[w].name))
    }
}

internal fun deleteM3u(ctx: Context, dlg: MutableState<SettingsComposeActivity.SDlg?>) {
    val list = M3uStore.playlists(ctx)
    if (list.isEmpty()) { SettingsRoot.toast(ctx, R.string.no_m3u); return }
    // Removal goes by the picked entry's URL, though the menu shows names, and no refresh(tick)
    // follows.
    dlg.value = SettingsComposeActivity.SDlg.Menu(ctx.getString(R.string.delete_m3u), list.map { it.name }) { w ->
        M3uStore.remove(ctx, list[w].url); SettingsRoot.toast(ctx, R.string.cleared)
    }
}

/** Switches to a saved account on the host that accepts it now, then home opens with it. */
internal fun switchAccount(ctx: Context, scope: CoroutineScope, dlg: MutableState<SettingsComposeActivity.SDlg?>, act: SettingsComposeActivity) {
    val accounts = AccountsStore.accounts(ctx)
    if (accounts.isEmpty()) { SettingsRoot.toast(ctx, R.string.no_accounts); return }
    val current = AppStore.username(ctx).orEmpty()
    // The active user gets a check mark, but picking it still saves the session again and restarts
    // home.
    dlg.value = SettingsComposeActivity.SDlg.Menu(ctx.getString(R.string.switch_account),
        accounts.map { it.user + if (it.user == current) " ✓" else "" }) { w ->
        val a = accounts[w]
        scope.launch {
            // The session is saved first, then refreshFallbackAccount runs on IO, and home opens
            // only after that returns.
            AppStore.saveSession(ctx, a.user, a.pass, a.expiry)
            withContext(Dispatchers.IO) { refreshFallbackAccount(a, ctx) }
            SettingsRoot.toast(ctx, R.string.account_switched)
            SettingsRoot.goHome(ctx, act)
        }
    }
}

internal fun addAccount(ctx: Context, scope: CoroutineScope, act: SettingsComposeActivity, dlg: MutableState<SettingsComposeActivity.SDlg?>) {
    dlg.value = SettingsComposeActivity.SDlg.Text2(ctx.getString(R.string.add_account), ctx.getString(R.string.username_hint),
        ctx.getString(R.string.password_hint), false, true, ctx.getString(R.string.login_button)) { u0, p ->
        val u = u0.trim()
        // The username is trimmed and the password is kept exactly as typed. DialogHost has
        // already closed the dialog, so an empty value ends with just the toast.
        if (u.isEmpty() || p.isEmpty()) SettingsRoot.toast(ctx, R.string.login_empty)
        else scope.launch { addAccountAuth(ctx, u, p, act) }
    }
}

/** Deletes a saved account; deleting the active one moves the session to the first left, or ends it. */
internal fun deleteAccount(ctx: Context, scope: CoroutineScope, tick: MutableState<Int>, dlg: MutableState<SettingsComposeActivity.SDlg?>) {
    val accounts = AccountsStore.accounts(ctx)
    if (accounts.isEmpty()) { SettingsRoot.toast(ctx, R.string.no_accounts); return }
    dlg.value = SettingsComposeActivity.SDlg.Menu(ctx.getString(R.string.delete_account), accounts.map { it.user }) { w ->
        val a = accounts[w]
        // The list is read again after removal, so rem[0] is the first account still left.
        AccountsStore.remove(ctx, a.user)
        // The session moves only when the deleted user was the active one. With none left, the
        // session is cleared, but this screen stays open and only refreshes.
        if (AppStore.username(ctx) == a.user) {
            val rem = AccountsStore.accounts(ctx)
            if (rem.isNotEmpty()) AppStore.saveSession(ctx, rem[0].user, rem[0].pass, rem[0].expiry) else AppStore.clearSession(ctx)
        }
        SettingsRoot.toast(ctx, R.string.account_deleted)
        SettingsRoot.refresh(tick)
    }
}

/** Brings the WARP tunnel up; a failure says so. The switch shows the state it ends in. */
internal suspend fun connectWarp(ctx: Context, warpNonce: MutableState<Int>, tick: MutableState<Int>) {
    // setEnabled returns a Result. On failure the long toast shows the title followed by the
    // exception's message, or nothing after the colon when there is none.
    val r = WarpTunnel.setEnabled(ctx, true)
    if (r.isFailure) Toast.makeText(ctx, ctx.getString(R.string.warp_title) + ": " + (r.exceptionOrNull()?.message ?: ""), Toast.LENGTH_LONG).show()
    // Both counters are bumped on success and on failure, so the switch is redrawn from the state
    // the call ended in.
    warpNonce.value++; tick.value++
}

internal suspend fun disconnectWarp(ctx: Context, warpNonce: MutableState<Int>, tick: MutableState<Int>) {
    // The result of turning the tunnel off is not checked; the counters are bumped in every case.
    WarpTunnel.setEnabled(ctx, false)
    warpNonce.value++; tick.value++
}

internal fun settingsRootSetDlg(dlg: MutableState<SettingsComposeActivity.SDlg?>, d: SettingsComposeActivity.SDlg) { dlg.value = d }
