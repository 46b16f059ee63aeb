// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk:onedrive-sdk-android 1.x, not served by any
// registry here): only the members the app calls. Sign-in is not available, so every login and request
// reports failure through its callback.
package com.onedrive.sdk.core;

public interface IClientConfig {
}
