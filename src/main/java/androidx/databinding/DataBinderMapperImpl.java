package androidx.databinding;

import android.view.View;

import com.brivilix.android.digitalkey.R;
import com.brivilix.android.digitalkey.databinding.ActivityCheckInConfirmationBinding;

/**
 * The app's data-binding mapper, which DataBindingUtil loads by this name (the Gradle data-binding
 * compiler would generate it): it makes the binding of the app's one data-binding layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Only the check-in confirmation layout has a binding here; any other layout id gives null.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        return layoutId == R.layout.activity_check_in_confirmation
                ? new ActivityCheckInConfirmationBinding(bindingComponent, view) : null;
    }

    /**
     * Bindings over several root views are never made: every layout id gives null.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Every tag gives 0, which no generated layout resource id has.
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // BR id 0 is the data-binding "_all" id; any other id gives null.
        return id == 0 ? "_all" : null;
    }
}
