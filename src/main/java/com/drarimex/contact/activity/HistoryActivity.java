/*
 * Shows the signed-in user's contact history as a list. onCreate sets the translated title and the
 * row click handler once. onResume requests the history with the token, organization, phone number
 * and email read from the shared preferences, and replaces the list adapter when the reply holds a
 * table. A row click passes that row's History object to HistoryDetailActivity as the "history"
 * extra.
 */
package com.drarimex.contact.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.drarimex.contact.App;
import com.drarimex.contact.R;
import com.drarimex.contact.adapters.HistoryListAdapter;
import com.drarimex.contact.baseactivities.ActionBarActivity;
import com.drarimex.contact.models.CallbackHistoryTable;
import com.drarimex.contact.models.History;
import com.drarimex.contact.rest.RestClient;
import com.drarimex.contact.utils.Utils;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists the user's contact history; a row opens HistoryDetailActivity with that entry.
 */
public class HistoryActivity extends ActionBarActivity {
    private ListView historyList;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        // Read once here and reused by onResume, which always runs after onCreate, so the field is
        // set before the request needs it.
        preferences = App.instance.getPreferences();

        TextView title = getSupportActionBar().getCustomView().findViewById(R.id.labelTopBar);
        title.setText(Utils.translate("Viewhistory", preferences));

        historyList = findViewById(R.id.historyList);
        historyList.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(HistoryActivity.this, HistoryDetailActivity.class);
            // The cast holds while the adapter returns History items from getItemAtPosition;
            // putExtra needs History to be Serializable or Parcelable.
            intent.putExtra("history", (History) parent.getItemAtPosition(position));
            startActivity(intent);
        });
    }

    /**
     * Reloads on every resume, so a rescheduled or cancelled entry shows its new state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A key that is not stored yet is sent as an empty string, and the request still goes out.
        new RestClient().getApiService().getHistoryOneContact(
                "GetHistoryOneContact",
                preferences.getString("token", ""),
                preferences.getString("organization", ""),
                preferences.getString("phoneNumber", ""),
                preferences.getString("email", ""),
                new Callback<CallbackHistoryTable>() {
                    @Override
                    public void success(CallbackHistoryTable callbackTable, Response response) {
                        List<History> histories = callbackTable.getTable();
                        // A reply without a table leaves the previous adapter and its rows in
                        // place; an empty list still installs an empty adapter.
                        if (histories != null)
                            historyList.setAdapter(new HistoryListAdapter(histories, HistoryActivity.this));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Only NETWORK failures get the connectivity toast; HTTP and conversion
                        // errors share the generic error toast.
                        if (error.getKind() == RetrofitError.Kind.NETWORK)
                            Utils.showPoorConnectivityToast(HistoryActivity.this);
                        else
                            Utils.showErrorToast(HistoryActivity.this);
                    }
                });
    }
}
