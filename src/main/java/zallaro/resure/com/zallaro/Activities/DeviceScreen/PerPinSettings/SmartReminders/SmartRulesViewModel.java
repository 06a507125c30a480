/*
 * Keeps one fixed string in LiveData, set once in the constructor and handed out read-only through
 * getText; SmartRulesFragment obtains it in onCreateView.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.SmartReminders;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SmartRulesViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public SmartRulesViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is Smart Rules fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
