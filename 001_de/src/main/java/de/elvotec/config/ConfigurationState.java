/*
 * Tracks how far the web application's setup has got, as boolean flags kept in memory and
 * persisted as Java properties in WEB-INF/doconfig under the application's real path. One shared
 * instance is created lazily through InstanceGuard, from either a ServletContext or a plain
 * directory path. Construction loads the file; if the file does not exist, every setup step is
 * marked done and the file is written. Each setter that turns a step on stores "true" and rewrites
 * the whole file at once. Setting STATE_COMPLETE deletes the file, and two JNDI connection checks
 * decide whether the schema check can veto the database flag.
 */
package de.elvotec.config;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FlushableUtils;
import de.elvotec.idea.log.Console;
import de.elvotec.jndi.JNDIHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;

@RevisionInfo(revision="$Revision: 1.19 $",name="$Name: 11.0.0.329_201201102318 $")
public class ConfigurationState {
	protected static final String DOCONFIGURATION_FILE = "WEB-INF/doconfig";


    /**
     * State codes for currentstate. The class itself reacts only to STATE_COMPLETE; the other
     * codes are stored and returned unchanged.
     */
    public static final int STATE_UNKNOWN = -1;
    public static final int STATE_COMPLETE = 1;
    public static final int STATE_INCOMPLETE = 2;
    public static final int STATE_SETUPSERVLET = 3;
    public static final int STATE_BASECONFIG = 4;
     public static final int STATE_CALLSETUPSERVLET = 5;

    private int currentstate = STATE_UNKNOWN;

    private ServletContext context = null;
    private String contextpath;
	private boolean databaseconfigured; 
	private boolean librarypathconfigured;
	private boolean scriptsconfigured;
	private boolean scriptsexecuted;
	private boolean systemdbdatasourcepresent;
	private boolean validschema;
	private boolean skipschemacheck;
	private boolean guesscontextpath;

    protected final static String DOCONFIG_NAME = "WEB-INF/doconfig";
    /**
     * Persisted view of the flags. It gets a key only when a flag is set to true, plus
     * guesscontextpath either way; clearing a flag changes the field but not this map.
     */
    private Properties configstateproperties;

    
	/**
	 * Every flag starts false except guesscontextpath. init() runs before the ServletContext
	 * constructor stores its context, so the first read goes through contextpath; for example,
	 * "/srv/app" becomes "/srv/app/WEB-INF/doconfig" on a "/" separator.
	 */
	private ConfigurationState(String contextpath) {
		this.contextpath = contextpath;
		databaseconfigured = false;
		librarypathconfigured = false;
		scriptsconfigured = false;
		scriptsexecuted = false;
		systemdbdatasourcepresent = false;
		validschema = false;
		skipschemacheck = false;
		configstateproperties = new Properties();
		this.guesscontextpath = true;

		init();
	}
    private ConfigurationState(ServletContext context) {
    	// Passes the context's real path of "" so that init can find the file before the context
    	// field is assigned. Later lookups go through the context itself.
    	this(context.getRealPath(""));
    	this.context = context;
    }

