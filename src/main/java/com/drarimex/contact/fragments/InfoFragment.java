/*
 * Loads the info feed from the REST service, sorts it newest first and splits it into News,
 * Disruptions and Maintenance lists, which are stored in TabSingleton before the pager and tabs
 * are built. The nested TabFragment reads the list for its own position from TabSingleton in
 * onCreate, so the lists must be stored before the pager gets its adapter. Each tab gets a custom
 * badge view with a translated label and, for a positive count of entries dated today, a count. A
 * selection listener bolds the selected tab's label and resets the label that loses selection.
 * With no network the lists are set to null and the tabs are built with zero counts.
 */
package com.drarimex.contact.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.activity.HomeActivity;
import com.drarimex.contact.adapters.InfoListAdapter;
import com.drarimex.contact.adapters.InfoPageAdapter;
import com.drarimex.contact.models.Feed;
import com.drarimex.contact.models.FeedTable;
import com.drarimex.contact.models.InfoRow;
import com.drarimex.contact.models.TabSingleton;
import com.drarimex.contact.rest.RestClient;
import com.drarimex.contact.ui.widget.CircularView;
import com.drarimex.contact.ui.widget.ToastCV;
import com.drarimex.contact.utils.Log;
import com.drarimex.contact.utils.StringUtils;
import com.drarimex.contact.utils.Utils;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InfoFragment extends Fragment {

    /**
     * Set by casting the host activity in onViewCreated, so the fragment must be hosted by a
     * HomeActivity or that cast throws.
     */
    private HomeActivity activity;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private InfoPageAdapter pageAdapter;
    /**
     * Source of the tab label translations and of the organization, location and token sent with
     * the feed request.
     */
    private SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_info, container, false);

        // Only looked up here; colors, adapter and tabs are set in onViewCreated and once the feed
        // has loaded.
        tabLayout = v.findViewById(R.id.tablayout);
        viewPager = v.findViewById(R.id.viewpager);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        activity = (HomeActivity) getActivity();

        preferences = App.instance.getPreferences();

        // The child fragment manager is used because the pager pages are fragments nested inside
        // this one.
        pageAdapter = new InfoPageAdapter(getChildFragmentManager());

        tabLayout.setSelectedTabIndicatorColor(App.instance.accentColor);
        tabLayout.setTabTextColors(App.instance.textColor, App.instance.accentColor);
        Log.warn("TabColors", App.instance.textColor + ", " + App.instance.accentColor);
        tabLayout.setBackgroundColor(App.instance.backgroundColor);

        loadFeeds();
    }

    @SuppressLint("InflateParams")
    private void addTabBadges(int newsCount, int disruptionCount, int maintenanceCount) {
        // Inflated with no parent because the view becomes a tab's custom view, not a child of a
        // container.
        LinearLayout newsTabBadge = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab_badge2, null);
        ((TextView) newsTabBadge.findViewById(R.id.tv_tab_badge)).setText(Utils.translate("News", preferences));
        ((TextView) newsTabBadge.findViewById(R.id.tv_tab_badge)).setTextColor(App.instance.textColor);

        // The number is set and shown only for a positive count. Otherwise the badge stays hidden.
        if (newsCount > 0) {
            ((TextView) newsTabBadge.findViewById(R.id.tv_number_tab_badge)).setText("" + newsCount);
            newsTabBadge.findViewById(R.id.tv_number_tab_badge).setVisibility(View.VISIBLE);
        }


        // Tabs exist only after setupWithViewPager, so calling this earlier leaves every tab null
        // and no badge is set.
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab != null) {
            tab.setCustomView(newsTabBadge);
        }

        LinearLayout disruptionTabBadge = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab_badge2, null);
        ((TextView) disruptionTabBadge.findViewById(R.id.tv_tab_badge)).setText(Utils.translate("Disruptions", preferences));
        ((TextView) disruptionTabBadge.findViewById(R.id.tv_tab_badge)).setTextColor(App.instance.textColor);
        // The disruption badge sets no number text; for a positive count its circle view is only
        // tinted with the accent color and shown.
        if (disruptionCount > 0) {
            CircularView cv = disruptionTabBadge.findViewById(R.id.tv_number_tab_badge);
            cv.setSolidColor(App.instance.accentColor);
            cv.setVisibility(View.VISIBLE);
        }

        tab = tabLayout.getTabAt(1);
        if (tab != null) {
            tab.setCustomView(disruptionTabBadge);
        }

        LinearLayout maintenanceTabBadge = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab_badge2, null);
        ((TextView) maintenanceTabBadge.findViewById(R.id.tv_tab_badge)).setText(Utils.translate("Maintenance", preferences));
        ((TextView) maintenanceTabBadge.findViewById(R.id.tv_tab_badge)).setTextColor(App.instance.textColor);
        if (maintenanceCount > 0) {
            ((TextView) maintenanceTabBadge.findViewById(R.id.tv_number_tab_badge)).setText("" + maintenanceCount);
            maintenanceTabBadge.findViewById(R.id.tv_number_tab_badge).setVisibility(View.VISIBLE);
        }

        tab = tabLayout.getTabAt(2);
        if (tab != null) {
            tab.setCustomView(maintenanceTabBadge);
        }

    }

    @SuppressWarnings("unchecked")
    @SuppressLint("SimpleDateFormat")
    private Callback<FeedTable> createFeedCallback() {
        // Created once per callback and filled inside success, so each request gets its own three
        // lists.
        final List<InfoRow> newsList = new ArrayList();
        final List<InfoRow> disruptionsList = new ArrayList();
        final List<InfoRow> maintenanceList = new ArrayList();

        return new Callback<FeedTable>() {
            @Override
            public void success(FeedTable feedTable, Response response) {

                List<Feed> feed_list = feedTable.getTable();

                // A null table returns before any tab is built, leaving the pager without an
                // adapter.
                if (feed_list == null)
                    return;
                // The response can arrive after the fragment is detached; touching its views or
                // activity then is skipped.
                if (!isAdded())
                    return;

                // Descending by displayed date, so the newest entry comes first in every category
                // list; each feed needs a non-null displayed date here.
                Collections.sort(feed_list,
                        (lhs, rhs) -> rhs.getDisplayedDate().compareTo(lhs.getDisplayedDate()));

                int newsCount = 0;
                int maintenanceCount = 0;
                for (int i = 0; i < feed_list.size(); i++) {
                    InfoRow r = new InfoRow();
                    Feed f = feed_list.get(i);
                    r.setTitle(StringUtils.decode(f.getTitle()));
                    r.setDescription(StringUtils.decode(f.getContent()));
                    r.setId(f.getId());
                    // Relative image paths get the site root prepended, so "/img/a.png" becomes
                    // the root plus "/img/a.png"; a path starting with "http" (which also covers
                    // "https") is kept as is.
                    r.setUrl((!f.getImgUrl().startsWith("http")) ? "https://contact.example" + f.getImgUrl() : f.getImgUrl());

                    // Full month name, two-digit day and four-digit year, in the default locale
                    // and time zone.
                    SimpleDateFormat df = new SimpleDateFormat("MMMM dd, yyyy");
                    r.setDate(df.format(f.getDisplayedDate()));

                    Date d = new Date();
                    // Comparing yyyyMMdd strings counts an entry as today's when its calendar day
                    // matches the current one, whatever its time of day.
                    SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
                    // contentEquals is case-sensitive; an entry whose category matches none of the
                    // three names is dropped from every list.
                    if (f.getSelect_FeedCategory().contentEquals("News")) {
                        newsList.add(r);
                        if (dayFormat.format(f.getDisplayedDate()).equals(dayFormat.format(d)))
                            newsCount++;
                    } else if (f.getSelect_FeedCategory().contentEquals("Disruptions")) {
                        Calendar f_date = Calendar.getInstance();
                        f_date.setTime(f.getDisplayedDate());

                        // Start of today; a disruption dated exactly then is flagged as new
                        Calendar startOfToday = Calendar.getInstance();
                        startOfToday.setTime(d);
                        // Clearing hour, minute, second and millisecond to their minimums yields
                        // midnight at the start of today in the default time zone.
                        startOfToday.set(Calendar.HOUR_OF_DAY, startOfToday.getActualMinimum(Calendar.HOUR_OF_DAY));
                        startOfToday.set(Calendar.MINUTE, startOfToday.getActualMinimum(Calendar.MINUTE));
                        startOfToday.set(Calendar.SECOND, startOfToday.getActualMinimum(Calendar.SECOND));
                        startOfToday.set(Calendar.MILLISECOND, startOfToday.getActualMinimum(Calendar.MILLISECOND));
                        if (f_date.compareTo(startOfToday) == 0)
                            r.setFeedNew(true);

                        f_date.add(Calendar.DAY_OF_YEAR, 3);
                        disruptionsList.add(r);
                    } else if (f.getSelect_FeedCategory().contentEquals("Maintenance")) {
                        maintenanceList.add(r);
                        if (dayFormat.format(f.getDisplayedDate()).equals(dayFormat.format(d)))
                            maintenanceCount++;
                    }
                }

                // Stored before the adapter is set, so pages created by the pager find their rows.
                TabSingleton.getInstance().setNewsList(newsList);
                TabSingleton.getInstance().setDisruptionsList(disruptionsList);
                TabSingleton.getInstance().setMaintenanceList(maintenanceList);

                // Keeps the pager from saving its own instance state.
                viewPager.setSaveEnabled(false);
                viewPager.setAdapter(pageAdapter);
                // This builds one tab per adapter page, replacing any tabs, so the badges must be
                // added after it.
                tabLayout.setupWithViewPager(viewPager);

                addTabBadges(newsCount, 0, maintenanceCount);
                // The activity's info badge is reset to zero once the feed has been shown.
                if (isAdded())
                    activity.setInfoBadgeCount(0);


                // Added after setup so the listener sees the selection changes made just below.
                tabLayout.addOnTabSelectedListener(createTabSelectionListener());

                // After setup tab 0 is already selected, and selecting it again would only fire
                // onTabReselected; moving to tab 1 and back fires onTabSelected for tab 0 so its
                // label is bolded.
                TabLayout.Tab tab = tabLayout.getTabAt(1);
                if (tab != null) {
                    tab.select();
                }
                tab = tabLayout.getTabAt(0);
                if (tab != null) {
                    tab.select();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The response is passed as null below, which success never reads.
                Log.debug("failure", "retrofit error " + error);
                // The tabs are still set up, with no rows, and the user is told.
                FeedTable empty = new FeedTable();
                // An empty list, not null, gets past the null check in success, so the tabs are
                // built with zero counts and the pages get empty lists.
                empty.setTable(new ArrayList<>());
                success(empty, null);
                if (isAdded())
                    Utils.showErrorToast(activity);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private void loadFeeds() {
        // Request parameters fall back to empty strings when a preference is missing; the location
        // is encoded before sending.
        if (Utils.isNetworkConnected(activity)) {
            RestClient restClient = new RestClient();

            restClient.getApiService().getFeeds("GetFeeds", "", preferences.getString("organization", ""), App.instance.currentLanguage, StringUtils.encode(preferences.getString("location", "")), preferences.getString("token", ""), createFeedCallback());
        } else {
            // Null lists make TabFragment skip filling its adapter, so each page shows no rows.
            TabSingleton.getInstance().setNewsList(null);
            TabSingleton.getInstance().setDisruptionsList(null);
            TabSingleton.getInstance().setMaintenanceList(null);
            viewPager.setAdapter(pageAdapter);
            tabLayout.setupWithViewPager(viewPager);

            addTabBadges(0, 0, 0);
            tabLayout.addOnTabSelectedListener(createTabSelectionListener());

            // Same tab 1 then tab 0 selection as after a load, so the first tab label is bolded.
            TabLayout.Tab tab = tabLayout.getTabAt(1);
            if (tab != null) {
                tab.select();
            }
            tab = tabLayout.getTabAt(0);
            if (tab != null) {
                tab.select();
            }

            ToastCV.show(getContext(), getString(R.string.error_poor_connectivity));
        }
    }

    private TabLayout.OnTabSelectedListener createTabSelectionListener() {
        return new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View customView = tab.getCustomView();
                if (customView != null) {
                    ((TextView) customView.findViewById(R.id.tv_tab_badge)).setTypeface(null, Typeface.NORMAL);
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View customView = tab.getCustomView();
                if (customView != null) {
                    ((TextView) customView.findViewById(R.id.tv_tab_badge)).setTypeface(((TextView) customView.findViewById(R.id.tv_tab_badge)).getTypeface(), Typeface.BOLD);
                }
            }
        };
    }

    /**
     * One page of the pager; position 0, 1 or 2 selects the News, Disruptions or Maintenance list.
     */
    public static class TabFragment extends Fragment {
        private int position;
        private InfoListAdapter adapter;

        /**
         * The position travels in the arguments bundle so it survives the fragment being recreated
         * by the system.
         */
        public static TabFragment newInstance(int position) {
            TabFragment f = new TabFragment();
            Bundle b = new Bundle();
            b.putInt("position", position);
            f.setArguments(b);
            return f;
        }

        private void populateAdapter() {
            // Any other position leaves the adapter with its empty initial list.
            switch (position) {
                case 0:
                    adapter.updateRows(TabSingleton.getInstance().getNewsList());
                    break;
                case 1:
                    adapter.updateRows(TabSingleton.getInstance().getDisruptionsList());
                    break;
                case 2:
                    adapter.updateRows(TabSingleton.getInstance().getMaintenanceList());
                    break;
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                // Without arguments the position stays 0, which shows the News list.
                position = getArguments().getInt("position");
            }

            adapter = new InfoListAdapter(getActivity(), new ArrayList<>());

            // Rows are filled only when all three lists are set; they are read once here, so later
            // changes to TabSingleton do not reach an existing page.
            if (TabSingleton.getInstance().getNewsList() != null && TabSingleton.getInstance().getDisruptionsList() != null && TabSingleton.getInstance().getMaintenanceList() != null)
                populateAdapter();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_tab, container, false);

            ((RecyclerView) v.findViewById(R.id.rv_tab_fragment)).setLayoutManager(new LinearLayoutManager(getActivity()));
            ((RecyclerView) v.findViewById(R.id.rv_tab_fragment)).setAdapter(adapter);

            return v;
        }
    }

}
