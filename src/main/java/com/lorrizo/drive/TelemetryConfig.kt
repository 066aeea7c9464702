/*
 * Holds the ingest endpoint, token and throttle intervals; telemetry counts as configured whenever
 * the token is non-blank.
 */
package com.lorrizo.drive

object TelemetryConfig {
    const val BASE_URL: String = "https://telemetry-ingest.example"

    const val INGEST_TOKEN: String = "YOUR_INGEST_TOKEN"

    const val MIN_UPLOAD_INTERVAL_MS: Long = 20L * 60 * 60 * 1000
    const val ERROR_POST_COOLDOWN_MS: Long = 6L * 60 * 60 * 1000

    val isConfigured: Boolean get() = INGEST_TOKEN.isNotBlank()
}
