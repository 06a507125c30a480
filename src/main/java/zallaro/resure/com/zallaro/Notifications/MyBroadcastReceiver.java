/*
 * Handles the broadcast fired by the cancel button on a scheduled-action notification. onReceive
 * stores the context, the action ID and the notification ID in fields, then starts PerformCall.
 * PerformCall reloads DataController state and, when auto-login is on and a token is stored, asks
 * HTTPClient to override that action. A successful response removes the notification, and the text
 * left in result is shown as a toast on the main thread.
 */
package zallaro.resure.com.zallaro.Notifications;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.Network.HTTPClient;

public class MyBroadcastReceiver extends BroadcastReceiver {

    Context _context;
    /**
     * Static, so every receiver instance shares these, and each onReceive overwrites them before
     * starting its task.
     */
    static String result;
    static String actionID;
    static int noti_id;

    @Override
    public void onReceive(Context context, Intent intent) {
        _context = context;
        actionID = intent.getStringExtra("actionID");
        // Falls back to -1 when the extra is absent, which the check before cancel treats as
        // nothing to remove.
        noti_id = intent.getIntExtra("noti_id", -1);
        new PerformCall().execute();
    }

    private class PerformCall extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... arg0) {
            DataController dataC = DataController.getInstance(_context);
            dataC.loadData();
            // Without auto-login, or with an empty token, no request is made and the disabled
            // message becomes the result.
            if(dataC.autoLogin && !dataC.token.equals("")){
                try{
                    HTTPClient.overrideScheduledAction(actionID, new Callback() {
                        @Override
                        public void onFailure(@NotNull Call call, IOException e) {
                            result = "Override Failed";
                        }
                        @Override
                        public void onResponse(@NotNull Call call, Response response)
                                throws IOException {
                            result = "Override Successful";
                            //close notification
                            if(noti_id > 0){
                                NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancel(noti_id);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "Override failed";
                }
            } else {
                result = "Auto Login Disabled - this feature is not available";
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            Toast.makeText(_context, result, Toast.LENGTH_SHORT).show();
            super.onPostExecute(result);
        }
    }
}
