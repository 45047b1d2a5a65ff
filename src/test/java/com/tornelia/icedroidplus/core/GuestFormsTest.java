package com.tornelia.icedroidplus.core;

import static com.tornelia.icedroidplus.core.CoreTestSupport.idle;
import static com.tornelia.icedroidplus.core.CoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.google.gson.JsonObject;
import com.tornelia.icedroidplus.core.fragments.CommentCardDialogFragment;
import com.tornelia.icedroidplus.core.fragments.PostCardDialogFragment;
import com.tornelia.icedroidplus.core.fragments.ShareDialogFragment;
import com.tornelia.icedroidplus.core.fragments.SubmitConfirmationDialogFragment;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.GuestServicesServer;
import standin.StandInServer;

/**
 * Comment card, its confirmation, post card, share by e-mail: the dialogs as the menus and the
 * browser open them from the launcher, against the property server.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestFormsTest {

    /**
     * Shared by every test in the class, so records and calls from earlier tests stay on it; tests
     * compare against counts taken beforehand or read the last entry, never absolute sizes.
     */
    private static StandInServer server;
    /**
     * Holds the forms the server received; its lists only grow here, so a test reads either the
     * last element or an index taken before it submitted.
     */
    private static GuestServicesServer services;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        // Started before the installs below, which register their endpoints on this same instance
        // that opened() and every callsTo check use.
        server = StandInServer.start();
        standin.PropertyServer.install(server);
        services = GuestServicesServer.install(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void session() throws Exception {
        // A fresh session before each test makes the default guest current, which is why the saved
        // comment card carries GuestID 5001 and room 101.
        CoreTestSupport.startSession(app, server);
    }

    /** The dialog under {@code tag} on the screen the guest reaches from the home screen by {@code steps}. */
    @SuppressWarnings("unchecked")
    private static <D extends DialogFragment> D opened(String steps, String tag) throws InterruptedException {
        // The predicate is true once a fragment with the given tag is attached to the screen's
        // support fragment manager; the screen is cast to FragmentActivity because only that type
        // offers getSupportFragmentManager.
        FragmentActivity screen = (FragmentActivity) LaunchSupport.open(server, steps,
                activity -> ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag) != null);
        // The unchecked cast takes its type from the caller's variable, so the tag need not match
        // the class name: the post card tests get a PostCardDialogFragment under the comment
        // card's tag.
        return (D) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void commentCardAnswersAreSavedAndConfirmed() throws Exception {
        CommentCardDialogFragment dialog = opened("Comment Card", "CommentCardDialogFragment");
        // Taken while the dialog is still attached, because the final check must look in this
        // manager after the dialog has been dismissed.
        FragmentManager fragments = dialog.getParentFragmentManager();
        View root = dialog.requireView();
        ListView questions = root.findViewById(R.id.commentcarddialog_questions);
        // The questions load from the server, so the adapter is waited for before any row is read.
        waitFor(() -> questions.getAdapter() != null);
        assertEquals("How was your stay?", ((TextView) root.findViewById(R.id.commentcarddialog_title)).getText().toString());
        // Three questions: q-1 a star rating (row 0), q-2 left unanswered, q-3 free text (row 2),
        // matching the saved answers checked below.
        assertEquals(3, questions.getAdapter().getCount());

        // four stars for the room, a note in the free-form question
        LinearLayout room = (LinearLayout) questions.getAdapter().getView(0, null, questions);
        ((ViewGroup) room.getChildAt(1)).getChildAt(3).performClick();
        // In each row the answer widget is child 1: for row 0 a group of stars, where index 3 is
        // the fourth star and gives "4"; for row 2 the text field.
        LinearLayout note = (LinearLayout) questions.getAdapter().getView(2, null, questions);
        ((EditText) note.getChildAt(1)).setText("Lovely harbour view");
        // Submitting with one question unanswered is allowed, since two of the three carry
        // answers.
        root.findViewById(R.id.commentcarddialog_submit).performClick();

        // The confirmation is a child of the comment card, and it appears only after the save, so
        // the last recorded card read next belongs to this test.
        waitFor(() -> dialog.getChildFragmentManager().findFragmentByTag("SubmitConfirmationDialogFragment") != null);
        JsonObject saved = services.commentCards.get(services.commentCards.size() - 1);
        assertEquals("5001", saved.get("GuestID").getAsString());
        assertEquals("101", saved.get("RoomNo").getAsString());
        assertEquals("4", saved.getAsJsonObject("answers").get("q-1").getAsString());
        // The untouched question is sent as an empty string, not left out of the answers.
        assertEquals("", saved.getAsJsonObject("answers").get("q-2").getAsString());
        assertEquals("Lovely harbour view", saved.getAsJsonObject("answers").get("q-3").getAsString());

        // done on the confirmation closes it and the comment card
        SubmitConfirmationDialogFragment confirmation = (SubmitConfirmationDialogFragment)
                dialog.getChildFragmentManager().findFragmentByTag("SubmitConfirmationDialogFragment");
        // Lets pending main-thread work run so the confirmation's view exists before its done
        // button is clicked.
        idle();
        confirmation.requireView().findViewById(R.id.phonerequestsubmitted_done).performClick();
        idle();
        // Looked up in the manager captured at the start: the comment card under its own tag is
        // gone, so done closed both dialogs.
        assertNull(fragments.findFragmentByTag("CommentCardDialogFragment"));
    }

    @Test
    public void commentCardClosedWhileItsAnswersAreSentIsStillSaved() throws Exception {
        CommentCardDialogFragment dialog = opened("Comment Card", "CommentCardDialogFragment");
        ListView questions = dialog.requireView().findViewById(R.id.commentcarddialog_questions);
        waitFor(() -> questions.getAdapter() != null);
        LinearLayout note = (LinearLayout) questions.getAdapter().getView(2, null, questions);
        ((EditText) note.getChildAt(1)).setText("Quiet room");
        // Counted before submitting, so the wait below and the assertion's index pick this test's
        // card despite cards from earlier tests.
        int saved = services.commentCards.size();
        // closed as the answers go out, so the dialog is gone before the request can finish
        dialog.dismissAllowingStateLoss();
        dialog.requireView().findViewById(R.id.commentcarddialog_submit).performClick();
        // Waits for both the new record and an idle AsyncTask pool, so the request's background
        // work has finished, not merely reached the server, before idle() and the check run.
        waitFor(() -> services.commentCards.size() == saved + 1
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        idle();
        // Index saved is the first card recorded after the count, which is the one sent from the
        // closed dialog.
        assertEquals("Quiet room", services.commentCards.get(saved).getAsJsonObject("answers").get("q-3").getAsString());
    }

    @Test
    public void submitWithoutAnyAnswerOnlyShowsTheError() throws Exception {
        CommentCardDialogFragment dialog = opened("Comment Card", "CommentCardDialogFragment");
        ListView questions = dialog.requireView().findViewById(R.id.commentcarddialog_questions);
        waitFor(() -> questions.getAdapter() != null);
        // Baseline of save calls; an equal count after the click shows the blank card never
        // reached the server.
        int saveCalls = server.callsTo(".*SaveCommentCardRecorder").size();
        dialog.requireView().findViewById(R.id.commentcarddialog_submit).performClick();
        idle();
        // With no answer at all the dialog only reveals its error view.
        assertEquals(View.VISIBLE, dialog.requireView().findViewById(R.id.commentcarddialog_error).getVisibility());
        assertEquals(saveCalls, server.callsTo(".*SaveCommentCardRecorder").size());
    }

    @Test
    public void postCardIsSentWithTheChosenPicture() throws Exception {
        // the menus show it under this tag
        PostCardDialogFragment dialog = opened("Post Card", "CommentCardDialogFragment");
        View root = dialog.requireView();
        ViewGroup pictures = root.findViewById(R.id.postcarddialog_imagepickerlayout);
        // The picker fills from the server; once it holds two pictures the second (index 1) is
        // chosen, and the sent imageUrl below shows it is card_lighthouse.png under the server's
        // base URL.
        waitFor(() -> pictures.getChildCount() == 2);
        pictures.getChildAt(1).performClick();
        ((EditText) root.findViewById(R.id.postcarddialog_recipientemail)).setText("grace@example.org");
        ((EditText) root.findViewById(R.id.postcarddialog_useremail)).setText("ada@example.org");
        ((EditText) root.findViewById(R.id.postcarddialog_tofield)).setText("Grace");
        ((EditText) root.findViewById(R.id.postcarddialog_fromfield)).setText("Ada");
        ((EditText) root.findViewById(R.id.postcarddialog_messagebodyfield)).setText("Greetings from the harbour!");
        // All five fields are filled with valid addresses, so validation passes and the card is
        // sent.
        root.findViewById(R.id.postcarddialog_submit).performClick();

        TextView result = root.findViewById(R.id.postcarddialog_responsemessage);
        // The response message stays empty until the server has answered, so non-empty text marks
        // the end of the send.
        waitFor(() -> result.getText().length() > 0);
        assertEquals("Your post card is on its way.", result.getText().toString());
        JsonObject sent = services.postCards.get(services.postCards.size() - 1);
        assertEquals(server.baseUrl() + "/images/card_lighthouse.png", sent.get("imageUrl").getAsString());
        assertEquals("grace@example.org", sent.get("toEmail").getAsString());
        assertEquals("Ada", sent.get("fromName").getAsString());
        // The subject is not typed in the dialog; it arrives with the hotel's name in it.
        assertEquals("A post card from the Harbour View Hotel", sent.get("subject").getAsString());
    }

    @Test
    public void invalidAddressesAndEmptyFieldsAreNotSent() throws Exception {
        PostCardDialogFragment dialog = opened("Post Card", "CommentCardDialogFragment");
        View root = dialog.requireView();
        ViewGroup pictures = root.findViewById(R.id.postcarddialog_imagepickerlayout);
        waitFor(() -> pictures.getChildCount() == 2);
        // Baseline of send calls; unchanged at the end means nothing was sent.
        int sendCalls = server.callsTo(".*SendPostcard").size();
        ((EditText) root.findViewById(R.id.postcarddialog_recipientemail)).setText("grace-at-example");
        root.findViewById(R.id.postcarddialog_submit).performClick();
        idle();
        // Each field fails on its own: the malformed recipient, the empty sender address and the
        // empty message each show their error.
        assertEquals(View.VISIBLE, root.findViewById(R.id.postcarddialog_recipientemailerror).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.postcarddialog_useremailerror).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.postcarddialog_messagefielderror).getVisibility());
        // While the message error shows, the message body field itself is GONE.
        assertEquals(View.GONE, root.findViewById(R.id.postcarddialog_messagebodyfield).getVisibility());
        assertEquals(sendCalls, server.callsTo(".*SendPostcard").size());
    }

    @Test
    public void withoutPostCardsTheRetrievalErrorShows() throws Exception {
        // a hotel that has no post cards for its Post Card menu
        StandInServer bare = StandInServer.start();
        // The bare server gets the same property endpoints; only its guest services lose the post
        // cards under "40".
        standin.PropertyServer.install(bare);
        GuestServicesServer.install(bare).removePostCards("40");
        // openTo finds the dialog by class on the bare server, since opened() is tied to the class
        // server.
        PostCardDialogFragment dialog = LaunchSupport.openTo(bare, "Post Card", PostCardDialogFragment.class);
        TextView result = dialog.requireView().findViewById(R.id.postcarddialog_responsemessage);
        waitFor(() -> result.getText().length() > 0);
        assertEquals("No post cards are available.", result.getText().toString());
        // The submit button is INVISIBLE, not GONE, so it keeps its place in the layout while no
        // card can be sent.
        assertEquals(View.INVISIBLE, dialog.requireView().findViewById(R.id.postcarddialog_submit).getVisibility());
        // Only the bare server is stopped here; the class server stays up for the other tests.
        bare.stop();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void sharedPageIsSentByEmailWithTheComment() throws Exception {
        // the tablet's browser, from the Internet menu
        ShareDialogFragment dialog = opened("Internet > browseractivity_share", "ShareDialogFragment");
        // Taken while the dialog is attached, since a valid send closes it and the check at the
        // end looks in this manager.
        FragmentManager fragments = dialog.getParentFragmentManager();
        View root = dialog.requireView();
        ((EditText) root.findViewById(R.id.sharedialog_emailaddress)).setText("grace@example");
        root.findViewById(R.id.sharedialog_send).performClick();
        // Lets the click's work finish so the address error's visibility can be read.
        idle();
        // an address without a dotted domain is refused
        assertEquals(View.VISIBLE, root.findViewById(R.id.sharedialog_emailaddresserror).getVisibility());

        // upper case letters are taken as typed
        ((EditText) root.findViewById(R.id.sharedialog_emailaddress)).setText("Grace@Example.org");
        ((EditText) root.findViewById(R.id.sharedialog_comment)).setText("Shall we?");
        root.findViewById(R.id.sharedialog_send).performClick();
        idle();
        // The dialog closes on send, before the mail is recorded, so the recorder is waited on
        // next.
        assertNull(fragments.findFragmentByTag("ShareDialogFragment"));
        waitFor(() -> !services.emails.isEmpty());
        JsonObject mail = services.emails.get(services.emails.size() - 1);
        assertEquals("Grace@Example.org", mail.get("emailaddress").getAsString());
        // The subject names the session's guest, Ada Lovelace, though the dialog never asks for a
        // name.
        assertEquals("Ada Lovelace shared a page with you", mail.get("subject").getAsString());
        // the comment, then the page's address as the address bar shows it
        assertTrue(mail.get("body").getAsString().startsWith("Shall we?<br><br>" + server.baseUrl() + "/portal?"));
    }
}
