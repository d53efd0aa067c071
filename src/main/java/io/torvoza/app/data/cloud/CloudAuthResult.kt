/*
 * Pairs a settings CloudSession with a CloudAccount in one value-compared record.
 */
package io.torvoza.app.data.cloud

import io.torvoza.app.data.settings.CloudSession

data class CloudAuthResult(
    val session: CloudSession,
    val account: CloudAccount,
)
