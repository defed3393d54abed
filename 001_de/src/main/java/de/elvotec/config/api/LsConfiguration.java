package de.elvotec.config.api;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.config.model.ConfigurationParameter;
import de.elvotec.config.model.ConfigurationParameterComparator;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.RegExHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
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

/**
 * This class represents a configuration file.
 *
 */
@RevisionInfo(revision = "$Revision: 68798 $", name = "$Name: 16.0.0.687_201612052302 $")
public class LsConfiguration implements Serializable {

	/**
	 * These names are shared with subclasses so that read and write use the same root element
	 * attributes and parameter element name.
	 */
	protected static final String PARAMETER_ELEMENT = "parameter";
	protected static final String CREATIONDATE_ATTRIBUTE = "creationdate";
	protected static final String TYPE_ATTRIBUTE = "type";
	protected static final String NAME_ATTRIBUTE = "name";
	
	private static final long serialVersionUID = -4744349336915264412L;
	/**
	 * the name of the element that contains the exportdate of the configuration
	 */
	private static final String EXPORTDATE_ATTRIBUTE = "exportdate";
	/**
	 * the name of the element that contains the description of the configuration
	 */
	private static final String DESCRIPTION_ELEMENT = "description";
	/**
	 * the name of the element that contains the categories of the configuration
	 */
	private static final String CATEGORIES_ELEMENT = "categories";
	
	/**
	 * contains all parameters for this configuration
	 */
	protected Map<String, ConfigurationParameter> parameterbykeys = new HashMap<>();
	
	/**
	 * Cached snapshot of the map values built by getAllParameter; every method that changes the
	 * map must set it to null so the next call rebuilds it.
	 */
	protected List<ConfigurationParameter> tmpparameterarray = null;
	
	protected int currentpos = 0;
	protected boolean nextcalled = false;
	protected boolean removecalled = false;
	/**
	 * shows, how many parameters are organized in this <code>LsConfiguration</code>
	 */
	public int parametercount = 0;
	/**
	 * contains the name of this configuration
	 */
	protected String configurationname;
	/**
	 * contains the description of this configuration
	 */
	protected String description;
	/**
	 * contains the timestamp of creationdate (in milliseconds) of this configuration
	 */
	protected long creationdate;
	/**
	 * contains the type of this configuration (global, local, merged-view)
	 */
	protected int type;
	/**
	 * contains the exportdate where this configuration was exported (or -1 if this is the original version)
	 */
	protected long exportdate;
	
	protected List<ConfigurationCategory> categories;
	
	/**
	 * creates a <code>LsConfiguration</code> Object
	 */
	public LsConfiguration()
	{
		super();
		// A new configuration is stamped with the current time; readFromXML overwrites it only
		// when the creationdate attribute is present.
		creationdate = java.util.Calendar.getInstance().getTimeInMillis();
		description = "";
		configurationname = "";
		// New instances start as a merged, not yet exported configuration with empty name and
		// description, so getXMLDocument never sets a null attribute.
		type = LsConfigurationConstants.TYPE_MERGED_CONFIGURATION;
		exportdate = LsConfigurationConstants.NOT_EXPORTED;
		categories = new ArrayList<ConfigurationCategory>();
	}

	/**
	 * adds a <code>ConfigurationParameter</code> to this configuration (OVERWRITES, IF PARAMETER EXISTS)
	 * @param configparam
	 */
	public void	addParameter(ConfigurationParameter configparam)
	{
		if(configparam == null)
		{
			return;
		}
		// Drop the cached list so getAllParameter picks up the new or replaced entry.
		tmpparameterarray = null;
		// Incremented even when the key already exists and the map entry is only replaced; isEmpty
		// relies on this count.
		parametercount++;
		// An existing parameter with the same key is silently replaced.
		parameterbykeys.put(configparam.getKey(), configparam);
	}
	/**
	 * puts a <code>ConfigurationParameter</code> to this configuration (OVERWRITES, IF PARAMETER EXISTS)
	 * @param configparam
	 */
	public void	putParameter(ConfigurationParameter configparam)
	{
		if(configparam == null)
		{
			return;
		}
		String key = configparam.getKey();
		// Removing first keeps the replace explicit; the end result in the map is the same as a
		// plain addParameter.
		if(parameterbykeys.containsKey(key))
		{
			ConfigurationParameter old = getParameter(key);
			removeParameter(old);
		}
		addParameter(configparam);
	}
	/**
	 * puts an array of <code>ConfigurationParameter</code> to this configuration (OVERWRITES, IF PARAMETER EXISTS)
	 * @param configparams
	 */
	public void	putParameterArray(ConfigurationParameter[] configparams)
	{
		if(configparams == null)
		{
			return;
		}
		// Null elements are skipped because putParameter returns early on null.
		for(int i=0;i<configparams.length;i++)
		{
			ConfigurationParameter parameter = configparams[i];
			putParameter(parameter);
		}
	}


