/*
 * Connects the static ResponseTimer to the service lifecycle and exposes its collected data as an
 * MXBean. config and reconfig push the threshold into ResponseTimer, start switches timing on from
 * a registry parameter, and stop switches it off. config must run before start or registerTimer,
 * since it looks up the services they use. The management methods read ResponseTimer's shared info
 * map, keyed by point name.
 */
package de.elvotec.idea.timing;

import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceMBeanServer;

import java.util.Set;
import java.util.TreeSet;

/**
 * Offers the ability to measure response times for logging or debugging purposes.
 */
@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ResponseTimerSerivce extends DefaultService implements ResponseTimerSerivceMXBean {


    private RegistryService registryService;

    /** Our MBean server */
    private ServiceMBeanServer serviceMBeanServer;



    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        registryService = context.getService(RegistryService.class);
        serviceMBeanServer = context.getService(ServiceMBeanServer.class);
        internConfig(context);

    }

    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        internConfig(context);
    }

    /**
     * Shared by config and reconfig, so a reconfiguration updates the threshold without a restart;
     * a missing key yields -1.
     */
    private void internConfig(ServiceConfiguration context) {
        ResponseTimer.setResponseTimeThreshold(context.getLong("reddot.response.time.threshold", -1L));
    }

    @Override
    public void start() {
        super.start();
        // Timing is active unless BasicStringTool.isNegative judges the parameter value negative.
        ResponseTimer.setActive(!BasicStringTool.isNegative(registryService.getParameterHandler().getParameter("reddot.idea.responsetimer.active")));
    }

    @Override
    public void stop() {
        super.stop();
        ResponseTimer.setActive(false);
    }


    /* (non-Javadoc)
     * @see de.elvotec.idea.timing.ResponseTimerSerivceMXBean#reset()
     */
    @Override
    public void reset() {
        ResponseTimer.resetAll();
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.timing.ResponseTimerSerivceMXBean#getPoints()
     */
    @Override
    public String[] getPoints() {
        // The keys are copied into a TreeSet so the names come back sorted, e.g. b, a gives [a,
        // b].
        Set<String> points = new TreeSet<>(ResponseTimer.getInfos().keySet());
        String[] result = points.toArray(new String[points.size()]);
        return result;

    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.timing.ResponseTimerSerivceMXBean#getTransaction(java.lang.String)
     */
    @Override
    public TimerData getTransaction(String point) {
    
        TimerData result = null;
        ResponseTimeInfo info = ResponseTimer.getInfos().get(point);
        // An unknown point returns null rather than an empty TimerData.
        if (info != null) {
            result = new TimerData(point, info.getNoOfMeasurements(), info.getTotalResponseTime());
        }
        return result;
    }

    /* (non-Javadoc)
     * @see de.elvotec.idea.timing.ResponseTimerSerivceMXBean#registerTimer(java.lang.String)
     */
    @Override
    public void registerTimer(String point) {
        // Every colon in the name string becomes a dash, because an unquoted JMX object name value
        // may not contain a colon; e.g. db:read gives name=db-read,type=timer.
        serviceMBeanServer.registerService(new Timer(point), ("name="+point+",type=timer").replace(':', '-'));
    }

    

}
