/*
 * Runs a print dialog that finds PrinterOn printers near the device and sends either a Picture or
 * a remote document URL to the one the user picks. onCreateView sizes the dialog and asks the
 * location manager for a position. The location listener stores it and starts a background
 * directory search, whose result fills the printer list. Tapping a printer switches to email
 * entry, and the print button validates the email before posting a multipart job in the
 * background. Every failure and the final job outcome end in displayDialogEndingMessage. The
 * fields printers, selectedPrinter and lastLocation are written on one path and read on a later
 * one, so that order must hold.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.PrinterAdapter;
import com.tornelia.icedroidplus.core.domain.PrinterOnInfo;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.location.IceLocationManager;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceValidator;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.xml.PrinterOnXmlParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Provides user interaction for printing a document using the system's
 * internet connection and the PrinterOn service.
 *
 */
public class PrintDialogFragment extends BaseIceDialogFragment {

    /**
     * The picture to print.
     */
	private Picture picture;

    /**
     * Constant used for logging.
     */
	public final static String TAG = "PrintDialogFragment";

    /**
     * A list of printers returned from PrinterOn.
     */
	private List<PrinterOnInfo> printers;

    /**
     * A reference to the text view that contains the email header.
     */
    private TextView emailHeader;

    /**
     * A reference to the progress animation.
     */
    private ProgressBar progress;

    /**
     * A reference to the list of printers.
     */
    private ListView printerList;

    /**
     * A reference to the selected printer.
     */
    private PrinterOnInfo selectedPrinter;

    /**
     * A reference to the user email field.
     */
    private EditTextPlus email;

    /**
     * A reference to the close button.
     */
    private ImageButton close;

    /**
     * A reference to the back button.
     */
    private ImageButton back;

    /**
     * A reference to the print button.
     */
    private ButtonPlus print;

    /**
     * A reference to the email error text view.
     */
    private TextView emailError;

    /**
     * The email entry layout.
     */
    private LinearLayout emailLayout;

    /**
     * A reference to the message layout.
     */
    private LinearLayout messageLayout;

    /**
     * A reference to the message label.
     */
    private TextView messageLabel;

    /**
     * The URL of the remote document.
     */
    private String remoteDocument;

    /**
     * The device's last location.
     */
    private Location lastLocation;

    /**
     * Public no-op ctor to comply with the Android component contract.
     */
	public PrintDialogFragment() {

	}
	
	/**
	 * Constructor that accepts an Android Picture object to be printed.
	 * 
	 * @param picture The Android Picture object to be printed.
	 */
	public PrintDialogFragment(Picture picture) {
		// submitPrintJob checks this field before remoteDocument, so the picture is uploaded as a
		// PNG file whenever it is set; when both are null, the job is posted with no document
		// part.
		this.picture = picture;
	}

    /**
     * Constructor that accepts the URL of a remote document to be printed.
     *
     * @param remoteDocument The URL of the remote document to print.
     */
    public PrintDialogFragment(String remoteDocument) {
        // The URL is sent as a plain text documentURI field, not downloaded or uploaded by this
        // class.
        this.remoteDocument = remoteDocument;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, R.layout.print_dialog_fragment_layout);

