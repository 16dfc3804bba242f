package com.drarimex.contact.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drarimex.contact.App;
import com.drarimex.contact.AppTest;
import com.drarimex.contact.models.CallbackRequestCallNice;
import com.drarimex.contact.models.CallbackSlotsNice;
import com.drarimex.contact.models.ImmediateCallback;
import com.drarimex.contact.models.LoginTable;
import com.drarimex.contact.models.ValidatePhoneEmail;
import com.drarimex.contact.rest.RestClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** One job of each server the stub stands for, driven through the app's own RestClient. */
@RunWith(RobolectricTestRunner.class)
public class StubServerTest extends AppTest {

    private StubServer server;

    /** Keeps what a callback got, and waits for it on the main looper. */
    static class Result<T> implements Callback<T> {
        T value;
        RetrofitError error;
        boolean done;

        @Override
        public void success(T t, Response response) {
            value = t;
            done = true;
        }

        @Override
        public void failure(RetrofitError e) {
            error = e;
            done = true;
        }

        T await() {
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.yield();
            }
            assertTrue("no reply", done);
            return value;
        }
    }

    @Before
    public void setUp() {
        server = stub;
        App.instance.getPreferences().edit().putString("remoteURL", "").commit();
    }

    private String login(String email, String password, String phone) {
        Result<LoginTable> login = new Result<>();
        new RestClient().getApiService().checkLogin("CheckLogin", email, password, phone, "1.0", "ANDROID", "14", "", login);
        return login.await().getTable().get(0).getToken();
    }

    @Test
    public void backendValidatesAndLogsIn() {
        Result<ValidatePhoneEmail> validate = new Result<>();
        new RestClient().getApiService().validatePhoneEmail("ValidatePhoneEmail", "alice@acme.example", "32470000001", "1.0", "ANDROID", "14", validate);
        assertEquals("OK", validate.await().getStatus());

        Result<LoginTable> wrong = new Result<>();
        new RestClient().getApiService().checkLogin("CheckLogin", "alice@acme.example", "nope", "32470000001", "1.0", "ANDROID", "14", "", wrong);
        assertNull(wrong.await().getTable().get(0));

        String token = login("alice@acme.example", "alice-pass", "32470000001");
        Result<LoginTable> again = new Result<>();
        new RestClient().getApiService().checkLoginWithToken("CheckLogin", "alice@acme.example", "", token, "1.0", "ANDROID", "14", "Acme", again);
        assertEquals("Acme", again.await().getTable().get(0).getOrganization());
    }

    @Test
    public void niceBookingTakesTheLastFreePlaceOfASlot() {
        String token = login("bob@borealis.example", "bob-pass", "4790000002");
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long slot = (System.currentTimeMillis() / 900000 + 8) * 900000;
        String from = utc.format(new Date(slot)), to = utc.format(new Date(slot + 900000));

        Result<List<CallbackSlotsNice>> before = new Result<>();
        new RestClient().getApiService().getSlotsNice("getCallBackAgentAvailability", token, "bob@borealis.example", from, to, before);
        assertEquals(2, before.await().get(0).getCount());

        for (int i = 0; i < 3; i++) {
            Result<CallbackRequestCallNice> booking = new Result<>();
            new RestClient(server.self() + "/api/nice/requestCallback").getApiService().requestACallNice("bob@borealis.example", token,
                    "4790000002", "Borealis", from, "Callback", "robot", "14", "1.0", "BOR_RG", "EN", "Oslo", "2024-01-01 10:00:00",
                    "TL-1", String.valueOf(before.value.get(0).getSlot()), booking);
            if (i < 2)
                assertNull(booking.await().getPayload().getMsg());
            else
                assertEquals(410, booking.await().getPayload().getCode());
        }

        Result<List<CallbackSlotsNice>> after = new Result<>();
        new RestClient().getApiService().getSlotsNice("getCallBackAgentAvailability", token, "bob@borealis.example", from, to, after);
        assertTrue(after.await().isEmpty());
    }

    @Test
    public void gmsImmediateCallGivesAnAccessNumber() {
        Result<ImmediateCallback> call = new Result<>();
        new RestClient("http://127.0.0.1:" + server.getPort() + "/genesys/1/service/callback/acme-voice").getApiService().immediateCall(
                "acme", "IT", "voice", "EN", "device", "robot", "14", "1.0", "ACME_RG", "3228001100", "32470000001",
                "0032470000001", "alice@acme.example", "IT hotline", "", call);
        assertNotNull(call.await().get_id());
        assertTrue(call.value.get_access_number().startsWith("3228001100"));
    }
}