	/**
	 * removes a <code>ConfigurationParameter</code> from this configuration
	 * @param configparam
	 * @return 
	 */
	public boolean removeParameter(ConfigurationParameter configparam)
	{
		// The key is read without a null check, so a null argument throws NullPointerException.
		// Always returns true, even when the key was absent.
		tmpparameterarray = null;
		parameterbykeys.remove(configparam.getKey());
		return true;
	}


	/**
	 * gets the <code>ConfigurationParameter</code> with key = key
	 * or null if ConfigurationParameter does not exist
	 * @param key
	 * @return 
	 */
	public ConfigurationParameter getParameter(String key)
	{
		// A key mapped to null and an absent key both yield null.
		if(parameterbykeys.containsKey(key))
		{
			ConfigurationParameter parameter = parameterbykeys.get(key);
			return parameter;
		}
		return null;
	}
	/**
	 * returns a Array of all available <code>ConfigurationParameter</code>
	 * @return 
	 */
	public List<ConfigurationParameter> getAllParameter()
	{
		// Returns the same mutable list on every call until the map changes, so callers that sort
		// or modify it affect later callers. Order follows HashMap iteration and is not stable
		// across changes.
		if(tmpparameterarray == null) {

			Collection<ConfigurationParameter> parameter = parameterbykeys.values();
			tmpparameterarray = new ArrayList<ConfigurationParameter>(parameter);
		}
		return tmpparameterarray;
		
	}
	/**
	 * returns a Array of all available <code>ConfigurationParameter</code> filtered by category name
     * @param categoryname The name of the category that contains the parameters.
     * @return List with parameters
	 */
	public List<ConfigurationParameter> getAllParameterByCategory(String categoryname)
	{
		List<ConfigurationParameter> tmplist = new ArrayList<ConfigurationParameter>();
		List<ConfigurationParameter> parameter = getAllParameter();
		for (ConfigurationParameter param : parameter) {
			// Prefix match: category "a" also matches "ab" and "a.b". A parameter with a null
			// category throws NullPointerException.
			if(param.getCategory().startsWith(categoryname))
			{
				tmplist.add(param);
			}
		}
		return tmplist;
		
	}
	

    /**
     * Get list of parameters and filters them by category and configuration query.
     *
     * @param category Category for the filter operation. NULL for no filter.
     * @param query Configuration query for the filter operation. NULL for no filter.
     * @return List with parameters for the given configuration query.
     */
    public List<ConfigurationParameter> getParameter(final String category, final LsConfigurationQuery query) {
        // Without any filter this returns the shared cached list itself, not a copy.
        List<ConfigurationParameter> parameter = getAllParameter();

        // Category filter
        if (category != null) {
            List<ConfigurationParameter> tmplist = new ArrayList<ConfigurationParameter>();
            for (ConfigurationParameter param : parameter) {
                if (param.getCategory().startsWith(category)) {
                    tmplist.add(param);
                }
            }
            parameter = tmplist;
        }

        // Configuration query filter
        if (query != null) {
            // Query fields are glob patterns; the second argument false is passed unchanged to
            // RegExHelper.
            RegExHelper regEx = new RegExHelper(RegExHelper.Type.GLOB, false);
            List<ConfigurationParameter> list = new ArrayList<ConfigurationParameter>();
            for (ConfigurationParameter param : parameter) {
                if (configurationFilter(regEx, param, query)) {
                    list.add(param);
                }
            }

            parameter = list;
        }

        return parameter;
    }

    /**
     * Check current configuration parameter for the given query.
     * @param regEx Regex helper.
     * @param param Current configuration parameter.
     * @param query Configuration query with the data for the searched parameter.
     * @return Returns TRUE, if the current configuration parameter is a  search hit.
     */
    public boolean configurationFilter(final RegExHelper regEx, final ConfigurationParameter param, final LsConfigurationQuery query) {
        // A reset query returns empty strings here instead of null, so each field is applied as an
        // empty pattern rather than skipped.
        String name = query.getName();
        String desc = query.getDescription();
        String key = query.getKey();
        String value = query.getValue();
        String stdValue = query.getStandardValue();

        // All non-null query fields must match; the first mismatch ends the check.
        if (name != null && !regEx.match(name, param.getName(), false)) {
            return false;
        }
        if (desc != null &&!regEx.match(desc, param.getDescription(), false)) {
            return false;
        }
        if (key != null &&!regEx.match(key, param.getKey(), false)) {
            return false;
        }
        // The parameter's value array is reduced to one string by LsConfigurationHelper before it
        // is matched.
        if (value != null &&!regEx.match(value, LsConfigurationHelper.getValue(param.getValues()), false)) {
            return false;
        }
        if (stdValue != null &&!regEx.match(stdValue, param.getDefaultvalue(), false)) {
            return false;
        }

        return true;
    }


