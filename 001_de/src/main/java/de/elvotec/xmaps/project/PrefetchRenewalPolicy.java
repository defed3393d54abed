/*
 * Models one renewal policy for the prefetch renewal cache, with a lifecycle of three steps. init
 * fills it from configuration, toScheduler writes it into a scheduler task configuration, and
 * fromScheduler reads it back. Stylesheet, content and project travel as numbered item-N
 * ParamKey/ParamValue pairs at indexes 0 to 2. They are followed by request, session and user
 * parameters under the prefixes "request-", "session-" and "user-". Timing is delegated to
 * CacheTimeData in both directions. Lombok generates the accessors, the no-argument constructor,
 * equals and hashCode.
 */
package de.elvotec.xmaps.project;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.asynch.SchedulerConstants;
import de.elvotec.idea.bb.cache.CacheTimeData;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * This class represent a single renewal policy for the pre-fetch renewal cache.
 *
 */
@RevisionInfo(revision="$Revision: 62766 $", name="$Name: 16.0.0.687_201612052302 $")
@Data
@NoArgsConstructor
public class PrefetchRenewalPolicy {
    private String project;
    private String stylesheet;
    private String contentIdentity;
    private String login;
    /**
     * Left out of equals and hashCode, so two policies that differ only in start time compare
     * equal.
     */
    @EqualsAndHashCode.Exclude
    private String startDate;
    private CacheTimeData cacheTimeData;
    private ParameterHandler requestParameters;
    private ParameterHandler sessionParameters;
    private ParameterHandler userParameters;

    /**
     * creates a renewal policy from the given parameter handler.
     *
     * @param phConfiguration
     *            a parameter handler which contains the configuration
     */
    public void init(ParameterHandler phConfiguration) {
        // init does not set project; it comes from setProject or from fromScheduler.
        stylesheet = phConfiguration.getParameter("cache_policy_xsl");
        login = phConfiguration.getParameter("cache_policy_login");
        contentIdentity = phConfiguration.getParameter("cache_policy_content");
        startDate = phConfiguration
                .getParameter("cache_policy_starttime");
        // A missing start time defaults to the current time, in the scheduler's date-time format.
        if (startDate == null) {
            startDate = SchedulerConstants.dateTimeFormat.format(new Date());
        }

        cacheTimeData = new CacheTimeData();

        String s = phConfiguration.getParameter("taskFrequency");
        cacheTimeData.setCacheFrequency(StringUtils.toInt(s));

        s = phConfiguration.getParameter("taskFrequency.cache_startHour");
        cacheTimeData.setStartHour(StringUtils.toInt(s));

        s = phConfiguration
                .getParameter("taskFrequency.cache_startMinute");
        cacheTimeData.setStartMinute(StringUtils.toInt(s));

        s = phConfiguration
                .getParameter("taskFrequency.cache_interval");
        cacheTimeData.setInterval(StringUtils.toInt(s));

        s = phConfiguration
                .getParameter("taskFrequency.cache_weekDays");
        // Week days pass 1 as the fallback value to toInt, unlike the other timing fields.
        cacheTimeData.setWeekDays(StringUtils.toInt(s, 1));

        // load the parameters from the configuration
        requestParameters = new MapParameterHandler();
        init(phConfiguration, "cache_policy_request_param", requestParameters);
        sessionParameters = new MapParameterHandler();
        init(phConfiguration, "cache_policy_session_param", sessionParameters);
        userParameters = new MapParameterHandler();
        init(phConfiguration, "cache_policy_user_param", userParameters);
    }

    /**
     * Each child under element contributes one name/value pair; for example, children p1 and p2
     * under cache_policy_request_param add two request parameters.
     */
    private void init(ParameterHandler phConfiguration, String element, ParameterHandler ph) {
        for (String subElement : phConfiguration.getChildren(element)) {
            String name = phConfiguration.getParameter(element + "." + subElement + "." + "parameter_name");
            String value = phConfiguration.getParameter(element + "." + subElement + "." + "parameter_value");

            ph.addParameter(name, value);
        }
    }

