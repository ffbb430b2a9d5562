// Stand-in for the hosting server's data object sent from a probe to its central server.
package com.me.opmanager.extranet.remote.communication.fw;

public class DataObject {

    private Object objectData;

    public void setObjectData(Object objectData) {
        this.objectData = objectData;
    }

    public Object getObjectData() {
        return objectData;
    }
}
