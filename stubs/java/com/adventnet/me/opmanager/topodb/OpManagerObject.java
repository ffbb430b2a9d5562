// Stand-in for the hosting server's device object: the ManagedObject columns the module reads.
package com.adventnet.me.opmanager.topodb;

public class OpManagerObject {

    private final String name;

    private final String displayName;

    private final String category;

    private final int status;

    private final int state;

    private final String agentType;

    public OpManagerObject(String name, String displayName, String category, int status, int state, String agentType) {
        this.name = name;
        this.displayName = displayName;
        this.category = category;
        this.status = status;
        this.state = state;
        this.agentType = agentType;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCategory() {
        return category;
    }

    public int getStatus() {
        return status;
    }

    public int getState() {
        return state;
    }

    public String getAgentType() {
        return agentType;
    }
}
