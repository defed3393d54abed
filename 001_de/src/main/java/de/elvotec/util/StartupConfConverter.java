/*
 * Turns a startup properties file into configuration parameters. readProperties loads the active
 * key=value lines into properties. It can also pick up commented-out key=value lines, write them
 * without '#' to a sibling ".converted" file and load that into commentedproperties.
 * addParameterElementsFromProperties maps each entry to a ConfigurationParameter, marked active or
 * inactive, with an option list for on/off, true/false or yes/no values. createXMLFromProperties
 * writes both sets to XML and must run after readProperties. createParameterElement builds the
 * equivalent DOM element.
 */
package de.elvotec.util;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReadLineLimiter;
import de.elvotec.config.api.LsConfiguration;
import de.elvotec.config.model.ConfigurationParameter;
import de.elvotec.config.model.ConfigurationParameterField;
import de.elvotec.idea.log.Console;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 68798 $", name = "$Name: 16.0.0.687_201612052302 $")
public class StartupConfConverter {
	
    /**
     * Properties.load adds to existing entries, so repeated readProperties calls merge files and
     * later values win.
     */
    protected Properties properties;
    protected Properties commentedproperties;

    public StartupConfConverter() {
        properties = new Properties();
        commentedproperties = new Properties();
    }

    public void readProperties(File startupconf, boolean readcommentedlines) {

        InputStream fin = null;
        // read properties
        try {
            // An IOException is only printed to Console.ignore, leaving properties partly or
            // wholly unfilled.
            fin = DSIOMonitorUtils.newInputStream(startupconf);
            properties.load(fin);
            fin.close();
        } catch (IOException e) {
            e.printStackTrace(Console.ignore);
        } finally {
            IOUtils.closeQuietly(fin);
        }

        // Without commented lines the method stops here and commentedproperties is left as it was.
        if (!readcommentedlines) {
            return;
        }

        // create converted file
        BufferedReader reader = null;
        PrintWriter pout = null;
        try {
            // read commented key/values
            reader = new BufferedReader(new InputStreamReader(DSIOMonitorUtils.newInputStream(startupconf), "UTF-8"));

            // The converted file sits next to startupconf, is truncated if present and stays on
            // disk afterwards.
            pout = new PrintWriter(startupconf + ".converted", "UTF-8");
            // copy commented "key=value" lines without the leading '#'
            String line = ReadLineLimiter.readLine(reader, -1);
            while (line != null) {
                line = line.trim();
                // The trimmed line must be '#', optional spaces, a key and a value free of spaces
                // and '=', joined by '='. Example: "# debug = on" is written as "debug = on". "# a
                // b=c" and "# note" are not written.
                if (line.matches("^#\\s*[^\\s=]*\\s*=\\s*[^\\s=]*\\s*")) {
                    pout.println(line.substring(1).trim());
                }
                // get next line
                line = ReadLineLimiter.readLine(reader, -1);
            }
            // The writer is closed before the file is reloaded, so the copied lines are on disk
            // when it is read.
            pout.flush();
            reader.close();
            pout.close();

            // read converted file
            fin = DSIOMonitorUtils.newInputStream(new File(startupconf + ".converted"));
            commentedproperties.load(fin);
        } catch (IOException e) {
            e.printStackTrace(Console.ignore);
        } finally {
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(fin);
            IOUtils.closeQuietly(pout);
        }

    }

