package com.pririnor.schneiderelectricandroid.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroid.activities.TabActivity;
import com.pririnor.schneiderelectricandroid.helpers.CommonMethods;
import com.pririnor.schneiderelectricandroid.helpers.PdfDocument;
import com.pririnor.schneiderelectricandroid.listeners.ItemsPageFragmentListener;
import com.pririnor.schneiderelectricandroidbm.User;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.File;
import java.util.HashMap;

/**
 * Fragment used to generate quote. There are two main steps:
 *  1. Generating the PDF from the list of products that the user has in its cart
 *  2. Once that our application has generated the PDF, the user will be able to send the PDF
 *     file by email.
 */
public class GenerateQuoteFragment extends Fragment {

    public static final String CHOOSER_TITLE = "Send mail...";

    public static final String DOCUMENT_TYPE_PDF = "application/pdf";

    public static final String THERE_ARE_NO_EMAIL_MESSAGE_ERROR = "There are no email clients installed.";

    public static final String EMAIL_SUBJECT = "Cotización";

    public static final String BODY_OF_EMAIL = "body of email";

    private PdfDocument _PdfDocument;

    private TextView _TextViewTitle;

    private WebView _WebViewQuotePDF;

    private ImageButton _ImageButtonSend;

    /**
     * Static, so the value is shared by all instances, as in the other list fragments.
     */
    static ItemsPageFragmentListener _itemsPageFragmentListener;

    private String[] _BranchesEmails;

    /**
     * Creates a new instance of the GenerateQuoteFragment
     */
    public GenerateQuoteFragment() {
    }


    public GenerateQuoteFragment(ItemsPageFragmentListener listener) {
        _itemsPageFragmentListener = listener;
    }

    /**
     * This is the first of all the methods that are called while creating a Fragment. At
     * this method the UI is only initialized.
     * Information about API can be found at the superclass documentation
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generate_quote, container, false);
        return view;
    }

    /**
     * Second method that is called while instantiating a Fragment. This method initializes
     * the objects that will be further used in this Fragment (parameters, connection to layouts, etc)
     * and starts the generation of the PDF.
     * Information about API can be found at the superclass documentation
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters. The arguments supply the recipients, loadUI must run before the button
        // listener can be set, and generatePdf ends by opening the mail chooser.
        getParameters();
        loadUI();
        assignClickToSendButton();

        generatePdf();

    }

    /**
     * Obtains the parameters provided when the fragment was instantiated
     */
    private void getParameters() {

        Bundle parameters = this.getArguments();
        // The fragment must be created with arguments holding this array, otherwise getArguments()
        // is null. The array becomes the EXTRA_EMAIL recipients.
        _BranchesEmails = parameters.getStringArray(getString(R.string.branches_email_parameter_name));
    }

    /**
     * For the generation of the PDF it is used the model PdfDocument. The PDF file is generated
     * with the products that the user decided to put in its cart and selects to generate the PDF
     */
    private void generatePdf() {

        if (CommonMethods.isNetworkAvailable(this.getActivity())) {

            ((TabActivity) this.getActivity()).showProgressBar();
            HashMap<String, Object> params = new HashMap<String, Object>();
            // A user must be logged in, since getCurrentUser() is dereferenced directly.
            params.put("userId", ParseUser.getCurrentUser().getObjectId());
            ParseCloud.callFunctionInBackground("getPdfStructure", params, new FunctionCallback<ParseObject>() {
                public void done(ParseObject result, ParseException e) {

                    // A reply arriving after detach or removal skips PDF creation and mailing.
                    if (isAdded()) {
                        if (e == null) {

                            // These three strings from the cloud object shape the PDF's first
                            // page, footer and table heading.
                            String firstPageContent = result.getString("firstPageContent");

                            String footer = result.getString("footer");

                            String tableTitle = result.getString("tableTitle");


                            _PdfDocument = new PdfDocument(GenerateQuoteFragment.this.getActivity().getBaseContext(),
                                    firstPageContent, footer, tableTitle);

                            // The User is filled from the logged-in user before it is written into
                            // the PDF.
                            User user = new User();
                            user.getCurrentUser();
                            int written = _PdfDocument.createPDF(CommonMethods.getQuoteProducts((TabActivity) GenerateQuoteFragment.this.getActivity()), user, CommonMethods.getSymbol((TabActivity)getActivity()));

                            ((TabActivity) GenerateQuoteFragment.this.getActivity()).hideProgressBar();

                            // The chooser opens as soon as the file is written, so the send button
                            // has no role in sending. A PDF that could not be written is not sent.
                            if (written == 0) {
                                sendMailIntent();
                            }
                        } else {
                            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                        ((TabActivity) GenerateQuoteFragment.this.getActivity()).hideProgressBar();
                    }
                }
            });
        } else {

            Toast.makeText(GenerateQuoteFragment.this.getActivity().getBaseContext(), getString(R.string.no_internet_connection_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads required layouts and sets correspondent values.
     */
    private void loadUI() {
        _TextViewTitle = (TextView) getView().findViewById(R.id.textviewQuotePDFTitle);
        _TextViewTitle.setTypeface(((TabActivity) getActivity()).getTypeface());

        _WebViewQuotePDF = (WebView) getView().findViewById(R.id.webViewPDFViewer);

        _ImageButtonSend = (ImageButton) getView().findViewById(R.id.imageButtonSend);
    }


    /**
     * Method in this class responsible of determining what to do when the button
     * of 'Send' is clicked
     */
    private void assignClickToSendButton() {
        // Sending is started from generatePdf through sendMailIntent instead.
        _ImageButtonSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // No action assigned
            }
        });
    }

    /**
     * This method allows the user to send the PDF recently generated by email, selecting
     * from the applications that have appropriate permissions in its system to do that
     * operation.
     */
    public void sendMailIntent() {
        // EXTRA_EMAIL expects a String array of recipients. The PDF type narrows the chooser to
        // apps that accept that type.
        final Intent i = new Intent(Intent.ACTION_SEND);

        i.setType(DOCUMENT_TYPE_PDF);
        i.putExtra(android.content.Intent.EXTRA_EMAIL, _BranchesEmails);
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, EMAIL_SUBJECT);
        i.putExtra(android.content.Intent.EXTRA_TEXT, BODY_OF_EMAIL);
        CommonMethods.putFileStream(getContext(), i, _PdfDocument.getFilePath());
        try {

            // The chooser is shown even when a default app exists. ActivityNotFoundException means
            // no app can handle the intent.
            startActivity(Intent.createChooser(i, CHOOSER_TITLE));

        } catch (ActivityNotFoundException ex) {

            Toast.makeText(this.getActivity().getBaseContext(), THERE_ARE_NO_EMAIL_MESSAGE_ERROR, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the generated PDF in a viewer application.
     */
    public void openPDfIntent() {

        // Requires generatePdf to have succeeded first, otherwise _PdfDocument is null.
        File file = new File(_PdfDocument.getFilePath());

        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(Uri.fromFile(file), DOCUMENT_TYPE_PDF);
        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        startActivity(target);
    }

}
