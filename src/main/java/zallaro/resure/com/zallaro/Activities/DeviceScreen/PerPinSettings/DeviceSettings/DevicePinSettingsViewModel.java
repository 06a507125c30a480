package zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.DeviceSettings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Holds a fixed placeholder string for the pin settings screen; nothing ever
 * changes it after construction.
 */
public class DevicePinSettingsViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public DevicePinSettingsViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is dashboard fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
