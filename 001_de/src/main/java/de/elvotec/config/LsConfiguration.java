/*
 * Holds one named set of configuration parameters keyed by parameter key, together with metadata
 * (name, description, type, creation and export timestamps) and a list of categories. readFromXML
 * fills it from a document, fully or metadata only, and writeToXML produces the matching document.
 * Reads go through a cached list built from the map. Adding or removing a parameter drops that
 * cache, so the next getAllParameter rebuilds it. Filtering by category prefix and by glob query,
 * sorting, and export to Properties all work from that list.
 */
package de.elvotec.config;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.RegExHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@RevisionInfo(revision="$Revision: 1.36 $",name="$Name: 11.0.0.329_201201102318 $")
public class LsConfiguration implements Serializable{
	private static final String CATEGORIES_ELEMENT = "categories";
	private static final String DESCRIPTION_ELEMENT = "description";
	private static final String EXPORTDATE_ATTRIBUTE = "exportdate";
	protected static final String PARAMETER_ELEMENT = "parameter";
	protected static final String CREATIONDATE_ATTRIBUTE = "creationdate";
	protected static final String TYPE_ATTRIBUTE = "type";
	protected static final String NAME_ATTRIBUTE = "name";
	private static final long serialVersionUID = -4744349336915264412L;

    /**
     * One entry per key, so a parameter added with an existing key replaces the earlier one.
     */
    protected Map<String, ConfigurationParameter> parameterbykeys;
    /**
     * Cached list of the map's values, where null means the cache must be rebuilt. Until the next
     * change, getAllParameter returns this same list object, so any in-place change by a caller,
     * such as a sort, stays in the cache.
     */
    protected List<ConfigurationParameter> tmpparameterarray;
    protected int currentpos;
    protected boolean nextcalled;
    protected boolean removecalled;
    /**
     * Goes up with each addParameter call that gets a non-null argument. isEmpty reads it.
     */
    public int parametercount = 0;

    protected String configurationname;
    protected String description;
    protected long creationdate;
    protected int type;
    protected long exportdate;
    protected List<ConfigurationCategory> categories;



    /**
     * A new configuration gets the current time as its creation date, the merged type code and
     * NOT_EXPORTED (-1) as its export date.
     */
    public LsConfiguration() {
        parameterbykeys = new HashMap<String, ConfigurationParameter>();
        tmpparameterarray = null;

        currentpos = 0;
        nextcalled = false;
        removecalled = false;
        creationdate = Calendar.getInstance().getTimeInMillis();
        description = "";
        configurationname = "";
        type = LsConfigurationConstants.TYPE_MERGED_CONFIGURATION;
        exportdate = LsConfigurationConstants.NOT_EXPORTED;
        categories = new ArrayList<ConfigurationCategory>();
    }

    /**
     * A null argument is ignored. Otherwise the cache is dropped and any entry with the same key
     * is overwritten.
     */
    public void addParameter(ConfigurationParameter configparam) {
        if (configparam == null)
            return;

        tmpparameterarray = null;
        parametercount++;
        parameterbykeys.put(configparam.getKey(), configparam);
    }

    /**
     * Removes any entry under the same key and then adds the new parameter. A null argument does
     * nothing.
     */
    public void putParameter(ConfigurationParameter configparam) {
    	if (configparam != null )  {
    		String key = configparam.getKey();
    		if (parameterbykeys.containsKey(key)) {
    			ConfigurationParameter old = getParameter(key);
    			removeParameter(old);
    		}
    		addParameter(configparam);
    	}
    }
    /**
     * A null array does nothing. Null elements are skipped by putParameter, and a later element
     * with a repeated key wins.
     */
    public void putParameterArray(ConfigurationParameter[] configparams) {
    	if (configparams != null) {
    		for (int i = 0; i < configparams.length; i++) {
				ConfigurationParameter parameter = configparams[i];
				putParameter(parameter);
			}
    	}
    }

