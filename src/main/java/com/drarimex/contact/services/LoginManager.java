/*
 * Runs the phone-and-email login flow for the screen that owns it. It resolves a backend URL from
 * the stored email's domain, validates the email and phone pair, and then either shows the
 * password screen or opens a single sign-on web page. A login reply starts a chain of REST
 * callbacks that store the user, branding, languages, translations, services and menu. Each step
 * is started from the success or failure callback of the step before it. State is shared through
 * the app-wide SharedPreferences, fields on App.instance and the token and selectMenu fields here.
 */
package com.drarimex.contact.services;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.activity.LoginActivity;
import com.drarimex.contact.activity.WebViewActivity;
import com.drarimex.contact.models.CallbackLanguages;
import com.drarimex.contact.models.CallbackServiceTimes;
import com.drarimex.contact.models.CallbackTranslations;
import com.drarimex.contact.models.CheckUrlBack;
import com.drarimex.contact.models.CompanyConfig;
import com.drarimex.contact.models.CompanyConfigTable;
import com.drarimex.contact.models.LangMap;
import com.drarimex.contact.models.Language;
import com.drarimex.contact.models.Login;
import com.drarimex.contact.models.LoginTable;
import com.drarimex.contact.models.MenuTable;
import com.drarimex.contact.models.SSO;
import com.drarimex.contact.models.SSOTable;
import com.drarimex.contact.models.ServiceDefinition;
import com.drarimex.contact.models.ServiceTime;
import com.drarimex.contact.models.ServicesTable;
import com.drarimex.contact.models.Text;
import com.drarimex.contact.models.ValidatePhoneEmail;
import com.drarimex.contact.rest.ApiService;
import com.drarimex.contact.rest.RestClient;
import com.drarimex.contact.ui.widget.ToastCV;
import com.drarimex.contact.utils.StringUtils;
import com.drarimex.contact.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Drives the login sequence for a LoginActivity. Every method casts context to LoginActivity, so
 * no other Context works. After a successful login the chain is: company configuration, optional
 * SSO picker, languages, translations, service definition, service times, dynamic menu, then home.
 * Each step starts the next from its callback, and progress moves 25→50→75→100. Failures show the
 * offline or the service error depending on Utils.isNetworkConnected.
 */
public class LoginManager {
    /**
     * App-wide preferences from App.instance. Every step both reads and writes them: token,
     * organization, location, lang, languages JSON and translation strings.
     */
    SharedPreferences prefs;
    /**
     * The owning login screen. Each method casts it to LoginActivity to reach its fields, dialogs
     * and screen switching.
     */
    Context context;
    /**
     * Result of the most recent Utils.isNetworkConnected check in a failure path. It chooses
     * between the poor-connectivity toast and the generic error toast.
     */
    boolean online;
    /**
     * Both are set from the login reply in createLoginCallback's success. loadDynaMenu sends them
     * as they are, so a menu request made before a successful login sends null for both.
     */
    String token,selectMenu;


    /**
     * Keeps the context and takes the shared preferences. No request is made until one of the
     * public methods is called.
     */
    public LoginManager(Context context)
    {
        this.context = context;
        this.prefs = App.instance.getPreferences();
    }