    /**
     * Uses the servlet context when one is set; otherwise it joins contextpath and the relative
     * path with the platform separator.
     */
    private String getRealPath(String relativepath) {
		if (context != null) {
			return context.getRealPath(relativepath);
		}
		else {
			return contextpath + File.separator + relativepath;
		}
	}
    private void init() {
        String path = getRealPath(DOCONFIG_NAME);

        File doconfigfile = new File(path);
        if(doconfigfile.exists()) {
        	// An empty file leaves the constructor defaults in place and writes nothing.
        	if(doconfigfile.length() > 0L) {
        		configstateproperties = new Properties();
        		FileInputStream in = null;
        		try {
        			in = new FileInputStream(doconfigfile);
					configstateproperties.load(in);
					// Boolean.valueOf(String) is true only for "true" in any letter case. A
					// missing key yields null and therefore false.
					databaseconfigured = Boolean.valueOf(configstateproperties.getProperty("databaseconfigured"));
					librarypathconfigured = Boolean.valueOf(configstateproperties.getProperty("librarypathconfigured"));
					scriptsconfigured = Boolean.valueOf(configstateproperties.getProperty("scriptsconfigured"));
					scriptsexecuted = Boolean.valueOf(configstateproperties.getProperty("scriptsexecuted"));
					skipschemacheck = Boolean.valueOf(configstateproperties.getProperty("skipschemacheck"));
					// Unlike the other flags, guesscontextpath defaults to true when its key is
					// absent.
					if (configstateproperties.containsKey("guesscontextpath")) {
						guesscontextpath = Boolean.valueOf(configstateproperties.getProperty("guesscontextpath"));
					}
					else {
						guesscontextpath = true;
					}
				} catch (FileNotFoundException e) {
					// Read errors are only logged. Flags parsed before the failure keep their
					// values, and the rest keep their defaults.
					e.printStackTrace(Console.ignore);
				} catch (IOException e) {
					e.printStackTrace(Console.ignore);
				}
				finally {
					IOUtils.closeQuietly(in);
				}
        	}
        }
        else {
        	// No file means setup is treated as finished. Each of these five setters stores "true"
        	// and saves, and saveState runs once more after them, so the file is written six
        	// times.
        	setDatabaseconfigured(true);
        	setLibrarypathconfigured(true);
        	setScriptsconfigured(true);
        	setScriptsexecuted(true);
        	setSkipschemacheck(true);
    		saveState();
        }
    	// The flag is true only when both named data sources answer. This check runs on every
    	// construction, whether or not the file existed.
    	if (JNDIHelper.checkConnection("LiveServerMasterDB") && JNDIHelper.checkConnection("LiveServerUserDB")) {
    		setSystemdbdatasourcepresent(true);
    	}
    	else {
    		setSystemdbdatasourcepresent(false);
    	}
    }

    /**
     * Creates the shared instance only if none exists yet. An existing instance keeps its earlier
     * path or context.
     */
    public static ConfigurationState getInstance(String servletcontextpath) {
        return InstanceGuard.getInstace(servletcontextpath);
    }
    /**
     * On an existing instance this replaces the stored context, so later file paths resolve
     * through the newest context.
     */
    public static ConfigurationState getInstance(ServletContext context) {
        ConfigurationState instance = InstanceGuard.getInstance(context);

        return instance;
    }

    public int getCurrentstate() {
        return currentstate;
    }

    /**
     * Moving to STATE_COMPLETE deletes doconfig first and then stores the code.
     */
    public void setCurrentstate(int newstate) {

        if(newstate == STATE_COMPLETE) {
            checkConfigurationFile();
        }

        this.currentstate = newstate;
    }

    public void setDatabaseConfigurationComplete() {
        setDatabaseconfigured(true);
    }
    /**
     * Reads the raw fields, so unlike isDatabaseconfigured it ignores the schema check, and it
     * ignores skipschemacheck.
     */
    public boolean isConfigurationComplete() {
    	return (databaseconfigured && librarypathconfigured && scriptsconfigured && scriptsexecuted);
    }

    /**
     * The result of delete() is not checked. A later setter that saves will create the file again.
     */
    private void checkConfigurationFile() {
        String path = getRealPath(DOCONFIG_NAME);


        File doconfigfile = new File(path);
        if(doconfigfile.exists()) {
        	doconfigfile.delete();

        }
        
    }

    /**
     * The four setters each rewrite the file, and then setCurrentstate(STATE_COMPLETE) deletes it.
     * The flags therefore end true in memory with no file left on disk.
     */
    public void setConfigurationComplete() {
		setDatabaseconfigured(true);
		setScriptsconfigured(true);
		setScriptsexecuted(true);
		setLibrarypathconfigured(true);
        setCurrentstate(STATE_COMPLETE);
    }

    private void setContext(ServletContext context) {
        this.context = context;
    }

	public boolean isDatabaseconfigured() {
		// When the system data sources are present, an invalid schema forces false whatever the
		// stored flag says.
		if (isSystemdbdatasourcepresent() && ! isValidschema()) {
			return false;
		}
		return databaseconfigured;
	}

