/*
 * Runs the ID check from the reservation screen through its document and selfie steps and checks
 * the outcome: the result handed back to the reservation screen, the photos stored in the
 * reservation's attachments folder, the persisted verification state, and the retake path after a
 * failed capture. The ID check activity is built by hand from the intent the reservation screen
 * started, because Robolectric launches nothing on its own, and its result is passed back by the
 * test. The fields carry the flow, that built activity and the imported reservation from
 * startIdCheck to the assertions and the teardown.
 */
package com.tornelia.icedroidplus.core.mobilekey;

import static com.tornelia.icedroidplus.core.mobilekey.IdAndKeySupport.pass;
import static com.tornelia.icedroidplus.core.mobilekey.IdAndKeySupport.takePicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.mobilekey.idverification.IdVerificationFlowActivity;
import com.tornelia.icedroidplus.core.mobilekey.idverification.TakeIdPictureActivity;
import com.tornelia.icedroidplus.core.mobilekey.persistence.IdVerificationState;

import java.io.File;
import java.time.Duration;
import java.time.Instant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.KeyServer;

/**
 * The ID check started from the reservation screen; its steps (landing, document photo, selfie, their
 * results) with the built-in camera, the photo handed in where the camera's callback would give it.
 */
@RunWith(RobolectricTestRunner.class)
public class IdVerificationTest {

    private MobileKeyFlowSupport flow;
    private ActivityController<IdVerificationFlowActivity> idCheck;
    private KeyServer.Reservation reservation;

