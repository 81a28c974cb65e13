package com.eldenix.specter8k

/** Records the "browse2" frame step when the browse screen is shown. */
internal suspend fun BrowseComposeActivity.logBrowse2Frame() {
    // A suspend call, so the caller continues only after StepLog.frame returns.
    StepLog.frame(this, "browse2")
}
