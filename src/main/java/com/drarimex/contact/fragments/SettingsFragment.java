/*
 * Shows the signed-in user's profile and app settings, and lets the user change the language,
 * service location, push notifications and organization. onCreateView binds the views, attaches
 * listeners, then fills the views in refreshViews. refreshViews ends by loading the language list,
 * either from a cached JSON preference when offline or from the API. Each choice is written to the
 * shared preferences held in the preferences field. The location, company and language spinners
 * keep their last applied position as an Integer tag, so a selection event that matches the tag is
 * treated as no change. Changing location or organization restarts LoginActivity, while a new
 * language fetches translations and asks the hosting HomeActivity to rebuild its menu and this
 * screen.
 */
package com.drarimex.contact.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.activity.HomeActivity;
import com.drarimex.contact.activity.LoginActivity;
import com.drarimex.contact.activity.WebViewActivity;
import com.drarimex.contact.models.CallbackLanguages;
import com.drarimex.contact.models.CallbackTranslations;
import com.drarimex.contact.models.LangMap;
import com.drarimex.contact.models.Language;
import com.drarimex.contact.models.Text;
import com.drarimex.contact.rest.ApiService;
import com.drarimex.contact.rest.RestClient;
import com.drarimex.contact.utils.Log;
import com.drarimex.contact.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingsFragment extends Fragment {

    private TextView logoutButton;
    private TextView userNameText, emailText, phoneText, versionText, privacyText, reportProblemText;
    private View topBar, locationLayout;

    private TextView labelSettings;
    private Spinner langSpinner, localizationSpinner, pushNotificationsSpinner, companySpinner;
    /**
     * Application-wide preferences from App.instance, assigned in onCreateView before any other
     * method here reads them.
     */
    private SharedPreferences preferences;

    private IconTextView nameIcon, emailIcon, phoneIcon, langIcon, companyIcon, pushNotificationIcon, localizationIcon, versionIcon;

    /**
     * Organization read during the last refreshViews; the company listener compares the new choice
     * with it to decide whether to restart login.
     */
    private String organization;

    /**
     * Picks the position whose GMS code equals App.instance.currentLanguage, falling back to the
     * entry whose isoone is exactly "EN", then to 0. Later matches overwrite earlier ones, so with
     * duplicates the last one wins. For a list of FR, EN, DE with no GMS match, position 1 is
     * chosen.
     */
    private void populateLanguages(List<LangMap> langMaps, Spinner langSpinner) {
        int selectedPosition = -1;
        int defaultPosition = 0;
        int cont = 0;
        for (LangMap langMap : langMaps) {
            if (App.instance.currentLanguage.contentEquals(langMap.getGmsCode())) {
                selectedPosition = cont;
            }
            if (langMap.getIsoone().contentEquals("EN")) {
                defaultPosition = cont;
            }
            cont++;
        }
        if (selectedPosition == -1) {
            selectedPosition = defaultPosition;
        }

        ArrayAdapter<LangMap> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item, langMaps);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        langSpinner.setAdapter(adapter);
        // The tag records the applied position before setSelection, so the listener's tag check
        // sees the resulting selection event as no change and does not fetch translations.
        langSpinner.setTag(selectedPosition);
        langSpinner.setSelection(selectedPosition);

        // A single language cannot be changed: the spinner is locked on it and given a white
        // background.
        if (langMaps.size() == 1) {
            langSpinner.setSelection(0);
            langSpinner.setEnabled(false);
            langSpinner.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    private void loadLanguages(SharedPreferences preferences, final Spinner langSpinner) {

        // The stored location is URL-encoded as UTF-8 before being sent; if encoding throws, the
        // empty string is sent instead.
        String location = "";
        try {
            location = URLEncoder.encode(preferences.getString("location", ""), "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        ApiService api = new RestClient().getApiService();
        // Offline, the list comes from the JSON cached under "languages". Gson yields null for an
        // empty string, which the null check covers. An empty list leaves the spinner without an
        // adapter.
        if (!Utils.isNetworkConnected(getContext())) {
            String json = preferences.getString("languages", "");
            List<LangMap> langMaps = new Gson()
                    .fromJson(json, new TypeToken<ArrayList<LangMap>>() {
                    }.getType());
            if (langMaps != null) {
                if (!langMaps.isEmpty()) {
                    populateLanguages(langMaps, langSpinner);
                }
            }
        } else {
            api.getLanguages("GetLanguages", preferences.getString("token", ""), preferences.getString("organization", ""), location, new Callback<CallbackLanguages>() {
                @Override
                public void success(CallbackLanguages callbackLanguages, Response response) {

                    // The response may arrive after the fragment is gone; isAdded keeps
                    // populateLanguages from using a missing activity or resources.
                    if (isAdded()) {
                        if (callbackLanguages.getTable() != null) {
                            List<LangMap> langMaps = new ArrayList<>();

                            // Each server Language becomes a LangMap of ISO code, international
                            // name and GMS code, keeping server order.
                            for (Language lang : callbackLanguages.getTable()) {
                                langMaps.add(new LangMap(lang.getIsoone(), lang.getName_International(), lang.getGMS_Code()));
                            }
                            populateLanguages(langMaps, langSpinner);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Failures are not shown to the user; the spinner simply stays empty.
                    error.fillInStackTrace();
                }
            });

        }
    }

    /**
     * Must run before setListeners and refreshViews, which both use these fields.
     */
    private void bindViews(View view) {
        topBar = view.findViewById(R.id.topbarSettings);
        labelSettings = view.findViewById(R.id.labelSettings);
        logoutButton = view.findViewById(R.id.button);
        userNameText = view.findViewById(R.id.name);
        emailText = view.findViewById(R.id.email);
        phoneText = view.findViewById(R.id.phone);
        versionText = view.findViewById(R.id.version);
        privacyText = view.findViewById(R.id.privacyTV);
        reportProblemText = view.findViewById(R.id.report_problem_tv);

        nameIcon = view.findViewById(R.id.iconName);
        emailIcon = view.findViewById(R.id.iconEmail);
        phoneIcon = view.findViewById(R.id.iconPhone);
        langIcon = view.findViewById(R.id.iconLang);
        companyIcon = view.findViewById(R.id.iconCompany);

        pushNotificationIcon = view.findViewById(R.id.iconPushNotification);
        localizationIcon = view.findViewById(R.id.iconLocalization);
        versionIcon = view.findViewById(R.id.iconVersion);

        locationLayout = view.findViewById(R.id.layoutLocationSettings);
        langSpinner = view.findViewById(R.id.lang);
        localizationSpinner = view.findViewById(R.id.localization);
        pushNotificationsSpinner = view.findViewById(R.id.pushNotifications);
        companySpinner = view.findViewById(R.id.company);
    }

    /**
     * Applies theme colors and translated labels, fills the profile text, and sets up the
     * location, push and company spinners from App.instance data and stored preferences. It ends
     * by starting the language load, so the language spinner may be filled after this method
     * returns.
     */
    private void refreshViews() {
        topBar.setBackgroundColor(App.instance.mainColor);
        labelSettings.setTextColor(App.instance.mainTextColor);
        labelSettings.setText(Utils.translate("EDITYOURPARAMETERS", preferences));

        logoutButton.setText(Utils.translate("Logout", preferences));
        logoutButton.setBackgroundColor(App.instance.buttonColor);
        logoutButton.setTextColor(App.instance.buttonTextColor);


        userNameText.setText(preferences.getString("firstName", "") + " " + preferences.getString("lastName", ""));
        emailText.setText(preferences.getString("email", ""));
        phoneText.setText("+" + preferences.getString("phoneNumber", ""));


        String version = "";
        try {

            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // The version text is the name followed by the code in brackets, for example
            // "2.1(45)"; any lookup error leaves it blank.
            version = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
        } catch (Exception e) {

        }

        versionText.setText(Utils.translate("Appversion", preferences) + " " + version);

        // Only an explicit "false", in any case, hides the report link; a missing value keeps it
        // visible.
        if (preferences.getString("report", "").equalsIgnoreCase("false")) {
            reportProblemText.setVisibility(View.GONE);
        }

        String _reportProblemText = Utils.translate("Reportaproblem", preferences);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            reportProblemText.setText(Html.fromHtml("<a href=https://www.support-portal.example/privacy-policy.html>" + _reportProblemText + "</a>", Html.FROM_HTML_MODE_COMPACT));
        } else {
            reportProblemText.setText(Html.fromHtml("<a href=https://www.support-portal.example/privacy-policy.html>" + _reportProblemText + "</a>"));
        }

        versionIcon.setBackgroundColor(App.instance.mainColor);
        versionIcon.setTextColor(App.instance.mainTextColor);

        nameIcon.setBackgroundColor(App.instance.mainColor);
        nameIcon.setTextColor(App.instance.mainTextColor);

        emailIcon.setBackgroundColor(App.instance.mainColor);
        emailIcon.setTextColor(App.instance.mainTextColor);

        phoneIcon.setBackgroundColor(App.instance.mainColor);
        phoneIcon.setTextColor(App.instance.mainTextColor);

        langIcon.setBackgroundColor(App.instance.mainColor);
        langIcon.setTextColor(App.instance.mainTextColor);

        companyIcon.setBackgroundColor(App.instance.mainColor);
        companyIcon.setTextColor(App.instance.mainTextColor);

        pushNotificationIcon.setBackgroundColor(App.instance.mainColor);
        pushNotificationIcon.setTextColor(App.instance.mainTextColor);


        // The location row is shown only when service times exist; their keys, sorted
        // alphabetically, are the choices.
        if (App.instance.serviceTimes != null && App.instance.serviceTimes.size() > 0) {
            locationLayout.setVisibility(View.VISIBLE);
            localizationIcon.setBackgroundColor(App.instance.mainColor);
            localizationIcon.setTextColor(App.instance.mainTextColor);

            ArrayList<String> locations = new ArrayList<>(App.instance.serviceTimes.keySet());
            Collections.sort(locations);

            ArrayAdapter<String> locationAdapter = new ArrayAdapter<>(getActivity(),
                    R.layout.spinner_item, locations);
            localizationSpinner.setAdapter(locationAdapter);

            // A stored location that is not in the list leaves position 0, the first sorted entry,
            // selected.
            String location = preferences.getString("location", "");
            int selectedPosition = 0;
            int cont = 0;
            for (String _location : locations) {
                if (location.contentEquals(_location)) {
                    selectedPosition = cont;
                }
                cont++;
            }

            localizationSpinner.setTag(selectedPosition);
            // Passing false selects without animation; the tag set just before lets the listener
            // ignore this selection.
            localizationSpinner.setSelection(selectedPosition, false);

            if (locations.size() == 1) {
                localizationSpinner.setSelection(0);
                localizationSpinner.setEnabled(false);
                localizationSpinner.setBackgroundColor(getResources().getColor(R.color.white));
            }
        } else {
            locationLayout.setVisibility(View.GONE);
        }


        // Index 0 means receive and index 1 means don't; the listener relies on this order.
        List<String> pushNotificationOptions = new ArrayList<String>();
        pushNotificationOptions.add(Utils.translate("Receivepushnotifications", preferences));
        pushNotificationOptions.add(Utils.translate("Dontreceivepushnotifications", preferences));

        ArrayAdapter<String> pushNotificationsAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item, pushNotificationOptions);
        pushNotificationsAdapter.setDropDownViewResource(R.layout.spinner_item);
        pushNotificationsSpinner.setAdapter(pushNotificationsAdapter);

        // A missing preference defaults to receiving notifications.
        boolean pushNotifications = preferences.getBoolean("pushNotifications", true);

        if (pushNotifications) {
            pushNotificationsSpinner.setSelection(0, false);
        } else {
            pushNotificationsSpinner.setSelection(1, false);
        }

        // Organization switching is enabled only for the exact value "True"; a single-entry list
        // is disabled further down regardless.
        if (preferences.getString("quickswitch", "").contentEquals("True")) {
            companySpinner.setEnabled(true);
        } else {
            companySpinner.setEnabled(false);
        }
        ArrayAdapter<String> companyAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item, App.instance.dataAccessList);
        companyAdapter.setDropDownViewResource(R.layout.spinner_item);
        companySpinner.setAdapter(companyAdapter);


        organization = preferences.getString("organization", "");

        // A stored organization that is not in dataAccessList leaves position 0 selected.
        int selectedPosition = 0;
        int cont = 0;
        for (String _organization : App.instance.dataAccessList) {
            if (_organization.contentEquals(organization)) {
                selectedPosition = cont;
            }
            cont++;
        }
        companySpinner.setTag(selectedPosition);
        companySpinner.setSelection(selectedPosition, false);

        if (App.instance.dataAccessList.size() == 1) {
            companySpinner.setSelection(0);
            companySpinner.setEnabled(false);
            companySpinner.setBackgroundColor(getResources().getColor(R.color.white));
        }

        loadLanguages(preferences, langSpinner);
    }


    private void setListeners() {
        // Opens the privacy page through a view intent, casting the clicked view's context to the
        // activity that starts it.
        privacyText.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.support-portal.example/privacy-policy.html"));
            ((Activity) v.getContext()).startActivity(intent);
        });

        reportProblemText.setOnClickListener(v -> {
            // The session token and email from preferences are passed, encoded, in the query
            // string of the page opened in the web view.
            String link = "https://www.support-portal.example/webviews/contact.html?token=" + Uri.encode(preferences.getString("token", "")) + "&user=" + Uri.encode(preferences.getString("email", ""));
            // WebViewActivity receives a translated screen title, the link and a false
            // notification flag.
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("screenname", Utils.translate("Reportaproblem", preferences));
            intent.putExtra("link", link);
            intent.putExtra("notification", false);
            startActivity(intent);

        });

        // Listener para el spinner para realizar algo cuando seleccione una opcion
        localizationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Only a position that differs from the tag counts as a change. The new location
                // is saved and langCz cleared, then LoginActivity starts while this activity
                // finishes, so sign-in runs again for the new location.
                if ((Integer) localizationSpinner.getTag() != i) {
                    preferences.edit().putString("location", localizationSpinner.getSelectedItem().toString()).commit();
                    preferences.edit().putString("langCz", "").commit();
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                    localizationSpinner.setTag(i);
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        pushNotificationsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // There is no tag check here: every selection event stores whether index 0 was
                // chosen and sends it to the server, even when the value is unchanged.
                preferences.edit().putBoolean("pushNotifications", i == 0).commit();
                updateNotifications();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Whenever the position differs from the tag, the organization is saved and
                // location and langCz are cleared. Login restarts only if the chosen name differs
                // from the organization read at the last refresh; otherwise the tag is left as it
                // was.
                if ((Integer) companySpinner.getTag() != i) {

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString("organization", companySpinner.getSelectedItem().toString());

                    editor.putString("location", "");
                    editor.putString("langCz", "");
                    editor.commit();

                    if (organization.contentEquals(companySpinner.getSelectedItem().toString())) {

                    } else {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                        companySpinner.setTag(i);
                    }
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Every selection, including one that matches the tag, stores lang and langCz and
                // sets the current language. langCz holds the GMS code only for Czech ("cs", any
                // case) and is emptied otherwise.
                LangMap langMap = (LangMap) langSpinner.getSelectedItem();
                String isoone = langMap.getIsoone();
                String gmsCode = langMap.getGmsCode();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("lang", gmsCode);
                if (isoone.equalsIgnoreCase("cs")) {
                    editor.putString("langCz", gmsCode);
                } else {
                    editor.putString("langCz", "");
                }
                editor.commit();
                App.instance.currentLanguage = gmsCode;
                // A real change repeats those writes on the same editor, requests translations for
                // the new ISO code, commits at once and reloads the slider. The tag is then
                // updated, so a repeated event for this position is ignored.
                if ((Integer) langSpinner.getTag() != i) {


                    final LangMap selectedLang = (LangMap) langSpinner.getSelectedItem();
                    final String selectedIsoone = selectedLang.getIsoone();
                    final String selectedGmsCode = selectedLang.getGmsCode();
                    editor.putString("lang", selectedGmsCode);
                    if (selectedIsoone.equalsIgnoreCase("cs")) {
                        editor.putString("langCz", selectedGmsCode);
                    } else {
                        editor.putString("langCz", "");
                    }

                    ApiService api = new RestClient().getApiService();
                    // The host is captured now so the callback, which may run after detachment,
                    // still reaches HomeActivity without calling getActivity.
                    final HomeActivity host = (HomeActivity) getActivity();

                    api.getTranslations("GetTranslations", preferences.getString("token", ""), selectedIsoone, new Callback<CallbackTranslations>() {
                        @Override
                        public void success(CallbackTranslations callbackTranslations, Response response) {

                            // Translations for the chosen language are stored under their
                            // reference names, and English ones under "EN:" plus the name, both
                            // URL-decoded as UTF-8. A value that fails to decode is logged and
                            // skipped.
                            if (callbackTranslations.getRequestedLang().getTable() != null) {
                                for (Text text : callbackTranslations.getRequestedLang().getTable()) {
                                    try {

                                        editor.putString(text.getRefName(), URLDecoder.decode(text.getRefValue(), "UTF-8"));


                                    } catch (Exception e) {
                                        Log.debug("DECODELANG", e.getMessage());
                                    }
                                }
                            }


                            for (Text text : callbackTranslations.getEN().getTable()) {
                                try {

                                    editor.putString("EN:" + text.getRefName(), URLDecoder.decode(text.getRefValue(), "UTF-8"));


                                } catch (Exception e) {
                                    Log.debug("DECODELANG", e.getMessage());
                                }
                            }

                            // After the strings are committed, the host rebuilds its menu and top
                            // bar, this fragment is recreated if still attached, and the contact
                            // tab is selected.
                            editor.commit();
                            App.instance.servicesTable.resetFallbackServices();
                            host.fetchMenu();
                            host.refreshTopBarAndMenu();
                            if (isAdded())
                                reloadFragment();
                            host.selectContactTab();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            error.fillInStackTrace();
                            // The error toast needs an activity, so it is shown only while the
                            // fragment is attached.
                            if (isAdded())
                                Utils.showErrorToast(getActivity());
                        }
                    });
                    // This commit runs right after the request is queued, before any response
                    // arrives; the success path commits again once the translation strings have
                    // been added.
                    editor.commit();
                    App.instance.currentLanguage = selectedGmsCode;
                    ((HomeActivity) getActivity()).loadSlider();
                    langSpinner.setTag(i);
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Sends the stored flag as "1" or "0", using "1" when the preference is unset; the result is
     * only logged.
     */
    private void updateNotifications() {
        Callback callback = new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                Log.debug("updateNotifications", "OK");
            }

            @Override
            public void failure(RetrofitError error) {
                Log.debug("updateNotifications", "KO : " + error.toString());
            }
        };

        ApiService api = new RestClient().getApiService();
        api.updateSubscribeNotifications("UpdateSubscribeNotifications", preferences.getString("token", ""), preferences.getBoolean("pushNotifications", true) ? "1" : "0", callback);
    }

    /**
     * Reapplies the top bar colors and title at once, then detaches and reattaches the fragment.
     * This rebuilds its view, so onCreateView runs bindViews, setListeners and refreshViews again
     * with the new translations.
     */
    public void reloadFragment() {
        topBar.setBackgroundColor(App.instance.mainColor);
        labelSettings.setTextColor(App.instance.mainTextColor);
        labelSettings.setText(Utils.translate("EDITYOURPARAMETERS", preferences));

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.detach(this);
        ft.attach(this);
        ft.commit();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Preferences are assigned first because the listeners and refreshViews read them.
        preferences = App.instance.getPreferences();


        View root = inflater.inflate(R.layout.fragment_settings, container, false);

        bindViews(root);
        setListeners();

        // Listeners are attached before the views are filled. The tags set in refreshViews keep
        // the location, company and language listeners from restarting login or fetching
        // translations for these first selections.
        refreshViews();

        return root;
    }
}
