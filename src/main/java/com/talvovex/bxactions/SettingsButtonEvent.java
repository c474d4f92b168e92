package com.talvovex.bxactions;

import android.inputmethodservice.InputMethodService;

/**
 * The app's input method, listed in the enabled input methods by RemapUtils.enableInputMethod.
 */
public class SettingsButtonEvent extends InputMethodService {
}
