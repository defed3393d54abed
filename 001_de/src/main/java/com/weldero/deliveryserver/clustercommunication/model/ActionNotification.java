/*
 * A NOTIFICATION-type message that carries an ordered list of actions, filled one by one with add
 * and read through getActions or by iteration, plus an optional originator string set after
 * construction.
 */
package com.weldero.deliveryserver.clustercommunication.model;

import com.weldero.deliveryserver.clustercommunication.api.Notification;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A notification that carries a list of actions.
 */
public class ActionNotification extends DefaultNotification implements Iterable<Action> {

    private static final long serialVersionUID = 1L;

    /**
     * Kept in the order of add; getActions and iterator both expose this list itself, so changes
     * made through them alter the notification.
     */
    private final List<Action> actions = new ArrayList<Action>();

    /** Names the code that sent the notification, so that it can skip its own. */
    private String originator;

    public ActionNotification(String channelGroup) {
        super(Notification.NotificationType.NOTIFICATION, channelGroup);
    }

    public void add(Action action) {
        actions.add(action);
    }

    public List<Action> getActions() {
        return actions;
    }

    @Override
    public Iterator<Action> iterator() {
        return actions.iterator();
    }

    public String getOriginator() {
        return originator;
    }

    public void setOriginator(String originator) {
        this.originator = originator;
    }

    @Override
    public String toString() {
        // Prints the actions and the originator, then appends the fields of DefaultNotification
        // through its toString.
        return "ActionNotification{actions=" + actions + ",originator=" + originator + "," + super.toString() + '}';
    }
}