        // Set close on touch outside.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireDialog().cancel();
            }
        });

        ViewGroup.LayoutParams params = view.getWrappedView().getLayoutParams();

        // The integer resources are treated as dp values and converted to pixels below; for
        // example, 400 at a density of 2.0 becomes 800 px, and the int cast drops any fraction.
        int pixelWidth = getActivity().getResources().getInteger(R.integer.print_dialog_width);
        int pixelHeight = getActivity().getResources().getInteger(R.integer.print_dialog_height);

        params.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelWidth,
                getActivity().getResources().getDisplayMetrics());
        params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelHeight,
                getActivity().getResources().getDisplayMetrics());

        view.getWrappedView().setLayoutParams(params);

        // Initiate search for nearby printers.
        IceLocationManager.getInstance().getLocation(getActivity(), locationListener);

        // The view is returned before any printer is known; the rest of the flow continues in
        // locationListener once a location arrives.
        return view;
    }

    @Override
    protected void loadFragment() {

        view.findViewById(R.id.printdialog_header).setBackground(mTheme.colorHeaderBgGradient(context));
        // The widget fields assigned from here on are read by the click listeners and by the
        // background-task callbacks, so they stay null until this method has run.
        close = (ImageButton) view.findViewById(R.id.printdialog_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        back = (ImageButton) view.findViewById(R.id.printdialog_back);
        back.setImageDrawable(mTheme.navBackButtonSelector(context));
        print = (ButtonPlus) view.findViewById(R.id.printdialog_print);
        print.setBackground(mTheme.rectRoundCornerActiveColor(context));

        progress = (ProgressBar) view.findViewById(R.id.printdialog_progress);
        printerList = (ListView) view.findViewById(R.id.printdialog_printerlist);
        printerList.setSelector(mTheme.profileListItemSelector(context));
        emailLayout = (LinearLayout) view.findViewById(R.id.printdialog_emaillayout);
        emailHeader = (TextView) view.findViewById(R.id.printdialog_emailheader);
        email = (EditTextPlus) view.findViewById(R.id.printdialog_emailaddress);
        email.setBackground(mTheme.fieldBgSelector(context));
        email.setHintTextColor(mTheme.textHintSelector(context));
        emailError = (TextView) view.findViewById(R.id.printdialog_emailerror);
        messageLayout = (LinearLayout) view.findViewById(R.id.printdialog_messageLayout);
        messageLabel = (TextView) view.findViewById(R.id.printdialog_message);

        // Close button
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        // Go back - display list of printers to choose from
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reverses what the printer-list click did: the list returns, the email form
                // hides, and print is hidden, dimmed and disabled so no job can start without a
                // fresh selection.
                back.setVisibility(Button.GONE);
                close.setVisibility(Button.VISIBLE);
                emailLayout.setVisibility(LinearLayout.GONE);
                printerList.setVisibility(ListView.VISIBLE);
                print.setVisibility(ButtonPlus.INVISIBLE);
                print.setAlpha(0.5f);
                print.setEnabled(false);
                emailError.setVisibility(TextView.INVISIBLE);
                // Cleared because submitPrintJob reads selectedPrinter.printerId; the disabled
                // print button keeps that path from being reached while it is null.
                selectedPrinter = null;
            }
        });

        // Printer list selection
        printerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                close.setVisibility(Button.GONE);
                back.setVisibility(Button.VISIBLE);
                printerList.setVisibility(ListView.GONE);
                emailLayout.setVisibility(LinearLayout.VISIBLE);
                print.setAlpha(1f);
                print.setEnabled(true);
                print.setVisibility(ButtonPlus.VISIBLE);
                // The position indexes the same printers list handed to the PrinterAdapter in the
                // search task's onPostExecute, so row n maps to printers.get(n).
                selectedPrinter = printers.get(position);
            }
        });

        // Print job execution
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing changes when the email is invalid; valid() shows the error text itself.
                if (valid()) {
                    // Print and back are disabled before the request starts, so a second tap
                    // cannot submit a duplicate job or return to the list mid-request; close stays
                    // available.
                    print.setEnabled(false);
                    print.setAlpha(0.5f);
                    back.setEnabled(false);
                    back.setAlpha(0.5f);
                    back.setVisibility(Button.INVISIBLE);
                    close.setVisibility(Button.VISIBLE);
                    emailLayout.setVisibility(LinearLayout.GONE);
                    progress.setVisibility(ProgressBar.VISIBLE);
                    // Returns at once; the progress bar stays up until the task's onPostExecute
                    // replaces the controls with the outcome message.
                    submitPrintJob();
                }
            }
        });

        // Hide errors when editing
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Only gaining focus hides the error; it is shown again only when valid()
                    // fails on the next print attempt.
                    emailError.setVisibility(TextView.INVISIBLE);
                }
            }
        });
    }

    @Override
    protected void setIceDescriptions() {
        // Labels come from the "printer" group of IceDescriptions, looked up by key.
        emailHeader.setText(IceDescriptions.get("printer", "printerOnUserEmailLabel"));
        print.setText(IceDescriptions.get("printer", "printerOnPrintButtonLabel"));
        email.setHint(IceDescriptions.get("printer", "printerOnUserEmailHint"));
    }

    /**
     * A listener used to detect location updates.
     */
    private IceLocationManager.OnLocationRetrievedListener locationListener = new IceLocationManager.OnLocationRetrievedListener() {
        @Override
        public void locationRetrieved(Location location) {
            // A null location means no position could be found, so the dialog ends with the
            // location-services message instead of searching.
            if (location != null) {
                lastLocation = location;
                // Called directly from the callback; searchForPrinters only creates and starts an
                // AsyncTask, and lastLocation must already be set because the task reads it.
                searchForPrinters();
            }
            else {
                // A detached fragment has no activity, so the message is skipped; runOnUiThread
                // makes the view changes happen on the main thread whichever thread delivered the
                // callback.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayDialogEndingMessage(
                                    IceDescriptions.get("printer", "printerOnErrorLocationServices")
                            );
                        }
                    });
                }
            }
        }
    };

    /**
	 * Perform a search against the PrinterOn service to find local printers.
	 */
    private void searchForPrinters() {
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {

                // With no activity the task reports failure, and onPostExecute then shows the
                // could-not-locate-printers message.
                if (null == getActivity()) {
                    return false;
                }

                // For a location of 45.5, -73.6 and a search radius of 10, the query ends with
                // "&geoLocation=45.5,-73.6&geoProximity=10&geoProximityUnits=km"; values are
                // appended as they are, without URL encoding.
                StringBuilder url = new StringBuilder();
                url.append(GlobalSettings.getInstance().printerOnUrl + "DirSearch");
                url.append("?ponAPIfunc=DirSearch");
                url.append("&clientAPIver=1.4.1");
                url.append("&clientSWKey=");
                url.append(GlobalSettings.getInstance().rsPrinterOnApiKey);
                url.append("&clientSWName=ExampleSoft");
                url.append("&clientSWVer=4.43.4");
                url.append("&geoLocation=");
                url.append(lastLocation.getLatitude());
                url.append(",");
                url.append(lastLocation.getLongitude());
                url.append("&geoProximity=");
                url.append(GlobalSettings.getInstance().printerOnSearchRadius);
                url.append("&geoProximityUnits=km");

                ServiceResponse response = Utility.post(url.toString(), null, "application/xml", true);

                IceLogger.d(TAG, "PrinterOn DirSearch response: " + response);

                // printers is assigned on the worker thread and read later on the main thread by
                // onPostExecute and by the printer-list click listener.
                printers = PrinterOnXmlParser.parseDirSearchXmlResponse(response.mResponse);

                // An empty list is treated the same as a failed parse, so a search that finds zero
                // printers shows the error message rather than an empty list.
                return (printers != null && printers.size() != 0);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    // onPostExecute runs on the main thread, so the list and progress bar can be
                    // changed here directly.
                    printerList.setAdapter(new PrinterAdapter(getActivity(), printers));
                    printerList.setVisibility(ListView.VISIBLE);
                    progress.setVisibility(ProgressBar.GONE);
                } else {
                    displayDialogEndingMessage(
                            IceDescriptions.get("printer", "printerOnErrorLocatingPrinters")
                    );
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Displays a final message to the user, hiding the other controls.
     *
     * @param message The message to display.
     */
    private void displayDialogEndingMessage(String message) {

        // Puts the dialog into its final state: only the message and the close button remain, and
        // nothing in this class shows the list or form again afterwards, since back is hidden.
        progress.setVisibility(ProgressBar.GONE);
        printerList.setVisibility(ListView.GONE);
        emailLayout.setVisibility(LinearLayout.GONE);
        back.setVisibility(Button.GONE);
        print.setVisibility(ButtonPlus.INVISIBLE);

        messageLabel.setText(message);
        close.setVisibility(Button.VISIBLE);
        messageLayout.setVisibility(LinearLayout.VISIBLE);
    }
	
	/**
	 * Build and send the multi-part POST to the PrinterOn service with the print job.
	 */
    private void submitPrintJob() {
        // Runs on the thread pool like the search task; the boolean it returns selects the success
        // or error message in onPostExecute.
        new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {

                // Any exception while building the request, writing the image, posting or parsing
                // is logged and turned into false, which shows the printer error message.
                try {
                    // Build request
                    MultipartBody.Builder builder = new MultipartBody.Builder()
                            .setType(MultipartBody.MIXED)
                            .addFormDataPart("docAPIfunc",
                                    "DocProcess")
                            .addFormDataPart("clientSWKey",
                                    GlobalSettings.getInstance().rsPrinterOnApiKey)
                            .addFormDataPart("clientSWName",
                                    "ExampleSoft")
                            .addFormDataPart("clientSWVer",
                                    "4.43.4")
                            .addFormDataPart("userEmail",
                                    email.getText().toString())
                            .addFormDataPart("jobDestination",
                                    selectedPrinter.printerId);

                    // Find document and append to request
                    // If there's an image to print
                    if (picture != null) {
                        // The Picture is rendered into a Bitmap so it can be written out as a PNG
                        // file for upload.
                        Bitmap bitmap = IceImageManager.getInstance().convertPictureToBitmap(picture);

                        FileOutputStream imageOut;

                        // The bitmap is written to a fixed path in the app's cache and read back
                        // from the same path below. Each job overwrites the file from the previous
                        // one.
                        imageOut = new FileOutputStream(context.getCacheDir() + "/print.png");
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageOut);
                        // The stream is closed before the same path is opened as a File below, so
                        // the upload reads the fully written image.
                        imageOut.close();

                        File image = new File(context.getCacheDir() + "/print.png");

                        // The image goes out as the documentURI part with file name print.png and
                        // type image/png, alongside matching fileName and mimeType text fields.
                        builder.addFormDataPart("fileName",
                                "print.png")
                                .addFormDataPart("mimeType",
                                        "image/png")
                                .addFormDataPart("documentURI",
                                        image.getName(),
                                        RequestBody.create(image, MediaType.parse("image/png"))
                                );
                    }
                    // If there's a remote document to print
                    else if (remoteDocument != null) {

                        // For a remote document, documentURI is a plain text field holding the URL
                        // instead of a file part.
                        builder.addFormDataPart("documentURI",
                                remoteDocument);
                    }

                    // Perform POST request.
                    ServiceResponse response = Utility.sendMultiPartPost(
                            GlobalSettings.getInstance().printerOnUrl + "DocApi", builder.build());

                    // A null response or any status other than 200 yields false without parsing
                    // the body.
                    if (response != null && response.mResponseCode == 200) {

                        String xml = response.mResponse;

                        IceLogger.d(TAG, "PrinterOn DocProcess response:" + xml);

                        // A 200 status alone is not enough; the DocProcess XML must also report
                        // success before the job counts as queued.
                        if (PrinterOnXmlParser.isDocProcessSuccessful(xml)) {
                            // Print job success
                            return true;
                        }
                    }

                    return false;
                }
                catch (Exception e) {
                    IceLogger.e(TAG, "Parsing failure", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean isSuccessful) {

                // Both outcomes end the dialog through displayDialogEndingMessage; only the text
                // differs, queued versus printer error.
                if (isSuccessful) {
                    displayDialogEndingMessage(
                            IceDescriptions.get("printer", "printerOnPrintJobQueuedText") );
                } else {
                    displayDialogEndingMessage(
                            IceDescriptions.get("printer", "printerOnPrinterErrorText") );
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	/**
	 * Validate the user's email address.
	 * 
	 * @return true if the email address is valid
	 */
	private boolean valid() {
		// Starts true and is cleared by the single check below, so the result depends only on the
		// email field.
		boolean valid = true;
		
		// An empty field fails the first test before the format check runs; a non-empty but
		// malformed address fails the second.
		if (IceValidator.isFieldEmpty(email) || !IceValidator.isEmailValid(email)) {
			valid = false;
			
			emailError.setText(
                    IceDescriptions.get("printer", "printerOnUserEmailInvalidText")
            );

			// The error stays visible until the email field regains focus or the back button is
			// pressed.
			emailError.setVisibility(TextView.VISIBLE);
		}
		
		return valid;
	}
}
