/*
 * Shows the signed-in user's devices from the server as a list or a grid. Both views share one
 * adapter and one backing list, and a tap opens a device, shows its logs, or renames or deletes
 * it. loadDevices fetches on a worker thread, then on the UI thread fills `devices` and the
 * DataController store and builds a fresh adapter, then starts the 30-second poll in pollDevices,
 * which onPause stops. onResume, rename and delete each clear the list, cancel pending polls and
 * call loadDevices again. Edit mode and the grid/list choice live on the DataController singleton
 * and are mirrored locally, and every view change from a network callback goes through
 * runOnUiThread.
 */
package zallaro.resure.com.zallaro.Activities.DeviceList;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import zallaro.resure.com.zallaro.Activities.EventLogActivity;
import zallaro.resure.com.zallaro.Activities.MainViewPager;
import zallaro.resure.com.zallaro.Activities.NavHost;
import zallaro.resure.com.zallaro.Activities.PeopleCounterActivity;
import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.Network.HTTPClient;
import zallaro.resure.com.zallaro.R;
import zallaro.resure.com.zallaro.util.AppUtils;

public class DeviceListFragment extends Fragment {

    /**
     * Shared by both lv and gv. It is rebuilt on every full load, on resume and on each edit-mode
     * toggle, because the edit flag is only passed in at construction.
     */
    DeviceListAdapter adapter;
    /**
     * Both views always exist in the layout; preSwitchViews and switchViews decide which one is
     * visible.
     */
    ListView lv;
    GridView gv;
    /**
     * Root view kept so that preSwitchViews and switchViews can look up lv and gv again.
     */
    View view;
    /**
     * Hidden after the first load whose response carries a data list; nothing in this class shows
     * it again.
     */
    private RelativeLayout loadingContainer;
    public SwipeRefreshLayout refreshLayoutList;
    public SwipeRefreshLayout refreshLayoutGrid;
    /**
     * The list the adapter displays. The replies that fill it arrive on OkHttp callback threads,
     * but it is changed only on the UI thread, where the adapter reads it.
     */
    final ArrayList<Map<String, Object>> devices = new ArrayList<>();
    /**
     * Every poll runnable is posted to this handler, so removeCallbacksAndMessages(null) cancels
     * the whole poll chain in one call.
     */
    private Handler pollHandler = new Handler();
    /**
     * Local copy of DataController.editMode, read when adapters are built and when a row is
     * tapped.
     */
    boolean editMode;


    /**
     * Stores page and title under the "someInt" and "someTitle" keys; nothing in this class reads
     * them back.
     */
    public static DeviceListFragment newInstance(int page, String title) {
        DeviceListFragment deviceListFragment = new DeviceListFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        deviceListFragment.setArguments(args);
        return deviceListFragment;
    }

