package com.dranodex.scosche.rhythmsync;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;

/**
 * The help screen fragment.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class HelpFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;

    /**
     * The constructor that is called when an object of this fragment type is making its creation
     */
    public HelpFragment() {
    }

    /**
     * Attaches the fragment to its host, which must implement the listener interface
     *
     * @param context The context the fragment is attached to
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time if the host does not implement the listener.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * Detaches the fragment and drops the listener
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * This function generates the fragment view for the help screen
     *
     * @param inflater The inflater for the view
     * @param container The container the view is added to
     * @param savedInstanceState The saved instance state
     * @return The help screen view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);

        /**
         * Opens a view intent when additional information is pressed on in the help menu
         */
        ConstraintLayout constraintLayout = view.findViewById(R.id.addlInfoLayout);
        constraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/"));
            startActivity(i);
        }
        });

        /**
         * Opens the privacy policy when privacy policy is pressed on in the help menu
         */
        ConstraintLayout constraintLayoutPrivacyPolicy = view.findViewById(R.id.privacyPolicyLayout);
        constraintLayoutPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // ACTION_VIEW opens whichever app handles the link. startActivity throws
                // ActivityNotFoundException if no app can handle it.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/privacy"));
                startActivity(i);
            }
        });

        /**
         * Opens pdf of user guide when user guide is pressed on in the help menu
         */
        ConstraintLayout constraintLayoutUserGuide = view.findViewById(R.id.userGuideLayout);
        constraintLayoutUserGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup has no parent, so the view is inflated with a null root. The layout's
                // root size attributes are therefore ignored and the window size is set explicitly
                // below.
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.user_guide_popup, null);

                // create the popup window
                int popupWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                int popupHeight = ViewGroup.LayoutParams.MATCH_PARENT;
                // Final so the close button listener can dismiss this window.
                final PopupWindow mPopupWindow = new PopupWindow(popupView, popupWidth, popupHeight);

                ImageButton closeButton = popupView.findViewById(R.id.closeButton);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mPopupWindow.dismiss();
                    }
                });

                PDFView pdfView = popupView.findViewById(R.id.pdfview);

                // The asset name must match the bundled file exactly, including its spaces.
                pdfView.fromAsset("TUTORIAL _ Advanced Tips - Scosche RHYTHM Sync App_v1.pdf")
                        .enableSwipe(true) // allows to block changing pages using swipe
                        .onRender(new OnRenderListener() {
                            @Override
                            public void onInitiallyRendered(int nbPages) {
                            }
                        })
                        .spacing(3) // in dp
                        .load();

// show the popup window
// which view you pass in doesn't matter, it is only used for the window token
                mPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

            }
        });

        /**
         * This creates the contact us popup when clicked
         */
        ConstraintLayout constraintLayoutContactUs = view.findViewById(R.id.contactUsLayout);
        constraintLayoutContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactUsDialog contactUsDialog;

                // A new dialog is created on each click and receives this fragment's arguments.
                contactUsDialog = new ContactUsDialog(getContext(), getActivity(), getArguments());
                contactUsDialog.show();
            }
        });

        return view;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(RecommendedAppContent.RecommendedApp item);
    }
}
