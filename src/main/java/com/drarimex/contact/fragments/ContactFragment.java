/*
 * Home screen fragment with one button per contact channel (talk, chat, request a call, techbar
 * and email) plus a history button. onCreateView loads preferences and styles every view with the
 * colors, background image URL and translated labels held on the App singleton, leaving the five
 * service buttons hidden. On each onResume, the fragment shows or hides those buttons according to
 * App.instance.servicesTable. It also asks the server for the user's contact history and turns on
 * the request or techbar badge when a successful entry of that type is due now or later. The
 * badges are hidden once, on the first resume, and after that they are changed only by the history
 * callback.
 */
package com.drarimex.contact.fragments;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.models.CallbackHistoryTable;
import com.drarimex.contact.models.History;
import com.drarimex.contact.models.ServicesTable;
import com.drarimex.contact.rest.RestClient;
import com.drarimex.contact.utils.TimeHelper;
import com.drarimex.contact.utils.Utils;
import com.joanzapata.iconify.widget.IconTextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ContactFragment extends Fragment {

    /**
     * Badges on the request and techbar buttons; they stay hidden unless fetchHistoryNotifications
     * finds an upcoming successful entry of the matching type.
     */
    private IconTextView requestNotificationIcon;
    private IconTextView techbarNotificationIcon;
    /**
     * Lets onResume hide the badges only the first time, so a badge shown by an earlier fetch is
     * not hidden on a later resume before the new reply arrives.
     */
    private boolean hasHiddenNotifications = false;
    /**
     * Assigned in onCreateView only when the fragment has an activity; used for label translation
     * and for the credentials sent with the history request.
     */
    private SharedPreferences preferences;
    /**
     * Service button containers and labels are fields because updateServiceButtons changes their
     * visibility and text on every resume.
     */
    private View talkButtonBackground;
    private View chatButtonBackground;
    private View requestButtonBackground;
    private View techbarButtonBackground;
    private View mailButtonBackground;
    private TextView talkLabel;
    private TextView chatLabel;
    private TextView requestLabel;
    private TextView techbarLabel;
    private TextView mailLabel;


    /**
     * Initialize view
     * @param root Container view
     */
    private void initViews(View root) {

        // Fill labels from initialization object
        ImageView backgroundImageView = root.findViewById(R.id.contactBackground);
        // The background image is loaded only when a non-empty URL is set; otherwise the layout's
        // own background stays.
        String fullImageURL = App.instance.homeBackgroundImageUrl;
        if (fullImageURL != null && !fullImageURL.contentEquals("") ) {
            Picasso.with(backgroundImageView.getContext())
                    .load(App.instance.homeBackgroundImageUrl)
                    .into(backgroundImageView);
        }

        TextView topLabel = root.findViewById(R.id.topbarContactLabel);
        // Labels are translated by key with preferences, which onCreateView assigns before it
        // calls initViews.
        topLabel.setText(Utils.translate("IWOULDLIKETO", preferences));

        View topContainer = root.findViewById(R.id.topbarContact);
        topLabel.setTextColor(App.instance.topBarTextColor);
        topContainer.setBackgroundColor(App.instance.topBarBackgroundColor);

        talkLabel = root.findViewById(R.id.labelTalk);
        chatLabel = root.findViewById(R.id.labelChat);
        requestLabel = root.findViewById(R.id.labelRequest);
        techbarLabel = root.findViewById(R.id.labelTechbar);
        mailLabel = root.findViewById(R.id.labelMail);
        TextView historyLabel = root.findViewById(R.id.labelHistory);

        talkLabel.setTextColor(App.instance.labelTextColor);
        talkLabel.setText(Utils.translate("Talkwithanagent", preferences));
        chatLabel.setTextColor(App.instance.labelTextColor);
        chatLabel.setText(Utils.translate("Chatwithanagent", preferences));
        requestLabel.setTextColor(App.instance.labelTextColor);
        requestLabel.setText(Utils.translate("Requestacall", preferences));
        techbarLabel.setTextColor(App.instance.labelTextColor);
        // The techbar label gets only its color here; its text is set by updateServiceButton, and
        // only when that service is AVAILABLE.
        mailLabel.setTextColor(App.instance.labelTextColor);
        mailLabel.setText(Utils.translate("Sendanemail", preferences));
        historyLabel.setTextColor(App.instance.labelTextColor);
        historyLabel.setText(Utils.translate("Viewhistory", preferences));

        talkButtonBackground = root.findViewById(R.id.buttonTalkBG);
        chatButtonBackground = root.findViewById(R.id.buttonChatBG);
        requestButtonBackground = root.findViewById(R.id.buttonRequestBG);
        techbarButtonBackground = root.findViewById(R.id.buttonTechbarBG);
        mailButtonBackground = root.findViewById(R.id.buttonMailBG);
        View historyButtonBackground = root.findViewById(R.id.buttonHistoryBG);

        // All five service buttons start hidden, and updateServiceButtons decides on resume which
        // ones to show. The history button is not hidden here.
        talkButtonBackground.setVisibility(View.GONE);
        chatButtonBackground.setVisibility(View.GONE);
        requestButtonBackground.setVisibility(View.GONE);
        techbarButtonBackground.setVisibility(View.GONE);
        mailButtonBackground.setVisibility(View.GONE);

        // setBackgroundColor installs a color drawable, and an alpha of 200 out of 255 makes it
        // about 78% opaque, so the background image shows through each button.
        talkButtonBackground.setBackgroundColor(App.instance.buttonBackgroundColor);
        talkButtonBackground.getBackground().setAlpha(200);
        chatButtonBackground.setBackgroundColor(App.instance.buttonBackgroundColor);
        chatButtonBackground.getBackground().setAlpha(200);
        requestButtonBackground.setBackgroundColor(App.instance.buttonBackgroundColor);
        requestButtonBackground.getBackground().setAlpha(200);
        techbarButtonBackground.setBackgroundColor(App.instance.buttonBackgroundColor);
        techbarButtonBackground.getBackground().setAlpha(200);
        mailButtonBackground.setBackgroundColor(App.instance.buttonBackgroundColor);
        mailButtonBackground.getBackground().setAlpha(200);
        historyButtonBackground.setBackgroundColor(App.instance.buttonBackgroundColor);
        historyButtonBackground.getBackground().setAlpha(200);

        IconTextView iconTalk = root.findViewById(R.id.iconTalk);
        IconTextView iconChat = root.findViewById(R.id.iconChat);
        IconTextView iconRequest = root.findViewById(R.id.iconRequest);
        IconTextView iconTechbar = root.findViewById(R.id.iconTechbar);
        requestNotificationIcon = root.findViewById(R.id.iconRequestNotification);
        techbarNotificationIcon = root.findViewById(R.id.iconTechbarNotification);
        IconTextView iconMail = root.findViewById(R.id.iconMail);
        IconTextView iconHistory = root.findViewById(R.id.iconHistory);

        // Each icon background is cast to GradientDrawable, so the layout must give every icon a
        // shape drawable background; any other drawable makes the cast throw ClassCastException.
        iconTalk.setTextColor(App.instance.iconTextColor);
        ((GradientDrawable) iconTalk.getBackground()).setColor(App.instance.iconBackgroundColor);

        ((GradientDrawable) iconRequest.getBackground()).setColor(App.instance.iconBackgroundColor);
        iconRequest.setTextColor(App.instance.iconTextColor);

        ((GradientDrawable) iconTechbar.getBackground()).setColor(App.instance.iconBackgroundColor);
        iconTechbar.setTextColor(App.instance.iconTextColor);

        ((GradientDrawable) requestNotificationIcon.getBackground()).setColor(App.instance.iconBackgroundColor);
        requestNotificationIcon.setTextColor(App.instance.iconTextColor);

        ((GradientDrawable) techbarNotificationIcon.getBackground()).setColor(App.instance.iconBackgroundColor);
        techbarNotificationIcon.setTextColor(App.instance.iconTextColor);

        ((GradientDrawable) iconChat.getBackground()).setColor(App.instance.iconBackgroundColor);
        iconChat.setTextColor(App.instance.iconTextColor);

        ((GradientDrawable) iconMail.getBackground()).setColor(App.instance.iconBackgroundColor);
        iconMail.setTextColor(App.instance.iconTextColor);

        ((GradientDrawable) iconHistory.getBackground()).setColor(App.instance.iconBackgroundColor);
        iconHistory.setTextColor(App.instance.iconTextColor);

        ((GradientDrawable) iconHistory.getBackground()).setColor(App.instance.iconBackgroundColor);
        iconHistory.setTextColor(App.instance.iconTextColor);

        // The ban icons only get their color here; this class never changes their visibility.
        IconTextView iconChatBan = root.findViewById(R.id.iconChatBan);
        IconTextView iconTalkBan = root.findViewById(R.id.iconTalkBan);

        iconChatBan.setTextColor(App.instance.banIconColor);
        iconTalkBan.setTextColor(App.instance.banIconColor);
    }


    /**
     * On create manage view
     * @param inflater Inflater object
     * @param container Parent container
     * @param savedInstanceState Object parameters from previous object instance (if exist)
     * @return Inflated view
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_contact, container, false);
        // Preferences come from the App singleton rather than from the activity, but they are read
        // only while the fragment has an activity.
        if (getActivity() != null) {
            preferences = App.instance.getPreferences();
        }
        initViews(root);
        return root;
    }


    /**
     * On resume update items and notifications
     */
    @Override
    public void onResume() {

        super.onResume();
        // hasHiddenNotifications belongs to this instance, so a recreated fragment hides the
        // badges again on its own first resume.
        if (isAdded() && !hasHiddenNotifications) {
            requestNotificationIcon.setVisibility(View.GONE);
            techbarNotificationIcon.setVisibility(View.GONE);
            hasHiddenNotifications = true;
        }
        // Both steps run on every resume, so button availability and badges reflect changes made
        // while the fragment was in the background.
        updateServiceButtons();
        fetchHistoryNotifications();
    }


    /**
     * Handle disponibility for button status
     * @param availableService Service information
     * @param backgroundContainer Container for background
     * @param labelTextView TextView object to change text
     * @param translateText Value to set text
     */
    private void updateServiceButton(ServicesTable.ServiceAvType availableService,
                                     View backgroundContainer, View labelTextView, String translateText) {

        // The container is made visible first, which gives three outcomes. AVAILABLE sets the
        // translated text and keeps the button shown. NO_SERVICE hides it. Any other availability
        // leaves it shown with its current label; for the techbar button that label has not been
        // set yet.
        backgroundContainer.setVisibility(View.VISIBLE);
        if( availableService.getAvailability() == ServicesTable.Availability.AVAILABLE ) {
            TextView label = (TextView) labelTextView;
            label.setText( translateText );
            backgroundContainer.setVisibility(View.VISIBLE);
        } else if( availableService.getAvailability()==ServicesTable.Availability.NO_SERVICE ) {
            backgroundContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Handler for services buttons
     */
    private void updateServiceButtons() {
        // When App.instance or its servicesTable is null, all five service buttons are hidden.
        if( App.instance != null && App.instance.servicesTable != null ) {
            // Each service code string selects one entry from the table, and the translated text
            // passed along is applied only when that service is AVAILABLE.
            updateServiceButton( App.instance.servicesTable.isServiceAvailable( "CHAT" ), chatButtonBackground, chatLabel, Utils.translate("Chatwithanagent", preferences) );
            updateServiceButton( App.instance.servicesTable.isServiceAvailable( "VOICE" ), talkButtonBackground, talkLabel, Utils.translate("Talkwithanagent", preferences) );
            updateServiceButton( App.instance.servicesTable.isServiceAvailable( "CALLBACK" ), requestButtonBackground, requestLabel, Utils.translate("Requestacall", preferences) );
            updateServiceButton( App.instance.servicesTable.isServiceAvailable( "TECHBAR" ), techbarButtonBackground, techbarLabel, Utils.translate("ScheduleWithTechBar", preferences) );
            updateServiceButton( App.instance.servicesTable.isServiceAvailable( "EMAIL" ), mailButtonBackground, mailLabel, Utils.translate("Sendanemail", preferences) );
        } else {
            chatButtonBackground.setVisibility(View.GONE);
            requestButtonBackground.setVisibility(View.GONE);
            techbarButtonBackground.setVisibility(View.GONE);
            talkButtonBackground.setVisibility(View.GONE);
            mailButtonBackground.setVisibility(View.GONE);
        }

    }

    /**
     * Fetch user history notifications
     */
    private void fetchHistoryNotifications() {
        // Create call for fetch requests

        SharedPreferences prefs = preferences;
        // The stored token, organization, phone number and email are sent, each defaulting to an
        // empty string. The reply arrives later through the callback, after onResume has returned.
        new RestClient().getApiService().getHistoryOneContact(
                "GetHistoryOneContact",
                prefs.getString("token", ""),
                prefs.getString("organization", ""),
                prefs.getString("phoneNumber", ""),
                prefs.getString("email", ""),
                new Callback<CallbackHistoryTable>() {
                    @Override
                    public void success(CallbackHistoryTable callbackTable, Response response) {

                        // Both badges are reset before the scan so that each reply fully decides
                        // them; a null or empty table leaves both hidden.
                        List<History> history = callbackTable.getTable();
                        requestNotificationIcon.setVisibility(View.GONE);
                        techbarNotificationIcon.setVisibility(View.GONE);

                        if( history != null ) {
                            for (History item : history) {
                                // The current timestamp is taken again for each entry and compared
                                // as a string, so the test depends on both values sharing one
                                // fixed-width format. When the two are equal, compareTo returns 0
                                // and the entry counts as upcoming.
                                String currentTimestamp = TimeHelper.currentGmtTimestamp();
                                // Only entries with status SUCCESS that are due now or later
                                // count, and a badge is turned on only while the fragment is still
                                // added, because the reply can arrive after it has been detached.
                                if (item.getStatus().contentEquals("SUCCESS") && item.getRequestDateTime().compareTo(currentTimestamp)>=0 ) {
                                    // Show notification label (if need it)
                                    if( isAdded() ) {
                                        // The action type is compared in lower case: callback
                                        // turns on the request badge, techbar turns on the techbar
                                        // badge, and other types change nothing. Several matching
                                        // entries simply leave the same badge on.
                                        if (item.getActionType().toLowerCase().equals("callback")) {
                                            requestNotificationIcon.setVisibility(View.VISIBLE);
                                        } else if (item.getActionType().toLowerCase().equals("techbar")) {
                                            techbarNotificationIcon.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }

                            }
                        }

                    }

                    // On failure the badges keep whatever state they had before this request.
                    @Override
                    public void failure(RetrofitError error) {
                        // Do nothing
                    }
                }
        );
    }
}
