/*
 * Shows a form to add a Camect by IP and password, or to edit the one whose id DataController
 * holds in selectedCamectID. onCreateView captures the device UUID, flags the form as open in
 * DataController and finds the NavController, all before onViewCreated wires the buttons that use
 * them. onViewCreated prefills the fields from DataController and fixes add or edit mode. Saving
 * runs HTTPClient on a new thread and parses the JSON reply. On success it navigates to the Camect
 * list on the UI thread; on failure it shows a toast through showFailure and leaves the form in
 * place.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.Camect;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import zallaro.resure.com.zallaro.Data.DataController;
import zallaro.resure.com.zallaro.Network.HTTPClient;
import zallaro.resure.com.zallaro.R;

public class AddCamectFragment extends Fragment {

    EditText txtIP;
    EditText txtPass;
    String camectID;
    String deviceUUID;
    boolean isUpdate;
    NavController navController;

    /**
     * Packs id, IP and password into the arguments bundle under camectID, camectIP and camectPass;
     * the form fields themselves are filled from DataController.
     */
    public static AddCamectFragment newInstance(String id, String ip, String password) {
        AddCamectFragment fragment = new AddCamectFragment();
        Bundle bundle = new Bundle();
        bundle.putString("camectID", id);
        bundle.putString("camectIP", ip);
        bundle.putString("camectPass", password);
        fragment.setArguments(bundle);
        return fragment;
    }

    public AddCamectFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_camect, container, false);
        // Captured once here and sent with every add or edit request.
        this.deviceUUID = DataController.getInstance(getContext()).DeviceUUID;
        DataController.getInstance(getContext()).camectFragment = true;

        // Looked up here so it is ready before onViewCreated attaches the navigating click
        // handlers.
        this.navController = Navigation.findNavController(this.getActivity(), R.id.fragmentHost);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.txtIP = (EditText) getView().findViewById(R.id.camect_ip);
        this.txtPass = (EditText) getView().findViewById(R.id.camect_pass);
        // selectedCamectID must be non-null, since equals is called on it.
        this.camectID = DataController.getInstance(getContext()).selectedCamectID;

        // A non-empty selectedCamectID (set by a long-press in the list) switches the form to edit
        // mode; an empty one (set by the Add row) means add.
        if (!this.camectID.equals("")) {
            this.isUpdate = true;
        }

        // Both ip and pass must be non-null; an empty string leaves the field blank.
        if (!DataController.getInstance(getContext()).ip.equals("")) {
            this.txtIP.setText(DataController.getInstance(getContext()).ip);
        }

        if (!DataController.getInstance(getContext()).pass.equals("")) {
            this.txtPass.setText(DataController.getInstance(getContext()).pass);
        }

        Button backArrow = (Button) getView().findViewById(R.id.camect_back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back returns to the pin settings screen without sending anything.
                navController.navigate(R.id.devicePinSettingsFragment);
            }
        });

        Button btnAdd = (Button) getView().findViewById(R.id.addCamect);
        if (isUpdate) {
            btnAdd.setText("Save Camect");
        }

        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hides the soft keyboard, then chooses edit or add using the mode fixed in
                // onViewCreated.
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getView().getApplicationWindowToken(), 0);

                if (isUpdate) {
                    updateCamect();
                } else {
                    addCamect();
                }
            }
        });
    }

    /**
     * Reads the fields on the UI thread before starting the worker thread, then posts the
     * navigation back to the UI thread once the server accepts the Camect, or a toast if not.
     */
    private void addCamect() {
        final String ip = txtIP.getText().toString();
        final String pass = txtPass.getText().toString();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HTTPClient.addCamect(deviceUUID, ip, pass, new Callback() {
                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {

                        Gson gson = new GsonBuilder().create();
                        Map<String, Object> map = new HashMap<>();
                        Type type = new TypeToken<Map<String, Object>>() {
                        }.getType();
                        // A reply whose "success" is "false" is a failure; any other moves on to
                        // the Camect list.
                        map = gson.fromJson(response.body().string(), type);
                        // Worked through: {"success":false} and {"success":"false"} both turn into
                        // the text "false" and fail, while a reply without success turns into
                        // "null" and counts as accepted.
                        if (map != null && "false".equals(String.valueOf(map.get("success")))) {
                            // Reuses the callback's failure path with no exception; that path only
                            // shows the toast.
                            onFailure(call, null);
                            return;
                        }

                        // If the fragment is no longer attached to an activity, the result is
                        // dropped.
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                navController.navigate(R.id.camectListFragment);
                            }
                        });
                    }

                    @Override
                    public void onFailure(@NotNull Call call, IOException e) {
                        showFailure("Failed to add Camect, please try again later");
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Same flow as addCamect, but it sends camectID through editCamect; a reply is judged
     * successful by the same rule.
     */
    private void updateCamect() {
        final String ip = txtIP.getText().toString();
        final String pass = txtPass.getText().toString();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                HTTPClient.editCamect(deviceUUID, camectID, ip, pass, new Callback() {
                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        Gson gson = new GsonBuilder().create();
                        Map<String, Object> map = new HashMap<>();
                        Type type = new TypeToken<Map<String, Object>>() {
                        }.getType();
                        // OkHttp's response body can be read only once, so string() is called a
                        // single time.
                        map = gson.fromJson(response.body().string(), type);
                        if (map != null && "false".equals(String.valueOf(map.get("success")))) {
                            onFailure(call, null);
                            return;
                        }

                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                navController.navigate(R.id.camectListFragment);
                            }
                        });
                    }

                    @Override
                    public void onFailure(@NotNull Call call, IOException e) {
                        showFailure("Failed to update, please try again later");
                    }
                });
            }
        });
        thread.start();
    }

    /** Tells the user on the UI thread that the save failed; the form stays for another try. */
    private void showFailure(final String message) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
