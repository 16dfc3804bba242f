/*
 * Runs the home screen: a horizontal tab menu, an image slider and a fragment container, plus
 * click handlers that open the call, chat, email, history and login screens. onCreate fetches the
 * push token, acts on any pending push notification, sets the top bar, creates the three
 * fragments, starts the slider request and builds the menu. Building the menu selects the first
 * tab and then requests the feeds, which drive the Info badge, and the translations, which are
 * stored in the preferences. A tab either shows a fragment or opens a web page, and the server is
 * told which section was opened. All of this reads the token, email, organization and location
 * from App.instance's preferences, and the tab list is shared with App.instance and MenuAdapter.
 */
package com.drarimex.contact.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.adapters.MenuAdapter;
import com.drarimex.contact.baseactivities.ActionBarActivity;
import com.drarimex.contact.fragments.ContactFragment;
import com.drarimex.contact.fragments.InfoFragment;
import com.drarimex.contact.fragments.SettingsFragment;
import com.drarimex.contact.models.CallbackTranslations;
import com.drarimex.contact.models.Feed;
import com.drarimex.contact.models.FeedTable;
import com.drarimex.contact.models.HomeTab;
import com.drarimex.contact.models.LangMap;
import com.drarimex.contact.models.MenuTable;
import com.drarimex.contact.models.ServicesTable;
import com.drarimex.contact.models.Slider;
import com.drarimex.contact.models.SliderTable;
import com.drarimex.contact.models.Text;
import com.drarimex.contact.notification.PushNotification;
import com.drarimex.contact.rest.ApiService;
import com.drarimex.contact.rest.RestClient;
import com.drarimex.contact.ui.widget.ToastCV;
import com.drarimex.contact.utils.FileDownloader;
import com.drarimex.contact.utils.Log;
import com.drarimex.contact.utils.StringUtils;
import com.drarimex.contact.utils.Utils;
import com.daimajia.slider.library.SliderLayout;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HomeActivity extends ActionBarActivity implements Serializable {

    /**
     * The same list object as App.instance.menuTabs, assigned in setupMenu and passed to
     * MenuAdapter. fetchMenu changes it in place, and the badge code edits its entries.
     */
    private List<HomeTab> tabs;
    private SliderLayout slider;
    private ProgressBar progressBar;
    private RecyclerView menuView;

    /**
     * Set to this in onCreate. Used for the login redirect and for clearing cookies.
     */
    private Context context;

    private MenuAdapter menuAdapter;

    /**
     * Created once per onCreate and reused by selectTab, so each tab always shows the same
     * fragment instance.
     */
    private Fragment infoFragment;
    private Fragment contactFragment;
    private Fragment settingsFragment;

    /**
     * Resolves the short language code for App.instance.currentLanguage, downloads the translation tables
     * and caches them in the preferences.
     */
    private void loadTranslations() {
        RestClient restClient = new RestClient();
        ApiService apiService = restClient.getApiService();

        SharedPreferences sharedPreferences = App.instance.getPreferences();
        // The editor writes to the same preferences that later reads use, so stored texts are seen
        // by Utils.translate.
        final SharedPreferences.Editor editor = App.instance.getPreferences().edit();

        String lang = App.instance.currentLanguage;
        // A JSON list of LangMap entries. With the default "", Gson returns null and the loop
        // below is skipped.
        String languagesJson = sharedPreferences.getString("languages", "");

        Type type = new TypeToken<ArrayList<LangMap>>() {}.getType();
        Gson gson = new Gson();

        // This stays "" when there is no list or no entry matches, and the request is then sent
        // with an empty code. With several matches, the last one wins because the loop has no
        // break.
        String oneletter = "";
        List<LangMap> languages = gson.fromJson(languagesJson, type);

        if (languages != null) {
            for (LangMap item : languages) {
                if (item.getGmsCode().equals(lang)) {
                    oneletter = item.getIsoone();
                }
            }
        }

        // The call is asynchronous. Each requested-language entry is stored under its ref name and
        // each English entry under "EN:" plus the ref name, both URL-decoded as UTF-8. For
        // example, ref name "Welcome" with value "Hi%20there" is stored as "Hi there", and a "+"
        // in a value also becomes a space.
        apiService.getTranslations("GetTranslations",
                sharedPreferences.getString("token", ""),
                oneletter,
                new Callback<CallbackTranslations>() {
                    @Override
                    public void success(CallbackTranslations callbackTranslations, Response response) {
                        if (callbackTranslations.getRequestedLang().getTable() != null)
                        for (Text text : callbackTranslations.getRequestedLang().getTable()) {
                            // An entry that fails to decode is logged and skipped, and the other
                            // entries are still stored.
                            try {
                                editor.putString(text.getRefName(), URLDecoder.decode(text.getRefValue(), "UTF-8"));
                            } catch (Exception e) {
                                Log.debug("DECODELANG", e.getMessage());
                            }

                        }
                        for (Text text : callbackTranslations.getEN().getTable()) {
                            try {
                                editor.putString("EN:" + text.getRefName(), URLDecoder.decode(text.getRefValue(), "UTF-8"));
                            } catch (Exception e) {
                                Log.debug("DECODELANG", e.getMessage());
                            }

                        }
                        // apply updates the in-memory values at once, so refreshTopBarAndMenu
                        // right after already sees the new texts.
                        editor.apply();
                        // Called only when the fragment has a view, that is, after it has been put
                        // on screen.
                        if (contactFragment.getView() != null) contactFragment.onResume();
                        refreshTopBarAndMenu();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // On failure the texts stored earlier stay as they were.
                        retrofitError.fillInStackTrace();
                    }
                });
    }

    /**
     * Opens the screen for the notification held in App.instance and then clears it, so it is
     * acted on once. A type that is not listed opens nothing but is still cleared. The FILE branch
     * returns before clearing when it asks for permission, so onRequestPermissionsResult can call
     * this again.
     */
    private void handlePushNotification() {
        PushNotification pushNotification = App.instance.getPushNotification();
        if (pushNotification != null) {
            String type = pushNotification.getMsgType();
            Intent intent;

            switch (type) {
                case "FLASH":
                    intent = new Intent(this, NotificationFlashActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("content", pushNotification.getMsg());
                    bundle.putString("title", pushNotification.getTitle());
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case "HTML":
                    intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra("screenname", pushNotification.getTitle());
                    // Uses the URL when it is non-empty and otherwise the message text. A
                    // notification with an empty URL and message "<p>x</p>" passes that markup as
                    // the link, with "raw" set.
                    String url = pushNotification.getUrl() != null && !pushNotification.getUrl().isEmpty() ?
                            pushNotification.getUrl() : pushNotification.getMsg();
                    intent.putExtra("link", url);
                    intent.putExtra("raw", "1");
                    intent.putExtra("notification", true);
                    startActivity(intent);
                    break;
                case "URL":
                    intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra("screenname", pushNotification.getTitle());
                    intent.putExtra("link", pushNotification.getUrl());
                    intent.putExtra("notification", true);
                    startActivity(intent);
                    break;
                case "FILE":
                    //Need WRITE_EXTERNAL_STORAGE permission; the notification is kept until it is granted
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                        return;
                    } else {
                        final SharedPreferences preferences = App.instance.getPreferences();
                        ToastCV.show(this, Utils.translate("Documentisloading", preferences));
                        // The download result arrives in a callback. A null path shows a
                        // translated error toast, and any other path is handed to Utils.openFile.
                        new FileDownloader().download(pushNotification.getUrl(), new FileDownloader.OnResultCallback() {
                            @Override
                            public void onResult(String path) {
                                if (path == null) {
                                    ToastCV.show(HomeActivity.this, Utils.translate("Anerroroccurredpleasetryagainlater", preferences));
                                } else {
                                    Utils.openFile(HomeActivity.this, path);
                                }
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
            App.instance.setPushNotification(null);
        }
    }

    private void fetchPushToken() {
        // Asks Firebase for the instance ID asynchronously. Only a successful task with a result
        // sends its token to the server. A failure is only logged.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.error("HomeActivity", "getInstanceId failed", task.getException());
                            return;
                        }

                        if (task.getResult() != null) {
                            String token = task.getResult().getToken();
                            sendPushToken(token);
                            Log.info("HomeActivity", "FCM Token: " + token);
                        }
                    }
                });
    }

    /**
     * If App.instance has no menu, the user is sent to login and nothing else runs, so no feeds or
     * translations are loaded either.
     */
    private void setupMenu(final Bundle savedInstanceState) {
        tabs = App.instance.menuTabs;
        if (tabs == null) {
            Utils.redirectToLogin(context);
            return;
        }

        menuView = findViewById(R.id.rvMenu);

        int i = 0;
        int selectedPosition = 0;

        // Finds the index of the last tab named "Contact" by name, not label, and falls back to 0.
        // For example, [Info, Contact, Settings] gives 1.
        for (HomeTab ht : tabs) {
            if (ht.getName().contentEquals("Contact")) {
                selectedPosition = i;
            }
            i++;
        }

        // When the activity is recreated, the last tab is chosen instead, so the example above
        // gives 2.
        if (savedInstanceState != null) {
            selectedPosition = tabs.size() - 1;
        }

        // The screen width in pixels from the system resources is given to the adapter.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

        menuAdapter = new MenuAdapter(this, tabs, metrics.widthPixels, selectedPosition);
        menuAdapter.setOnItemClickListener(new MenuAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectTab(position);
            }
        });

        menuView.setAdapter(menuAdapter);

        LinearLayoutManager menuManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        menuView.setLayoutManager(menuManager);

        // This shows the tab's fragment or web page and logs the selection.
        selectTab(selectedPosition);

        // Both requests come after the adapter and tabs are set, because their callbacks update
        // menuAdapter and menuView.
        loadFeeds();
        loadTranslations();
    }

    /**
     * Does nothing when the activity has no support action bar. Otherwise it sets the label to the
     * translated "Welcome" plus "first last" from the preferences, so with no stored names the
     * label ends in two spaces.
     */
    private void updateTopBarLabel() {
        if (getSupportActionBar() != null) {
            View v = getSupportActionBar().getCustomView();
            TextView labelTopBar = v.findViewById(R.id.labelTopBar);
            ImageView logoView = v.findViewById(R.id.atosLogo);

            SharedPreferences sharedPreferences = App.instance.getPreferences();

            String fullName = sharedPreferences.getString("firstName", "") + " " + sharedPreferences.getString("lastName", "");

            labelTopBar.setText(Utils.translate("Welcome", sharedPreferences) + " " + fullName);
            logoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters here. The fragments exist before setupMenu selects a tab, and slider and
     * progressBar are found before loadSlider, whose callback uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        fetchPushToken();

        // Runs before the layout is set. It only starts other activities or a download, so it does
        // not need this screen's views.
        handlePushNotification();

        updateTopBarLabel();
        setContentView(R.layout.activity_home);

        infoFragment = new InfoFragment();
        contactFragment = new ContactFragment();
        settingsFragment = new SettingsFragment();

        slider = findViewById(R.id.slider);
        // Stays hidden until the slider callback has added at least one slide.
        slider.setVisibility(View.GONE);

        progressBar = findViewById(R.id.progressBar);

        loadSlider();
        setupMenu(savedInstanceState);
    }

    /**
     * Only request 200, with the first result granted and for WRITE_EXTERNAL_STORAGE, retries the
     * notification. If it is denied, the notification stays pending in App.instance.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 200:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (permissions[0].contentEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        handlePushNotification();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Web tabs go through openWebTab. Any other tab maps its name to a fragment: "Info",
     * "Settings" and "Contact" show one, while "Support" and any other name show nothing. In every
     * non-web case the selection is still logged, and the log result is ignored.
     */
    public void selectTab(final int position) {
        final SharedPreferences preferences = App.instance.getPreferences();
        if (tabs.get(position).getType().equals("web")) {
            // For one specific stored organization, the tab labelled "Chat" asks for confirmation
            // before opening.
            if (("" + preferences.getString("organization", "")).equals("Example Freight Co") && tabs.get(position).getLabel().equals("Chat")) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                openWebTab(position, preferences);
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The positive button is labelled with the "No" text and does nothing. The
                // negative button carries the "Yes" text and opens the tab.
                builder.setMessage(Utils.translate("Doyoureallywanttoopenthechatsession", preferences)).setPositiveButton(StringUtils.formatLabel(Utils.translate("No", preferences)), dialogClickListener)
                        .setNegativeButton(StringUtils.formatLabel(Utils.translate("Yes", preferences)), dialogClickListener).show();
            } else {
                openWebTab(position, preferences);
            }
        } else {
            Fragment selectedFragment = null;
            switch (tabs.get(position).getName()) {
                case "Info":
                    selectedFragment = infoFragment;
                    break;
                case "Support":
                    break;
                case "Settings":
                    selectedFragment = settingsFragment;
                    break;
                case "Contact":
                    selectedFragment = contactFragment;
                    break;
            }

            if (selectedFragment != null) {
                showFragment(selectedFragment);
            }

            RestClient restClient = new RestClient();
            ApiService apiService = restClient.getApiService();
            String email = preferences.getString("email", "");
            String organization = preferences.getString("organization", "");
            String location = preferences.getString("location", "");
            String token = preferences.getString("token", "");
            String phoneNumber = preferences.getString("phoneNumber", "");
            String pageSection = tabs.get(position).getLabel();

            apiService.addLogActions("AddLogActions", "", email, organization, location, token, phoneNumber, pageSection, App.instance.deviceType,
                    App.instance.osVersion, App.instance.appVersion, new Callback<Response>() {
                        @Override
                        public void success(Response response, Response rawResponse) {
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                        }
                    });
        }
    }

    public void requestCallClicked(View v) {
        Intent intent = new Intent(HomeActivity.this, RequestCallActivity.class);
        intent.putExtra("serviceType", "CALLBACK");
        // Request code 1. onActivityResult only passes results to the superclass.
        startActivityForResult(intent, 1);
    }

    public void requestTechbarClicked(View v) {
        Intent intent = new Intent(HomeActivity.this, RequestCallActivity.class);
        intent.putExtra("serviceType", "TECHBAR");
        startActivityForResult(intent, 1);
    }

    /**
     * Builds the link from the tab's template, replacing each "{token}" and "{email}" and swapping
     * "lang=EN" for the stored language. For example, "p?t={token}&lang=EN" with token "abc" and
     * lang "FR" becomes "p?t=abc&lang=FR". With no stored language it ends in "lang=".
     */
    public void openWebTab(final int position, final SharedPreferences preferences) {
        Intent intent = new Intent(HomeActivity.this, WebViewActivity.class);
        intent.putExtra("selected-item", tabs.get(position).getName());
        intent.putExtra("screenname", tabs.get(position).getScreenTitle());
        intent.putExtra("link", tabs.get(position).getLink()
                .replace("{token}", "" + preferences.getString("token", ""))
                .replace("{email}", "" + preferences.getString("email", ""))
                .replace("lang=EN", "lang=" + preferences.getString("lang", "")));

        // The page opens first, and the log request after it is sent without waiting, with its
        // result ignored.
        startActivity(intent);

        RestClient restClient = new RestClient();
        ApiService apiService = restClient.getApiService();
        String email = preferences.getString("email", "");
        String organization = preferences.getString("organization", "");
        String location = preferences.getString("location", "");
        String token = preferences.getString("token", "");
        String phoneNumber = preferences.getString("phoneNumber", "");
        String pageSection = tabs.get(position).getLabel();

        apiService.addLogActions("AddLogActions", "", email, organization, location, token, phoneNumber, pageSection, App.instance.deviceType,
                App.instance.osVersion, App.instance.appVersion, new Callback<Response>() {
                    @Override
                    public void success(Response response, Response rawResponse) {
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {

                    }
                });
    }

    public void sendEmailClicked(View view) {
        Intent intent = new Intent(HomeActivity.this, SendEmailActivity.class);
        startActivity(intent);
    }

    /**
     * Sets the count on the last tab labelled "Info", ignoring case. If there is no such tab,
     * nothing changes.
     */
    public void setInfoBadgeCount(int notifCount) {
        int i = 0;
        int posInfoTab = -1;
        for (HomeTab ht : tabs) {
            if ("Info".equalsIgnoreCase(ht.getLabel())) {
                posInfoTab = i;
            }
            i++;
        }

        if (posInfoTab != -1) {
            tabs.get(posInfoTab).setNumNotif(notifCount);
            menuAdapter.notifyDataSetChanged();
        }
    }

    public void talkClicked(View v) {
        // Uses the voice entry of App.instance.servicesTable. When it is NO_AVAILABLE, a toast
        // gives the next slot instead of opening the screen.
        if (App.instance.servicesTable.isServiceAvailable("VOICE").getAvailability() == ServicesTable.Availability.NO_AVAILABLE) {
            showNoAvailableSlots();
        } else {
            Intent intent = new Intent(this, TalkActivity.class);
            startActivity(intent);
        }
    }

    public void chatClicked(View v) {
        if (App.instance.servicesTable.isServiceAvailable("CHAT").getAvailability() == ServicesTable.Availability.NO_AVAILABLE) {
            showNoAvailableSlots();
        } else {
            Intent intent = new Intent(HomeActivity.this, PreChatActivity.class);
            startActivity(intent);
        }
    }

    public void historyClicked(View v) {
        Intent intent = new Intent(HomeActivity.this, HistoryActivity.class);
        startActivity(intent);
    }

    /**
     * Picks the first tab labelled "Contact", ignoring case, or 0 if none is found. setupMenu
     * matches by name and takes the last match, so the two can differ. The adapter's highlight and
     * the scroll position are set before the tab is selected, so the menu matches the shown
     * content.
     */
    public void selectContactTab() {
        int i = 0;
        int posContactTab = 0;
        for (HomeTab ht : tabs) {
            if ("Contact".equalsIgnoreCase(ht.getLabel())) {
                posContactTab = i;
                break;
            }
            i++;
        }

        menuAdapter.setSelectedPosition(posContactTab);
        menuAdapter.notifyDataSetChanged();
        menuView.scrollToPosition(posContactTab);
        selectTab(posContactTab);
    }

    /**
     * Blanks the session keys listed below but leaves email and the first and last names. It
     * clears cookies, opens login and finishes this activity, so Back does not return here.
     */
    public void logoutClicked(View v) {
        SharedPreferences.Editor editor = App.instance.getPreferences().edit();
        editor.putString("lang", "");
        editor.putString("langCz", "");
        editor.putString("organization", "");
        editor.putString("token", "");
        editor.putString("ssolang", "");
        editor.putString("location", "");
        editor.putString("remoteURL", "");
        editor.putString("phoneNumber", "");
        editor.apply();

        Utils.clearCookies(context);

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Shows a toast with the next slot time and a translated short weekday. It shows nothing when
     * nearServiceDateLocal is null.
     */
    private void showNoAvailableSlots() {
        SharedPreferences preferences = App.instance.getPreferences();

        DateTime nearServiceDateLocal = App.instance.servicesTable.nearServiceDateLocal;
        if (nearServiceDateLocal != null) {
            // The slot is converted to the device's default time zone, so the toast shows local
            // time.
            DateTime dt = nearServiceDateLocal.withZone(DateTimeZone.forTimeZone(TimeZone.getDefault()));
            // Joda counts Monday as 1 and Sunday as 7, while getShortWeekdays uses Calendar
            // indexes with Sunday as 1: a Monday nearServiceDateLocal gives index 2, "Mon", a Sunday index 1, "Sun".
            // The English short name (e.g. "Mon") is used as the translation key.
            String day = Utils.translate(DateFormatSymbols.getInstance(Locale.ENGLISH).getShortWeekdays()[dt.getDayOfWeek() % 7 + 1], preferences);
            // Zero-padded to two digits, so 9 h 5 min shows as "09:05".
            String slot = String.format("%02d:%02d", dt.getHourOfDay(), dt.getMinuteOfHour());
            ToastCV.show(this, Utils.translate("Sorrytherearecurrentlynoavailabletimeslots", preferences) + ", " +
                    Utils.translate("thefirstavailableslotis", preferences) + " " + slot + " - " + day);
        }
    }

    /**
     * When the fragment is already visible, detaching and attaching it rebuilds its view, so
     * selecting the current tab refreshes it. Otherwise it replaces whatever is in the container.
     * The commit runs asynchronously.
     */
    private void showFragment(final Fragment selectedFragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (selectedFragment.isVisible()) {
            ft.detach(selectedFragment);
            ft.attach(selectedFragment);
        } else {
            ft.replace(R.id.fragment_container, selectedFragment);
        }
        ft.commit();
    }

    /**
     * The Info badge counts the disruptions shown in the last 3 days. A null table leaves the badge unchanged.
     */
    private void loadFeeds() {
        Callback<FeedTable> callback = new Callback<FeedTable>() {
            @Override
            public void success(FeedTable feedTable, Response response) {
                List<Feed> feedList = feedTable.getTable();
                if (feedList == null) return;

                Calendar limitLeft = null;
                int count = 0;

                // A "Disruptions" feed counts when its displayed date plus three days is still
                // after now. A feed shown two days ago counts until one more day passes, and one
                // shown four days ago does not count.
                for (int i = 0; i < feedList.size(); i++) {
                    Feed feed = feedList.get(i);
                    if (feed.getSelect_FeedCategory().contentEquals("Disruptions")) {
                        Date currentDate = new Date();
                        limitLeft = Calendar.getInstance();
                        limitLeft.setTime(feed.getDisplayedDate());
                        limitLeft.add(Calendar.DAY_OF_YEAR, 3);
                        Calendar now = Calendar.getInstance();
                        now.setTime(currentDate);
                        if (limitLeft.after(now)) count++;
                    }
                }

                // Same rule as setInfoBadgeCount: the last tab labelled "Info", ignoring case.
                int posInfoTab = -1;
                for (int i = 0; i < tabs.size(); i++) {
                    if ("Info".equalsIgnoreCase(tabs.get(i).getLabel())) {
                        posInfoTab = i;
                    }
                }

                if (posInfoTab != -1) {
                    tabs.get(posInfoTab).setNumNotif(count);
                    menuAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.debug("failure", "retrofit error " + retrofitError);
            }
        };

        RestClient restClient = new RestClient();
        SharedPreferences preferences = App.instance.getPreferences();
        ApiService apiService = restClient.getApiService();
        // Only the location goes through StringUtils.encode. The language is
        // App.instance.currentLanguage as it is.
        apiService.getFeeds("GetFeeds",
                "",
                preferences.getString("organization", ""),
                App.instance.currentLanguage,
                StringUtils.encode(preferences.getString("location", "")),
                preferences.getString("token", ""),
                callback);
    }

    /**
     * Sends the Firebase token with the stored email, the session token and the platform
     * "android". Success and failure are only logged.
     */
    private void sendPushToken(String token) {
        final String LOG_TAG = "updatePushToken";
        Log.debug(LOG_TAG, "send token to server " + token);
        Callback<Response> callback = new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                Log.warn(LOG_TAG, "token successfully sent");

            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.debug(LOG_TAG + "Error", "update push token failed reason : " + retrofitError.toString());
            }
        };

        SharedPreferences preferences = App.instance.getPreferences();
        RestClient restClient = new RestClient();
        ApiService apiService = restClient.getApiService();
        apiService.updatePushToken("UpdatePushToken",
                preferences.getString("email", ""),
                preferences.getString("token", ""),
                token,
                "android",
                callback);
    }

    /**
     * Public so other screens can ask for a redraw after texts change. It rebuilds the greeting
     * and redraws the menu items.
     */
    public void refreshTopBarAndMenu() {
        updateTopBarLabel();
        if (menuView.getAdapter() != null) {
            menuView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Requests the menu for the stored menu selection, organization, location and language. On
     * failure the current tabs stay as they were.
     */
    public void fetchMenu() {
        SharedPreferences preferences = App.instance.getPreferences();
        String selectMenu = preferences.getString("select_menu", "");
        String token = preferences.getString("token", "");
        String selectOrg = preferences.getString("organization", "");
        String location = preferences.getString("location", "");
        String gms = preferences.getString("lang", "");

        Callback<MenuTable> callback = new Callback<MenuTable>() {
            @Override
            public void success(MenuTable menuTable, Response response) {
                // The list the adapter shows (also App.instance.menuTabs) takes the new menu, or
                // none when the reply has no table.
                tabs.clear();
                if (menuTable.getTable() != null) tabs.addAll(menuTable.getTable());
                menuAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.debug("Error", "reloadMenu");
            }
        };

        RestClient restClient = new RestClient();
        ApiService apiService = restClient.getApiService();
        apiService.getDynaMenuDefinition("GetDynaMenuDefinition", selectMenu, token, selectOrg, location, gms, callback);
    }

    public void loadSlider() {
        // Stops any running cycle before the reload, so the old slides do not keep rotating while
        // new ones load.
        slider.stopAutoCycle();
        Callback<SliderTable> callback = new Callback<SliderTable>() {
            @Override
            public void success(SliderTable sliderTable, Response response) {
                // The progress bar is hidden on success and on failure alike.
                progressBar.setVisibility(View.GONE);
                Log.debug("slider", "load image to slider");
                // A missing or empty table, or a null first entry, leaves the slider as it was,
                // and on first load that means it stays hidden.
                if (sliderTable == null || sliderTable.getTable() == null || sliderTable.getTable().isEmpty()
                        || sliderTable.getTable().get(0) == null) {
                    return;
                }
                slider.removeAllSliders();
                // Each entry becomes a center-cropped slide showing its mobile image URL.
                for (Slider sl : sliderTable.getTable()) {
                    com.daimajia.slider.library.SliderTypes.BaseSliderView sliderView = new com.daimajia.slider.library.SliderTypes.DefaultSliderView(HomeActivity.this);
                    sliderView.image(sl.getMobileImgUrl());
                    sliderView.setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.CenterCrop);
                    slider.addSlider(sliderView);
                }

                int startIdx = 0;

                if (sliderTable.getTable().size() > 0) {
                    // start from the last slide
                    startIdx = sliderTable.getTable().size() - 1;
                }

                slider.setCurrentPosition(startIdx, false);
                slider.getCurrentPosition();
                // Only more than one slide cycles, every 4.5 seconds. A single slide gets a
                // transformer that does nothing, so no page animation runs.
                if (sliderTable.getTable().size() > 1) {
                    slider.startAutoCycle(4500L, 4500L, true);
                } else {
                    slider.setPagerTransformer(false, new com.daimajia.slider.library.Transformers.BaseTransformer() {
                        @Override
                        protected void onTransform(View view, float v) {
                        }
                    });
                }


                slider.setVisibility(View.VISIBLE);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                progressBar.setVisibility(View.GONE);
                Log.debug("slider", "load image to slider error");
            }
        };

        RestClient restClient = new RestClient();
        SharedPreferences preferences = App.instance.getPreferences();

        String organization = preferences.getString("organization", "");
        String token = preferences.getString("token", "");
        String sliderLangUsed = App.instance.currentLanguage;
        // The request sends the organization, App.instance.currentLanguage and the token.
        restClient.getApiService().getSlider("GetSlider", organization, organization, sliderLangUsed, token, callback);
    }
}
