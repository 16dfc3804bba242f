/*
 * Sets up process-wide state when Android creates the application: it publishes itself in
 * instance, loads the default shared preferences, records device data, fills the colour fields
 * with defaults and builds the dependency graph through initChat. Screens read and write the
 * public fields directly, so these fields carry session and configuration values for the life of
 * the process but not across restarts. instance is null until onCreate has run, and static helpers
 * such as isNiceApiEnabled rely on it.
 */
package com.drarimex.contact;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.collection.ArrayMap;

import com.drarimex.contact.data.api.CallbackServiceManager;
import com.drarimex.contact.data.api.ChatServiceManager;
import com.drarimex.contact.models.History;
import com.drarimex.contact.models.HomeTab;
import com.drarimex.contact.models.ServiceTime;
import com.drarimex.contact.models.ServicesTable;
import com.drarimex.contact.modules.AppModule;
import com.drarimex.contact.modules.DaggerAppComponent;
import com.drarimex.contact.notification.PushNotification;
import com.google.firebase.FirebaseApp;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The Application: the singleton, the shared preferences and the session values the screens share.
 */
public class App extends Application {
    /**
     * Set at the start of onCreate and never cleared.
     */
    public static App instance;

    /**
     * Package-private so that App_MembersInjector can assign it; replaced each time initChat runs.
     */
    CallbackServiceManager callbackServiceManager;
    ChatServiceManager chatServiceManager;

    private SharedPreferences preferences;
    private PushNotification pushNotification;

    // device and app
    public String appVersion;
    public String deviceId;
    public String deviceModel;
    public String deviceType;
    public String osVersion;
    public String platform;

    // session
    public String currentLanguage;
    public List<String> dataAccessList;
    public String loggedIn;
    public List<HomeTab> menuTabs;
    /**
     * Null until some screen assigns it; nothing here fills these session fields.
     */
    public ArrayMap<String, ServiceTime> serviceTimes;
    public ServicesTable servicesTable;
    public History updatedHistory;
    public String chatHost;
    public String chatPath;
    /**
     * 0 until set; initChat must run again after chatHost, chatPath and chatPort change for the
     * new values to take effect.
     */
    public int chatPort;
    public String niceFirstSetting;
    public String niceSecondSetting;
    public String niceThirdSetting;

    // company configuration
    public String homeBackgroundImageUrl;
    public String topBarLogoUrl;
    public int accentColor;
    public int actionBarColor;
    public int backgroundColor;
    public int banIconColor;
    public int buttonBackgroundColor;
    public int buttonColor;
    public int buttonTextColor;
    public int buttonUnselectedBackgroundColor;
    public int buttonUnselectedTextColor;
    public int cancelButtonColor;
    public int detailTextColor;
    public int editButtonColor;
    public int editButtonTextColor;
    public int errorColor;
    public int historyActionButtonBackgroundColor;
    public int historyActionButtonColor;
    public int historyContentBackgroundColor;
    public int historyContentTextColor;
    public int historyIconBackgroundColor;
    public int historyIconTextColor;
    public int homeButtonBackgroundColor;
    public int homeButtonTextColor;
    public int iconBackgroundColor;
    public int iconTextColor;
    public int labelTextColor;
    public int mainColor;
    public int mainTextColor;
    public int okButtonColor;
    public int primaryColor;
    public int primaryTextColor;
    public int secondaryColor;
    public int secondaryTextColor;
    public int successColor;
    public int textColor;
    public int themeColor;
    public int titleBackgroundColor;
    public int titleTextColor;
    public int topBarBackgroundColor;
    public int topBarColor;
    public int topBarTextColor;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so code reached from the rest of onCreate can already use App.instance.
        instance = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceModel = Build.MODEL;
        // Android's usual tablet cut-off: a smallest width of 411 dp gives "phone", 600 dp or more
        // gives "tablet".
        deviceType = getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
        osVersion = Build.VERSION.RELEASE;
        platform = "ANDROID";
        try {
            // Falls back to an empty string rather than null if the package lookup fails.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "";
        }
        // The language code stored under "lang", "EN" when none was saved.
        currentLanguage = preferences.getString("lang", "EN");
        // Defaults are set before any screen is shown; the company configuration may overwrite
        // them later.
        setDefaultColors();

        Iconify.with(new FontAwesomeModule());
        FirebaseApp.initializeApp(this);
        // Runs last, after FirebaseApp is initialised and every field above is set.
        initChat();
    }

    /**
     * Colours the company configuration may replace: white text on the blue bars and buttons, dark
     * text on white content.
     */
    private void setDefaultColors() {
        // ARGB values with alpha FF, so every default colour is fully opaque.
        int blue = 0xFF1565C0;
        int lightBlue = 0xFFE3F2FD;
        int white = 0xFFFFFFFF;
        int dark = 0xFF212121;
        int green = 0xFF2E7D32;
        int red = 0xFFC62828;
        int orange = 0xFFEF6C00;

        // Chained assignment gives every field in the chain the same value.
        actionBarColor = topBarBackgroundColor = topBarColor = mainColor = primaryColor = titleBackgroundColor = blue;
        topBarTextColor = mainTextColor = primaryTextColor = titleTextColor = themeColor = white;
        buttonBackgroundColor = buttonColor = historyIconBackgroundColor = historyActionButtonBackgroundColor = blue;
        buttonTextColor = labelTextColor = historyIconTextColor = historyActionButtonColor = editButtonTextColor = white;
        iconBackgroundColor = white;
        iconTextColor = accentColor = secondaryTextColor = blue;
        secondaryColor = lightBlue;
        backgroundColor = historyContentBackgroundColor = white;
        textColor = detailTextColor = historyContentTextColor = dark;
        okButtonColor = successColor = green;
        cancelButtonColor = errorColor = banIconColor = red;
        editButtonColor = orange;
    }

    /**
     * Builds the app graph and injects the managers. LoginManager calls it again once chatHost,
     * chatPath and chatPort are known, so the endpoint of the new graph is built on them.
     */
    public void initChat() {
        // The old manager is unregistered before injection replaces the field; otherwise it would
        // keep receiving chat events alongside the new one.
        if (chatServiceManager != null)
            EventBus.getDefault().unregister(chatServiceManager);
        DaggerAppComponent.builder().appModule(new AppModule(this)).build().inject(this);
        // Registers whichever manager the new graph injected.
        EventBus.getDefault().register(chatServiceManager);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * The address setting named by resId: the System property of the resource's entry name, or the
     * resource value.
     */
    public String setting(int resId) {
        // For a string resource with entry name "x", a -Dx=value System property overrides the
        // string; without one the resource text is returned.
        return System.getProperty(getResources().getResourceEntryName(resId), getString(resId));
    }

    public static boolean isNiceApiEnabled() {
        // Reads the "nice" flag, false when unset; needs onCreate to have run so that instance is
        // set.
        return instance.getPreferences().getBoolean("nice", false);
    }

    public PushNotification getPushNotification() {
        // Null until setPushNotification has been called.
        return pushNotification;
    }

    public void setPushNotification(PushNotification pushNotification) {
        this.pushNotification = pushNotification;
    }
}
