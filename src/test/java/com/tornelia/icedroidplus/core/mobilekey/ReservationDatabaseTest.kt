/*
 * Tests the Room reservation database through MobileKeyFlowStatePersisterImpl. Replacing the
 * reservation list drops the notifications of reservations left out of it, and the ID check counts
 * as captured only once both the document and the selfie attachments are saved. Each test gets a
 * freshly built database in open and closes it in close.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.room.Room
import com.allatro.mobilesdk.digitalkey.api.AllatroCreditCardRequirement
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationKeyType
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.api.Guest
import com.allatro.mobilesdk.digitalkey.api.Hotel
import com.allatro.mobilesdk.digitalkey.api.IdVerificationRequirement
import com.tornelia.icedroidplus.core.mobilekey.persistence.IdVerificationState
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationCapturedIdAttachment
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationDatabase
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationNotificationEntity
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.Instant
import org.threeten.bp.LocalTime

/**
 * The reservation database (Room, "reservations.db") as the mobile-key flow's state persister
 * uses it, both built as the app glue builds them.
 */
@RunWith(RobolectricTestRunner::class)
class ReservationDatabaseTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var db: ReservationDatabase
    private lateinit var persister: MobileKeyFlowStatePersister

    @Before
    fun open() {
        // fallbackToDestructiveMigration lets Room recreate the file instead of failing on a
        // schema version it cannot migrate.
        db = Room.databaseBuilder(app, ReservationDatabase::class.java, "reservations.db")
                .fallbackToDestructiveMigration().build()
        // The key-value part reads the ICEMobileKeyPrefs preferences, and the three DAOs come from
        // the same database, so the test can check through db what the persister wrote.
        persister = MobileKeyFlowStatePersisterImpl(
                KeyValuePersisterImpl(app.getSharedPreferences("ICEMobileKeyPrefs", Context.MODE_PRIVATE)),
                db.reservationDao(), db.reservationMetaDao(), db.reservationNotificationsDao())
    }

    @After
    fun close() = db.close()

    // Room refuses the main thread, which is the test's thread
    private fun <T> Single<T>.get(): T = subscribeOn(Schedulers.io()).blockingGet()
    private fun <T> Maybe<T>.get(): T = subscribeOn(Schedulers.io()).blockingGet()
    private fun Completable.run() = subscribeOn(Schedulers.io()).blockingAwait()

    /**
     * Only id and the ID check vary, and id also shapes the other two ids: A gives ext-A and
     * CONF-A.
     */
    private fun sdkReservation(id: String, idCheck: IdVerificationRequirement = IdVerificationRequirement.NOT_REQUIRED) =
        AllatroReservationWithDetails(id, "ext-$id", "CONF-$id", AllatroReservationKeyType.ASSA_ABLOY,
            Instant.parse("2024-05-01T15:00:00Z"), Instant.parse("2024-05-03T11:00:00Z"), true, false, "101",
            "King room", AllatroReservationState.RESERVED, Guest("Ada", "Lovelace", null, "ada@example.com"),
            Hotel("aff-1", "Harbour Hotel", null, null, null, "Oslo", null, null, "NO", "Europe/Oslo", null,
                    LocalTime.of(15, 30), true),
            null, AllatroCreditCardRequirement.NOT_REQUIRED, idCheck, false)

    @Test
    fun replacingDropsWhatWasKeptForRemovedReservations() {
        persister.replaceReservations(listOf(sdkReservation("A"), sdkReservation("B"))).run()
        // a notification shown for A, numbered as the push processor numbers them
        val notifications = db.reservationNotificationsDao()
        // An empty table reports 0 as its highest id.
        assertEquals(0, notifications.getMaxNotificationId().get())
        notifications.insert(ReservationNotificationEntity(null, "aff-1", "A", null, 1)).run()
        notifications.insert(ReservationNotificationEntity(null, "aff-1", "B", null, 2)).run()
        assertEquals(2, notifications.getMaxNotificationId().get())

        // After the replace, only B remains; B's notification, numbered 2, keeps the highest id at
        // 2.
        persister.replaceReservations(listOf(sdkReservation("B"))).run()

        assertEquals(listOf("B"), persister.allReservations.get().map { it.id })
        assertEquals(2, notifications.getMaxNotificationId().get())
        notifications.delete("B").run()
        // Once B's notification is deleted the highest id is 0, which shows that A's notification
        // was removed together with A.
        assertEquals(0, notifications.getMaxNotificationId().get())
    }

    @Test
    fun idCaptureCountsOnlyWithBothPictures() {
        // A is stored as needing a captured ID.
        persister.persistReservation(sdkReservation("A", idCheck = IdVerificationRequirement.CAPTURE)).run()
        val document = ReservationCapturedIdAttachment(Uri.parse("file:///data/id/CapturedDocumentPhoto-A.jpg"), "image/jpeg")
        val selfie = ReservationCapturedIdAttachment(Uri.parse("file:///data/id/CapturedSelfiePhoto-A.jpg"), "image/jpeg")

        persister.saveIdDocumentAttachment("A", document).run()
        // One picture is not enough: the state stays NOT_VERIFIED with the document alone.
        assertEquals(IdVerificationState.NOT_VERIFIED, persister.getReservation("A").get().idVerificationState)
        persister.saveSelfieFileAttachment("A", selfie).run()
        assertEquals(IdVerificationState.DOCUMENTS_CAPTURED, persister.getReservation("A").get().idVerificationState)
        val attachments = persister.getReservationAttachments("A").get()
        // The name equals the file name at the end of the saved URI, and the selfie's content is
        // the URI it was saved with.
        assertEquals("CapturedDocumentPhoto-A.jpg", attachments.idDocument!!.name)
        assertEquals(selfie.location, attachments.selfie!!.content)
    }
}
