/*
 * Fetches a device's users on a worker thread and shows each one's name and email in a two-line
 * list. Invite and remove requests each go to HTTPClient on their own thread with reloadWhenDone
 * as the callback, so the list is fetched again once the server answers. The users list is the
 * shared state: loadUsers refills it on the UI thread, and row taps index into it. deviceUUID and
 * deviceName are read in onCreateView before any request is sent, and every request uses them.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.Users;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.Network.HTTPClient;
import zallaro.resure.com.zallaro.R;
import zallaro.resure.com.zallaro.util.AppUtils;

/**
 * A device's users: lists them, invites one by email with a role, and removes one after a tap
 * and a confirmation. The device comes from the hosting activity's extras (deviceUUID,
 * deviceName).
 */
public class UsersFragment extends Fragment {

    /**
     * Set from the hosting activity's extras in onCreateView. Every request and the removal dialog
     * read them.
     */
    String deviceUUID;
    String deviceName;
    ListView usersList;
    EditText inviteEmail;
    CheckBox inviteAdmin;
    /**
     * The rows behind the list. Each new SimpleAdapter is handed this same list object, so the row
     * tapped at position n is users.get(n). It is changed only on the UI thread, inside loadUsers.
     */
    final ArrayList<Map<String, Object>> users = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_users, container, false);
        // The hosting activity must have been started with both extras.
        deviceUUID = getActivity().getIntent().getExtras().getString("deviceUUID");
        deviceName = getActivity().getIntent().getExtras().getString("deviceName");

        usersList = (ListView) root.findViewById(R.id.usersList);
        inviteEmail = (EditText) root.findViewById(R.id.inviteEmail);
        inviteAdmin = (CheckBox) root.findViewById(R.id.inviteAdmin);
        Button inviteButton = (Button) root.findViewById(R.id.inviteButton);

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String email = inviteEmail.getText().toString().trim();
                // trim makes a blank or spaces-only address count as empty, and then nothing is
                // sent.
                if (email.isEmpty()) {
                    return;
                }
                // The checkbox picks the role text sent to the server: checked gives "admin",
                // unchecked gives "user".
                final String role = inviteAdmin.isChecked() ? "admin" : "user";
                // The string resource and the DataController are read here on the UI thread,
                // before the thread starts. The request thread gets only these final copies.
                final String appName = getString(R.string.app_id_name);
                final String userID = String.valueOf(DataController.getInstance(getContext()).UserID);
                new Thread(new Runnable() {
                    public void run() {
                        HTTPClient.inviteUser(appName, deviceUUID, userID, role, email, deviceName, reloadWhenDone());
                    }
                }).start();
                // The box is cleared at once, without waiting for the reply. The list changes only
                // when reloadWhenDone triggers a new fetch.
                inviteEmail.setText("");
            }
        });

        usersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's map carries the "email" and "id" that the removal request
                // needs.
                confirmRemove(users.get(position));
            }
        });

        // Each time the view is created, the list is fetched again.
        loadUsers();
        return root;
    }

    /**
     * Replaces the list's contents with the server's current users. The reply callback runs off
     * the UI thread, so the list and adapter are only touched inside runOnUiThread.
     */
    public void loadUsers() {
        new Thread(new Runnable() {
            public void run() {
                HTTPClient.getDevicesUsers(deviceUUID, new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        try {
                            // The reply is a JSON object whose "data" key holds an array.
                            // jsonToMap turns that array into a list of maps: the rows read "name"
                            // and "email" from them, and removal reads "email" and "id".
                            final List<Map<String, Object>> data = (List<Map<String, Object>>) AppUtils.jsonToMap(new JSONObject(response.body().string())).get("data");
                            // The fragment may have left its activity while the request was out.
                            // In that case there is no UI thread to post to, and the reply is
                            // dropped.
                            if (getActivity() == null) {
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // clear followed by addAll keeps the same list object that the
                                    // tap listener indexes into.
                                    users.clear();
                                    users.addAll(data);
                                    // The new adapter puts the name on the first line of each row
                                    // and the email on the second.
                                    usersList.setAdapter(new SimpleAdapter(getContext(), users, android.R.layout.simple_list_item_2,
                                            new String[]{"name", "email"}, new int[]{android.R.id.text1, android.R.id.text2}));
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        response.close();
                    }
                });
            }
        }).start();
    }

    /**
     * Asks before removing. Only Yes sends the request; No just closes the dialog.
     */
    public void confirmRemove(final Map<String, Object> user) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Remove User");
        builder.setMessage("Remove " + user.get("email") + " from " + deviceName + "?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The logged-in user's own ID is sent, along with the target user's email and
                // numeric id.
                final String userID = String.valueOf(DataController.getInstance(getContext()).UserID);
                new Thread(new Runnable() {
                    public void run() {
                        // The id is read through toString and parseInt, so an integer value and
                        // its string form give the same int: 42 and "42" both give 42.
                        HTTPClient.removeUser(deviceUUID, userID, user.get("email").toString(),
                                Integer.parseInt(user.get("id").toString()), reloadWhenDone());
                    }
                }).start();
            }
        });
        builder.setNegativeButton("No", null);
        builder.create().show();
    }

    /**
     * The callback for invite and remove: either way the list is loaded again from the server.
     */
    private Callback reloadWhenDone() {
        return new Callback() {
            @Override
            public void onFailure(@NotNull Call call, IOException e) {
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // The body is closed unread, so the reply's content does not matter. Success and
                // error replies alike lead to a reload.
                response.close();
                loadUsers();
            }
        };
    }
}