    @Before
    public void setUp() throws Exception {
        flow = new MobileKeyFlowSupport();
        // Granted before the flow starts, so no test has to answer a camera permission request.
        shadowOf(flow.app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stop() {
        // idCheck is still null when a test fails before startIdCheck built it; the ID check is
        // torn down before the flow and its server.
        if (idCheck != null) idCheck.pause().stop().destroy();
        flow.stop();
    }

    /** The reservation screen of a guest whose hotel checks IDs with this provider; its ID panel tapped. */
    private ShadowActivity.IntentForResult startIdCheck(String provider) throws Exception {
        flow.f.hotel.idVerificationProvider = provider;
        reservation = flow.f.importedReservation("C-13");
        reservation.checkIn = Instant.now(); // due in today, past the hotel's check-in time: the ID check is open
        flow.f.hotel.checkInTime = "00:00";
        flow.startSignedIn();
        IdAndKeySupport.openDetails(flow);
        // Waits until the panel is both shown and enabled, since click throws on a view that is
        // hidden or disabled.
        MobileKeyFlowSupport.await("the ID panel", () -> flow.view(R.id.idVerificationPanel).isShown()
                && flow.view(R.id.idVerificationPanel).isEnabled());
        flow.click(R.id.idVerificationPanel);
        // Consumes the intent started for result; the test later answers the reservation screen
        // against this same intent.
        ShadowActivity.IntentForResult started = shadowOf(flow.controller.get()).getNextStartedActivityForResult();
        assertEquals(IdVerificationFlowActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup runs the first-launch lifecycle through resume with the same intent, so the ID
        // check sees the extras the reservation screen put in it.
        idCheck = Robolectric.buildActivity(IdVerificationFlowActivity.class, started.intent).setup();
        // Returned so a test can hand the ID check's result back to the reservation screen with
        // receiveResult.
        return started;
    }

    /**
     * Valid only after startIdCheck has built the activity.
     */
    private Activity check() {
        return idCheck.get();
    }

    /**
     * The ID check's screens replace each other asynchronously, so the tap waits until the view
     * exists and is shown, and the resource entry name labels a timeout. Idling after the click
     * runs whatever the click posted before the next step.
     */
    private void tap(int id) {
        MobileKeyFlowSupport.await(check().getResources().getResourceEntryName(id), () -> check().findViewById(id) != null
                && check().findViewById(id).isShown());
        check().findViewById(id).performClick();
        MobileKeyFlowSupport.idle();
    }

    private String text(int id) {
        // Reads from the ID check activity, not the flow activity; it throws if the id is not a
        // TextView there.
        return ((TextView) check().findViewById(id)).getText().toString();
    }

    /** From the steps screen: the camera screen, its photo, the photo accepted, its result. */
    private void documentStep() throws Exception {
        pass(Duration.ofSeconds(1)); // the start button ignores taps within a second of the last one
        tap(R.id.startButton);
        tap(R.id.shutterButton);
        // Answers the camera screen that the shutter tap started.
        takePicture(check(), "DOCUMENT");
        tap(R.id.confirmButton);
        tap(R.id.resultButton);
    }

    @Test
    public void documentAndSelfieAreCapturedAndTheReservationShowsTheIdDone() throws Exception {
        ShadowActivity.IntentForResult started = startIdCheck("simple-id-capture");
        assertEquals("Verify your ID", text(R.id.idvTitle));
        // The landing's confirm leads to the steps screen, whose start button names the next
        // capture.
        tap(R.id.confirmButton);
        assertEquals("Take ID photo", text(R.id.startButton));

        documentStep();
        // After the document step the same start button offers the selfie.
        assertEquals("Take selfie", text(R.id.startButton));
        tap(R.id.startButton);
        tap(R.id.selfieShutterButton);
        takePicture(check(), "SELFIE");
        // Unlike the document, the selfie goes straight to its result with no confirm tap, and
        // that result appears asynchronously, so the test waits for it.
        MobileKeyFlowSupport.await("the selfie's result", () -> check().findViewById(R.id.resultButton) != null
                && check().findViewById(R.id.resultButton).isShown());
        assertEquals("All good", text(R.id.resultTitle));
        tap(R.id.resultButton);
        // The last start tap ends the check, which then finishes with RESULT_OK.
        tap(R.id.startButton);

        assertTrue(check().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(check()).getResultCode());
        // File.length() is 0 for a missing file, so length() > 0 asserts that each photo, named
        // after the reservation id, both exists and has content.
        File attachments = new File(flow.app.getFilesDir(), "reservation-attachments/" + reservation.id);
        assertTrue(new File(attachments, "CapturedDocumentPhoto-" + reservation.id + ".jpg").length() > 0);
        assertTrue(new File(attachments, "CapturedSelfiePhoto-" + reservation.id + ".jpg").length() > 0);

        // Robolectric passes no results between activities, so the test hands RESULT_OK to the
        // flow activity against the started intent, as the system would when the ID check
        // finishes.
        shadowOf(flow.controller.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        MobileKeyFlowSupport.await("the ID shown as done", () -> "Done".equals(flow.text(R.id.idVerificationPrerequisiteStateView).toString()));
        // toSingle turns an empty lookup into an error, so await fails on a missing reservation
        // instead of returning null.
        assertEquals(IdVerificationState.DOCUMENTS_CAPTURED,
                IdAndKeySupport.await(flow.persister().getReservation(reservation.id).toSingle()).getIdVerificationState());
    }

    @Test
    public void refusedAcuantCredentialsLeaveAValidatedCheckToTheBuiltInCameraAndNoServerCheck() throws Exception {
        // With this provider the shutter still starts the built-in TakeIdPictureActivity, and the
        // check still reaches the selfie step.
        startIdCheck("incode");
        tap(R.id.confirmButton);
        pass(Duration.ofSeconds(1));
        tap(R.id.startButton);
        tap(R.id.shutterButton);
        // peek leaves the intent queued, so takePicture can still consume and answer it.
        Intent camera = shadowOf(check()).peekNextStartedActivity();
        assertEquals(TakeIdPictureActivity.class.getName(), camera.getComponent().getClassName());
        takePicture(check(), "DOCUMENT");
        tap(R.id.confirmButton);
        tap(R.id.resultButton);

        assertEquals("Take selfie", text(R.id.startButton));
        // callsTo filters the server's recorded calls by the pattern; the empty result shows that
        // the flow made no call of that kind.
        assertTrue(flow.f.server.callsTo(".*acuant.*").isEmpty());
    }

    @Test
    public void aFailedCaptureOffersARetakeThatOpensTheCameraAgain() throws Exception {
        startIdCheck("simple-id-capture");
        tap(R.id.confirmButton);
        pass(Duration.ofSeconds(1));
        tap(R.id.startButton);
        tap(R.id.shutterButton);
        Intent camera = shadowOf(check()).getNextStartedActivity();
        // RESULT_FAILURE with no data is what the camera screen returns when capture fails; idle
        // lets the activity show its retake screen.
        shadowOf(check()).receiveResult(camera, TakeIdPictureActivity.RESULT_FAILURE, null);
        MobileKeyFlowSupport.idle();

        assertEquals("The photo can't be used", text(R.id.retakePhotoTitle));
        // The captured-image area stays hidden because no photo came back.
        assertEquals(View.GONE, check().findViewById(R.id.actionBarCapturedImage).getVisibility());
        tap(R.id.retakeButton);
        // The first camera intent was consumed above, so the next started activity is the one the
        // retake opened.
        assertEquals(TakeIdPictureActivity.class.getName(), shadowOf(check()).getNextStartedActivity().getComponent().getClassName());
    }
}
