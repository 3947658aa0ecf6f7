/*
 * Receives one line of text for each emulator sign that readSysProperty finds, in the order the
 * checks run.
 */
package com.tormerel.jtlyanalyticsV2.plgin.emulatorcheck;

public interface EmulatorCheckCallback {
    void findEmulator(String checkMes);
}
