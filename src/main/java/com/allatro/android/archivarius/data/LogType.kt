/*
 * Log file kinds; KcsLogUrlGeneratorApi sends the lowercased name, e.g. "sdk".
 */
package com.allatro.android.archivarius.data

/**
 * Kind of an uploaded log file.
 */
enum class LogType {
    SDK
}
