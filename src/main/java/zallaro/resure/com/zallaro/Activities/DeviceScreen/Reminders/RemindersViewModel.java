/*
 * Holds one string as LiveData, set to fixed text when the view model is created and exposed
 * read-only through getText.
 */
package zallaro.resure.com.zallaro.Activities.DeviceScreen.Reminders;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class RemindersViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public RemindersViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is Users fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