    /**
     * Returns a "parameter" element that is not yet attached to xml; the caller inserts it. The
     * value goes into both value and default only when active; otherwise default is empty.
     * Category is always "System".
     */
    protected Element createParameterElement(String key, String value, boolean active, Document xml) {
        Element parameterel = xml.createElement("parameter");
        parameterel.setAttribute("type", "text");
        parameterel.setAttribute("active", Boolean.toString(active));
        parameterel.setAttribute("readonly", Boolean.FALSE.toString());
        parameterel.setAttribute("restartrequired", Boolean.TRUE.toString());

        // create elements
        Element categoryel = xml.createElement("category");
        Element nameel = xml.createElement("name");
        Element valuesel = xml.createElement("values");
        Element valueel = xml.createElement("value");
        Element descriptionel = xml.createElement("description");
        Element helpel = xml.createElement("helpkey");
        Element keyel = xml.createElement("key");
        Element fieldel = xml.createElement("field");
        Element defaultel = xml.createElement("default");

        // fill values
        if (active) {
            defaultel.appendChild(xml.createTextNode(value));
        } else {
            defaultel.appendChild(xml.createTextNode(""));
        }

        // "on"/"off" match exactly; "true" and "yes" match in any case, but "false" and "no" only
        // in lower case. Example: "TRUE" gets the true/false list, while "FALSE" falls through to
        // text.
        if ("on".equals(value) || "off".equals(value)) {
            fieldel.setAttribute("type", "optionlist");
            // add options;
            Element optionel = xml.createElement("option");
            optionel.appendChild(xml.createTextNode("on"));
            // Clones are appended, so the option element created here is never attached itself.
            fieldel.appendChild(optionel.cloneNode(true));
            optionel = xml.createElement("option");
            optionel.appendChild(xml.createTextNode("off"));
            fieldel.appendChild(optionel.cloneNode(true));
        } else if ("true".equalsIgnoreCase(value) || "false".equals(value)) {
            fieldel.setAttribute("type", "optionlist");
            // add options;
            Element optionel = xml.createElement("option");
            optionel.appendChild(xml.createTextNode("true"));
            fieldel.appendChild(optionel.cloneNode(true));
            optionel = xml.createElement("option");
            optionel.appendChild(xml.createTextNode("false"));
            fieldel.appendChild(optionel.cloneNode(true));
        } else if ("yes".equalsIgnoreCase(value) || "no".equals(value)) {
            fieldel.setAttribute("type", "optionlist");
            // add options;
            Element optionel = xml.createElement("option");
            optionel.appendChild(xml.createTextNode("yes"));
            fieldel.appendChild(optionel.cloneNode(true));
            optionel = xml.createElement("option");
            optionel.appendChild(xml.createTextNode("no"));
            fieldel.appendChild(optionel.cloneNode(true));
        } else {
            fieldel.setAttribute("type", "text");
        }
        helpel.appendChild(xml.createTextNode(""));
        descriptionel.appendChild(xml.createTextNode(""));
        nameel.appendChild(xml.createTextNode(""));
        categoryel.appendChild(xml.createTextNode("System"));
        valueel.appendChild(xml.createTextNode(value));
        valuesel.appendChild(valueel);
        valuesel.appendChild(defaultel);
        keyel.appendChild(xml.createTextNode(key));

        // add elements to document
        parameterel.appendChild(categoryel);
        parameterel.appendChild(nameel);
        parameterel.appendChild(keyel);
        parameterel.appendChild(valuesel);
        parameterel.appendChild(descriptionel);
        parameterel.appendChild(fieldel);
        parameterel.appendChild(helpel);
        return parameterel;
    }

    /**
     * Creates one parameter per key with a single value; only active parameters get a default.
     * Values outside the three on/off, true/false and yes/no pairs leave options null and the
     * field type unset. Keys come in Properties hash order, not file order.
     */
    protected void addParameterElementsFromProperties(Properties properties, boolean activeparameter, LsConfiguration config) {
        Enumeration keys = properties.keys();
        while (keys.hasMoreElements()) {
            // Properties loaded from a file hold only String keys, so the cast holds for entries
            // read by readProperties.
            String key = (String) keys.nextElement();
            String val = properties.getProperty(key);

            ConfigurationParameter configparam = new ConfigurationParameter();
            configparam.setActive(activeparameter);
            configparam.setKey(key);
            String[] values = new String[1];
            values[0] = val;
            configparam.setValues(values);
            if (activeparameter) {
                configparam.setDefaultvalue(val);
            }

            ConfigurationParameterField configparamfield = new ConfigurationParameterField();

            String[] options = null;
            if ("on".equals(val) || "off".equals(val)) {
                options = new String[2];
                options[0] = "on";
                options[1] = "off";
                // set field type
                configparamfield.setType("optionslist");
            } else if ("true".equalsIgnoreCase(val) || "false".equals(val)) {
                options = new String[2];
                options[0] = "true";
                options[1] = "false";
                // set field type
                configparamfield.setType("optionslist");
            } else if ("yes".equalsIgnoreCase(val) || "no".equals(val)) {
                options = new String[2];
                options[0] = "yes";
                options[1] = "no";
                // set field type
                configparamfield.setType("optionslist");
            }
            configparamfield.setOptions(options);
            configparam.setField(configparamfield);
            // add to config
            config.addParameter(configparam);
        }
    }

    /**
     * Uses whatever readProperties has loaded, adding active parameters first and commented ones
     * second. Unlike reading, write failures propagate to the caller.
     */
    public void createXMLFromProperties(String filename) throws IOException, TransformerException {
        LsConfiguration config = new LsConfiguration();

        addParameterElementsFromProperties(properties, true, config);
        addParameterElementsFromProperties(commentedproperties, false, config);

        config.writeToXML(new File(filename));
    }

    /**
     * Reads only active lines into the shared properties field, so entries from earlier reads are
     * included too; commented lines are not consulted.
     */
    public LsConfiguration getStartupConfConfiguration(File startupconf) {
        LsConfiguration lsconfig = new LsConfiguration();
        readProperties(startupconf, false);
        addParameterElementsFromProperties(properties, true, lsconfig);
        return lsconfig;
    }

    public Properties getProperties() {
        return properties;
    }

}