    /**
     * Removes by the given parameter's key, so a different object with that key is removed too. It
     * always returns true.
     */
    public boolean removeParameter(ConfigurationParameter configparam) {
        tmpparameterarray = null;
        parameterbykeys.remove(configparam.getKey());
        return (true);
    }


    /**
     * Returns null for an unknown key.
     */
    public ConfigurationParameter getParameter(String key) {
    	if (parameterbykeys.containsKey(key)) {
    		return parameterbykeys.get(key);
    	}
    	else {
    		return null;
    	}
    }

    /**
     * HashMap values have no defined order, so the list order is unspecified until something sorts
     * it.
     */
    public List<ConfigurationParameter> getAllParameter() {
        if (tmpparameterarray == null) {
            Collection<ConfigurationParameter> parameter = parameterbykeys.values();
            tmpparameterarray = new ArrayList<ConfigurationParameter>(parameter);
        }

        return (tmpparameterarray);
    }

    /**
     * Matching is by prefix: "net" selects categories "net" and "network.proxy" alike.
     */
    public List<ConfigurationParameter> getAllParameterByCategory(String categoryname) {
        List<ConfigurationParameter> tmplist = new ArrayList<ConfigurationParameter>();

        List<ConfigurationParameter> parameter = getAllParameter();
        for (ConfigurationParameter param : parameter) {
            if (param.getCategory().startsWith(categoryname)) {
                tmplist.add(param);
            }
        }
        return tmplist;
    }

