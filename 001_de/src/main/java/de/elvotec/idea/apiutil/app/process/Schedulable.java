package de.elvotec.idea.apiutil.app.process;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.connector.Password;
import de.elvotec.idea.asynch.ValueChoiceProvider;

/**
 * Api for Schedulable Jobs.
 */
@RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public interface Schedulable extends IAsynchronousProcess {
    /**
     * Set user LoginName to this Job. This Login is a LoginName of the user that is scheduling the job and is needed to
     * execute the job with all user's permissions.<p>
     * To use user's permissions you should authenticate your Job after it has been created.
     *
     * @param login a <code>String</code> tocontaining the login for the Job
     * @see #authenticate()
     */
    void setLogin(String login);

    /**
     * Set user's password to this Job. This Password is needed for authentication procedure.
     *
     * @param password the <code>Password</code> value to set
     * @see #authenticate()
     */
    void setPassword(Password password);

    /**
     * Get user's password from this Job.
     *
     * @return the <code>Password</code> value
     */
    Password getPassword();

    /**
     * Get user has set to this Job.
     *
     * @return the <code>String</code> containing the user's login
     */
    String getLogin();

    /**
     * To specify that this Job can only be run interactively.
     *
     * @param interactive a <code>boolean</code> telling whether or not this should run interactively
     */
    void setInteractive(boolean interactive);

    /**
     * Get whether this Job should only be run interactively.
     *
     * @return a <code>boolean</code> telling whether or not this should run interactively
     */
    boolean isInteractive();

    /**
     * This method provide authentication of the user and it should be overriden in case if user's permissions
     * needed to run this job.
     *
     * @return whether the authentication succeeded
     */
    boolean authenticate();

    /**
     * Get corresponding task queue for this Job.<br>
     * Should be overriden in case of using custom task queue.
     *
     * @return a string with the value of current scheduled task queue
     */
    String getTaskQueue();

    /**
     * Separate from getTaskQueue(), which says it is meant to be overridden for a custom queue.
     */
    String getScheduledQueue();

    void setScheduledQueue(final String taskQueue);

    /**
     * Add a line to the report.
     *
     * @param str a <code>String</code> containing the report information to add
     */
    void addToReport(String str);

    /**
     * Get information whether Job could be run
     */
    boolean isTaskActive();

    /**
     * Set information about active status of the Job
     */
    void setTaskActive(boolean active);

    /**
     * Set the task's alias
     *
     * @param taskAlias a <code>String</code> tocontaining the task's alias
     */
    void setTaskAlias(String taskAlias);

    /**
     * Get cited task's alias
     *
     * @return a <code>String</code> that contains the task's alias
     */
    String getTaskAlias();

    /**
     * Description of the Job to show to users in the Job droplist.
     *
     * @param taskDescription a <code>String</code> description of the task name
     */
    void setTaskDescription(String taskDescription);

    /**
     * Get Description of the Job.
     *
     * @return a <code>String</code> description of the task name
     */
    String getTaskDescription();

    /**
     * Get viewlet's template for displaying additional parameters from the getValueChoiceProvider method.
     * <br>Format: String[parameter name][viewlet's template path]
     *
     * @return two dimension array of strings
     */
    String[][] getJobSelectAdditionalParameters();

    /**
     * Return the ValueChoiceProvider for providing choices to the user, for parameter values which
     * have multiple possible values.
     */
    ValueChoiceProvider getValueChoiceProvider();
}
