/*
 * Keeps the account marked online and long-polls for message updates, passing each batch on as a
 * local broadcast. A Timer ticks every 2000 ms and posts each tick to a Handler, which calls
 * startLongPoll on every tick when the network is fast and on every second tick otherwise. While
 * ts is 0, startLongPoll fetches server, key and ts through messages.getLongPollServer; after that
 * it sends the long-poll HTTP request with them. The shared polling flag keeps at most one request
 * outstanding. Each batch of updates becomes parallel code and id arrays, broadcast under START,
 * and some entries may raise a notification.
 */
package com.zalnelor.chat_invisible;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.zalnelor.chat_invisible.addons.Network;
import com.zalnelor.chat_invisible.addons.Preferences;
import com.zalnelor.chat_invisible.addons.Utils;
import com.zalnelor.chat_invisible.parser.Api;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LongPollService extends Service {
    /**
     * MainActivity filters on START and reads the CODE extra as an int[] and the ID extra as a
     * long[].
     */
    static final public String START = "com.zalnelor.vk.longpoll.START";
    static final public String CODE = "com.zalnelor.vk.longpoll.CODE";
    static final public String ID = "com.zalnelor.vk.longpoll.ID";

    private Context context;
    private Api api;

    /**
     * The Handler belongs to the thread that creates the service, so timer ticks run their logic
     * there and not on the Timer's own thread.
     */
    private Handler mHandler = new Handler();
    private Timer mTimer = null;
    /**
     * Counts ticks only while the network is not fast; starting at 1 means the first slow tick
     * raises it to 2 and polls.
     */
    private int count = 1;
    /**
     * True while a request is outstanding; every completion and error callback of both requests
     * sets it back to false.
     */
    private boolean polling = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start the service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        context = getApplicationContext();
        VKSdk.customInitialize(context, 5229266, VKSdk.getApiVersion());
        api = new Api(context);

        if (mTimer != null)
            mTimer.cancel();
        else
            mTimer = new Timer();
        // The first tick runs at once (delay 0), then one tick every 2000 ms at a fixed rate.
        mTimer.scheduleAtFixedRate(new LongPollTimerTask(), 0, 2000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the timer stops here; a request already sent is not cancelled and its callback can
        // still run.
        if (mTimer != null)
            mTimer.cancel();
    }

    private class LongPollTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    if (Network.isConnectedFast(context)) {
                        startLongPoll();
                    } else {
                        // Wraps before incrementing so the counter never overflows to a negative
                        // value.
                        if (count == Integer.MAX_VALUE)
                            count = 0;
                        count++;

                        // Only even counts poll, so on a slow network a request starts at most
                        // every other tick, about once per 4 s.
                        if (count % 2 == 0)
                            startLongPoll();
                    }
                }
            });
        }
    }

    /**
     * Long-poll connection state; ts 0 means no server data yet, and it is set back to 0 when the
     * server answers failed 2.
     */
    private String server = "", key = "";
    private long ts = 0;

    private void startLongPoll() {
        // Called on every tick that reaches this method, even while a request is pending, so the
        // online status keeps being refreshed during a long wait.
        api.setOnline();
        if (polling)
            return;
        polling = true;

        // First run, or after a reset of ts: new server, key and ts are fetched, with up to 5
        // attempts.
        if (ts == 0) {
            VKRequest request = new VKRequest("messages.getLongPollServer", VKParameters.from());
            request.attempts = 5;
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    polling = false;

                    if (response.json != null) {
                        JSONObject object = response.json.optJSONObject("response");
                        if (object != null) {
                            // Turns each escaped "\/" into "/" because server is pasted straight
                            // into the poll URL.
                            server = object.optString("server").replace("\\/", "/");
                            key = object.optString("key");
                            ts = object.optLong("ts");
                        }
                    }
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    polling = false;
                }
            });
        } else {
            // wait=25 lets the server hold the request up to 25 s; meanwhile ticks only call
            // setOnline because polling stays true.
            Ion.with(context)
                    .load("https://" + server + "?act=a_check&key=" + key + "&ts=" + ts + "&wait=25&mode=0")
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            polling = false;
                            if (result != null) {
                                try {
                                    JSONObject object = new JSONObject(result);

                                    if (object != null) {
                                        // The returned ts is the cursor for the next request; if
                                        // it is missing, optLong gives 0 and the next tick fetches
                                        // a new server.
                                        ts = object.optLong("ts");

                                        // A failed value of 2 discards ts, so the next tick
                                        // fetches new server data instead of reusing the key.
                                        if (object.optInt("failed") == 2)
                                            ts = 0L;

                                        JSONArray updates = object.optJSONArray("updates");
                                        if (updates != null) {
                                            int[] code = new int[updates.length()];
                                            long[] id = new long[updates.length()];
                                            int[] flags = new int[updates.length()];
                                            // Each update is an array; by default the code is
                                            // element 0 and the id element 1. Code 4 takes its id
                                            // from element 3 and flags from element 2, and codes 8
                                            // and 9 negate element 1, e.g. [8, 123] gives id -123.
                                            for (int i = 0; i < updates.length(); i++) {
                                                int codeI = updates.optJSONArray(i).optInt(0);
                                                long idI = updates.optJSONArray(i).optLong(1);
                                                int flags_ = 0;

                                                if (codeI == 4) {
                                                    idI = updates.optJSONArray(i).optLong(3);
                                                    flags_ = updates.optJSONArray(i).optInt(2);
                                                }

                                                if (codeI == 8)
                                                    idI = updates.optJSONArray(i).optLong(1) * -1;
                                                if (codeI == 9)
                                                    idI = updates.optJSONArray(i).optLong(1) * -1;

                                                code[i] = codeI;
                                                id[i] = idI;
                                                flags[i] = flags_;
                                            }

                                            // Notifies only for code 4 entries whose id differs
                                            // from the stored baseId and whose flags are below
                                            // 1024 and not one of the listed values. At most one
                                            // notification per second is shown: two qualifying
                                            // entries in one batch give one, because the second
                                            // sees the notifTime just saved.
                                            for (int i = 0; i < code.length; i++) {
                                                if (code[i] == 4 && id[i] != Preferences.getInt(getBaseContext(), "baseId")
                                                        && flags[i] != 35
                                                        && flags[i] != 51
                                                        && flags[i] != 515
                                                        && flags[i] != 547
                                                        && flags[i] < 1024
                                                        && System.currentTimeMillis() - 1000 > Preferences.getLong(context, "notifTime")) {
                                                    Utils.showNotification(getBaseContext());
                                                    Preferences.saveLong(context, "notifTime", System.currentTimeMillis());

                                                    Log.v("chatVS", "flag:" + flags[i]);
                                                }
                                            }

                                            // Sent whenever an updates array is present, even an
                                            // empty one; flags are not included in the broadcast.
                                            Intent updatesIntent = new Intent(START);
                                            updatesIntent.putExtra(CODE, code);
                                            updatesIntent.putExtra(ID, id);
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(updatesIntent);
                                        }
                                    }
                                } catch (JSONException e1) {
                                    // A malformed body is only logged; ts is kept, so the next
                                    // poll repeats the same cursor.
                                    e1.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }
}