    /**
     * Both filters are optional; null skips a filter. Without either, the cached list itself is
     * returned.
     */
    public List<ConfigurationParameter> getParameter(String categoryname, LsConfigurationQuery query) {
        List<ConfigurationParameter> parameter = getAllParameter();
        if (categoryname != null) {
            List<ConfigurationParameter> tmplist = new ArrayList<ConfigurationParameter>();
            for (ConfigurationParameter param : parameter) {
                if (param.getCategory().startsWith(categoryname)) {
                    tmplist.add(param);
                }
            }
            parameter = tmplist;
        }
        if (query != null) {
            // One glob matcher is built per call and reused for every parameter.
            RegExHelper regEx = new RegExHelper(RegExHelper.Type.GLOB, false);
            List<ConfigurationParameter> list = new ArrayList<ConfigurationParameter>();
            for (ConfigurationParameter param : parameter ) {
                if (configurationFilter(regEx, param, query)) {
                    list.add(param);
                }
            }
            parameter = list;
        }
        return parameter;
    }
    /**
     * Every non-null query field must match its parameter field, and the first mismatch returns
     * false. A query whose fields are all null accepts every parameter. The value pattern is
     * checked against LsConfigurationHelper.getValue of the parameter's values.
     */
    public boolean configurationFilter(RegExHelper regEx,
            ConfigurationParameter param, LsConfigurationQuery query) {

        String name = query.getName();
        String desc = query.getDescription();
        String key = query.getKey();
        String value = query.getValue();
        String stdValue = query.getStandardValue();

        if (name != null && ! regEx.match(name, param.getName(), false)) {
            return false;
        }
        if (desc != null && ! regEx.match(desc, param.getDescription(), false)) {
            return false;
        }
        if (key != null && ! regEx.match(key, param.getKey(), false)) {
            return false;
        }
        if (value != null && ! regEx.match(value, LsConfigurationHelper.getValue(param.getValues()), false)) {
            return false;
        }
        if (stdValue != null && ! regEx.match(stdValue, param.getDefaultvalue(), false)) {
            return false;
        }
        return true;
    }
    public List<ConfigurationParameter> getAllParameterSorted(int options) {
        List<ConfigurationParameter> configparam = getAllParameter();

        // Sorts the cached list in place and returns it, so the new order is also what
        // getAllParameter returns afterwards.
        Collections.sort(configparam, new ConfigurationParameterComparator(options));

        return configparam;
    }
    public void initFromXML(File xml) {
    	this.readFromXML(xml, false);
    }
    public void readMetadataFromXML(File xml) {
    	this.readFromXML(xml, true);
    }
    /**
     * Root attributes overwrite the fields only when present, otherwise current values stay.
     * Categories and parameters are appended to what is already held, so reading into a filled
     * configuration merges it, with same-key parameters replaced. A malformed number in type or a
     * date attribute throws NumberFormatException, which is not wrapped.
     */
    public void readFromXML(File xml, boolean justmetadata) {
        DocumentBuilder builder;
        try {
            DocumentBuilderFactory factory = DOMHelper.newDocumentBuilderFactory(false, true);
            builder = factory.newDocumentBuilder();
            Document xmldoc = builder.parse(xml);

            Element configel = xmldoc.getDocumentElement();
            if (configel != null) {
                if (configel.hasAttribute(NAME_ATTRIBUTE)) {
                    this.configurationname = configel.getAttribute(NAME_ATTRIBUTE);
                }                
                if (configel.hasAttribute(TYPE_ATTRIBUTE)) {
                    type = Integer.parseInt(configel.getAttribute(TYPE_ATTRIBUTE));
                }
                if (configel.hasAttribute(CREATIONDATE_ATTRIBUTE)) {
                    creationdate = Long.parseLong(configel.getAttribute(CREATIONDATE_ATTRIBUTE));
                }
                if (configel.hasAttribute(EXPORTDATE_ATTRIBUTE)) {
                    exportdate = Long.parseLong(configel.getAttribute(EXPORTDATE_ATTRIBUTE));
                }
                Node descriptionnode = DOMHelper.getChildElementByName(configel, DESCRIPTION_ELEMENT);
                if (descriptionnode != null) {
                	description = DOMHelper.getTextValuesFromElement(descriptionnode, true);
                }
            }
            // getElementsByTagName searches the whole document at any depth, not only children of
            // the root.
            NodeList categorieNodeList = xmldoc.getElementsByTagName(CATEGORIES_ELEMENT);
            if (categorieNodeList != null) {
            	// More than one categories element is rejected; the load stops partway and the
            	// error is thrown on to the caller.
            	if (categorieNodeList.getLength() > 1) {
            		throw new SAXException("only one categories-element allowed");
            	}
            	// item(0) is null when there is no categories element, and then no categories are
            	// read.
            	Node categoriesel = categorieNodeList.item(0);
            	if (categoriesel != null) {
            		NodeList categorynodes = categoriesel.getChildNodes();
            		if (categorynodes != null) {
            			int categorycount = categorynodes.getLength(); 
            			for (int i = 0; i < categorycount; i++) {
							Node current = categorynodes.item(i);
							// Only element children become categories. Whitespace text and
							// comments between them are skipped.
							if (current.getNodeType() == Node.ELEMENT_NODE) {
								Element categoryel = (Element) current;
								ConfigurationCategory cat = new ConfigurationCategory();
								cat.init(categoryel);
								categories.add(cat);
							}							
						}
            		}
            	}
            }

            // Metadata-only loads stop here, before any parameter is read.
            if (justmetadata) {
            	return;
            }
            
            // Takes every "parameter" element anywhere in the document, in document order, and
            // adds each one through addParameter.
            NodeList parameterlist = xmldoc.getElementsByTagName(PARAMETER_ELEMENT);
            int paraCount = parameterlist.getLength();
            for (int i = 0; i < paraCount; i++) {
                Element parameterel = (Element) parameterlist.item(i);
                ConfigurationParameter configparam = new ConfigurationParameter();
                configparam.initFromXML(parameterel);
                addParameter(configparam);
            }
        } catch (ParserConfigurationException e) {
            // Every checked parse failure, including the "only one categories-element allowed"
            // case, reaches the caller as an IllegalStateException naming the file.
            throw new IllegalStateException("cannot read configuration " + xml, e);
        } catch (FactoryConfigurationError e) {
            throw new IllegalStateException("cannot read configuration " + xml, e);
        } catch (SAXException e) {
            throw new IllegalStateException("cannot read configuration " + xml, e);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read configuration " + xml, e);
        }

    }