	public void setDatabaseconfigured(boolean databaseconfigured) {
		// Only true is persisted. Passing false changes the field alone.
		if (databaseconfigured) {
			configstateproperties.setProperty("databaseconfigured", "true");
			saveState();
		}
		this.databaseconfigured = databaseconfigured;
	}

	public boolean isLibrarypathconfigured() {
		return librarypathconfigured;
	}

	public void setLibrarypathconfigured(boolean librarypathconfigured) {
		if (librarypathconfigured) {
			configstateproperties.setProperty("librarypathconfigured", "true");
			saveState();
		}
		this.librarypathconfigured = librarypathconfigured;
	}

	/**
	 * Overwrites the file with the whole properties map. Open or write errors are logged and
	 * swallowed.
	 */
	protected void saveState() {
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(getRealPath(DOCONFIG_NAME));
			configstateproperties.store(fout, "ConfigState written bei ConfigurationState.");
		} catch (FileNotFoundException e) {
			e.printStackTrace(Console.ignore);
		} catch (IOException e) {
			e.printStackTrace(Console.ignore);
		}
		finally {
			FlushableUtils.flushCloseQuietly(fout);
		}
	}

	@RevisionInfo(revision="$Revision: 1.19 $",name="$Name: 11.0.0.329_201201102318 $")
    static class InstanceGuard {
        private static ConfigurationState instance;

        /**
         * The first call constructs the instance from the context. Every later call only swaps the
         * context in.
         */
        public static ConfigurationState getInstance(ServletContext context)
        {
            if(instance == null)
                instance = new ConfigurationState(context);
            else
                instance.setContext(context);

            return instance;
        }
        /**
         * Never replaces anything on an existing instance.
         */
        public static ConfigurationState getInstace(String servletcontextpath)
        {
            if(instance == null)
                instance = new ConfigurationState(servletcontextpath);
            return instance;
        }
    }
	public boolean isScriptsconfigured() {
		return scriptsconfigured;
	}
	public void setScriptsconfigured(boolean scriptsconfigured) {
		if (scriptsconfigured) {
			configstateproperties.setProperty("scriptsconfigured", "true");
			saveState();
		}
		this.scriptsconfigured = scriptsconfigured;
	}
	public boolean isScriptsexecuted() {
		return scriptsexecuted;
	}
	public void setScriptsexecuted(boolean scriptsexecuted) {
		if (scriptsexecuted) {
			configstateproperties.setProperty("scriptsexecuted", "true");
			saveState();
		}
		this.scriptsexecuted = scriptsexecuted;
	}
	public boolean isSystemdbdatasourcepresent() {
		return systemdbdatasourcepresent;
	}
	private void setSystemdbdatasourcepresent(boolean systemdbdatasourcepresent) {
		this.systemdbdatasourcepresent = systemdbdatasourcepresent;
	}
	public boolean isValidschema() {
		return validschema;
	}

	/**
	 * With the data sources present, the schema result also becomes databaseconfigured. true is
	 * persisted, while false clears the flag in memory only.
	 */
	public void setValidschema(boolean validschema) {
		this.validschema = validschema;
		if (isSystemdbdatasourcepresent()) {
			setDatabaseconfigured(validschema);
		}
	}

	public boolean isSkipschemacheck() {
		return skipschemacheck;
	}
	public void setSkipschemacheck(boolean skip) {
		// The field is set before persisting, and only true is written to the file.
		this.skipschemacheck = skip;
		if (skip) {
			configstateproperties.setProperty("skipschemacheck", "true");
			saveState();
		}
	}

	public boolean isGuesscontextpath() {
		return guesscontextpath;
	}

	/**
	 * Both true and false are written, and the file is saved on every call.
	 */
	public void setGuesscontextpath(boolean guesscontextpath) {
		if (guesscontextpath) {
			configstateproperties.setProperty("guesscontextpath", "true");
		}
		else {
			configstateproperties.setProperty("guesscontextpath", "false");			
		}
		saveState();
		this.guesscontextpath = guesscontextpath;
	}
}
