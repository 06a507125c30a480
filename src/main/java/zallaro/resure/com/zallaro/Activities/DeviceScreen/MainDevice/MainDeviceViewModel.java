/*
 * Holds a fixed placeholder string in LiveData, set once in the constructor, which observers read
 * through getText.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.MainDevice;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class MainDeviceViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public MainDeviceViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