    public void writeToXML(File xmlfile) throws IOException, TransformerException {
        Document xml = DOMHelper.newDocument();
        Element configurationel = xml.createElement("configuration");

        configurationel.setAttribute(NAME_ATTRIBUTE, this.getConfigurationname());
        configurationel.setAttribute(TYPE_ATTRIBUTE, Integer.toString(this.getType()));
        configurationel.setAttribute(CREATIONDATE_ATTRIBUTE, Long.toString(this.getCreationdate()));
        // The written exportdate is the current time, not the exportdate field, and the field is
        // not updated.
        configurationel.setAttribute(EXPORTDATE_ATTRIBUTE, Long.toString(Calendar.getInstance().getTimeInMillis()));
        
        Element descel = xml.createElement(DESCRIPTION_ELEMENT);
        descel.appendChild(xml.createTextNode(this.description));
        configurationel.appendChild(descel);
        
        Element categoriesel = xml.createElement(CATEGORIES_ELEMENT);
        for (int i = 0; i < categories.size(); i++) {
			ConfigurationCategory cat = categories.get(i);
			categoriesel.appendChild(cat.getXML(xml));
		}
        configurationel.appendChild(categoriesel);
        // The root is attached before the parameters are appended. Appending to an attached
        // element still places them inside it, after the categories element.
        xml.appendChild(configurationel);

        // Parameters are written in the cached list's current order.
        List<ConfigurationParameter> parameter = getAllParameter();

        for (ConfigurationParameter configparam : parameter) {
            configurationel.appendChild(configparam.getXML(xml));
        }

        writeXMLtoFile(xmlfile, xml);
    }
    /**
     * Output is indented; the FileOutputStream is closed after writing.
     */
    protected void writeXMLtoFile(File xmlfile, Document xml) throws IOException, TransformerException {
        TransformerFactory transformerfact = DOMHelper.newTransformerFactory();
        FileOutputStream out = null;
        try {
            Transformer transformer = transformerfact.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            out = new FileOutputStream(xmlfile);
            transformer.transform(new DOMSource(xml), new StreamResult(out));
        } finally {
            // Only close failures are swallowed. Errors from creating the stream or transforming
            // still propagate.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace(Console.ignore);
                }
            }
        }
    }

    public Properties getAllParameterAsProperties() {
        // Properties keeps no order, so the sort's lasting effect is the reordered cached list.
        List<ConfigurationParameter> configparams = getAllParameterSorted(2);

        Properties prop = new Properties();

        for (ConfigurationParameter parameter : configparams) {
            // Only active parameters with at least one value are exported, and each uses its first
            // value. Null or empty value arrays are skipped.
            if (parameter.isActive()) {
                String[] values = parameter.getValues();
                if (values != null) {
                    if (values.length > 0) {
                        prop.setProperty(parameter.getKey(), values[0]);
                    }
                }
            }
        }

        return prop;
    }


    public String getConfigurationname() {
        return configurationname;
    }

    public void setConfigurationname(String configurationname) {
        this.configurationname = configurationname;
    }

    public long getCreationdate() {
        return creationdate;
    }

    public void setCreationdate(long creationdate) {
        this.creationdate = creationdate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

	public long getExportdate() {
		return exportdate;
	}

	public void setExportdate(long date) {
		this.exportdate = date;
	}
	/**
	 * Based on parametercount rather than on the map's size.
	 */
	public boolean isEmpty() { 
		return this.parametercount == 0;
	}

	public boolean containsParameter(String key) {
		return this.parameterbykeys.containsKey(key);
	}
	public void setPreviewParameter() { 
		List<ConfigurationParameter> parameter = getAllParameter();
		for (ConfigurationParameter param : parameter) {
			param.setPreviewParameter();
		}
	}
	/**
	 * Returns the live list, so changes by callers affect what writeToXML emits.
	 */
	public List<ConfigurationCategory> getCategories() {
		return categories;
	}
	/**
	 * Replaces the list reference that readFromXML appends to and that writeToXML reads.
	 */
	public void setCategories(List<ConfigurationCategory> categories) {
		this.categories = categories;
	}
}
