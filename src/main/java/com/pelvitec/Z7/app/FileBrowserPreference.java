package com.pelvitec.Z7.app;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;

import com.pelvitec.Z7.app.preferences.ActivityResultLauncher;
import com.pelvitec.Z7.app.preferences.ActivityResultListener;

/**
 * A preference holding a folder path, chosen in the file browser (the settings screen starts it
 * through ActivityResultLauncher).
 */
public class FileBrowserPreference extends Preference implements ActivityResultListener {

    private String path;

    public FileBrowserPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        path = restoreValue ? getPersistedString(path) : (String) defaultValue;
        setSummary(path);
    }

    @Override
    protected void onClick() {
        Intent intent = new Intent(getContext(), FileBrowserActivity.class);
        if (path != null) {
            intent.putExtra("startpath", path);
        }
        intent.putExtra("browserroot", Environment.getExternalStorageDirectory().toString());
        ((ActivityResultLauncher) getContext()).launchForResult(intent, 1, this);
    }

    public void onResult(int resultCode, Intent data) {
        if (resultCode == android.app.Activity.RESULT_OK && data != null && data.getStringExtra("path") != null
                && callChangeListener(data.getStringExtra("path"))) {
            path = data.getStringExtra("path");
            persistString(path);
            setSummary(path);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.path = path;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        path = saved.path;
        setSummary(path);
    }

    /**
     * The chosen path across a recreation of the settings screen.
     */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator CREATOR = new SavedStateCreator();

        String path;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel source) {
            super(source);
            path = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(path);
        }
    }
}