	/**
	 * returns all Paramters in given Order as List<ConfigurationParameter>
	 * @param options
	 * @return 
	 */
	public List<ConfigurationParameter> getAllParameterSorted(int options)
	{
		List<ConfigurationParameter> configparam = getAllParameter();
		// Sorts the shared cached list in place, so the new order is visible to every later
		// getAllParameter caller until the map changes.
		Collections.sort(configparam, new ConfigurationParameterComparator(options));
		return configparam;
	}
	
	/**
	 * initializes this <code>LsConfiguration</code> from an input-<code>XML</code> Document
	 * @param xml
	 */
	public void initFromXML(File xml)
	{
		readFromXML(xml, false);
	}
	
	/**
	 * read the metadata from an xml
	 * @param xml
	 */
	public void readMetadataFromXML(File xml)
	{
		readFromXML(xml, true);
	}
	
	/**
	 * reads xml from File
	 * @param xml
	 * @param justmetadata
	 */
	public void readFromXML(File xml, boolean justmetadata)
	{
		try
		{
			// The two flags are passed to the DOMHelper factory unchanged.
			DocumentBuilder builder = DOMHelper.getBuilderFactory().newInstance(false, true).newDocumentBuilder();

			Document xmldoc = builder.parse(xml);

			Element configel = xmldoc.getDocumentElement();
			// Attributes that are missing keep their constructor defaults. A non-numeric type or
			// date throws NumberFormatException, which is not caught here.
			if(configel != null)
			{
				if(configel.hasAttribute(NAME_ATTRIBUTE))
				{
					configurationname = configel.getAttribute(NAME_ATTRIBUTE);
				}
				if(configel.hasAttribute(TYPE_ATTRIBUTE))
				{
					type = Integer.parseInt(configel.getAttribute(TYPE_ATTRIBUTE));
				}
				if(configel.hasAttribute(CREATIONDATE_ATTRIBUTE))
				{
					creationdate = Long.parseLong(configel.getAttribute(CREATIONDATE_ATTRIBUTE));
				}
				if(configel.hasAttribute(EXPORTDATE_ATTRIBUTE))
				{
					exportdate = Long.parseLong(configel.getAttribute(EXPORTDATE_ATTRIBUTE));
				}
				Node descriptionnode = DOMHelper.getChildElementByName(configel, DESCRIPTION_ELEMENT);
				if(descriptionnode != null)
				{
					description = DOMHelper.getTextValuesFromElement(descriptionnode,true);
				}
			}
			
			// Searches the whole document, not only direct children of the root.
			NodeList categorieNodeList = xmldoc.getElementsByTagName(CATEGORIES_ELEMENT); // retrieve the categories-element
			if (categorieNodeList != null) {
				

				// A second categories element aborts the read after the root metadata has already
				// been applied; the exception is thrown on to the caller.
				if (categorieNodeList.getLength() > 1)
					throw new SAXException("only one categories-element allowed");

				// With no categories element the list is empty and item(0) returns null, so this
				// block is skipped.
				Node categoriesel = categorieNodeList.item(0);
				if (categoriesel != null) {
					NodeList categorynodes = categoriesel.getChildNodes();
					if (categorynodes != null) {
						int categorycount = categorynodes.getLength();
						// Only element children become categories; text and comment nodes between
						// them are ignored. Categories are appended, so reading twice adds
						// duplicates.
						for (int i = 0; i < categorycount; i++) {
							Node current = categorynodes.item(i);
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
			
			if(justmetadata)
			{
				return;
			}
			
			// Every parameter element anywhere in the document is loaded; parameters already in
			// this configuration stay and are replaced only on the same key.
			NodeList parameterlist = xmldoc.getElementsByTagName(PARAMETER_ELEMENT); // retrieve all parameter-elements
			int paraCount = parameterlist.getLength();
			// A parse failure part way leaves the parameters added so far in place.
			for(int i=0;i<paraCount;i++)
			{
				Element parameterel = (Element)parameterlist.item(i);
				ConfigurationParameter configparam = new ConfigurationParameter();
				configparam.initFromXML(parameterel);
				addParameter(configparam);
			}
		}
		catch(ParserConfigurationException pcex)
		{
			// Parse and IO errors are thrown on, so the caller does not take a failed read for an
			// empty file.
			throw new IllegalStateException("cannot read configuration " + xml, pcex);
		}
		catch(FactoryConfigurationError fcex)
		{
			throw new IllegalStateException("cannot read configuration " + xml, fcex);
		}
		catch(SAXException sacex)
		{
			throw new IllegalStateException("cannot read configuration " + xml, sacex);
		}
		catch(IOException ioex)
		{
			throw new IllegalStateException("cannot read configuration " + xml, ioex);
		}
	}

	/**
	 * writes the information stored in this <code>LsConfiguration</code> to the given XML-File
	 * @param xmlfile
	 * @throws java.io.IOException
	 * @throws javax.xml.transform.TransformerException
	 */
	public void writeToXML(File xmlfile) throws IOException, TransformerException {
		writeXMLtoFile(xmlfile, getXMLDocument());
	}
	/**
	 * 
	 * @return XML Document
	 */
	public Document getXMLDocument()
	{
		Document xml = DOMHelper.newDocument();
		
		Element configurationel = xml.createElement("configuration");
		configurationel.setAttribute(NAME_ATTRIBUTE, getConfigurationname());
		configurationel.setAttribute(TYPE_ATTRIBUTE, Integer.toString(getType()));
		configurationel.setAttribute(CREATIONDATE_ATTRIBUTE, Long.toString(getCreationdate()));
		// The export date written is always the current time, not the exportdate field, so a file
		// read back reports when it was written.
		configurationel.setAttribute(EXPORTDATE_ATTRIBUTE, Long.toString(java.util.Calendar.getInstance().getTimeInMillis()));
		
		Element descel = xml.createElement(DESCRIPTION_ELEMENT);
		descel.appendChild(xml.createTextNode(description));
		configurationel.appendChild(descel);
		
		Element categoriesel = xml.createElement(CATEGORIES_ELEMENT);
		// The categories element is written even when the list is empty, so reading the file back
		// finds exactly one.
		for(int i=0;i<categories.size();i++)
		{
			ConfigurationCategory cat = categories.get(i);
			categoriesel.appendChild(cat.getXML(xml));
		}
		configurationel.appendChild(categoriesel);
		xml.appendChild(configurationel);
		// Parameters are direct children of the root and follow the categories element, in cached
		// list order.
		List<ConfigurationParameter> parameter = getAllParameter();
		for (ConfigurationParameter configparam : parameter) {
			configurationel.appendChild(configparam.getXML(xml));
		}
		return xml;
	}
	
	/**
	 * Writes the information stored in this <code>LsConfiguration</code> to given output File
	 * @param xmlfile
	 */
	protected void writeXMLtoFile(File xmlfile, Document xml) throws IOException, TransformerException
	{
		TransformerFactory transformerfact = DOMHelper.newTransformerFactory();
		// The stream is closed by try-with-resources even when the transform fails.
		try (OutputStream fos = DSIOMonitorUtils.newOutputStream(xmlfile)) {
			Transformer transformer = transformerfact.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(xml), new StreamResult(fos));
		}
	}
	/**
	 * returns a Properties object containing the key and first value of all active configuration-parameters
	 * @return 
	 */
	public Properties getAllParameterAsProperties()
	{
		// Sort option 2 matches SORT_DESCRIPTION_ASC; the sort also reorders the shared cached
		// list.
		List<ConfigurationParameter> configparams = getAllParameterSorted(2);
		Properties prop = new Properties();
		for (ConfigurationParameter parameter : configparams) {
			// Inactive parameters and those with no values are left out; only the first of several
			// values is kept.
			if(parameter.isActive())
			{
				String[] values = parameter.getValues();
				if((values != null) && (values.length>0))
				{
					prop.setProperty(parameter.getKey(), values[0]);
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
	/**
	 * Get the date when the configuration was exported.
	 * @return Returns the timestamp of the export operation. If the configuration was not exported, -1 will be returned.
	 */
	public long getExportdate() {
		return exportdate;
	}
	
	/**
	 * Set the date when the configuration was exported.
	 * @param date Timestamp of the configuration export.
	 */
	public void setExportdate(long date) {
		exportdate = date;
	}
	
	/**
	 * Checks, if this configuration is empty (without parameters).
	 * @return TRUE, if this configuration has no parameters.
	 */
	public boolean isEmpty(){
		// Based on parametercount, so a configuration whose parameters were all removed still
		// reports false.
		return (parametercount == 0);
	}

	/**
	 * @param key the key of the ConfigurationParameter to find
	 * @return true, iff this configuration contains a parameter with the specified key
	 */
	public boolean containsParameter(String key) {
		return parameterbykeys.containsKey(key);
	}

	/**
	 * Marks all parameter for the usage in the preview.
	 */
	public void setPreviewParameter() {
	    List<ConfigurationParameter> parameter = getAllParameter();
	    for (ConfigurationParameter param : parameter) {
	        param.setPreviewParameter();
        }
	}
	public List<ConfigurationCategory> getCategories() {
		// Returns the live list; changes by the caller affect what getXMLDocument writes.
		return categories;
	}
	public void setCategories(List<ConfigurationCategory> categories) {
		this.categories = categories;
	}

}
