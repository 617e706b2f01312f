/*
 * Renames the calling coroutine's current thread, then promotes all records through V1DriverApp on
 * that same thread.
 */
package com.brarolia.V1Driver

import kotlinx.coroutines.CoroutineScope

/**
 * Setting the name renames the thread running this coroutine, which makes the work recognisable in
 * thread dumps.
 */
suspend fun CoroutineScope.promoteRecordsInBackground()
{
    Thread.currentThread().name = "CheckInitialize"
    V1DriverApp.promoteAllRecords()
}
