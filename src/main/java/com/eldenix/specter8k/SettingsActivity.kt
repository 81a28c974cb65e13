/*
 * Shows app settings as a two-column grid of icon tiles, each opening a dialog that reads the
 * current value from SettingsStore, AppStore, AccountsStore, M3uStore or LibraryStore and writes
 * the user's choice back. onCreate loads the panel config into cfg, fills the account and footer
 * text, then builds the grid. Category loading, authentication and host detection run on a
 * background thread and return through runOnUiThread before touching dialogs or toasts. Adding or
 * switching an account replaces the stored session and active host, then restarts at the home
 * screen. Picking a language recreates the activity so attachBaseContext applies it.
 */
package com.eldenix.specter8k

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/** Uygulama ayarları — geniş tile ızgarası. */
class SettingsActivity : Activity() {

    /**
     * Loaded once in onCreate; primaryHost is used for category and login requests, and backupHost
     * is the add-account fallback. As a lateinit it throws if read before onCreate assigns it.
     */
    private lateinit var cfg: PanelConfig

    /**
     * One grid entry: a drawable resource id, label text already resolved from resources, and the
     * handler run when its cell is clicked.
     */
    private data class Tile(val icon: Int, val label: String, val action: () -> Unit)

    /**
     * Wraps the base context before the activity creates its resources, so string lookups here use
     * Lang's context. recreate() after a language pick runs through this again.
     */
    override fun attachBaseContext(newBase: android.content.Context) {
        /**
         * Hands Lang.wrap's result to the framework in place of the raw context, so every resource
         * lookup after this point goes through the wrapped one.
         */
        super.attachBaseContext(Lang.wrap(newBase))
    }

