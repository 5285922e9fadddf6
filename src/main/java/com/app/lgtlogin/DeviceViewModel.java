/*
 * An empty ViewModel with no state or behaviour of its own.
 */
package com.app.lgtlogin;

import androidx.lifecycle.ViewModel;

public class DeviceViewModel extends ViewModel {
}
