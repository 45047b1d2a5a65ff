/*
 * Shows a help dialog for location capture. It has a scrolling strip of thumbnails, one for each
 * item in locationCaptureHelp.items of the activity-scoped store view model, plus a large image
 * and a caption for the chosen item. onCreate fetches the view model, and onCreateView sizes the
 * dialog. loadFragment wires the views, builds the thumbnails with buildCaptureHelpImageViews,
 * appends them to the picker layout and clicks the first one in code. The click listener shares
 * the fields helpText, imageSwitcher, imageManager and selectedImage with loadFragment, so any
 * click must come after loadFragment assigns them.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.StoreRemoteDeliveryHelpItem;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.viewmodels.StoreIceViewModel;

import java.util.ArrayList;
import java.util.List;

public class StoreRemoteDeliveryLocationHelpDialogFragment extends BaseIceDialogFragment {

    /* initialize fields */
    public static final String TAG = "StoreRemoteDeliveryLocationHelpDialogFragment";

    /* handle viewmodels */
    private StoreIceViewModel mStoreIceViewModel;

    /**
     * Assigned in loadFragment and read by the click listener, so they are null until loadFragment
     * has run.
     */
    private ImageSwitcher imageSwitcher;
    private IceImageManager imageManager;
    private TextView helpText;
    /**
     * Thumbnail that currently carries the highlight colour; null until the first click.
     */
    private ImageView selectedImage;

    /**
     * Thumbnails share this listener. A click on the thumbnail already selected does nothing.
     * Otherwise the previous thumbnail goes back to the section colour, the clicked one is
     * highlighted, and its tag picks the item whose text and full-size image are shown.
     */
    private View.OnClickListener helpSelectedListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // If image is selected exit this function
            if((selectedImage != null) && (selectedImage.equals(v)))
                return;

            // Reset the previously selected image to the section background
            if((selectedImage != null) && (!selectedImage.equals(v)))
                selectedImage.setBackgroundColor(
                        mTheme.getStyleColor(context, R.attr.section_bg));

            // The tag is the list position set in buildCaptureHelpImageViews, so the third
            // thumbnail has tag 2 and reads items.get(2).
            int index = (int)v.getTag();
            IceLogger.d(TAG, "clicked: " + index);
            selectedImage = (ImageView)v;
            selectedImage.setBackgroundColor(
                    mTheme.getStyleColor(context, R.attr.active_bg_bottom));

            helpText.setText(mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.locationCaptureHelp.items.get(index).text);

            imageManager.loadImage(requireActivity(), mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.locationCaptureHelp.items.get(index).imageOriginal, imageSwitcher);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to the activity, so this dialog reads the same StoreIceViewModel instance as
        // other fragments of that activity.
        mStoreIceViewModel = new ViewModelProvider(getActivity()).get(StoreIceViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        super.onCreateView(inflater, R.layout.store_remote_delivery_location_capture_help_dialog_fragment_layout);

        // set layout state
        ViewGroup.LayoutParams layout = (ViewGroup.LayoutParams) view.getWrappedView().getLayoutParams();
        // On tablets the integer resources are read as dip and converted to pixels; on a display
        // with density 2.0 a value of 400 becomes 800 px.
        if(Utility.isTabletDevice(getActivity())) {
            Integer width = getResources().getInteger(R.integer.post_card_dialog_width);
            Integer height = getResources().getInteger(R.integer.post_card_dialog_height);
            layout.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
            layout.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
        }
        else {
            Integer width = getResources().getDisplayMetrics().widthPixels;
            Integer height = getResources().getDisplayMetrics().heightPixels;
            // COMPLEX_UNIT_PX returns the value unchanged, so on phones the dialog takes the full
            // display width and height in pixels.
            layout.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, width, getResources().getDisplayMetrics());
            layout.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, height, getResources().getDisplayMetrics());
        }
        view.getWrappedView().setLayoutParams(layout);

        // do not cancel dialog when touched outside
        getDialog().setCanceledOnTouchOutside(false);

        return view;
    }

    @Override
    protected void setIceDescriptions() {
        ;
    }

    @Override
    protected void loadFragment() {

        // set up background images
        // header
        view.findViewById(R.id.store_remote_delivery_location_capture_help_header)
                .setBackground(mTheme.colorHeaderBgGradient(context));

        // set background image for the picture scroll view
        view.findViewById(R.id.store_remote_delivery_location_capture_help_imagepickerscroll)
                .setBackground(mTheme.postcardScrollviewGradient(context));

        // The close button is only given a drawable and a dismiss action on tablets; on other
        // devices this method leaves it as inflated.
        if(Utility.isTabletDevice(context)) {
            // load close button if display is tablet version of app
            ImageButton closeButton = view.findViewById(R.id.store_remote_delivery_location_capture_help_close);
            closeButton.setImageDrawable(mTheme
                    .closePressedSelector(context));
            closeButton.setOnClickListener(evt -> {
                dismissAllowingStateLoss();
            });
        }

        TextView title = view.findViewById(R.id.store_remote_delivery_location_capture_help_dialog_title);
        helpText = (TextView)view.findViewById(R.id.store_remote_delivery_location_capture_help_subtitle);
        LinearLayout imagePickerLayout = view.findViewById(R.id.store_remote_delivery_location_capture_help_imagepickerlayout);

        // configure image switcher to respective inflated layout
        imageSwitcher = (ImageSwitcher)view.findViewById(R.id.store_remote_delivery_location_capture_help_imageswitcher);
        imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.fade_in));
        imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.fade_out));
        // Makes the two ImageViews that the switcher swaps with its fade animations. On tablets
        // they fill the switcher; on phones each is a square whose side is the viewport width.
        imageSwitcher.setFactory(() -> {
            /* Handle View Creation For Image Switcher Here */
            ImageView myView = new ImageView(getActivity());
            myView.setLayoutParams(Utility.isTabletDevice(context) ?
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) :
                    new FrameLayout.LayoutParams(Math.round(Utility.getViewportWidth(context)),
                            Math.round(Utility.getViewportWidth(context))));

            return myView;
        });

        // Must be set before buildCaptureHelpImageViews, which loads every thumbnail through it.
        imageManager = IceImageManager.getInstance();

        title.setText(mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.locationCaptureHelp.title);
        // add help images to scroll view's layout and set first image click with no sound
        List<ImageView> views = buildCaptureHelpImageViews();
        // The list is null when the fragment has no activity and empty when there are no help
        // items; in both cases the caption and large image stay blank.
        if(views != null && views.size() > 0) {
            // add helper views to scroll view
            for(ImageView view : views)
                imagePickerLayout.addView(view);

            // get the first helper view and set it to be clicked with no sound
            if(imagePickerLayout.getChildCount() > 0) {
                ImageView iv = (ImageView)imagePickerLayout.getChildAt(0);
                // Sound effects are turned off only for this programmatic click, so the first item
                // is selected silently. Turning them back on keeps tap sounds for the user.
                iv.setSoundEffectsEnabled(false);
                iv.performClick();
                iv.setSoundEffectsEnabled(true);
                selectedImage = iv;
            }
        }
    }

    /**
     * Builds one thumbnail view per help item, in list order, each tagged with its position and
     * sharing helpSelectedListener. Returns null when the fragment has no activity.
     */
    private List<ImageView> buildCaptureHelpImageViews() {
        if(getActivity() == null)
            return null;

        // get item list from store ice model object as locationCaptureHelp.items
        List<StoreRemoteDeliveryHelpItem> imageItemList =
                mStoreIceViewModel.mStoreIceModel.STORE_DELIVERY_INFO.locationCaptureHelp.items;

        // build list to image views to return to the original function call
        List<ImageView> imageViews = new ArrayList<>();

        int counter = 0;
        for(StoreRemoteDeliveryHelpItem item : imageItemList) {
            ImageView temp = new ImageView(getActivity());
            temp.setPadding(3, 3, 3, 3);
            temp.setBackgroundColor(mTheme.getStyleColor(
                    context, R.attr.section_bg));
            temp.setScaleType(ImageView.ScaleType.FIT_XY);
            // The counter goes up once per item, so each tag equals that item's index in
            // locationCaptureHelp.items, and the click listener relies on this.
            temp.setTag(new Integer(counter++));
            temp.setOnClickListener(helpSelectedListener);

            // fetch the thumbnail image
            imageManager.loadImage(getActivity(), item.imageSmall, temp, true);

            // LinearLayout.LayoutParams sizes are raw pixels: 75×75 on tablets and 150×150
            // elsewhere, each with a 10 px margin on every side, so they are not scaled by screen
            // density.
            LinearLayout.LayoutParams layoutParams = Utility.isTabletDevice(context) ?
                    new LinearLayout.LayoutParams(75, 75) :
                    new LinearLayout.LayoutParams(150, 150);
            layoutParams.setMargins(10, 10, 10, 10);
            temp.setLayoutParams(layoutParams);

            imageViews.add(temp);
        }

        return imageViews;
    }
}
