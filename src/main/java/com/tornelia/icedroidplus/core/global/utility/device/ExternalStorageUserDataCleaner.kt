/*
 * Wipes user data from shared external storage. It first deletes every image, audio and video row
 * from MediaStore, then walks the top-level entries of the external storage directory and removes
 * them. Two exemption sets steer the walk: directories in the partial set are emptied but kept,
 * and the full set is skipped entirely. Both sets are built lazily on first access and dropped at
 * the end of each cleanup, so the next run rebuilds them from the current storage path.
 */
package com.tornelia.icedroidplus.core.global.utility.device

import android.content.Context
import android.os.Environment
import android.provider.MediaStore

import com.tornelia.icedroidplus.core.global.utility.IceLogger

import java.io.File
import java.util.HashSet

 class ExternalStorageUserDataCleaner {

    companion object {
         const val TAG = "ExtStorageUserDataClean"
    }

    /**
     * Stays null until the getter below first builds it, and is reset to null after each
     * cleanUpExternalStorage run.
     */
    private var partialExemptedDirs : HashSet<File>? = null
    private var fullExemptedDirs : HashSet<File>? = null

    // Directories whose content is cleaned but which are kept themselves
    private val getPartialExemptedDirs : HashSet<File>
        get() {
            if (partialExemptedDirs == null) {
                partialExemptedDirs = arrayOf(
                    Environment.getExternalStorageDirectory().resolve(Environment.DIRECTORY_MUSIC),
                    Environment.getExternalStorageDirectory().resolve(Environment.DIRECTORY_PODCASTS),
                    Environment.getExternalStorageDirectory().resolve(Environment.DIRECTORY_RINGTONES),
                    Environment.getExternalStorageDirectory().resolve(Environment.DIRECTORY_ALARMS),
                    Environment.getExternalStorageDirectory().resolve(Environment.DIRECTORY_NOTIFICATIONS),
                    Environment.getExternalStorageDirectory().resolve(Environment.DIRECTORY_PICTURES),
                    Environment.getExternalStorageDirectory().resolve(Environment.DIRECTORY_MOVIES),
                    Environment.getExternalStorageDirectory().resolve(Environment.DIRECTORY_DOWNLOADS),
                    Environment.getExternalStorageDirectory().resolve(Environment.DIRECTORY_DCIM)
                ).toHashSet()
            }
            return partialExemptedDirs!!
        }

    // Directories that are never touched
    private val getFullExemptedDirs : HashSet<File>
        get() {
            if (fullExemptedDirs == null) {
                fullExemptedDirs = arrayOf(
                    Environment.getExternalStorageDirectory().resolve("Android")
                ).toHashSet()
            }
            return fullExemptedDirs!!
        }

    /**
     * Recursively deletes everything under dirFile, and subdirectories are always removed
     * themselves, while deleteDir decides only whether dirFile itself goes. Files that fail to
     * delete are scheduled with deleteOnExit instead.
     */
    private fun cleanUpDirectory(dirFile : File, deleteDir : Boolean) {
        if (dirFile.isDirectory) {
            // listFiles returns null when the directory cannot be read; its contents are then
            // skipped, but deleteDir still applies.
            dirFile.listFiles()?.let {
                for (file in it) {
                    if (file.isDirectory) {
                        cleanUpDirectory(file, true)
                    } else {
                        IceLogger.d(TAG, "cleanUpDirectory: Deleting ${file.absolutePath}")
                        if (!file.delete()) {
                            file.deleteOnExit()
                        }
                    }
                }
            }

            if (deleteDir) {
                IceLogger.d(TAG, "cleanUpDirectory: Deleting ${dirFile.absolutePath}")
                // delete fails on a directory that still has entries, for example when a child
                // could not be removed, so it falls back to deleteOnExit.
                if (!dirFile.delete()) {
                    dirFile.deleteOnExit()
                }
            }
        } else {
            IceLogger.d(TAG, "cleanUpDirectory: ${dirFile.absolutePath} is not a directory")
        }
    }

    fun cleanUpExternalStorage(appContext: Context) {
        // A null selection matches all rows, so every image entry on the external volume is
        // deleted and the returned count is logged.
        IceLogger.d(TAG, "cleanUpExternalStorage: ${appContext.contentResolver.delete(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            null,
            null)
        } image files are deleted\n")
        IceLogger.d(TAG, "cleanUpExternalStorage: ${appContext.contentResolver.delete(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            null,
            null)
        } audio files are deleted\n")
        IceLogger.d(TAG, "cleanUpExternalStorage: ${appContext.contentResolver.delete(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            null,
            null)
        } video files are deleted\n")

        Environment.getExternalStorageDirectory().listFiles()?.let { arr ->
            for (file in arr) {
                if (file.isDirectory) {
                    // Membership uses File equality, which compares paths; listFiles entries and
                    // the resolve calls share the same parent path, so <storage>/Android matches.
                    if (getFullExemptedDirs.contains(file)) {
                        IceLogger.d(TAG, "cleanUpExternalStorage: ${file.absolutePath} is fully exempted and can not be cleaned")
                    } else {
                        // For example, <storage>/Music is partially exempted, so deleteDir is
                        // false and only its contents go, while a top-level Foo directory is
                        // emptied and then removed.
                        cleanUpDirectory(file, !getPartialExemptedDirs.contains(file))
                    }
                } else {
                    IceLogger.d(TAG, "cleanUpExternalStorage: Deleting ${file.absolutePath}")
                    if (!file.delete()) {
                        file.deleteOnExit()
                    }
                }
            }
        }

        fullExemptedDirs = null
        partialExemptedDirs = null
    }

}