    /**
     * Turns a flag into the localized on/off label. Callers put these labels in different orders,
     * so each dialog maps the clicked index back to a value in its own way.
     */
    private fun onOff(v: Boolean) = getString(if (v) R.string.settings_on else R.string.settings_off)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Orientation is applied before the layout is inflated, and the back button is added once
        // the content view exists.
        Ui.applyOrientation(this)
        setContentView(R.layout.activity_settings)
        Ui.addBackButton(this)
        // cfg must be set before any tile handler runs, because handlers for categories and
        // accounts read its hosts.
        cfg = AppStore.loadConfig(this)
        findViewById<TextView>(R.id.tvSettingsTitle).text = getString(R.string.settings)
        // Fills the account and footer text views from the stored session before the tiles are
        // built.
        refreshAccountInfo()
        buildTiles()
    }

    /** Tüm ayar seçeneklerini ikonlu, büyük tile ızgarasına kurar (iki sütun). */
    private fun buildTiles() {
        // The grid is cleared first, so calling this again rebuilds the cells instead of adding a
        // second set.
        val grid = findViewById<GridLayout>(R.id.tilesGrid)
        grid.removeAllViews()
        // List position sets grid position: tile i goes to row i / 2, column i % 2. The 23 tiles
        // fill 12 rows, and the last tile sits alone in column 0 of row 11.
        val t = listOf(
            Tile(R.drawable.ic_t_lang, getString(R.string.settings_change_language)) { pickLanguage() },
            Tile(R.drawable.ic_t_switch, getString(R.string.settings_change_playlist)) { accountsDialog() },
            Tile(R.drawable.ic_t_sort, getString(R.string.settings_channel_sort)) { pickSort() },
            Tile(R.drawable.ic_t_eyeoff, getString(R.string.settings_hide_live_cats)) { pickCategories(lock = false, listOf(Mode.LIVE)) },
            Tile(R.drawable.ic_t_eyeoff, getString(R.string.settings_hide_movie_cats)) { pickCategories(lock = false, listOf(Mode.VOD)) },
            Tile(R.drawable.ic_t_eyeoff, getString(R.string.settings_hide_series_cats)) { pickCategories(lock = false, listOf(Mode.SERIES)) },
            Tile(R.drawable.ic_t_pages, getString(R.string.settings_hide_pages)) { pickHidePages() },
            Tile(R.drawable.ic_t_lock, getString(R.string.parental_lock)) { parentalDialog() },
            Tile(R.drawable.ic_t_plus, getString(R.string.add_m3u)) { m3uDialog() },
            Tile(R.drawable.ic_t_film, getString(R.string.settings_live_format)) { pickLiveFormat() },
            Tile(R.drawable.ic_t_history, getString(R.string.settings_clear_channel_history)) { clearHistoryKind(0) },
            Tile(R.drawable.ic_t_history, getString(R.string.settings_clear_movie_history)) { clearHistoryKind(1) },
            Tile(R.drawable.ic_t_history, getString(R.string.settings_clear_series_history)) { clearHistoryKind(2) },
            Tile(R.drawable.ic_t_home, getString(R.string.settings_home_movie_cat)) { pickHomeCat(vod = true) },
            Tile(R.drawable.ic_t_home, getString(R.string.settings_home_series_cat)) { pickHomeCat(vod = false) },
            Tile(R.drawable.ic_t_external, getString(R.string.settings_auto_preview)) { pickAutoplay() },
            Tile(R.drawable.ic_t_subtitle, getString(R.string.settings_subtitles)) { pickSubtitles() },
            Tile(R.drawable.ic_t_external, getString(R.string.settings_external_player_tile)) { pickExternal() },
            Tile(R.drawable.ic_t_clock, getString(R.string.settings_time_format)) { pickTimeFormat() },
            Tile(R.drawable.ic_t_device, getString(R.string.settings_device_type)) { pickDeviceType() },
            Tile(R.drawable.ic_t_engine, getString(R.string.engine_label)) { pickEngine() },
            Tile(R.drawable.ic_t_key, getString(R.string.tmdb_label)) { editTmdbKey() },
            Tile(R.drawable.ic_t_info, getString(R.string.settings_about)) { aboutApp() }
        )
        // Pixel sizes are computed once through Ui.sdpPx and shared by every cell.
        val iconPx = Ui.sdpPx(this, 12f)
        val mHor = Ui.sdpPx(this, 3f)
        val mVert = Ui.sdpPx(this, 1f)
        val padV = Ui.sdpPx(this, 9f)
        // Each tile becomes a vertical card with an icon above its label, built in code rather
        // than inflated.
        t.forEachIndexed { i, tile ->
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setBackgroundResource(R.drawable.bg_card)
                setPadding(mHor, padV, mHor, padV)
                // Focusable lets a D-pad move between cells. Clickable makes both touch and the
                // D-pad centre key fire the click listener.
                isFocusable = true; isClickable = true
            }
            cell.addView(ImageView(this).apply {
                setImageResource(tile.icon)
                // Every icon is tinted opaque white, whatever colours the drawable has.
                setColorFilter(0xFFFFFFFF.toInt())
                layoutParams = LinearLayout.LayoutParams(iconPx, iconPx)
            })
            cell.addView(TextView(this).apply {
                text = tile.label
                setTextColor(0xFFFFFFFF.toInt())
                textSize = Ui.ssp(this@SettingsActivity, 8f)
                gravity = Gravity.CENTER
                // -2 is WRAP_CONTENT for both dimensions. The top margin separates the label from
                // the icon.
                layoutParams = LinearLayout.LayoutParams(-2, -2).apply { topMargin = Ui.sdpPx(this@SettingsActivity, 3f) }
            })
            // Row spec i / 2 and column spec i % 2 with weight 1. Together with width 0 set below,
            // the two columns split the row width equally. Example: i = 5 gives row 2, column 1.
            cell.layoutParams = GridLayout.LayoutParams(
                GridLayout.spec(i / 2), GridLayout.spec(i % 2, 1f)
            ).apply {
                // Width 0 lets the column weight decide the cell width. Height -2 wraps the
                // content.
                width = 0; height = -2; setMargins(mHor, mVert, mHor, mVert)
            }
            // Runs the tile's own lambda, which opens that setting's dialog.
            cell.setOnClickListener { tile.action() }
            // Scales a focused cell to 1.05 over 120 ms and returns it to 1 when focus leaves, so
            // the D-pad position is visible.
            cell.setOnFocusChangeListener { v, has -> v.animate().scaleX(if (has) 1.05f else 1f).scaleY(if (has) 1.05f else 1f).setDuration(120).start() }
            grid.addView(cell)
            // On TV only, the first cell takes focus. post defers the request until the cell has
            // been added to the grid.
            if (i == 0 && Ui.isTv(this)) cell.post { cell.requestFocus() }
        }
    }

    /** Uygulama dilini seçtirir ve anında uygular. */
    private fun pickLanguage() {
        // Lang.NAMES order must match the index stored by SettingsStore.lang, since that index
        // marks the checked item and is what setLang saves.
        val names = Lang.NAMES.toTypedArray<CharSequence>()
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_change_language))
            .setSingleChoiceItems(names, SettingsStore.lang(this)) { dlg, which ->
                SettingsStore.setLang(this, which)
                // The dialog is dismissed before recreate so it does not outlive the activity
                // being rebuilt.
                dlg.dismiss()
                recreate()  // dili yeni çerçeveyle anında uygula
            }
            .setNegativeButton(R.string.close, null).show()
    }

    /** Saat biçimini seçtirir (12 / 24 saat). */
    private fun pickTimeFormat() {
        // The saved value is the list index: 0 = 12h, 1 = 24h.
        val items = arrayOf<CharSequence>("12h", "24h")
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_time_format))
            .setSingleChoiceItems(items, SettingsStore.timeFormat(this)) { dlg, which ->
                SettingsStore.setTimeFormat(this, which); toast(R.string.saved); dlg.dismiss()
            }.setNegativeButton(R.string.close, null).show()
    }

    /** Otomatik önizlemeyi açar/kapatır. */
    private fun pickAutoplay() {
        // Stored as a boolean. Item 0 is "on", so on maps to index 0 and a click on index 0 saves
        // true.
        val on = SettingsStore.autoplayPreview(this)
        val items = arrayOf<CharSequence>(onOff(true), onOff(false))
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_auto_preview))
            .setSingleChoiceItems(items, if (on) 0 else 1) { dlg, which ->
                SettingsStore.setAutoplayPreview(this, which == 0); toast(R.string.saved); dlg.dismiss()
            }.setNegativeButton(R.string.close, null).show()
    }

    /** Harici oynatıcı varsayılanını ayarlar. */
    private fun pickExternal() {
        // Item 0 is the built-in player and item 1 the external one, so a stored true checks index
        // 1. Only which == 1 saves true.
        val on = SettingsStore.externalDefault(this)
        val items = arrayOf<CharSequence>(getString(R.string.settings_builtin_player),
            getString(R.string.settings_external_player_tile))
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_player))
            .setSingleChoiceItems(items, if (on) 1 else 0) { dlg, which ->
                SettingsStore.setExternalDefault(this, which == 1); toast(R.string.saved); dlg.dismiss()
            }.setNegativeButton(R.string.close, null).show()
    }

    /** Cihaz tipini otomatik / TV / Mobil olarak zorlar. */
    private fun pickDeviceType() {
        // The stored int is the list index: 0 automatic, 1 TV, 2 mobile.
        val items = arrayOf<CharSequence>(getString(R.string.settings_automatic),
            getString(R.string.settings_tv),
            getString(R.string.settings_mobile))
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_device_type))
            .setSingleChoiceItems(items, SettingsStore.deviceType(this)) { dlg, which ->
                SettingsStore.setDeviceType(this, which); toast(R.string.saved); dlg.dismiss()
            }.setNegativeButton(R.string.close, null).show()
    }

    /** Altyazı açma/kapamayı ayarlar. */
    private fun pickSubtitles() {
        // "Off" comes first here and the index itself is stored: 0 = off, 1 = on. pickAutoplay
        // instead puts "on" first and stores a boolean.
        val items = arrayOf<CharSequence>(onOff(false), onOff(true))
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_subtitles))
            .setSingleChoiceItems(items, SettingsStore.subtitles(this)) { dlg, which ->
                SettingsStore.setSubtitles(this, which); toast(R.string.saved); dlg.dismiss()
            }.setNegativeButton(R.string.close, null).show()
    }

    /** Canlı yayın akış biçimini seçtirir (MPEG TS / HLS m3u8). */
    private fun pickLiveFormat() {
        // The stored int is the index: 0 = MPEG TS, 1 = HLS.
        val items = arrayOf<CharSequence>("MPEG (TS)", "HLS (m3u8)")
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_live_format))
            .setSingleChoiceItems(items, SettingsStore.liveFormat(this)) { dlg, which ->
                SettingsStore.setLiveFormat(this, which); toast(R.string.saved); dlg.dismiss()
            }.setNegativeButton(R.string.close, null).show()
    }

    /** Gizlenecek ana sayfaları çoğul seçim olarak ayarlar. */
    private fun pickHidePages() {
        // These mode strings are what the hidden-pages set holds, and they must line up index for
        // index with the labels below.
        val modes = listOf("LIVE", "VOD", "SERIES")
        val names = arrayOf<CharSequence>(getString(R.string.live_tv),
            getString(R.string.movies),
            getString(R.string.series))
        val hidden = SettingsStore.hiddenPages(this)
        // Boxes start from the stored set. Example: stored {"VOD"} gives [false, true, false]. The
        // listener only edits this array, so Close discards changes and only Save writes them.
        val checked = BooleanArray(modes.size) { modes[it] in hidden }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_hide_pages))
            .setMultiChoiceItems(names, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(R.string.save) { _, _ ->
                val sel = modes.filterIndexed { i, _ -> checked[i] }.toSet()
                // The saved set holds only the checked mode strings. Unchecking all three saves an
                // empty set.
                SettingsStore.setHiddenPages(this, sel); toast(R.string.saved)
            }.setNegativeButton(R.string.close, null).show()
    }

    /** Hesaplar: değiştir (switch) / ekle (add) / sil (delete). */
    private fun accountsDialog() {
        // Item order must match the when below: 0 switch, 1 add, 2 delete.
        val items = arrayOf(getString(R.string.switch_account), getString(R.string.add_account), getString(R.string.delete_account))
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_playlist_accounts))
            .setItems(items) { _, which ->
                when (which) { 0 -> switchAccount(); 1 -> addAccount(); 2 -> deleteAccount() }
            }
            .setNegativeButton(R.string.close, null).show()
    }

    /** Ebeveyn kilidi: PIN belirle veya kilitlenecek kategorileri seç. */
    private fun parentalDialog() {
        // The first label reads "change" or "set" depending on whether a PIN is already stored.
        // Both lead to setPin.
        val items = arrayOf(
            getString(if (SettingsStore.hasPin(this)) R.string.pin_change else R.string.pin_set),
            getString(R.string.pin_remove_btn), getString(R.string.lock_cats)
        )
        AlertDialog.Builder(this).setTitle(R.string.parental_lock)
            .setItems(items) { _, which ->
                when (which) {
                    // setPin asks for the current PIN first when one exists.
                    0 -> setPin()
                    1 -> clearPin()
                    // Locking shows all three modes in one picker, so saving rebuilds the locked
                    // keys for every mode that loaded.
                    2 -> pickCategories(lock = true, modes = listOf(Mode.LIVE, Mode.VOD, Mode.SERIES))
                }
            }.setNegativeButton(R.string.close, null).show()
    }

    /** M3U bölümü: ekle / aç (ad ile seç) / sil (ad ile seç). */
    private fun m3uDialog() {
        // Item order must match the when below: 0 add, 1 open, 2 delete.
        val items = arrayOf(getString(R.string.add_m3u), getString(R.string.open_m3u), getString(R.string.delete_m3u))
        AlertDialog.Builder(this).setTitle("M3U")
            .setItems(items) { _, which ->
                when (which) { 0 -> addM3u(); 1 -> openM3u(); 2 -> deleteM3u() }
            }.setNegativeButton(R.string.close, null).show()
    }

    /** Hakkında: uygulama adı, sürüm, kullanıcı adı, bitiş tarihi; paylaşma butonu. */
    private fun aboutApp() {
        // A missing package entry or a null versionName both become "", so the text never shows
        // "null".
        val ver = try { packageManager.getPackageInfo(packageName, 0).versionName } catch (_: Exception) { null } ?: ""
        val user = AppStore.username(this) ?: ""
        val expiry = AppStore.expiry(this) ?: ""
        val body = buildString {
            append(getString(R.string.app_name)).append("  ").append(ver)
            append("\n").append(getString(R.string.account_label)).append(": ").append(user)
            // The expiry line appears only when a non-empty expiry is stored.
            if (expiry.isNotEmpty()) append("\n").append(getString(R.string.account_expiry, expiry))
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(body)
            .setPositiveButton(getString(R.string.settings_share)) { _, _ ->
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, "${getString(R.string.app_name)} $ver")
                }, getString(R.string.app_name)))
            }
            .setNegativeButton(R.string.close, null).show()
    }

    /** Motor seçimi: Hızlı veya Uyumluluk. */
    private fun pickEngine() {
        // The stored int is the index: 0 = fast, 1 = compatibility.
        val items = arrayOf<CharSequence>(getString(R.string.engine_fast), getString(R.string.engine_compat))
        AlertDialog.Builder(this)
            .setTitle(R.string.engine_label)
            .setSingleChoiceItems(items, SettingsStore.engine(this)) { dlg, which ->
                SettingsStore.setEngine(this, which); toast(R.string.saved); dlg.dismiss()
            }
            .setNegativeButton(R.string.close, null).show()
    }

    /** TMDB API anahtarını gir/sakla. */
    private fun editTmdbKey() {
        // Prefilled with the stored key. It is saved exactly as typed, with no trimming, when Save
        // is pressed.
        val input = EditText(this).apply {
            hint = getString(R.string.tmdb_hint)
            setText(SettingsStore.tmdbKey(this@SettingsActivity))
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
        }
        // Padding is given in raw pixels here and in the other input dialogs, not converted
        // through Ui.sdpPx.
        val wrap = LinearLayout(this).apply { setPadding(56, 32, 56, 8); addView(input) }
        AlertDialog.Builder(this)
            .setTitle(R.string.tmdb_label)
            .setView(wrap)
            .setPositiveButton(R.string.save) { _, _ ->
                SettingsStore.setTmdbKey(this, input.text.toString()); toast(R.string.saved)
            }
            .setNegativeButton(R.string.close, null).show()
    }

    /**
     * Both fields are trimmed and both must be non-empty. Otherwise only the login_empty toast
     * appears, and the dialog closes either way.
     */
    private fun addM3u() {
        val nameIn = EditText(this).apply { hint = getString(R.string.m3u_name_hint) }
        val urlIn = EditText(this).apply {
            hint = getString(R.string.m3u_url_hint)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
        }
        val wrap = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(56, 32, 56, 8); addView(nameIn); addView(urlIn) }
        AlertDialog.Builder(this).setTitle(R.string.add_m3u).setView(wrap)
            .setPositiveButton(R.string.save) { _, _ ->
                val n = nameIn.text.toString().trim(); val u = urlIn.text.toString().trim()
                if (n.isNotEmpty() && u.isNotEmpty()) { M3uStore.add(this, n, u); toast(R.string.saved) } else toast(R.string.login_empty)
            }
            .setNegativeButton(R.string.close, null).show()
    }

    private fun openM3u() {
        // The list is read once, and the clicked index points into this same snapshot.
        val list = M3uStore.playlists(this)
        if (list.isEmpty()) { toast(R.string.no_m3u); return }
        AlertDialog.Builder(this).setTitle(R.string.open_m3u)
            .setItems(list.map { it.name }.toTypedArray<CharSequence>()) { _, which ->
                val p = list[which]
                // M3uActivity gets the playlist through the "m3u_url" and "m3u_name" extras.
                startActivity(Intent(this, M3uActivity::class.java)
                    .putExtra("m3u_url", p.url).putExtra("m3u_name", p.name))
            }
            .setNegativeButton(R.string.close, null).show()
    }

    /**
     * Removal is keyed by URL, so the entry removed is matched on its URL, not its name.
     */
    private fun deleteM3u() {
        val list = M3uStore.playlists(this)
        if (list.isEmpty()) { toast(R.string.no_m3u); return }
        AlertDialog.Builder(this).setTitle(R.string.delete_m3u)
            .setItems(list.map { it.name }.toTypedArray<CharSequence>()) { _, which ->
                M3uStore.remove(this, list[which].url); toast(R.string.cleared)
            }
            .setNegativeButton(R.string.close, null).show()
    }

    /** Ana sayfada gösterilecek film/dizi kategorisini seç. */
    private fun pickHomeCat(vod: Boolean) {
        // Missing credentials become empty strings rather than stopping the request.
        val user = AppStore.username(this) ?: ""; val pass = AppStore.password(this) ?: ""
        val loading = AlertDialog.Builder(this).setMessage(R.string.loading).show()
        // The category request runs off the UI thread while the loading dialog is shown. Results
        // come back through runOnUiThread.
        thread {
            val cats = if (vod) ContentApi.vodCategories(cfg.primaryHost, user, pass)
                       else ContentApi.seriesCategories(cfg.primaryHost, user, pass)
            runOnUiThread {
                loading.dismiss()
                // An empty category list only dismisses the loading dialog and shows the
                // load-error toast. No picker opens.
                if (cats.isEmpty()) { toast(R.string.load_error); return@runOnUiThread }
                // Index 0 is the "auto first" entry, so category k in cats appears at index k + 1.
                val items = (listOf(getString(R.string.auto_first)) + cats.map { it.name }).toTypedArray<CharSequence>()
                AlertDialog.Builder(this)
                    .setTitle(R.string.choose_category)
                    .setItems(items) { _, which ->
                        val id = if (which == 0) "" else cats[which - 1].id
                        if (vod) SettingsStore.setHomeVodCat(this, id) else SettingsStore.setHomeSeriesCat(this, id)
                        toast(R.string.saved)
                    }
                    .setNegativeButton(R.string.close, null).show()
            }
        }
    }

    private fun pickSort() {
        // The stored int is the index: 0 default, 1 A–Z, 2 Z–A.
        val items = arrayOf(getString(R.string.sort_default), getString(R.string.sort_az), getString(R.string.sort_za))
        AlertDialog.Builder(this)
            .setTitle(R.string.sort_order)
            .setSingleChoiceItems(items, SettingsStore.listSort(this)) { dlg, which ->
                SettingsStore.setListSort(this, which); toast(R.string.saved); dlg.dismiss()
            }
            .setNegativeButton(R.string.close, null).show()
    }

    /** type: 0=kanal, 1=filmler, 2=diziler. Yalnız seçili türün geçmişini temizler. */
    private fun clearHistoryKind(type: Int) {
        // Any type other than 0, 1 or 2 clears nothing but still shows the cleared toast.
        when (type) {
            0 -> LibraryStore.clearRecentChannels(this)
            // Films and series share one progress store and are told apart by the mode string
            // "VOD" or "EP".
            1 -> LibraryStore.clearProgressByMode(this, "VOD")
            2 -> LibraryStore.clearProgressByMode(this, "EP")
        }
        toast(R.string.cleared)
    }

    /**
     * Rebuilds both text views from the stored session and account list. It is called again after
     * an account delete and after PIN changes so the text stays current.
     */
    private fun refreshAccountInfo() {
        val user = AppStore.username(this) ?: ""
        val expiry = AppStore.expiry(this) ?: ""
        val count = AccountsStore.accounts(this).size
        findViewById<TextView>(R.id.tvSettingsAccount).text = buildString {
            append(getString(R.string.account_label)).append(": ").append(user)
            if (expiry.isNotEmpty()) append("\n").append(getString(R.string.account_expiry, expiry))
            // count both picks the plural form and fills the number in the string.
            append("\n").append(resources.getQuantityString(R.plurals.accounts_count, count, count))
        }
        // Alt bilgi: uygulama sürümü, hesap ve bitiş tarihi.
        val ver = try { packageManager.getPackageInfo(packageName, 0).versionName } catch (_: Exception) { null } ?: ""
        // The footer repeats the name, version and account on fewer lines, with the expiry on the
        // same line as the account.
        findViewById<TextView>(R.id.tvSettingsFooter).text = buildString {
            append(getString(R.string.app_name)).append("  •  ").append(ver).append("\n")
            append(getString(R.string.account_label)).append(": ").append(user)
            if (expiry.isNotEmpty()) append("  •  ").append(getString(R.string.account_expiry, expiry))
        }
    }

    /**
     * Short toast from a string resource. Every dialog here reports its result through this.
     */
    private fun toast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()

    /** Yeni hesap kaydeder ve oturumu o hesaba geçirip ana sayfaya döner. */
    private fun addAccount() {
        // The username is trimmed but the password is used as typed.
        val userIn = EditText(this).apply { hint = getString(R.string.username_hint); inputType = android.text.InputType.TYPE_CLASS_TEXT }
        val passIn = EditText(this).apply { hint = getString(R.string.password_hint); inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val wrap = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(56, 32, 56, 8); addView(userIn); addView(passIn) }
        AlertDialog.Builder(this).setTitle(R.string.add_account).setView(wrap)
            .setPositiveButton(R.string.login_button) { _, _ ->
                val u = userIn.text.toString().trim(); val p = passIn.text.toString()
                // Returning from the listener only skips the login. The dialog has already closed.
                if (u.isEmpty() || p.isEmpty()) { toast(R.string.login_empty); return@setPositiveButton }
                thread {
                    // host records which server accepted the login, so the active host saved below
                    // is that server.
                    var host = cfg.primaryHost
                    var res = XtreamApi.authenticate(cfg.primaryHost, u, p)
                    // The backup host is tried only when the primary failed with the "network"
                    // message and a backup is set. A wrong-password answer from the primary is not
                    // retried.
                    if (!res.ok && res.message == "network" && cfg.backupHost.isNotBlank()) {
                        host = cfg.backupHost
                        res = XtreamApi.authenticate(cfg.backupHost, u, p)
                    }
                    runOnUiThread {
                        if (res.ok) {
                            // expiryUnix is in seconds and multiplied by 1000 for Date. Zero or
                            // less gives an empty expiry. The date is formatted with Locale.US so
                            // digits stay ASCII.
                            val expiry = if (res.expiryUnix > 0)
                                SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(res.expiryUnix * 1000)) else ""
                            // The account is added to the saved list first, then made the session,
                            // then bound to its host, before moving to home.
                            AccountsStore.addOrUpdate(this, u, p, expiry)
                            AppStore.saveSession(this, u, p, expiry)   // yeni eklenen aktif olsun
                            // Content is then asked of the host that accepted the account.
                            AppStore.setActiveHost(this, host)
                            toast(R.string.account_switched)
                            goHome()
                        } else {
                            // A "network" failure gets its own message. Any other failure shows
                            // the generic login failure.
                            toast(if (res.message == "network") R.string.login_network_error else R.string.login_failed)
                        }
                    }
                }
            }
            .setNegativeButton(R.string.close, null).show()
    }

    /** Kayıtlı hesaplardan birini seçip o hesaba geçer. */
    private fun switchAccount() {
        // The check mark in the list is added by comparing each user with the session's username.
        val accounts = AccountsStore.accounts(this)
        if (accounts.isEmpty()) { toast(R.string.no_accounts); return }
        val current = AppStore.username(this) ?: ""
        AlertDialog.Builder(this).setTitle(R.string.switch_account)
            .setItems(accounts.map { it.user + if (it.user == current) " ✓" else "" }.toTypedArray<CharSequence>()) { _, which ->
                val a = accounts[which]
                // The session switches at once, before the host is known. If detectHost returns
                // null, the previous active host stays and the app still goes home.
                AppStore.saveSession(this, a.user, a.pass, a.expiry)
                // The account's content comes from the host that accepts it now.
                thread {
                    // Host detection runs off the UI thread. Only the first element of the
                    // returned pair is stored.
                    SettingsRoot.detectHost(this, a.user, a.pass)?.let { AppStore.setActiveHost(this, it.first) }
                    runOnUiThread { toast(R.string.account_switched); goHome() }
                }
            }
            .setNegativeButton(R.string.close, null).show()
    }

    /** Seçilen kayıtlı hesabı siler; aktif hesapsa kalan ilk hesaba geçer ya da oturumu kapatır. */
    private fun deleteAccount() {
        // The list is read before removal. After removal it is read again, so rem holds only the
        // remaining accounts.
        val accounts = AccountsStore.accounts(this)
        if (accounts.isEmpty()) { toast(R.string.no_accounts); return }
        AlertDialog.Builder(this).setTitle(R.string.delete_account)
            .setItems(accounts.map { it.user }.toTypedArray<CharSequence>()) { _, which ->
                val a = accounts[which]; AccountsStore.remove(this, a.user)
                // The session changes only when the deleted user is the signed-in one. The first
                // remaining account takes over, or the session is cleared if none is left.
                if (AppStore.username(this) == a.user) {
                    val rem = AccountsStore.accounts(this)
                    if (rem.isNotEmpty()) AppStore.saveSession(this, rem[0].user, rem[0].pass, rem[0].expiry)
                    else AppStore.clearSession(this)
                }
                // The account count and user shown here may have changed, so the header and footer
                // are rebuilt.
                refreshAccountInfo()
                toast(R.string.account_deleted)
            }
            .setNegativeButton(R.string.close, null).show()
    }

    private fun goHome() {
        // CLEAR_TOP brings the existing home screen forward and drops whatever was above it in the
        // task. finish() then closes this screen too.
        startActivity(Intent(this, HomeActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    /** Maskeli PIN alanı üretir. */
    private fun pinField(hintRes: Int) = EditText(this).apply {
        // Numeric keypad with masked digits, used for both new-PIN fields.
        inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
        hint = getString(hintRes)
    }

    /** PIN belirle/değiştir; varsa önce mevcut PIN ile doğrulanır. */
    private fun setPin() {
        // An existing PIN must be confirmed through PinGate before a new one is asked for. With no
        // PIN stored, the new-PIN dialog opens at once.
        if (SettingsStore.hasPin(this)) PinGate.ask(this) { askNewPin() } else askNewPin()
    }

    private fun askNewPin() {
        // Both entries are trimmed before checking.
        val n1 = pinField(R.string.pin_new); val n2 = pinField(R.string.pin_repeat)
        val wrap = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(56, 32, 56, 8); addView(n1); addView(n2) }
        AlertDialog.Builder(this).setTitle(R.string.parental_lock).setView(wrap)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val a = n1.text.toString().trim(); val b = n2.text.toString().trim()
                // Length is checked before matching. Example: "123" twice gives pin_short, while
                // "1234" and "1243" give pin_mismatch.
                when {
                    a.length < 4 -> toast(R.string.pin_short)
                    a != b -> toast(R.string.pin_mismatch)
                    else -> { SettingsStore.setPin(this, a); refreshAccountInfo(); toast(R.string.pin_saved) }
                }
            }.setNegativeButton(R.string.close, null).show()
    }

    /** PIN'i sil (önce mevcut PIN ile doğrulanır) ve kilitleri temizler. */
    private fun clearPin() {
        // Without a stored PIN this only toasts. Otherwise the current PIN must be confirmed
        // before anything is cleared.
        if (!SettingsStore.hasPin(this)) { toast(R.string.pin_none); return }
        PinGate.ask(this) {
            // The locked-category set is emptied together with the PIN, so no category stays
            // locked once the PIN is gone.
            SettingsStore.clearPin(this); SettingsStore.setLocked(this, emptySet())
            refreshAccountInfo(); toast(R.string.pin_removed)
        }
    }

    /** Kategori listesini çoğul seçimle gösterir ve hide/lock kümesini günceller. */
    private fun pickCategories(lock: Boolean, modes: List<Mode>) {
        // Missing credentials become empty strings rather than stopping the requests.
        val user = AppStore.username(this) ?: ""; val pass = AppStore.password(this) ?: ""
        val dlg = AlertDialog.Builder(this).setMessage(R.string.loading).show()
        // Each mode's categories are fetched one after another on this background thread, then all
        // results go to the UI thread together.
        thread {
            val pairs = mutableListOf<Pair<String, String>>() // key="MODE:id", label
            for (m in modes) {
                // The when covers every Mode value, so each requested mode maps to exactly one
                // category request.
                val list = when (m) {
                    Mode.LIVE -> ContentApi.liveCategories(cfg.primaryHost, user, pass)
                    Mode.VOD -> ContentApi.vodCategories(cfg.primaryHost, user, pass)
                    Mode.SERIES -> ContentApi.seriesCategories(cfg.primaryHost, user, pass)
                }
                // The mode label prefixes each entry so the combined lock picker can tell live,
                // film and series categories apart.
                val tag = when (m) { Mode.LIVE -> getString(R.string.live_tv); Mode.VOD -> getString(R.string.movies); Mode.SERIES -> getString(R.string.series) }
                // Example: a VOD category with id 7 gets key "VOD:7" and a label of the films
                // string, a colon, then its name.
                list.forEach { pairs.add("${m.name}:${it.id}" to "$tag: ${it.name}") }
            }
            runOnUiThread {
                dlg.dismiss()
                // No categories at all, for every requested mode, ends with the load-error toast
                // and no picker.
                if (pairs.isEmpty()) { toast(R.string.load_error); return@runOnUiThread }
                // The same key format is used for both sets, so a key is checked when it is
                // already in the locked or hidden set.
                val current = if (lock) SettingsStore.locked(this) else SettingsStore.hidden(this)
                val names = pairs.map { it.second }.toTypedArray<CharSequence>()
                val checked = BooleanArray(pairs.size) { pairs[it].first in current }
                AlertDialog.Builder(this)
                    .setTitle(if (lock) R.string.lock_cats else R.string.hide_cats)
                    .setMultiChoiceItems(names, checked) { _, which, isChecked -> checked[which] = isChecked }
                    .setPositiveButton(R.string.save) { _, _ ->
                        // Diğer modlara ait seçimleri koru; yalnız seçili modları güncelle.
                        val modeNames = pairs.map { it.first.substringBefore(':') }.toSet()
                        // Keys whose mode prefix is not among the modes listed here (not asked
                        // for, or whose categories failed to load) are kept as they were. Keys of
                        // listed modes are dropped and rebuilt from the checkboxes. Example:
                        // modes [LIVE] with stored {"LIVE:3","VOD:7"} gives {"VOD:7"} plus every
                        // checked LIVE key. The colon makes the prefix match only a whole mode
                        // name.
                        val keepOthers = current.filterNot { key -> modeNames.any { key.startsWith("$it:") } }.toMutableSet()
                        // Checked keys of the listed modes are added back. The set collapses
                        // duplicates.
                        pairs.filterIndexed { i, _ -> checked[i] }.forEach { keepOthers.add(it.first) }
                        // lock decides which set is overwritten. The other set is left untouched.
                        if (lock) SettingsStore.setLocked(this, keepOthers) else SettingsStore.setHidden(this, keepOthers)
                        toast(R.string.saved)
                    }
                    .setNegativeButton(R.string.close, null).show()
            }
        }
    }
}
