// Stand-in for the probe-to-central data transfer of the hosting server. No central server runs
// here: the data is only printed.
package com.me.opmanager.extranet.remote.communication.fw;

public class ITOMEEDataTransfer {

    private static final ITOMEEDataTransfer transfer = new ITOMEEDataTransfer();

    public static ITOMEEDataTransfer getInstance() {
        return transfer;
    }

    public void sendData(DataObject data, int dataType, int priority) {
        System.out.println("[ITOMEEDataTransfer] type " + dataType + " priority " + priority + ": " + data.getObjectData());
    }
}