    public void toScheduler(ParameterHandler phTaskConfig) {
        phTaskConfig.setParameter("TaskOwser", "renewalCacheBuilder");
        phTaskConfig.setParameter("TaskID", "RW:[RenewalProcessor] : Renewal Processor");
        phTaskConfig.setParameter("User", getLogin());
        phTaskConfig.setParameter("Active", "true");
        phTaskConfig.setParameter("WriteLogfile", "false");
        phTaskConfig.setParameter("Status", "");
        phTaskConfig.setParameter("attr_hidden", "true");
        phTaskConfig.setParameter("ServerID", "#ALL");
        phTaskConfig.setParameter("TaskQueue", "Renewal Cache Entry");
        phTaskConfig.setParameter("TaskName", "Renewal Cache Entry");
        phTaskConfig.setParameter("StartDate", startDate);

        // The old definitions are removed first, so the item list is rewritten from item-0.
        phTaskConfig.removeAttribute("ParameterDefinitions");
        ParameterHandler phTaskDefinition = new SubTreeParameterHandler(phTaskConfig, "ParameterDefinitions");

        phTaskDefinition.setParameter("item-0.ParamKey", "project");
        phTaskDefinition.setParameter("item-0.ParamValue", getProject());

        phTaskDefinition.setParameter("item-1.ParamKey", "stylesheet");
        phTaskDefinition.setParameter("item-1.ParamValue", getStylesheet());

        phTaskDefinition.setParameter("item-2.ParamKey", "xml");
        phTaskDefinition.setParameter("item-2.ParamValue", getContentIdentity());

        // Indexes 0 to 2 are fixed. With request lang=de and session id=7, lang becomes item-3
        // (request-lang) and id becomes item-4 (session-id), and user parameters start at 5.
        int index = toScheduler(requestParameters, 3, "request-", phTaskDefinition);
        index = toScheduler(sessionParameters, index, "session-", phTaskDefinition);
        toScheduler(userParameters, index, "user-", phTaskDefinition);

        cacheTimeData.toScheduler(phTaskConfig);
    }

    /**
     * Writes one item per value, so a parameter with two values takes two consecutive indexes;
     * returns the next free index.
     */
    private int toScheduler(ParameterHandler parametersFrom, int index, String prefix, ParameterHandler parametersTo) {
        for (String name : parametersFrom) {
            for (String value : parametersFrom.getParameterValues(name)) {
                parametersTo.setParameter("item-" + index + "." + "ParamKey", prefix + name);
                parametersTo.setParameter("item-" + index + "." + "ParamValue", value);
                index++;
            }
        }

        return index;
    }

    /**
     * loads the policy from the given parameter-handler (read from the scheduler)
     *
     * @param phTaskConfig
     *            the parameters which are read from the scheduler
     * @return true if the task belongs to the renewal cache builder and has been read, false otherwise
     */
    public boolean fromScheduler(ParameterHandler phTaskConfig) {
        // A task with any other owner is rejected and leaves every field unchanged.
        boolean result = "renewalCacheBuilder".equals(phTaskConfig.getParameter("TaskOwser"));
        if (result) {
            login = phTaskConfig.getParameter("User");
            startDate = phTaskConfig.getParameter("StartDate");

            ParameterHandler phTaskDefinition = new SubTreeParameterHandler(phTaskConfig, "ParameterDefinitions");
            requestParameters = new MapParameterHandler();
            sessionParameters = new MapParameterHandler();
            userParameters = new MapParameterHandler();

            // Only children named item-* are read. Keys are routed either by exact name or by
            // prefix, with the prefix stripped, and any other key is ignored.
            for (String item : phTaskDefinition.getChildren("")) {
                if (item.startsWith("item-")) {
                    String key = phTaskDefinition.getParameter(item + "." + "ParamKey");
                    String value = phTaskDefinition.getParameter(item + "." + "ParamValue");

                    if ("project".equals(key)) {
                        project = value;
                    }
                    else if ("xml".equals(key)) {
                        contentIdentity = value;
                    }
                    else if ("stylesheet".equals(key)) {
                        stylesheet = value;
                    } else if (key.startsWith("request-")) {
                        requestParameters.addParameter(key.substring("request-".length()), value);
                    } else if (key.startsWith("session-")) {
                        sessionParameters.addParameter(key.substring("session-".length()), value);
                    } else if (key.startsWith("user-")) {
                        userParameters.addParameter(key.substring("user-".length()), value);
                    }
                }
            }

            cacheTimeData = new CacheTimeData();
            // Timing is read back through CacheTimeData's own fromScheduler, mirroring the write
            // in toScheduler.
            cacheTimeData.fromScheduler(phTaskConfig);
        }
        return result;
    }
}