    /**
     * Fetches the organization's service times and the languages for the first location in sorted
     * order, then shows the picker. onDone runs from the dialog's OK button, or at once when either
     * request fails, so the chain goes on without the picker.
     */
    public void loadSsoPickerData(String org, LoginActivity.SSODialogPickerDone onDone)
    {
        // Filled by the first languages request and handed to showSsoPickerDialog as the language
        // spinner's backing list. Later location changes rewrite this same list.
        final ArrayList<String> languagesList = new ArrayList<>();
        Callback cbSrvTimes = new Callback<CallbackServiceTimes>() {

            @Override
            public void success(CallbackServiceTimes callbackServiceTimes, Response response) {

                // Replaces any earlier map, so only locations from this reply, or the "default"
                // fallback, remain.
                App.instance.serviceTimes = new ArrayMap<>();
                ArrayList<ServiceTime> serviceTimes = callbackServiceTimes.getTable();
                int i = 0;
                if (serviceTimes != null) {
                    for (ServiceTime st : serviceTimes) {
                        String location = "";
                        try {
                            // If decoding fails, location stays "" and the entry is stored under
                            // an empty key.
                            location = URLDecoder.decode(st.getLocation(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // defaut location pick first from list
                        if (i == 0 && prefs.getString("location", "").contentEquals("")) {
                            prefs.edit().putString("location", location).commit();
                        }
                        i++;
                        // Entries that decode to the same location overwrite each other, so the
                        // last one wins. i still counts every row, so the location count can be
                        // smaller than i.
                        App.instance.serviceTimes.put(location, st);
                    }
                }
                // Runs when the reply has no rows or no table. The stored location is then forced
                // to "default", replacing whatever was there before.
                if (i == 0) {
                    prefs.edit().putString("location", "default").commit();
                    App.instance.serviceTimes.put("default", new ServiceTime(1, 0, "default"));
                    // OK CLIENT WITHOUT SERVICETIME OBLIGED TO SET "DEFAULT"
                }
                // Sorted keys feed the location spinner. The map always has at least one key here,
                // either a decoded location or "default", so the first request below always runs.
                final ArrayList<String> serviceTimesList = new ArrayList<>(App.instance.serviceTimes.keySet());
                Collections.sort(serviceTimesList);

                ApiService service = new RestClient().getApiService();
                if (!serviceTimesList.isEmpty()) {
                    // Languages are fetched for the alphabetically first location. This is also
                    // the location the spinner shows first.
                    service.getLanguages("GetLanguages", prefs.getString("token", ""), prefs.getString("organization", ""), serviceTimesList.get(0), new Callback<CallbackLanguages>() {
                        @Override
                        public void success(CallbackLanguages languages, Response response) {
                            List<LangMap> langList = new ArrayList<>();
                            if (languages.getTable() != null) {
                                for (Language lang : languages.getTable()) {
                                    // Each label has the form name, space, GMS code in
                                    // parentheses. The OK handler and the promoted-language match
                                    // both rely on this format.
                                    langList.add(new LangMap(lang.getIsoone(), lang.getName_International(), lang.getGMS_Code()));
                                    languagesList.add(lang.getName_International() + " (" + lang.getGMS_Code() + ")");
                                }
                                // save languages in shared prefs
                                String json = new Gson().toJson(langList);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("languages", json);
                                editor.commit();
                            }
                            // The picker opens even when the reply has no language table. In that
                            // case both language lists are empty.
                            showSsoPickerDialog(langList, languagesList, serviceTimesList, onDone);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // On failure onDone runs directly, so the login chain goes on to
                            // loadLanguages without a picker.
                            onDone.onDone();
                        }
                    });
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed service-times request also skips the picker. Nothing is written to
                // prefs or App.instance.serviceTimes before this point.
                onDone.onDone();
            }

        };

        RestClient client = new RestClient();
        ApiService service = client.getApiService();
        String token = prefs.getString("token", "");
        service.getServiceTimesEncoded("GetServiceTimesEncoded", token, org, cbSrvTimes);
    }



    /**
     * Shows a non-cancelable dialog with a location spinner and a language spinner. Choosing a
     * location reloads its languages. OK stores the chosen language code and location and marks
     * the picker as done.
     */
    public void showSsoPickerDialog(List<LangMap> langList, ArrayList<String> languagesList, ArrayList<String> serviceTimesList, LoginActivity.SSODialogPickerDone onDone)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        final LayoutInflater inflater = ((LoginActivity) context).getLayoutInflater();
        View ssoPickerView = inflater.inflate(R.layout.dialog_sso_picker, null);

        dialog.setTitle("");

        Spinner langSpinner = ssoPickerView.findViewById(R.id.langSpinner);
        Spinner locationSpinner = ssoPickerView.findViewById(R.id.locationSpinner);
        // The location adapter holds the sorted location keys. Spinner position i maps to
        // serviceTimesList.get(i) in the listener below.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, serviceTimesList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationSpinner.setAdapter(adapter);

        ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, languagesList);
        langAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        langSpinner.setAdapter(langAdapter);
        // Ensures currentLanguage is non-null before the location listener calls contentEquals on
        // it.
        if (App.instance.currentLanguage == null)
            App.instance.currentLanguage = "EN";
        // Spinners report their initial selection to their listeners. So both listeners run once
        // on show: currentLanguage becomes the first label, and the first location's languages are
        // fetched again.
        langSpinner.setSelection(0);
        langSpinner.getBackground();

        Log.d("CURINFOS", "loc is " + prefs.getString("location", ""));

        langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // While the dialog is open, currentLanguage holds the display label, e.g. "English
                // (EN)", not a code. The OK handler turns it into the code.
                App.instance.currentLanguage = languagesList.get(i);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // Collects the labels for the newly chosen location. They replace the spinner's
                // items only after the request succeeds.
                final ArrayList<String> locationLanguages = new ArrayList<>();

                // refresh with selected location
                ApiService service = new RestClient().getApiService();
                // One request is made per selection change. On failure the spinner keeps its
                // previous languages and selection.
                service.getLanguages("GetLanguages", prefs.getString("token", ""), prefs.getString("organization", ""), serviceTimesList.get(i), new Callback<CallbackLanguages>() {
                    @Override
                    public void success(CallbackLanguages languages, Response response) {
                        List<LangMap> langList = new ArrayList<>();
                        if (languages.getTable() != null) {
                            for (Language lang : languages.getTable()) {
                                langList.add(new LangMap(lang.getIsoone(), lang.getName_International(), lang.getGMS_Code()));
                                locationLanguages.add(lang.getName_International() + " (" + lang.getGMS_Code() + ")");
                            }
                            String json = new Gson().toJson(langList);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("languages", json);
                            editor.commit();
                        }
                        // Example: with currentLanguage "Deutsch (DE)" and labels [English (EN),
                        // Deutsch (DE)], promotedIndex becomes 1. If the previous choice is
                        // missing at the new location, the EN row is used, or row 0 when there is
                        // no EN.
                        int promotedIndex = -1;
                        int i = 0;
                        int defaultLang = 0;
                        for (LangMap l : langList) {
                            if (App.instance.currentLanguage.contentEquals(l.getName() + " (" + l.getGmsCode() + ")"))
                                promotedIndex = i;
                            if (l.getIsoone().contentEquals("EN"))
                                defaultLang = i;
                            i++;
                        }
                        // promotedIndex wins over English, and English wins over position 0. This
                        // keeps the user's choice across location changes when the new location
                        // offers it.
                        int selectedItem = defaultLang; // default to english
                        if (promotedIndex != -1)
                            selectedItem = promotedIndex;

                        // langAdapter is backed by languagesList, so clear() and addAll() rewrite that same
                        // list, and the language listener's languagesList.get(i) keeps indexing
                        // the entries now shown.
                        langAdapter.clear();
                        langAdapter.addAll(locationLanguages);
                        langSpinner.setAdapter(langAdapter);
                        // Re-setting the adapter and selection can fire the language listener
                        // again. That updates currentLanguage to the label now shown.
                        langSpinner.setSelection(selectedItem);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });

            }


            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // The button label is translated from stored strings. Before any translations are loaded,
        // what it shows depends on Utils.translate's fallback.
        dialog.setPositiveButton(StringUtils.formatLabel(Utils.translate("Ok", prefs)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = prefs.edit();

                String selectedLang = langSpinner.getSelectedItem().toString();

                // Captures the text inside each pair of parentheses, and the loop keeps the last
                // match. "English (EN)" gives "EN". A label with no parentheses is stored whole.
                Pattern pattern = Pattern.compile("\\(([^)]+)\\)");
                Matcher matcher = pattern.matcher(selectedLang);
                while (matcher.find())
                    selectedLang = matcher.group(1);

                // The code, not the label, becomes "lang". currentLanguage is reset to that code
                // below, and loadLanguages later matches it against GMS codes.
                editor.putString("lang", selectedLang);

                dialog.dismiss();
                App.instance.currentLanguage = selectedLang;
                editor.putString("location", locationSpinner.getSelectedItem().toString());

                // One commit writes lang, location and ssolang together. ssolang "1" makes later
                // logins skip the picker (see the showPicker branch in createLoginCallback).
                editor.putString("ssolang", "1").commit();
                ((LoginActivity) context).sendUserSettings();

                // onDone runs after the prefs commit and sendUserSettings, so loadLanguages reads
                // the location chosen in the dialog.
                onDone.onDone();
            }
        });

        dialog.setView(ssoPickerView);
        Dialog pickerDialog = dialog.create();
        // Cancel and outside taps are disabled, so the only way to close the dialog is the OK
        // button. onDone is therefore reached only through OK.
        pickerDialog.setCancelable(false);
        pickerDialog.setCanceledOnTouchOutside(false);
        pickerDialog.show();
    }


    /**
     * ssoInvalid true returns to screen 0. Otherwise failedLoginAttempts counts failed password attempts:
     * while it is below 2, each failure bumps it and returns to screen 1. Once it is 2 (the third
     * failure), screen 2 is shown and the counter stops growing.
     */
    final void showLoginFailure(Boolean ssoInvalid)
    {
        if (ssoInvalid) {
            ((LoginActivity) context).progressDialog.dismiss();
            ((LoginActivity) context).showScreen(0);
            // The screen goes back to 0, the email and phone entry, where the SSO flow can start
            // again.
            ToastCV.show(context, "SSO invalid. Please try again");
        } else {
            if (((LoginActivity) context).failedLoginAttempts >= 2) {
                ((LoginActivity) context).progressDialog.dismiss();
                ((LoginActivity)context).showScreen(2);
            } else {
                ((LoginActivity) context).progressDialog.dismiss();
                ((LoginActivity)context).failedLoginAttempts += 1;
                ((LoginActivity)context).showScreen(1);
                ToastCV.show(context, "Password invalid. Please try again");
            }
        }
    }


    /**
     * Last step of the chain. Both outcomes call goToHome. A failed request leaves
     * App.instance.menuTabs as it was before.
     */
    final void loadDynaMenu()
    {
        Callback cbMenu = new Callback<MenuTable>() {
            @Override
            public void success(MenuTable menu, Response response) {
                App.instance.menuTabs = menu.getTable();

                ((LoginActivity)context).goToHome();
                ((LoginActivity) context).progressDialog.dismiss();

            }

            @Override
            public void failure(RetrofitError error) {
                ((LoginActivity)context).goToHome();
                ((LoginActivity) context).progressDialog.dismiss();
            }
        };

        String _organization = prefs.getString("organization", "");
        String _location = prefs.getString("location", "");
        // A stored langCz takes priority over lang for the menu language. This matches
        // loadLanguages, where langCz also replaces the chosen language.
        String _langISO = prefs.getString("langCz", "");
        if (_langISO.isEmpty())
            _langISO = prefs.getString("lang", "");

        // GetDynaMenuDefinition
        RestClient client = new RestClient();
        ApiService service = client.getApiService();
        // token and selectMenu come from the fields set by the login reply, not from prefs. The
        // other arguments are read from prefs at call time.
        service.getDynaMenuDefinition("GetDynaMenuDefinition", selectMenu, token, _organization, _location, _langISO, cbMenu);
    }


    /**
     * Returns to the first screen and clears the password, so a retry starts from email and phone
     * entry.
     */
    final void resetForm()
    {
        ((LoginActivity)context).showScreen(0);
        ((LoginActivity)context).passwordField.setText("");
    }

    /**
     * The editor passed in is the one opened in the login success. Translations are staged on it
     * and committed in a single write. The prefs parameter shadows the field.
     */
    final void loadTranslations(SharedPreferences.Editor editor, String token, ApiService service, String cLang, SharedPreferences prefs) {


        service.getTranslations("GetTranslations", token, cLang, new Callback<CallbackTranslations>() {
            @Override
            public void success(CallbackTranslations callbackTranslations, Response response) {
                ((LoginActivity)context).updateProgress(50, 75);
                // Translations for the requested language are stored under their plain reference
                // names. An entry that fails to decode is logged and skipped, and the loop
                // continues.
                if (callbackTranslations.getRequestedLang().getTable() != null) {
                    for (Text text : callbackTranslations.getRequestedLang().getTable()) {
                        try {
                            editor.putString(text.getRefName(), URLDecoder.decode(text.getRefValue(), "UTF-8"));
                        }
                        catch(Exception e) {
                            Log.e("DECODELANG", e.getMessage());
                        }
                    }
                }
                // English strings are stored under keys prefixed with "EN:". This lets lookups
                // keep an English copy next to the requested language.
                for (Text text : callbackTranslations.getEN().getTable()) {
                    try {
                        editor.putString("EN:"+text.getRefName(), URLDecoder.decode(text.getRefValue(), "UTF-8"));
                    }
                    catch(Exception e) {
                        Log.e("DECODELANG", e.getMessage());
                    }
                }
                // A single commit writes all staged translation keys, plus anything still pending
                // on the shared login editor.
                editor.commit();
                loadServiceDefinition(prefs.getString("organization", "ATOS"));
            }

            @Override
            public void failure(RetrofitError error) {
                // A translations failure does not stop the chain. The service definition still
                // loads, using a fixed fallback when no organization is stored.
                loadServiceDefinition(prefs.getString("organization", "ATOS"));
                System.out.println(error);
            }
        });

    }


    /**
     * Builds the callback for both login calls. phoneFull is read when the callback is made, not
     * when the reply arrives. showPicker true allows the SSO picker before languages load; login()
     * passes false.
     */
    public Callback<LoginTable> createLoginCallback(final boolean showPicker)
    {
        // The phone number is captured when the callback is created. The reply saves this value
        // even if the field changes while the request is in flight.
        final String phoneFull = ((LoginActivity)context).countryCodePicker.getFullNumber();

        return new Callback<LoginTable>() {
            // Loads the location's languages, chooses one and stores it as "lang", then passes its
            // code to loadTranslations. The editor argument is handed on to loadTranslations.
            void loadLanguages(final SharedPreferences.Editor editor, String preferredLang,  final String token)
            {
                final ApiService service = new RestClient().getApiService();
                // A null or empty preference falls back to "EN". Matching later upper-cases the
                // value, so "fr" looks for GMS codes containing "FR".
                final String wantedLang = preferredLang == null || "".equals(preferredLang) ? "EN" : preferredLang;

                try {
                    // The stored location is URL-encoded here. loadSsoPickerData, by contrast,
                    // passes the raw decoded key.
                    String locEnc = URLEncoder.encode(prefs.getString("location", ""), "UTF-8");
                    service.getLanguages("GetLanguages", prefs.getString("token", ""), prefs.getString("organization", ""), locEnc, new Callback<CallbackLanguages>() {
                        @Override
                        public void success(CallbackLanguages languages, Response response) {

                            if (languages.getTable() != null) {
                                List<LangMap> langList = new ArrayList<>();
                                for (Language lang : languages.getTable()) {
                                    langList.add(new LangMap(lang.getIsoone(), lang.getName_International(), lang.getGMS_Code()));
                                }
                                // save languages in shared prefs
                                String json = new Gson().toJson(langList);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("languages", json);
                                editor.commit();

                                // The starting value is the first entry when the table has rows.
                                // It is the English placeholder only when the table is empty.
                                Language chosenLang = new Language("EN", "en");
                                if (languages.getTable().size() > 0)
                                    chosenLang = languages.getTable().get(0);

                                boolean hasEnglish = false;
                                boolean matched = false;
                                // Picks the last language whose GMS code contains wantedLang, wherever
                                // "EN" stands in the list. With no match but an EN entry, English
                                // is used; with neither, the first entry stays.
                                for (Language l : languages.getTable()) {
                                    if (l.getGMS_Code().equals("EN") == true)
                                        hasEnglish = true;
                                    if (l.getGMS_Code().contains(wantedLang.toUpperCase())) {
                                        chosenLang = l;
                                        matched = true;
                                    }
                                }
                                if (hasEnglish == true && !matched) {
                                    chosenLang = new Language("EN", "en");
                                }

                                String cLang;
                                // With no langCz, the chosen language's GMS code becomes "lang"
                                // and its isoone code selects the translations. With langCz set,
                                // that value is stored as "lang" and translations are requested
                                // with "cs".
                                if (prefs.getString("langCz", "").isEmpty()) {
                                    cLang = chosenLang.getIsoone();
                                    prefs.edit().putString("lang", chosenLang.getGMS_Code()).commit();
                                } else {
                                    prefs.edit().putString("lang", prefs.getString("langCz", "")).commit();
                                    cLang = "cs";
                                }
                                // The outer login editor is passed on, not the local one used for
                                // the languages JSON. The translations are committed on it.
                                loadTranslations(editor, token, service, cLang, prefs);
                            } else {
                                // With no language table from the reply, "lang" is forced to "EN"
                                // and English translations are requested.
                                prefs.edit().putString("lang", "EN").commit();

                                String languageToLoad  = "EN";
                                loadTranslations(editor, token, service, languageToLoad, prefs);

                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Log.i("ERROR", "error: "+error.getMessage());
                            online = Utils.isNetworkConnected(context);
                            if (!online)
                                Utils.showPoorConnectivityToast(context);
                            else {
                                Utils.showErrorToast(context);

                            }

                            // A languages failure stops the chain here. The form is reset and the
                            // progress dialog closed.
                            resetForm();
                            ((LoginActivity)context).progressDialog.dismiss();
                        }
                    });
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void success(LoginTable loginTable, Response response) {

                // A reply with no usable first row is treated as a wrong password. The stored
                // token is cleared so a later token login is not tried with it.
                if (loginTable == null || loginTable.getTable() == null || loginTable.getTable().isEmpty() || loginTable.getTable().get(0) == null) {
                    prefs.edit().putString("token", null).commit();
                    showLoginFailure(false);
                    return;
                }
                ((LoginActivity)context).showScreen(3);
                ((LoginActivity)context).progressDialog.dismiss();
                ((LoginActivity)context).updateProgress(25, 50);

                Login curUser = loginTable.getTable().get(0);

                final SharedPreferences.Editor editor = prefs.edit();

                // A value from 0 to 99, appended after a hyphen to the email to form gms_user. It
                // changes on every login.
                final int random = new Random().nextInt(100);

                editor.putString("email", curUser.getEmail());
                editor.putString("email_copy", curUser.getEmail());

                editor.putString("gms_user",  curUser.getEmail() +"-" + random);

                editor.putString("firstName", curUser.getFirstName());
                editor.putString("lastName", curUser.getLastName());

                // Organization and location are taken from the reply only when none is stored yet.
                // A previously chosen organization and location survive a new login.
                if (prefs.getString("organization", "").contentEquals("")) {
                    editor.putString("organization", curUser.getOrganization());
                    editor.putString("organization_copy", curUser.getOrganization());
                    try {
                        editor.putString("location", URLDecoder.decode(curUser.getLocation(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                editor.putString("quickswitch", curUser.getBool_quickSwitch());

                // Stored without the plus sign. For example, +33612345678 is stored as
                // 33612345678.
                editor.putString("phoneNumber", phoneFull.replace("+", ""));
                editor.putString("url_genesys", curUser.getUrlGenesys());

                editor.putString("token", curUser.getToken());
                editor.putString("token_copy", curUser.getToken());
                editor.putString("select_menu", curUser.getSelect_Menu());
                editor.putString("survey", curUser.getSurvey());
                editor.putString("report", curUser.getReport());

                // These feed loadDynaMenu at the end of the chain. They must be set before company
                // configuration is requested, which happens below.
                token = curUser.getToken();
                selectMenu = curUser.getSelect_Menu();

                // The commit makes the new token and organization visible to prefs.getString calls
                // in the steps that follow.
                editor.commit();

                // The server's language is used only on a first login. Afterwards the stored
                // "lang", which may come from the picker, takes priority.
                if (prefs.getString("lang", "").contentEquals("")) {
                    editor.putString("lang", curUser.getLang()).commit();
                    App.instance.currentLanguage = curUser.getLang();
                } else
                    App.instance.currentLanguage = prefs.getString("lang", "");

                String datalist = curUser.getDataAccessList();
                // An empty list falls back to the organization. A comma-separated value "A,B"
                // becomes [A, B], and a value with no commas becomes a one-item list.
                if ("".equals(datalist))
                    datalist = curUser.getOrganization();
                App.instance.dataAccessList = new ArrayList<String>(Arrays.asList(datalist.split(",")));
                App.instance.loggedIn = "1";
                App.instance.platform = "ANDROID";
                App.instance.osVersion = Build.VERSION.RELEASE;
                PackageManager packageManager = context.getPackageManager();
                try {
                    // If the package info is not found, the version becomes "". The version is
                    // sent with later login and validation calls.
                    App.instance.appVersion = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    App.instance.appVersion = "";
                }
                // Guards against a null or empty language from the reply. loadLanguages and the
                // picker both expect a value.
                if (App.instance.currentLanguage == null || App.instance.currentLanguage.length() <= 0)
                    App.instance.currentLanguage = "EN";

                // get company config
                Callback cbCompConfig = new Callback<CompanyConfigTable>() {
                    @Override
                    public void success(CompanyConfigTable confTable, Response response) {
                        // Only the first configuration row is used. An empty or missing table goes
                        // to the else branch, which ends the chain.
                        if (confTable != null && confTable.getTable() != null && confTable.getTable().size() > 0) {
                            CompanyConfig config = confTable.getTable().get(0);
                            App.instance.topBarLogoUrl = config.getTopBarLogoUrl();
                            App.instance.homeBackgroundImageUrl = config.getHomeBackgroundImageUrl();
                            try {
                                // All colors are parsed in one try block. parseColor throws on a
                                // malformed or null value, so the first bad color skips the rest,
                                // and colors set before it are kept.
                                App.instance.topBarTextColor = Color.parseColor(config.getTopbarTextColor());
                                App.instance.topBarBackgroundColor = Color.parseColor(config.getTopBarBackgroundColor());

                                App.instance.buttonBackgroundColor = Color.parseColor(config.getButtonBackgroundColor());
                                App.instance.buttonTextColor = Color.parseColor(config.getButtonTextColor());

                                App.instance.iconBackgroundColor = Color.parseColor(config.getIconBackgroundColor());
                                App.instance.iconTextColor = Color.parseColor(config.getIconTextColor());

                                App.instance.buttonUnselectedBackgroundColor = Color.parseColor(config.getButtonUnselectedBackgroundColor());
                                App.instance.buttonUnselectedTextColor = Color.parseColor(config.getButtonUnselectedTextColor());

                                App.instance.homeButtonBackgroundColor = Color.parseColor(config.getHomeButtonBackgroundColor());
                                App.instance.homeButtonTextColor = Color.parseColor(config.getHomeButtonTextColor());

                                App.instance.successColor = Color.parseColor(config.getStatusOKColor());
                                App.instance.errorColor = Color.parseColor(config.getStatusNOKColor());

                                App.instance.historyIconTextColor = Color.parseColor(config.getHistoryIconColor());
                                App.instance.historyIconBackgroundColor = Color.parseColor(config.getHistoryIconbgColor());

                                App.instance.historyContentTextColor = Color.parseColor(config.getHistoryContentTextColor());
                                App.instance.historyContentBackgroundColor = Color.parseColor(config.getHistoryContentBackgroundColor());

                                App.instance.historyActionButtonColor = Color.parseColor(config.getHistoryActionButtonColor());
                                App.instance.historyActionButtonBackgroundColor = Color.parseColor(config.getHistoryActionButtonBackgroundColor());
                            }
                            catch(Exception e)
                            {
                                Log.d("ex", e.getMessage());
                            }
                            editor.commit(); // write config
                            // The picker shows only when showPicker is set and no earlier picker
                            // finished (ssolang "1"). After the picker, loadLanguages uses the
                            // currentLanguage it set; clang is captured before any picker.
                            if (showPicker) {
                                final String clang = App.instance.currentLanguage;
                                if (prefs.getString("ssolang","").contentEquals("1") == false) {
                                    loadSsoPickerData(config.getSelect_Company(), new LoginActivity.SSODialogPickerDone() {
                                        @Override
                                        public void onDone() {
                                            loadLanguages(editor, App.instance.currentLanguage, token);
                                        }
                                    });
                                } else {
                                    loadLanguages(editor, clang, token);
                                }
                            } else {
                                loadLanguages(editor, App.instance.currentLanguage, token);
                            }
                        } else {
                            // With no configuration row, the chain stops and the form resets.
                            // Unlike the failure path, the progress dialog is not dismissed here.
                            Utils.showErrorToast(context);
                            resetForm();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("failure", "retrofit error " + error);
                        online = Utils.isNetworkConnected(context);
                        if (!online)
                            Utils.showPoorConnectivityToast(context);
                        else {
                            Utils.showErrorToast(context);
                        }

                        resetForm();
                        ((LoginActivity)context).progressDialog.dismiss();
                    }
                };
                // The organization is read after the commit above, so it may be the value just
                // taken from the reply. The token is the field set from the reply.
                new RestClient().getApiService().getCompanyConfiguration("GetCompanyConfiguration", prefs.getString("organization", ""), token, cbCompConfig);
            }

            @Override
            public void failure(RetrofitError error) {
                // A login request failure keeps the stored token. Only an empty reply clears it.
                Log.e("failure", "retrofit error " + error);
                online = Utils.isNetworkConnected(context);
                if (!online)
                    Utils.showPoorConnectivityToast(context);
                else {
                    Utils.showErrorToast(context);
                }

                resetForm();
                ((LoginActivity)context).progressDialog.dismiss();
            }
        };
    }


    /**
     * Loads the organization's service definition and chat settings, then starts loadServiceTimes.
     * An empty definition ends the chain and clears the stored organization.
     */
    public void loadServiceDefinition(final String org)
    {
       RestClient client = new RestClient();
        ApiService service = client.getApiService();

        String location = prefs.getString("location", "");
        String token = prefs.getString("token", "");

        service.getServiceDefinitionFallback("GetServiceDefinitionFallback", org, location, token, new Callback<ServicesTable>() {
            @Override
            public void success(ServicesTable result, Response response) {
                ((LoginActivity)context).updateProgress(75, 100);
                App.instance.servicesTable = result;

                // The whole reply is stored in App.instance.servicesTable before this check, even
                // when it turns out to be empty.
                if (result == null || result.getTable() == null || result.getTable().size() <= 0)
                {
                    ((LoginActivity)context).progressDialog.dismiss();
                    ToastCV.show(context,"SERVICE DEFINITION is not yet configured for the company " + org + ", please contact your administrator");
                    // Clearing the organization means the next login reply supplies it again,
                    // through the empty-organization branch in the login success.
                    prefs.edit().putString("organization", "").commit();
                    resetForm();
                }
                else {
                    SharedPreferences.Editor editor = prefs.edit();
                    ServiceDefinition svc = result.getTable().get(0);
                    // Only the first row's customer value sets the "nice" flag, compared
                    // case-insensitively.
                    if (svc.getR_Customer().equalsIgnoreCase("nice"))
                        editor.putBoolean("nice",true);
                    else editor.putBoolean("nice",false);
                    editor.commit();

                    // get chat definition
                    ServiceDefinition cs = App.instance.servicesTable.getChatServ();
                    // With a chat service, its host, path and port are copied to App.instance
                    // before initChat reads them. Without one, chatHost is set to null.
                    if (cs != null) {
                        String host = cs.getRoot();
                        String path = cs.getPath();
                        int port = cs.getPort();

                        App.instance.chatHost = host;
                        App.instance.chatPath = path;
                        App.instance.chatPort = port;
                        App.instance.initChat();
                    } else App.instance.chatHost = null;

                    loadServiceTimes(org);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("failure", "retrofit error " + error);
                online = Utils.isNetworkConnected(context);
                if (!online)
                    Utils.showPoorConnectivityToast(context);
                else {
                    Utils.showErrorToast(context);
                }

                resetForm();
                ((LoginActivity)context).progressDialog.dismiss();
            }

        });
    }

    /**
     * Rebuilds App.instance.serviceTimes in the same way as loadSsoPickerData, then moves on to
     * the menu. Success and failure both continue to loadDynaMenu.
     */
    public void loadServiceTimes(String org)
    {
        Callback cbSrvTimes = new Callback<CallbackServiceTimes>() {

            @Override
            public void success(CallbackServiceTimes callbackServiceTimes, Response response) {

                ((LoginActivity)context).updateProgress(95, 100);

                App.instance.serviceTimes = new ArrayMap<>();
                ArrayList<ServiceTime> serviceTimes = callbackServiceTimes.getTable();
                int i = 0;
                if (serviceTimes != null) {
                    for (ServiceTime st : serviceTimes) {
                        String location = "";
                        try {
                            location = URLDecoder.decode(st.getLocation(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // defaut location pick first from list
                        if (i == 0 && prefs.getString("location", "").contentEquals("")) {
                            // The first decoded location becomes the default only when no location
                            // is stored. An existing choice is never replaced here.
                            prefs.edit().putString("location", location).commit();
                        }
                        i++;
                        App.instance.serviceTimes.put(location, st);
                    }
                }
                if (i == 0) {
                    // With no service-time rows, the stored location becomes "default", even if
                    // another location was stored before.
                    prefs.edit().putString("location", "default").commit();
                    App.instance.serviceTimes.put("default", new ServiceTime(1, 0, "default"));
                    // OK CLIENT WITHOUT SERVICETIME OBLIGED TO SET "DEFAULT"
                }
                // The menu request that follows sends the location just settled here.
                loadDynaMenu();
            }

            @Override
            public void failure(RetrofitError error) {
                loadDynaMenu();
            }
        };

        RestClient client = new RestClient();
        ApiService service = client.getApiService();
        String token = prefs.getString("token", "");
        service.getServiceTimesEncoded("GetServiceTimesEncoded", token, org, cbSrvTimes);
    }


    /**
     * sso true is the interactive password login. sso false reuses the stored token, and its
     * checks fail without showing any toast.
     */
    public void login(boolean sso)
    {
        RestClient client = new RestClient();
        final String email = ((LoginActivity)context).emailField.getText().toString();
        final String password = ((LoginActivity)context).passwordField.getText().toString();
        final String phoneFull = ((LoginActivity)context).countryCodePicker.getFullNumber();

        // Each input check returns before the progress dialog is created, so nothing has to be
        // dismissed on these early exits.
        if (email.contentEquals("")) {
            if (sso == true)
                ToastCV.show(context, "Please enter your email address");
            return;
        }

        if(phoneFull.length() <= 0)
        {
            if (sso == true)
                ToastCV.show(context, "Please enter your phone number");
            return;
        }

        // PhoneNumberUtils.isGlobalPhoneNumber checks that the number has a dialable global form,
        // such as a plus sign followed by digits.
        if (!PhoneNumberUtils.isGlobalPhoneNumber(phoneFull))
        {
            if (sso == true)
                ToastCV.show(context, "Please enter a valid phone number");
            return;
        }

        // A password is required only for sso true. The token path sends an empty password.
        if (password.contentEquals("") && sso == true) {
            ToastCV.show(context, "Please enter your password");
            return;
        }

        ((LoginActivity)context).progressDialog = ProgressDialog.show(context, "", "", true);

        String organization = prefs.getString("organization", "");
        String location = prefs.getString("location", "");
        String token = prefs.getString("token", "");

        if (sso == true) {
            ApiService service = client.getApiService();
            Log.e("SPXLOGIN", "Checklogin... Company: " + organization + " and location: " + location);
            // createLoginCallback(false) means the SSO picker is never offered from this entry
            // point.
            service.checkLogin("CheckLogin", email, password, phoneFull, App.instance.appVersion, App.instance.platform, App.instance.osVersion, organization, createLoginCallback(false));
        }
        else {
            // Without a stored token, there is nothing to check, so the progress dialog is simply
            // closed.
            if (!"".equals(token)) {
                ApiService service = client.getApiService();
                Log.e("SPXLOGIN", "CheckloginWithToken... Company:" + organization + " and location: " + location);
                service.checkLoginWithToken("CheckLogin", email,"", token, App.instance.appVersion, App.instance.platform, App.instance.osVersion, organization, createLoginCallback(false));
            }
            else ((LoginActivity)context).progressDialog.dismiss(); // if token does not exist 
        }

    }

    /**
     * Finds the backend URL for the stored email's domain, saves it as remoteURL and then calls
     * validateEmailOrPhone.
     */
    public void resolveRemoteUrl()
    {
        String email = prefs.getString("email", "");
        String organization = email.substring(email.indexOf("@") + 1);

        ((LoginActivity)context).progressDialog = ProgressDialog.show(context, "", "", true);

        online = Utils.isNetworkConnected(context);
        if (!online) {
            Utils.showPoorConnectivityToast(context);
            ((LoginActivity)context).progressDialog.dismiss();
        }
        else {
            RestClient client = new RestClient();
            ApiService service = client.getApiService();


            service.checkUrlBack("CheckUrlBack", organization, App.instance.appVersion, App.instance.platform, App.instance.osVersion, new Callback<CheckUrlBack>() {
                @Override
                public void success(CheckUrlBack result, Response response) {
                    ((LoginActivity)context).progressDialog.dismiss();
                    String returnValue = "";

                    // A missing or empty backend URL is saved as "". Validation still goes ahead.
                    if (result != null && result.getUrlBackend() != null && !result.getUrlBackend().isEmpty()){
                        returnValue = result.getUrlBackend();
                        Log.i("URL", result.getUrlBackend());
                    }
                    // remoteURL is committed before validation, because the SSO branch builds its
                    // sign-on link from it.
                    prefs.edit().putString("remoteURL", returnValue).commit();

                    // server reply with updated url
                    validateEmailOrPhone();
                }

                @Override
                public void failure(RetrofitError error) {
                    online = Utils.isNetworkConnected(context);
                    if (!online)
                        Utils.showPoorConnectivityToast(context);
                    else {
                        Utils.showErrorToast(context);
                    }

                    ((LoginActivity)context).progressDialog.dismiss();
                }
            });
        }
    }


    /**
     * Checks the email and phone fields, asks the server whether the pair is valid, and moves to
     * the password screen, to an SSO web page or to an error toast.
     */
    public void validateEmailOrPhone()
    {
        final String email = ((LoginActivity)context).emailField.getText().toString();
        final String phoneFull = ((LoginActivity)context).countryCodePicker.getFullNumber();
        String countryCode = ((LoginActivity)context).countryCodePicker.getSelectedCountryNameCode();
        // The country code is saved with apply before any check, so it is stored even when
        // validation stops early.
        prefs.edit().putString("countryCode", countryCode).apply();

        if (email.contentEquals("")) {
            ToastCV.show(context, "Please enter your email address");
            return;
        }
        // Fewer than 6 characters, including the country code, is rejected. This is stricter than
        // login's non-empty check.
        if(phoneFull.length() < 6)
        {
            ToastCV.show(context, "Please enter your phone number");
            return;
        }

        ((LoginActivity)context).progressDialog = ProgressDialog.show(context, "", "", true);
        RestClient client = new RestClient();

        online = Utils.isNetworkConnected(context);
        if (!online) {
            Utils.showPoorConnectivityToast(context);
            ((LoginActivity)context).progressDialog.dismiss();
        }
        else {

            ApiService service = client.getApiService();
            service.validatePhoneEmail("ValidatePhoneEmail", email, phoneFull, App.instance.appVersion, App.instance.platform, App.instance.osVersion, new Callback<ValidatePhoneEmail>() {
                @Override
                public void success(final ValidatePhoneEmail result, Response response) {

                    // Status OK with no SSO code means a password account, so screen 1 asks for
                    // the password. Any other status or code combination falls to the
                    // wrong-credentials toast.
                    if (result.getStatus() != null && result.getStatus().contentEquals("OK") && result.getSsoCode() == null)
                        ((LoginActivity)context).showScreen(1);
                    else if (result.getStatus() != null && result.getStatus().contentEquals("SSO") && result.getSsoCode() != null) {
                        // The SSO branch dismisses the current progress dialog and opens a fresh
                        // one for the CheckSSOCode request. It returns early so that new dialog is
                        // not dismissed at the end.
                        String ssoCode = result.getSsoCode();
                        Callback cbSSO = new Callback<SSOTable>() {
                            @Override
                            public void success(SSOTable ssoTable, Response response) {
                                if (!"".equals(response.getBody())) {
                                    if (ssoTable != null &&
                                            ssoTable.getTable() != null &&
                                            !ssoTable.getTable().isEmpty() &&
                                            ssoTable.getTable().get(0) != null) {

                                        ((LoginActivity)context).progressDialog.dismiss();
                                        SSO sso = ssoTable.getTable().get(0);

                                        // GET ssoUrl
                                        String ssoUrl = prefs.getString("remoteURL", "");
                                        // Everything from RemoteAPI.aspx to the end is replaced
                                        // with the SAML start page and an empty ssoCode parameter.
                                        // The code is appended just below.
                                        ssoUrl = ssoUrl.replaceFirst("RemoteAPI\\.aspx.*", "sso/SAMLAuthRequestInit.aspx?ssoCode=");
                                        String ssoCode = sso.getSSOCode();
                                        String remoteEndPointUrl = sso.getRemoteEndPointUrl();
                                        String localCallBackUrl = sso.getLocalCallBackUrl();

                                        Intent intent = new Intent(context, WebViewActivity.class);
                                        // The link carries the SSO code, the remote endpoint and
                                        // the callback URL as query values. The screen name is
                                        // shown by the web view.
                                        intent.putExtra("link", ssoUrl + ssoCode + "&remoteEndPointUrl=" + remoteEndPointUrl + "&localCallBackUrl=" + localCallBackUrl);
                                        intent.putExtra("screenname", "Single Sign On authentication");
                                        ((LoginActivity)context).startActivityForResult(intent, 1);

                                    } else showLoginFailure(true);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Log.e("failure", "retrofit error " + error);
                                online = Utils.isNetworkConnected(context);
                                if (!online)
                                    Utils.showPoorConnectivityToast(context);
                                else {
                                    Utils.showErrorToast(context);
                                }
                                ((LoginActivity)context).progressDialog.dismiss();
                            }
                        };
                        ((LoginActivity)context).progressDialog.dismiss();
                        ((LoginActivity)context).progressDialog = ProgressDialog.show(context, "", "", true);
                        // The code from validation is sent to CheckSSOCode. A reply with no first
                        // row leads to showLoginFailure(true), which returns to screen 0.
                        new RestClient().getApiService().checkSSO("CheckSSOCode", ssoCode, cbSSO);
                        return;
                    } else ToastCV.showMessage(context, R.string.login_wrong_credentials);

                    ((LoginActivity)context).progressDialog.dismiss();
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e("failure", "retrofit error " + error);
                    online = Utils.isNetworkConnected(context);
                    if (!online)
                        Utils.showPoorConnectivityToast(context);
                    else {
                        Utils.showErrorToast(context);
                    }
                    ((LoginActivity)context).progressDialog.dismiss();
                }
            });
        }
    }

}
