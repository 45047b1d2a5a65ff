/*
 * Builds the profile menu (messages, requests, languages, folio, settings and a log-in/log-out
 * item) and shows the chosen option's fragment inside a child content pane. loadFragment looks up
 * and styles every view, wires the click handlers, fills the items list and then calls
 * initializeContent. On tablets the content pane stays populated and the selected row is
 * highlighted; on phones the child fragment is removed whenever the profile is hidden. The auth
 * item's behaviour depends on mLogIn, which updateLogInOutText derives from the persisted mobile
 * key state on a background thread. All Rx subscriptions share the disposables container, which is
 * cleared when the view is destroyed.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.application.IceApp;
import com.tornelia.icedroidplus.core.application.IceAllatroGlue;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowActivity;
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends BaseIceFragment
{
  public static final String TAG = "ProfileFragment";
  
  private LinearLayout messagesItem;
  private TextView messagesItemLabel;
  private LinearLayout requestsItem;
  private TextView requestsItemLabel;
  private LinearLayout languagesItem;
  private TextView languagesItemLabel;
  private LinearLayout folioItem;
  private TextView folioItemLabel;
  private LinearLayout settingsItem;
  private TextView settingsItemLabel;
  private LinearLayout authItem;
  private TextView authItemLabel;
  private FrameLayout     fragmentContent;
  private TextView        messageIndicator;
  /**
   * Filled once in loadFragment in menu order; toggleActivated walks it so only one row is shown
   * as activated at a time.
   */
  List<LinearLayout> items = new ArrayList<>();
  /**
   * Holds the logout UI subscription and the state-loading subscriptions; clear() in onDestroyView
   * drops their callbacks so they never touch views of a destroyed layout, while leaving the
   * container usable for a later view.
   */
  private final CompositeDisposable disposables = new CompositeDisposable();
  /**
   * True means a tap on the auth item starts the log-in flow; false means it asks to confirm a
   * log-out. It starts true until updateLogInOutText has read the stored state.
   */
  private boolean mLogIn = true;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Passes the profile layout to the base class and then returns the inherited view field after
    // that call.
    super.onCreateView(inflater, container, R.layout.profile_fragment_layout);
    return view;
  }

  @Override
  public void loadFragment()
  {
    // Reference to where fragments are loaded
    fragmentContent = view.findViewById(R.id.profilefragmentlayout_contentfragment);

    // Wire-up events for the individual profile options.
    ImageView iconMessages = view.findViewById(R.id.profilefragmentlayout_messagesicon);
    iconMessages.setImageDrawable(mTheme.iconMessagesSelector(context));
    messagesItemLabel = view.findViewById(R.id.profilefragmentlayout_messagesitemlabel);
    messagesItemLabel.setTextColor(mTheme.profileTextSelector(context));
    messagesItem = view.findViewById(R.id.profilefragmentlayout_messagesitem);
    // Each menu row follows the same pattern: highlight itself (tablets only) and then replace the
    // content pane with a new fragment instance tagged with its class name.
    messagesItem.setOnClickListener(view -> {
      toggleActivated(messagesItem);
      navigateFragment(new MessagesFragment(), "MessagesFragment");
    });

    ImageView iconRequests = view.findViewById(R.id.profilefragmentlayout_requestsicon);
    iconRequests.setImageDrawable(mTheme.iconRequestselector(context));
    requestsItemLabel = view.findViewById(R.id.profilefragmentlayout_requestsitemlabel);
    requestsItemLabel.setTextColor(mTheme.profileTextSelector(context));
    requestsItem = view.findViewById(R.id.profilefragmentlayout_requestsitem);
    requestsItem.setOnClickListener(view -> {
      toggleActivated(requestsItem);
      navigateFragment(new RequestFragment(), "RequestFragment");
    });

    ImageView iconLanguages = view.findViewById(R.id.profilefragmentlayout_languageicon);
    iconLanguages.setImageDrawable(mTheme.iconLanguageSelector(context));
    languagesItemLabel = view.findViewById(R.id.profilefragmentlayout_languageitemlabel);
    languagesItemLabel.setTextColor(mTheme.profileTextSelector(context));
    languagesItem = view.findViewById(R.id.profilefragmentlayout_languageitem);
    languagesItem.setOnClickListener(view -> {
      toggleActivated(languagesItem);
      navigateFragment(new LanguagesFragment(), "LanguagesFragment");
    });

    ImageView iconFolio = view.findViewById(R.id.profilefragmentlayout_folioicon);
    iconFolio.setImageDrawable(mTheme.iconFolioSelector(context));
    folioItemLabel = view.findViewById(R.id.profilefragmentlayout_folioitemlabel);
    folioItemLabel.setTextColor(mTheme.profileTextSelector(context));
    folioItem = view.findViewById(R.id.profilefragmentlayout_folioitem);
    folioItem.setOnClickListener(view -> {
      toggleActivated(folioItem);
      navigateFragment(new FolioFragment(), "FolioFragment");
    });

    ImageView iconSettings = view.findViewById(R.id.profilefragmentlayout_settingsicon);
    iconSettings.setImageDrawable(mTheme.iconSettingsSelector(context));
    settingsItemLabel = view.findViewById(R.id.profilefragmentlayout_settingsitemlabel);
    settingsItemLabel.setTextColor(mTheme.profileTextSelector(context));
    settingsItem = view.findViewById(R.id.profilefragmentlayout_settingsitem);
    settingsItem.setOnClickListener(view -> {
      toggleActivated(settingsItem);
      navigateFragment(new SettingsFragment(), "SettingsFragment");
    });

    authItem = view.findViewById(R.id.profilefragmentlayout_authitem);
    ImageView authItemIcon = authItem.findViewById(R.id.profilefragmentlayout_authicon);
    authItemIcon.setImageDrawable(mTheme.profileSelector(context));

    authItem.setOnClickListener((authClick) -> {
      // Disabled to block repeated taps while a flow or dialog is pending. It is re-enabled by the
      // dialog's cancel paths or by updateLogInOutText, for example from onResume after the log-in
      // activity returns.
      authItem.setEnabled(false);
      if (mLogIn) {
        ActivityAccess.getInstance().onLogInFromProfile();
        MobileKeyFlowActivity.startMobileKeyFlowActivity(context);
      } else {
        String logoutTitle = IceDescriptions.get(requireContext(), "mobileKey", "logOutTitle");
        String logoutPrompt = IceDescriptions.get(requireContext(), "mobileKey", "logOutPrompt");
        String ogoutCancel = IceDescriptions.get(requireContext(), "mobileKey", "logOutCancel");

        IceModalDialog dialog = new IceModalDialog();
        dialog.setMessage(logoutPrompt);
        dialog.setGrayButton(ogoutCancel);
        // The gray button is the cancel choice: it restores the auth item and closes the dialog
        // without logging out.
        dialog.setGrayButtonClickListener(view -> {
          authItem.setEnabled(true);
          dialog.dismiss();
        });
        dialog.setRedButton(logoutTitle);
        // Confirming the log-out dismisses the dialog, starts a spinner on the icon and begins the
        // log-out in parallel.
        dialog.setRedButtonClickListener(view -> {
          dialog.dismiss();
          // The end action re-arms itself: it resets the rotation to 0 and queues another 360°
          // turn with the same Runnable. The icon therefore keeps spinning until
          // updateLogInOutText cancels the animator and resets the rotation.
          authItemIcon.animate().rotationBy((float) 360)
                  .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                  .setInterpolator(new LinearInterpolator())
                  .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                      authItemIcon.setRotation(0);
                      authItemIcon.animate().rotationBy((float) 360)
                              .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                              .setInterpolator(new LinearInterpolator())
                              .withEndAction(this);
                    }});
          // Runs immediately, without waiting for the first turn to end, so teardown and spinner
          // overlap.
          performLogOut();
        });
        // A back press or an outside touch does not reach the gray button, so this path also has
        // to re-enable the auth item.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            authItem.setEnabled(true);
          }
        });
        dialog.show(getChildFragmentManager(), "IceModalDialog");
      }
    });

    authItemLabel = view.findViewById(R.id.profilefragmentlayout_authitemlabel);
    authItemLabel.setTextColor(mTheme.profileTextSelector(context));

    // Tablet Specific Initializations.
    if (Utility.isTabletDevice(getActivity())) {
      // Assign the message's indicator.
      messageIndicator = view.findViewById(R.id.messagescount);

      // Assign the profile item's background.
      messagesItem.setBackground(mTheme.profileItemSelector(context));
      requestsItem.setBackground(mTheme.profileItemSelector(context));
      languagesItem.setBackground(mTheme.profileItemSelector(context));
      folioItem.setBackground(mTheme.profileItemSelector(context));
      settingsItem.setBackground(mTheme.profileItemSelector(context));
      authItem.setBackground(mTheme.profileItemSelector(context));
    } else {
      // Assign Item Background
      messagesItemLabel.setBackground(mTheme.profileItemSelector(context));
      requestsItemLabel.setBackground(mTheme.profileItemSelector(context));
      languagesItemLabel.setBackground(mTheme.profileItemSelector(context));
      folioItemLabel.setBackground(mTheme.profileItemSelector(context));
      settingsItemLabel.setBackground(mTheme.profileItemSelector(context));
      authItemLabel.setBackground(mTheme.profileItemSelector(context));

      // Load the flag.
      String id = PropertyLanguage.getInstance().getLanguageId(context);
      // The flag is shown only when a language id is stored, and its image is loaded only if that
      // id resolves to a known language. The progress view is hidden in either case.
      if (id != null) {
        ImageView flag = view.findViewById(R.id.profilefragmentlayout_languageflag);
        flag.setVisibility(View.VISIBLE);

        PropertyLanguage language = PropertyLanguage.getInstance().findById(id);
        if (language != null) {
          IceImageManager.getInstance()
                         .loadImage(getActivity(), language.mFlag, flag);
        }
      }

      View progress = view.findViewById(R.id.profilefragmentlayout_languageflagprogress);
      progress.setVisibility(View.GONE);
    }

    // Adds the items on the list.
    items.add(messagesItem);
    items.add(requestsItem);
    items.add(languagesItem);
    items.add(folioItem);
    items.add(settingsItem);
    items.add(authItem);

    //Hide set items for Global User
    if (GlobalSettings.getInstance().isGlobalUser) {
      requestsItem.setVisibility(View.VISIBLE);
      folioItem.setVisibility(View.GONE);
    }

    // With zero or one configured language there is nothing to switch to, so the row is removed.
    if (PropertyLanguage.getInstance().getCount() < 2) {
      languagesItem.setVisibility(View.GONE);
    }

    // The auth row is offered only when the glue exposes a credentials provider.
    if (IceApp.get(requireContext()).getIceAllatroGlue().getCredentialsProvider() == null) {
      authItem.setVisibility(View.GONE);
    } else {
      authItem.setVisibility(View.VISIBLE);
    }

    // Select the first item and navigate.
    initializeContent();
  }


  @Override
  protected void setIceDescriptions()
  {
    messagesItemLabel.setText(IceDescriptions.get("profile","messagesLabel"));
    requestsItemLabel.setText(IceDescriptions.get("profile", "requestsLabel"));
    languagesItemLabel.setText(IceDescriptions.get("profile","languagesLabel"));
    folioItemLabel.setText(IceDescriptions.get("profile","folioLabel"));
    settingsItemLabel.setText(IceDescriptions.get("profile","settingsLabel"));
    // The auth label is not a fixed description; it depends on the stored state, so it is resolved
    // asynchronously.
    updateLogInOutText();
  }

  /**
   * On tablets, becoming visible either selects messages through a simulated click when the pane
   * is empty, or rebuilds the current child from scratch. On phones, becoming hidden removes the
   * child so the menu shows again next time.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    super.setUserVisibleHint(isVisibleToUser);

    String tag;
    Class<?> type;

    // Whatever fragment currently occupies the content pane, or null if none has been placed yet.
    Fragment fragment = getChildFragmentManager().findFragmentById(fragmentContent.getId());
    if (isVisibleToUser) {
      if (Utility.isTabletDevice(getContext())) {
        if (fragment == null) {
          messagesItem.callOnClick();
        } else {
          tag = fragment.getTag();
          type = fragment.getClass();
          try {
            // Recreates the child reflectively with its no-argument constructor under the same
            // tag. Any failure, such as no accessible constructor, is caught and logged, and the
            // old child stays in place.
            getChildFragmentManager().beginTransaction()
              .replace(fragmentContent.getId(),
                (Fragment)type.newInstance(),
                tag)
              .commitAllowingStateLoss();
          } catch (Throwable error) {
            IceLogger.e(TAG, "Failed to recreate fragment", error);
          }
        }
      }
    } else if ((fragment != null) && (!Utility.isTabletDevice(getContext()))) {
      try {
        getChildFragmentManager()
          .beginTransaction()
          .remove(fragment)
          .commitAllowingStateLoss();
      } catch (Throwable error) {
        IceLogger.e(TAG, "Failed to remove fragment", error);
      }
    }
  }


  @Override
  public void onResume() {
    super.onResume();
    // Refreshes the label and icon after returning, for example from MobileKeyFlowActivity, which
    // also re-enables the auth item.
    updateLogInOutText();
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    disposables.clear();
  }

  /**
   * Performs actual logout work.
   */
  private void performLogOut() {
    // The UI switches to the logged-out state before the SDK teardown finishes.
    authItemLabel.setText(IceDescriptions.get("profile", "logIn"));
    mLogIn = true;
    ActivityAccess.getInstance().onLogOutFromProfile();

    // cache() makes destroySdk run once on the IO scheduler while both subscriptions below share
    // its outcome.
    Completable action = IceApp.get(context).getIceAllatroGlue()
      .destroySdk()
      .subscribeOn(Schedulers.io())
      .cache();

    // Destroy the SDK.
    action.onErrorComplete().subscribe();
    // The plain subscription above is not tracked, so teardown continues even if the view goes
    // away and its errors are ignored. This tracked chain logs any error and still completes, so
    // the notification cleanup and label refresh run on the main thread whether teardown succeeded
    // or failed.
    disposables.add((action

      // Return to the UI thread.
      .observeOn(AndroidSchedulers.mainThread())
      .onTerminateDetach()

      // Perform the UI work.
      .doOnError(e -> IceLogger.e(TAG, "Error during logout", e))
      .onErrorComplete()
      .subscribe(() -> {
        NotificationManager notificationManager = (NotificationManager) requireContext()
          .getSystemService(Context.NOTIFICATION_SERVICE);

        // Removes every notification this app has posted.
        notificationManager.cancelAll();
        // Re-reads the persisted state, which also stops the spinning icon and re-enables the
        // item.
        updateLogInOutText();
      })));
  }

  /**
   * Changes the logIn/logOut text appropriately.
   */
  private void updateLogInOutText() {
    // Loads the state on IO and applies it on the main thread. Only RESERVATION_SELECT counts as
    // logged in; every other state, including the LANDING fallback used on error, shows the log-in
    // label.
    IceAllatroGlue glue = IceApp.get(context).getIceAllatroGlue();
    disposables.add((glue.getMobileKeyStatePersister()
      .getState()

      // Load the state on the IO thread.
      .subscribeOn(Schedulers.io())

      // Update the UI on the main thread.
      .observeOn(AndroidSchedulers.mainThread())
      .onTerminateDetach()
      .onErrorReturn(e -> {
        IceLogger.e(TAG, "Unexpected failure", e);
        // Falling back to LANDING keeps the UI usable on failure: the item then offers log-in.
        return MobileKeyFlowStatePersister.MobileKeyFlowState.LANDING;
      })

      // Update UI.
      .subscribe(state -> {
          // Determine the label
          if (state == MobileKeyFlowStatePersister.MobileKeyFlowState.RESERVATION_SELECT) {
            authItemLabel.setText(IceDescriptions.get("profile", "logOut"));
            mLogIn = false;
          } else {
            authItemLabel.setText(IceDescriptions.get("profile", "logIn"));
            mLogIn = true;
          }

          authItem.setEnabled(true);
          // The icon is looked up again because the click handler keeps it only as a local
          // variable. Cancelling the animator stops the current turn, and the rotation reset
          // returns the icon to upright.
          ImageView authItemIcon = authItem.findViewById(R.id.profilefragmentlayout_authicon);
          authItemIcon.animate().cancel();
          authItemIcon.clearAnimation();
          authItemIcon.setRotation(0);
      })));
  }

  /**
   * Initializes the content panel of the profile fragment.
   */
  public void initializeContent() {
    // Tablet specific settings.
    if ((getActivity() != null) &&
      (Utility.isTabletDevice(getActivity()))) {
      // Select the first item.
      messagesItem.setActivated(true);

      // Highlight the message's indicator.
      messageIndicator.setActivated(true);

      // Finally navigate to the messages fragment.
      if (getUserVisibleHint()) {
        // If the profile is not yet visible, navigation is skipped here. setUserVisibleHint(true)
        // later finds the pane empty and simulates a click on messages instead.
        navigateFragment(new MessagesFragment(), "MessagesFragment");
      }
    }
  }

  /**
   * Replaces whatever is in the content pane. commitAllowingStateLoss avoids an exception when the
   * host state is already saved, at the cost of possibly losing this change on restore.
   */
  private void navigateFragment(BaseIceFragment mFragment, String tag){
    // Replace the content with the given fragment.
    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    transaction.replace(R.id.profilefragmentlayout_contentfragment,
            mFragment, tag);
    transaction.commitAllowingStateLoss();
  }

  /**
   * On phones rows are never highlighted, so this does nothing there.
   */
  private void toggleActivated(LinearLayout layout2Select) {
    // Highlight only if this is tablet.
    if (Utility.isTabletDevice(getActivity())) {
      // Un highlight other items.
      for (LinearLayout item : items) {
        // Only the row identical to layout2Select stays activated; for example, tapping folio
        // activates folio and deactivates the other five rows.
        item.setActivated(item.equals(layout2Select));
      }
    }
  }
}
