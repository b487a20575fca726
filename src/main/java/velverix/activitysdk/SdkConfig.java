/*
 * Holds four settings, three switches and a sender id, each with a plain getter and setter.
 */
package velverix.activitysdk;

/**
 * The settings an app hands to Api.startContext.
 */
public class SdkConfig {
    /**
     * The defaults are false and "", so a config the app does not touch turns every feature off.
     */
    private boolean analyticsTrackingAllowed = false;
    private boolean ruleEngineEventAllowed = false;
    private boolean debuggingAllowed = false;
    private String gcmSenderId = "";

    public boolean getAnalyticsTrackingStateAllowed() { return analyticsTrackingAllowed; }
    public void setAnalyticsTrackingAllowedState(boolean state) { analyticsTrackingAllowed = state; }

    public boolean getRuleEngineEventAllowedState() { return ruleEngineEventAllowed; }
    public void setRuleEngineEventStateAllowed(boolean state) { ruleEngineEventAllowed = state; }

    public boolean getDebuggingStateAllowed() { return debuggingAllowed; }
    public void setDebuggingStateAllowed(boolean state) { debuggingAllowed = state; }

    public String getGcmSenderId() { return gcmSenderId; }
    public void setGcmSenderId(String senderId) { gcmSenderId = senderId; }
}
