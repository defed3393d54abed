package de.elvotec.liveserver.importdynament.action;

import java.util.List;

/**
 * The <code>cachePolicy</code> of an imported content: the type of the renewal policy
 * (PrefetchRenewalPolicy or StaleRenewalPolicy) and its settings, as read from the import dynament.
 * All values are kept as written in the import (unchecked strings); the CachePolicyProcessor checks
 * and stores them in the project registry. Parameters are pairs {name, value}.
 */
public class CachePolicyAction {

    /**
     * All values are strings as written in the import, null until set; nothing is parsed or
     * checked here.
     */
    private String policyType;
    private String frequencyMode;
    private String startHour;
    private String startMinute;
    private String interval;
    private String weekDays;
    private String timeStale;
    private String contentXsl;
    private String login;
    /**
     * Each entry is a two-element array {name, value}; the setters keep the given lists, they do
     * not copy them.
     */
    private List<String[]> requestParameter;
    private List<String[]> sessionParameter;
    private List<String[]> userParameter;

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    /**
     * @return Minutely, Daily or Weekly (any case) for a prefetch renewal policy
     */
    public String getFrequencyMode() {
        return frequencyMode;
    }

    public void setFrequencyMode(String frequencyMode) {
        this.frequencyMode = frequencyMode;
    }

    public String getStartHour() {
        return startHour;
    }

    public void setStartHour(String startHour) {
        this.startHour = startHour;
    }

    public String getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(String startMinute) {
        this.startMinute = startMinute;
    }

    /**
     * @return the renewal interval in minutes
     */
    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    /**
     * @return the three-letter day name (Sun ... Sat) of a weekly policy
     */
    public String getWeekDays() {
        return weekDays;
    }

    public void setWeekDays(String weekDays) {
        this.weekDays = weekDays;
    }

    /**
     * @return the stale time of a stale renewal policy
     */
    public String getTimeStale() {
        return timeStale;
    }

    public void setTimeStale(String timeStale) {
        this.timeStale = timeStale;
    }

    public String getContentXsl() {
        return contentXsl;
    }

    public void setContentXsl(String contentXsl) {
        this.contentXsl = contentXsl;
    }

    /**
     * @return the login the page is prefetched with (empty for anonymous)
     */
    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public List<String[]> getRequestParameter() {
        return requestParameter;
    }

    public void setRequestParameter(List<String[]> requestParameter) {
        this.requestParameter = requestParameter;
    }

    public List<String[]> getSessionParameter() {
        return sessionParameter;
    }

    public void setSessionParameter(List<String[]> sessionParameter) {
        this.sessionParameter = sessionParameter;
    }

    public List<String[]> getUserParameter() {
        return userParameter;
    }

    public void setUserParameter(List<String[]> userParameter) {
        this.userParameter = userParameter;
    }

    @Override
    public String toString() {
        // Shows only type, frequency mode and stale time; times, login and parameters stay out of
        // the text.
        return "CachePolicyAction[type=" + policyType + ", frequencyMode=" + frequencyMode + ", timeStale=" + timeStale + "]";
    }
}
