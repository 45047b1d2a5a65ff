/*
 * Drives shared steps of the mobile-key tests under Robolectric: it opens the one reservation row
 * of the signed-in list, waits for a Single's value while the main looper keeps turning, answers
 * the app's camera request with a freshly written JPEG, and moves the main looper's clock forward.
 * Every wait goes through MobileKeyFlowSupport.await, so a step that never happens fails at its
 * deadline with the given description.
 */
package com.tornelia.icedroidplus.core.mobilekey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsFragment;

import io.reactivex.Single;
import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The reservation screen of the mobile-key flow, and the camera's part where no camera exists. */
final class IdAndKeySupport {

    private IdAndKeySupport() {
    }

    /** Opens the (only) reservation of the signed-in guest's list, as the guest taps it. */
    static void openDetails(MobileKeyFlowSupport flow) {
        RecyclerView list = flow.view(R.id.reservationList);
        // The list fills in asynchronously, so the row is looked up again on each poll; clicking
        // before it exists would throw on null.
        MobileKeyFlowSupport.await("the reservation in the list", () -> row(list) != null);
        row(list).performClick();
        MobileKeyFlowSupport.await("the reservation's details", () -> flow.top() instanceof ReservationDetailsFragment);
    }

    /**
     * Picks the first laid-out child that holds a stayTime view, which marks a reservation row; it
     * is null while none is bound yet.
     */
    private static View row(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.stayTime) != null) return list.getChildAt(i);
        }
        return null;
    }

    /** The value of work the app does off the main thread, the main looper running meanwhile. */
    static <T> T await(Single<T> work) {
        // subscribeOn(io) keeps the work off the test thread, which is the main thread here, so
        // await can keep idling the main looper for callbacks the work posts.
        TestObserver<T> observer = work.subscribeOn(Schedulers.io()).test();
        // Polling stops on the first value or error, and a Single yields exactly one of the two.
        MobileKeyFlowSupport.await("the work", () -> observer.valueCount() + observer.errorCount() > 0);
        // An error fails the test here with the Single's throwable, before values().get(0) would
        // fail on an empty list.
        observer.assertNoErrors();
        return observer.values().get(0);
    }

    /** Answers the camera screen the app started, as the camera does once its photo is stored (a JPEG file). */
    static void takePicture(Activity activity, String mode) throws Exception {
        // Consumes the intent the app started, so a later getNextStartedActivity sees only what
        // comes after this capture.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        // mode only tells the files apart, for example capture-DOCUMENT.jpeg and
        // capture-SELFIE.jpeg.
        File photo = new File(activity.getCacheDir(), "capture-" + mode + ".jpeg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 64 by 40 bitmap compressed at quality 90 gives a real, non-empty JPEG for
            // the app to read.
            Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** Lets time pass on the main thread (timers, tap guards). */
    static void pass(Duration time) {
        // Unlike MobileKeyFlowSupport.idle, this advances the looper's clock, so tasks delayed by
        // up to that time run too.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
