package com.eldenix.specter8k

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import android.widget.Toast

/** Родительский замок: запрос PIN перед открытием защищённого раздела.
 *  Незаданный PIN — проверка пропускается сразу. */
object PinGate {
    /** Спросить PIN (если он вообще задан) и вызвать onOk только при верном. Нет PIN → сразу onOk. */
    fun ask(activity: Activity, onOk: () -> Unit) {
        if (!SettingsStore.hasPin(activity)) { onOk(); return }
        val et = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = activity.getString(R.string.pin_hint)
            setPadding(48, 32, 48, 16)
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.parental_lock)
            .setView(et)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (SettingsStore.verifyPin(activity, et.text.toString().trim())) onOk()
                else Toast.makeText(activity, R.string.pin_wrong, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }
}
