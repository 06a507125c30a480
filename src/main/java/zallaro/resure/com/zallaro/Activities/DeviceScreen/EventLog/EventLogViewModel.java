/*
 * Holds one fixed placeholder string in LiveData, set at construction; getText exposes it
 * read-only, and no shown method changes it afterwards.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.EventLog;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class EventLogViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public EventLogViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is Event Log fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