    /**
     * Turns edit mode off both globally and locally whenever the fragment is created, so edit mode
     * never carries over into a new instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataController.getInstance(getContext()).editMode = false;
        editMode = false;
    }

    /**
     * Only delegates; the request code 1 result from PeopleCounterActivity gets no handling here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

    }


    /**
     * Inflates the layout and caches the views. Listeners are attached later in onViewCreated,
     * once these fields are set.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_device_list, container, false);
        setHasOptionsMenu(true);
        lv = (ListView) view.findViewById(R.id.listView);
        gv = (GridView) view.findViewById(R.id.gridView);
        loadingContainer = (RelativeLayout) view.findViewById(R.id.loadingContainer);
        refreshLayoutList = (SwipeRefreshLayout) view.findViewById(R.id.pulltoRefreshList);
        refreshLayoutGrid = (SwipeRefreshLayout) view.findViewById(R.id.pulltoRefreshGrid);
        return view;
    }

    /**
     * Routes taps from both views to onClickMethods with the same position, applies the stored
     * grid/list choice, and hooks up pull-to-refresh.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position,
                                    long id) {
                onClickMethods(position);
            }
        });
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position,
                                    long id) {
                onClickMethods(position);
            }
        });
        // Must run after lv, gv and both refresh layouts are cached, since it enables and hides
        // them.
        preSwitchViews();

        refreshLayoutList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is emptied at once; loadDevices fills it again when the reply
                // arrives.
                devices.clear();
                lv.invalidate();
                loadDevices();
            }
        });
        refreshLayoutGrid.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                devices.clear();
                lv.invalidate();
                loadDevices();
            }
        });

    }

    /**
     * The position indexes adapter.ipioList, which pollDevices points at `devices`. Edit mode is
     * checked first, so even an offline device gets the edit menu. Outside edit mode the map's
     * "online" value must equal "YES" to open the device. The map must carry "online", "type",
     * "uuid", "deviceID", "deviceName" and "role", because these are read with equals or toString
     * directly.
     */
    public void onClickMethods(int position) {
        Map<String, Object> deviceDetails = adapter.ipioList.get(position);
            if (editMode) {

            final int indexPosition = position;
            // The switch below depends on this order: item 0 deletes the device and item 1 renames
            // it.
            CharSequence options[] = new CharSequence[]{"Delete Device", "Rename Device"};
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle("Device Options");
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // the user clicked on options[which]
                    switch (which) {
                        case 0:
                            deleteDevice(indexPosition);
                            break;
                        case 1:
                            renameDevice(indexPosition);
                            break;
                    }
                }
            });
            AlertDialog alert = builder.create();
            // The window only exists after create(), so the animation is set between create and
            // show.
            alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            alert.show();
        } else if (deviceDetails.get("online").equals("YES")) {
            // Polling stops before another screen opens; onResume starts it again when the user
            // comes back.
            pollHandler.removeCallbacksAndMessages(null);
            // Type "P" opens the people-counter screen with request code 1. Any other type opens
            // NavHost.
            if (deviceDetails.get("type").equals("P")) {
                Intent intent = new Intent(getActivity(), PeopleCounterActivity.class);
                intent.putExtra("deviceUUID", deviceDetails.get("uuid").toString());
                intent.putExtra("deviceID", deviceDetails.get("deviceID").toString());
                intent.putExtra("deviceName", deviceDetails.get("deviceName").toString());
                intent.putExtra("role", deviceDetails.get("role").toString());
                startActivityForResult(intent, 1);
            } else {
                Intent intent = new Intent(getActivity().getApplicationContext(), NavHost.class);
                intent.putExtra("deviceUUID", deviceDetails.get("uuid").toString());
                intent.putExtra("deviceID", deviceDetails.get("deviceID").toString());
                intent.putExtra("deviceName", deviceDetails.get("deviceName").toString());
                intent.putExtra("role", deviceDetails.get("role").toString());
                // Only this branch records the selected uuid on the singleton, for use by the
                // NavHost screens.
                DataController.getInstance(getActivity().getApplicationContext()).DeviceUUID = deviceDetails.get("uuid").toString();

                startActivity(intent);
            }
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle("Device Offline");

            alertDialogBuilder.setMessage(deviceDetails.get("deviceName").toString()+" is offline.");
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // The negative button serves as the second action: it opens the event log for this
            // uuid and also stops polling.
            alertDialogBuilder.setNegativeButton("View Logs", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    pollHandler.removeCallbacksAndMessages(null);
                    Intent logIntent = new Intent(getActivity(), EventLogActivity.class);
                    logIntent.putExtra("deviceUUID", deviceDetails.get("uuid").toString());
                    startActivity(logIntent);
                }
            });
            AlertDialog alert = alertDialogBuilder.create();
            alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            alert.show();
        }
    }

    /**
     * The extra thread only starts the asynchronous request; the callback runs on an OkHttp
     * thread. On failure the same request is retried on the main looper every second until a
     * response arrives. On success the JSON object's "data" list replaces the contents of
     * `devices` and is appended to DataController.devices.
     */
    public void loadDevices(){
        new Thread(new Runnable() {
            public void run() {
            try {
                HTTPClient.getUsersDevices(String.valueOf(DataController.getInstance(getContext()).UserID), new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, IOException e) {
                        // retry after a short delay
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadDevices();
                            }
                        }, 1000);
                    }


                    @Override
                    public void onResponse(@NotNull Call call, @NotNull final  Response response) throws IOException {
                        final Gson gson = new GsonBuilder().create();
                        ArrayList<Map> deviceList = new ArrayList<>();
                        Map<String, Object> responseMap = new HashMap<String, Object>();
                        Type type = new TypeToken<Map<String, Object>>(){}.getType();
                        // Gson turns untyped JSON numbers into Double, which is why ids are later
                        // read back with Double.parseDouble.
                        responseMap = gson.fromJson( response.body().string(), type);
                        deviceList = (ArrayList<Map>) responseMap.get("data");

                        // When "data" is missing, the UI is left untouched and no poll is
                        // scheduled, so the loading view and refresh spinner keep showing.
                        if (deviceList != null) {
                            final ArrayList<Map> loaded = deviceList;
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // Filled here, where the adapters read the list, and replaced
                                    // rather than appended to, so a reply that overlaps a poll or
                                    // another load lists each device once.
                                    devices.clear();
                                    for (final Map<String, Object> devDetails : loaded) {
                                        devices.add(devDetails);
                                        DataController.getInstance(getContext()).devices.add(devDetails);
                                    }
                                    editMode = DataController.getInstance(getContext()).editMode;
                                    // The edit flag is reread from the singleton, so the new
                                    // adapter matches the current global mode.
                                    adapter = new DeviceListAdapter(getContext(), devices, editMode );
                                    adapter.notifyDataSetChanged();

                                    loadingContainer.setVisibility(View.INVISIBLE);

                                    lv.setAdapter(adapter);
                                    gv.setAdapter(adapter);
                                    // Only one refresh layout is enabled at a time, so at most one
                                    // of them can be spinning and needs to stop.
                                    if(refreshLayoutList.isRefreshing()) {
                                        refreshLayoutList.setRefreshing(false);
                                    } else if(refreshLayoutGrid.isRefreshing()) {
                                        refreshLayoutGrid.setRefreshing(false);
                                    }
                                }
                            });
                            // Each successful load starts the poll chain again; pollDevices drops
                            // any pending one, so a pull to refresh doesn't add a second chain.
                            pollDevices();
                        }
                        // Closes the response so its connection is released; the body was already
                        // read once with string().
                        response.close();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            }
        }).start();

    }

    /**
     * The position indexes `devices` directly. The "deviceDetails" value is parsed as JSON, and a
     * parse failure is only printed; the confirmation dialog still appears.
     */
    public void deleteDevice(int position) {
        Map<String, Object> currentDevice = devices.get(position);
        try {
            AppUtils.jsonToMap(new JSONObject(currentDevice.get("deviceDetails").toString()));
        }catch (JSONException e){
            e.printStackTrace();
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Delete IPIO Device");

        alertDialogBuilder.setMessage( "Are you sure you want to delete "+currentDevice.get("deviceName").toString()+" ?");
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                final String userID = String.valueOf(DataController.getInstance(getContext()).UserID);
                // The id comes back as a Gson double string, so a server id of 42 arrives as
                // "42.0" and Double.parseDouble plus the int cast give 42. It is read when "Yes"
                // is pressed, from whatever `devices` holds at that moment.
                final int deviceID = (int) Double.parseDouble(devices.get(position).get("id").toString());

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // OkHttp calls onResponse for any completed HTTP exchange, error
                            // statuses included, so the list is reloaded whatever the server
                            // replies.
                            HTTPClient.leaveDevice(deviceID, userID,
                                 new Callback() {
                                     @Override
                                     public void onFailure(@NotNull Call call, IOException e) {
                                     }

                             @Override
                             public void onResponse(@NotNull Call call, @NotNull final  Response response) throws IOException {
                                 // A UI-thread reload: clear the list, cancel polling, fetch
                                 // again. loadDevices then installs a new adapter.
                                 getActivity().runOnUiThread(new Runnable() {
                                     public void run() {
                                         devices.clear();
                                         pollHandler.removeCallbacksAndMessages(null);
                                         loadDevices();
                                         adapter.notifyDataSetChanged();
                                     }
                                 });
                                 response.close();
                             }
                         });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        alert.show();
    }

    /**
     * Asks for a new name in an EditText inside the dialog, then sends it to the server together
     * with the device id and user id.
     */
    public void renameDevice(int position) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        final EditText nameInput = new EditText(getActivity().getApplicationContext());
        nameInput.setTextColor(getResources().getColor(R.color.black_overlay));

        alertDialogBuilder.setMessage( "Enter new name for device");
        alertDialogBuilder.setTitle("Rename Device");
        alertDialogBuilder.setView(nameInput);
        alertDialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String newName = nameInput.getText().toString();
                // The text is not trimmed, so a name made only of spaces passes this check and is
                // sent.
                if(!newName.equalsIgnoreCase("") && !newName.isEmpty()) {
                    // The id is converted the same way as in deleteDevice: a Gson double string
                    // cast down to int.
                    final int deviceID = (int) Double.parseDouble(devices.get(position).get("id").toString());


                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                String userId = String.valueOf(DataController.getInstance(getContext()).UserID);
                        // A response of any status leads to the same clear, cancel-poll and reload
                        // sequence as delete.
                        HTTPClient.updateDeviceName(deviceID, userId, newName,
                                new Callback() {
                                    @Override
                                    public void onFailure(@NotNull Call call, IOException e) {

                                    }

                                    @Override
                                    public void onResponse(@NotNull Call call, @NotNull final Response response) throws IOException {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                devices.clear();
                                                pollHandler.removeCallbacksAndMessages(null);
                                                loadDevices();
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                        response.close();

                                    }
                                });


                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                            }
                    }).start();

                }

            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Shown straight from the builder, so this dialog skips the custom window animation the
        // other dialogs use.
        alertDialogBuilder.show();

    }

    /**
     * Runs on every resume, including the return from a device screen, and restarts the polling
     * that onClickMethods stopped.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                adapter = new DeviceListAdapter(getContext(), devices, editMode );
                adapter.notifyDataSetChanged();
                lv.invalidate();
                gv.invalidate();
                lv.setAdapter(adapter);
                gv.setAdapter(adapter);
            }
        });


        devices.clear();
        // Cancels any pending poll before loadDevices starts a new chain, so only one chain runs
        // at a time.
        pollHandler.removeCallbacksAndMessages(null);
        loadDevices();
    }


    /**
     * Stops the poll chain while the list is not shown, in the background or on the other tab;
     * onResume reloads the list and starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        pollHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The first fetch happens 30 seconds after the call. The runnable then posts itself again
     * every 30 seconds, whether or not the request succeeded, until
     * removeCallbacksAndMessages(null) is called. A failed poll is ignored and the next tick tries
     * again.
     */
    public void pollDevices() {
        pollHandler.removeCallbacksAndMessages(null);
        // refresh the device list every 30 seconds
        pollHandler.postDelayed(new Runnable() {
            public void run() {

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            HTTPClient.getUsersDevices(String.valueOf(DataController.getInstance(getContext()).UserID), new Callback(){

                                @Override
                                public void onFailure(@NotNull Call call, IOException e) {
                                }

                                @Override
                                public void onResponse(@NotNull Call call, @NotNull final  Response response) throws IOException {
                                    final Gson gson = new GsonBuilder().create();
                                    ArrayList<Map> deviceList = new ArrayList<>();
                                    Map<String, Object> responseMap = new HashMap<String, Object>();
                                    Type type = new TypeToken<Map<String, Object>>(){}.getType();
                                    responseMap = gson.fromJson( response.body().string(), type);
                                    deviceList = (ArrayList<Map>) responseMap.get("data");

                                    if (deviceList != null) {
                                        final ArrayList<Map> polled = deviceList;
                                        // The fragment may be detached by the time a poll response
                                        // arrives, and then getActivity() returns null and the
                                        // update is skipped.
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    // As in loadDevices, the poll replaces the
                                                    // list's contents on the UI thread.
                                                    devices.clear();
                                                    for (final Map<String, Object> devDetails : polled) {
                                                        devices.add(devDetails);
                                                        DataController.getInstance(getContext()).devices.add(devDetails);
                                                    }
                                                    // Points the existing adapter at the refreshed list
                                                    // and redraws it, without building a new adapter.
                                                    adapter.ipioList = devices;
                                                    adapter.notifyDataSetChanged();
                                                    lv.invalidate();
                                                    gv.invalidate();
                                                }
                                            });
                                        }
                                    }
                                    response.close();
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

                // Reschedules this same runnable, which keeps the 30-second chain going.
                pollHandler.postDelayed(this, 30000);
            }
        }, 30000);
    }

    /**
     * Applies the stored grid/list choice without changing it. Only the visible view's refresh
     * layout is enabled, and the adapter is refreshed if one exists yet.
     */
    public void preSwitchViews() {
        if (DataController.getInstance(getContext()).gridView) {
            refreshLayoutList.setEnabled(false);
            refreshLayoutGrid.setEnabled(true);
            lv = (ListView) view.findViewById(R.id.listView);
            gv = (GridView) view.findViewById(R.id.gridView);
            lv.setVisibility(View.INVISIBLE);
            gv.setVisibility(View.VISIBLE);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    gv.invalidate();
                    lv.invalidate();
                }
            });
        } else {
            refreshLayoutGrid.setEnabled(false);
            refreshLayoutList.setEnabled(true);
            lv = (ListView) view.findViewById(R.id.listView);
            gv = (GridView) view.findViewById(R.id.gridView);
            gv.setVisibility(View.INVISIBLE);
            lv.setVisibility(View.VISIBLE);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    gv.invalidate();
                    lv.invalidate();
                }
            });
        }

    }

    /**
     * Flips the stored grid/list choice and persists it with saveData before applying it. The rest
     * mirrors preSwitchViews: for example, going from list to grid disables the list's refresh
     * layout and hides lv.
     */
    public void switchViews() {
        DataController.getInstance(getContext()).gridView =
                !DataController.getInstance(getContext()).gridView;
        DataController.getInstance(getContext()).saveData();

        if (DataController.getInstance(getContext()).gridView) {
            refreshLayoutList.setEnabled(false);
            refreshLayoutGrid.setEnabled(true);
            lv = (ListView) view.findViewById(R.id.listView);
            gv = (GridView) view.findViewById(R.id.gridView);
            lv.setVisibility(View.INVISIBLE);
            gv.setVisibility(View.VISIBLE);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    gv.invalidate();
                    lv.invalidate();
                }
            });
        } else {
            refreshLayoutGrid.setEnabled(false);
            refreshLayoutList.setEnabled(true);
            lv = (ListView) view.findViewById(R.id.listView);
            gv = (GridView) view.findViewById(R.id.gridView);
            gv.setVisibility(View.INVISIBLE);
            lv.setVisibility(View.VISIBLE);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    gv.invalidate();
                    lv.invalidate();
                }
            });
        }
    }

    /**
     * Reads the global flag before toggling, so a change made elsewhere through DataController is
     * respected. The result is written back, and the static edit button on MainViewPager gets its
     * stop or edit background. The adapter is then rebuilt, because it only receives the edit flag
     * at construction.
     */
    public void editMode() {
        editMode = DataController.getInstance(getContext()).editMode;
        editMode = !editMode;
        DataController.getInstance(getContext()).editMode = editMode;
        if (editMode) {
            MainViewPager.editButton.setBackgroundResource(R.drawable.stopedit);
        } else {
            MainViewPager.editButton.setBackgroundResource(R.drawable.edit_new);
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                adapter = new DeviceListAdapter(getContext(), devices, editMode );
                adapter.notifyDataSetChanged();
                lv.invalidate();
                gv.invalidate();
                lv.setAdapter(adapter);
                gv.setAdapter(adapter);
            }
        });
    }


}
