/*
 * Keeps one fixed string in LiveData; the constructor sets it once and getText hands it out as
 * read-only LiveData, and nothing here changes it afterwards.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.PerPinSettings.Rules;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class RulesViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public RulesViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
