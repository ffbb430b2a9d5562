// Stand-in for the agent framework's RegisterAgentHandler, with only the members the module calls.
package com.site24x7.plus.client.api.handler;

import com.site24x7.plus.client.util.dto.RaInput;
import com.site24x7.plus.server.util.S247Exception;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class RegisterAgentHandler extends ServerAgentRequestHandler {

    public RaInput raInput;
    public MonitorConfig monitorConfig = new MonitorConfig();

    public abstract Long isMonitorAdded(RaInput raInput, MonitorConfig monConfig) throws S247Exception;

    public abstract Long addMonitor(RaInput raInput, MonitorConfig monConfig) throws Exception;

    protected abstract void postAdditionActions();

    public abstract void doExistingMonitorActions();

    public abstract void doPostProcessingActions(HttpServletRequest req, HttpServletResponse response);

    public static class MonitorConfig {

        private boolean reInstall;
        private boolean forceAddition;
        private String agentKey;
        private Long monitorId;
        private String zKey;
        private String sessionKey;
        private String sKey;
        private int pollInterval;
        private boolean uptimeMonitor;

        public void setReInstall(boolean reInstall) {
            this.reInstall = reInstall;
        }

        public boolean isReInstall() {
            return reInstall;
        }

        public void setForceAddition(boolean forceAddition) {
            this.forceAddition = forceAddition;
        }

        public boolean isForceAddition() {
            return forceAddition;
        }

        public void setAgentKey(String agentKey) {
            this.agentKey = agentKey;
        }

        public String getAgentKey() {
            return agentKey;
        }

        public void setMonitorId(Long monitorId) {
            this.monitorId = monitorId;
        }

        public Long getMonitorId() {
            return monitorId;
        }

        public void setZKey(String zKey) {
            this.zKey = zKey;
        }

        public String getZKey() {
            return zKey;
        }

        public void setSessionKey(String sessionKey) {
            this.sessionKey = sessionKey;
        }

        public String getSessionKey() {
            return sessionKey;
        }

        public void setSKey(String sKey) {
            this.sKey = sKey;
        }

        public void setPollInterval(int pollInterval) {
            this.pollInterval = pollInterval;
        }

        public int getPollInterval() {
            return pollInterval;
        }

        public void setUptimeMonitor(boolean uptimeMonitor) {
            this.uptimeMonitor = uptimeMonitor;
        }
    }
}
