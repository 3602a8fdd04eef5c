/* Stand-in for EasyProtectorLib's callback (see EasyProtectorLib): only what the app calls. */
package com.lahm.library;

public interface EmulatorCheckCallback {
    void findEmulator(String emulatorInfo);
}
