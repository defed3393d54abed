package de.elvotec.liveserver.security.crypto.ext;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormInput;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.security.crypto.AlgorithmSpec;
import de.elvotec.liveserver.security.crypto.CipherException;
import de.elvotec.liveserver.security.crypto.CipherManager;
import de.elvotec.liveserver.security.crypto.CipherManagerFactory;
import de.elvotec.liveserver.security.crypto.KeySpecContext;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Utility methods to support creating crypto panel
 * 
 */
@RevisionInfo(revision="$Revision: 1.6 $", name="$Name: 11.0.0.329_201201102318 $")
public class CipherDialogUtils
{	
  private static final Logger log = LoggerFactory.getLogger(BasicLoggerConstants.CRYPTOGRAPHY);
  
  /**
   * This method creates an attribute with information about crypto keys for
   * displaying it in master/detail list.
   */
  public static Attribute loadDialogData(WebletSession webletSession)
  {
    // Stays null when the cipher manager cannot be obtained or fails; callers get null, not an
    // empty attribute.
    Attribute cipherAttribute = null;

    try
    {
      cipherAttribute = BAO.Attribute().newAttribute("cipher");
      CipherManager cipherManager = CipherManagerFactory.getCipherManager();

      // retrieve a list of all system keys available
      List<KeySpecContext> allSystemKeyContext = cipherManager.getAllSystemKeyContext();
      Iterator<KeySpecContext> it = allSystemKeyContext.iterator();

      // One child per system key, named after the key, holding its display properties.
      while (it.hasNext())
      {
        KeySpecContext ksc = it.next();

        // Add child attribute for each key
        Attribute systemKeysData = BAO.Attribute().newAttribute(ksc.getName());
        addProperties(webletSession, systemKeysData, ksc.getProperties());
        
        cipherAttribute.childsAdd(systemKeysData);
      }
    }
    catch (InstantiationException e)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Can not prepare dialog data. Reason: " + e.getMessage(), e, new Object[0]);
      }
    }
    catch (CipherException e)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Can not prepare dialog data. Reason: " + e.getMessage(), e, new Object[0]);
      }
    }

    return cipherAttribute;
  }

  /**
   * Add keySpecContext properties to attribute
   * 
   * @param webletSession
   *          current weblet session
   * @param keyAttribute
   *          attribute which will be the root attribute of properties
   * @param properties
   *          properties of the key
   */
  private static Attribute addProperties(final WebletSession webletSession, final Attribute keyAttribute, final Properties properties)
  {
    final CisResourceBundle rsrc = webletSession.getResourceBundle();
    Enumeration en = properties.keys();
    while(en.hasMoreElements())
    {
      // Enumeration order of Properties is unspecified, so child order does not follow any key
      // order.
      final String key = (String) en.nextElement();
      final String value = properties.getProperty(key);
      
      String attributeValue = value;
      Attribute attrProperty = BAO.Attribute().newAttribute();
      attrProperty.setName(key);
      
      if(KeySpecContext.PROP_KEY_STATE.equals(key))
      {
        // The numeric state becomes part of a resource key, so state 1 is shown with the text of
        // "hfl_SCM_SystemKeyState_1".
        final String stateText = "hfl_SCM_SystemKeyState_" + value;
        final String message = rsrc.get(stateText);
          
        attributeValue = message;
        attrProperty.setValue(attributeValue);
        
        try
        {
          // The displayed text is set before parsing, so a non-numeric state still shows its
          // lookup text but never allows deletion.
          final int state = Integer.parseInt(value);
          
          // States 6, 0 and 1 mark a key as deletable; the flag is added beside the key's
          // properties, not under the state entry.
          if(state == 6 || state == 0 || state == 1)
          {
            // add deleteAllowed property if system key state is 6, 0 or 1
            Attribute delAllowed = BAO.Attribute().newAttribute();
            delAllowed.setName("deleteAllowed");
            delAllowed.setValue("true");
            keyAttribute.childsAdd(delAllowed);
          }
        }
        catch (NumberFormatException nfe)
        {
          if(log.isDebugEnabled())
            log.debug("Can not convert system key state. ", nfe, new Object[0]);
        }
        
      }
      else if(KeySpecContext.PROP_KEY_UNLOCKED.equals(key))
      {
        String stateText = null;
        // Any value other than exactly "true", including null, is shown as the false text.
        if("true".equals(value))
          stateText = "hflYesEqualstrue";
        else
          stateText = "hflYesEqualsfalse";
        final String message = rsrc.get(stateText);
        
        attributeValue = message;
        attrProperty.setValue(attributeValue);
      }
      else if(KeySpecContext.PROP_KEY_TIME.equals(key))
      {
        final Locale locale = webletSession.getGuiLocale();
        
        try
        {
          // The time is milliseconds since the epoch, formatted in the GUI locale with medium date
          // and time style.
          final long time = Long.parseLong(value);
          final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
          final String formattedDate = dateFormat.format(new Date(time));
          
          attributeValue = formattedDate;
          attrProperty.setValue(attributeValue);
          
        }
        catch (NumberFormatException nfe)
        {
          if(log.isDebugEnabled())
            log.debug("Can not convert system key time.", nfe, new Object[0]);
          
          // On a non-numeric time the raw property value is shown unchanged.
          attrProperty.setValue(attributeValue);
        }
      }
      else
      {
        attrProperty.setValue(attributeValue);
      }
         
      keyAttribute.childsAdd(attrProperty);
      // The description is added twice: under its property name and again as "description", with
      // the raw value.
      if (KeySpecContext.PROP_KEY_DESCRIPTION.equals(key))
      {
        final Attribute attrDesc = BAO.Attribute().newAttribute();
        attrDesc.setName("description");
        attrDesc.setValue(value);
        keyAttribute.childsAdd(attrDesc);
      }
    }
    return keyAttribute;
  }
  
  /**
   * This method creates an editor panel for setting cryptographical data concerning keys and used algorithms.
   * @param webletSession current weblet session
   * @param table table to which the components of the editor panel will be appended
   * @param reqParameter contains request parameter <code>Map</code>, it the <code>Map</code> is not 
   * <code>null</code> then values from this parameter will be used to initialize editor components
   * @param action action taking place when some editor component is changed 
   * @param isGeneric determines if panel is generic(when it is used as pmtBox) or it is not
   * @throws Exception if a key algorithm or key size is not supported
   */
  public static void createCipherPanel(final WebletSession webletSession, final WebletRequestImpl req, final WebFormTable table, final Map<String, String[]> reqParameter, final String action, boolean isGeneric) throws Exception
  {
    final CisResourceBundle rsrc = webletSession.getResourceBundle();
    
    // Generic panels prefix every algorithm and size field name with "." so they match the names
    // used in controlCryptoParameter.
    String attrPrefix = "";
    // the case of generic components
    if(isGeneric)
    {
      attrPrefix = ".";
    }
    
    CipherManager cipherManager = CipherManagerFactory.getCipherManager();
    
    // get supported algorithms for key generation
    final String[] algorithmForKeyGeneration = cipherManager.getSupportedAlgorithmsForKeyGeneration();
    
    // get algorithm id selected for key generation
    String paramValue = getRequestValue(reqParameter, attrPrefix + KeySpecContext.PROP_KEY_ALGORITHM_ID);
    AlgorithmSpec selectedAlgorithmForKeyGeneration;
    if (paramValue == null)
    {
      // With no algorithm in the request, the first supported key generation algorithm is
      // preselected; an empty list from the manager makes this index fail.
      selectedAlgorithmForKeyGeneration = cipherManager.getAlgorithmSpec(algorithmForKeyGeneration[0]);
    } else
    {
      selectedAlgorithmForKeyGeneration = cipherManager.getAlgorithmSpec(paramValue);
    }

    final WebFormSelect selectBoxAlgorithmForKeyGeneration = new WebFormSelect(attrPrefix + KeySpecContext.PROP_KEY_ALGORITHM_ID);
    AlgorithmSpec aSpec = null;
    for (int i = 0; i < algorithmForKeyGeneration.length; i++)
    {
      aSpec = cipherManager.getAlgorithmSpec(algorithmForKeyGeneration[i]);

      boolean selected = selectedAlgorithmForKeyGeneration.getAlgorithmId().equals(aSpec.getAlgorithmId());
      selectBoxAlgorithmForKeyGeneration.addOption(aSpec.getAlgorithmId(), aSpec.getDisplayName(), selected);
    }
    
    // Changing the algorithm resubmits the form with box set to this select's name, so the size
    // list is rebuilt for the newly chosen algorithm.
    selectBoxAlgorithmForKeyGeneration.setEventHandler("onChange", "localSubmit", new String[] { "'" + action + "'",
        "'?box=" + KeySpecContext.PROP_KEY_ALGORITHM_ID + "'" });
    
    final WebFormSelect selectBoxAlgorithmSizeForKeyGeneration = new WebFormSelect(attrPrefix + KeySpecContext.PROP_KEY_SIZE
        , reqParameter);
    
    selectBoxAlgorithmSizeForKeyGeneration.setNodeAttribute("style", "width:50px");
    
    // preselect the default key size of the algorithm unless the size comes from the request
    final int[] supportedKeySizesForKeyGeneration = selectedAlgorithmForKeyGeneration.getSupportedKeySizes();
    // The size options come from the selected algorithm, not from the first one, so they always
    // match the algorithm shown as selected.
    for (int i = 0; i < supportedKeySizesForKeyGeneration.length; i++)
    {
      final String KeySize = Integer.toString(supportedKeySizesForKeyGeneration[i]);

      // After a plain resubmit the size box keeps the submitted size through reqParameter; only
      // the first render, or a change of the algorithm box itself, preselects the algorithm's
      // default key size.
      if (reqParameter != null && !KeySpecContext.PROP_KEY_ALGORITHM_ID.equals(req.getParameter("box")))
      {
        selectBoxAlgorithmSizeForKeyGeneration.addOption(KeySize, KeySize);
      } else
      {
        boolean selected = selectedAlgorithmForKeyGeneration.getKeySize() == supportedKeySizesForKeyGeneration[i];
        selectBoxAlgorithmSizeForKeyGeneration.addOption(KeySize, KeySize, selected);
      }
    }
    
    table.createAndAppendCell(rsrc.get("hfl_SCM_keyAlgorithm"), "ioWebFormFieldLabel");
    table.createAndAppendCell(new WebFormElement[] { selectBoxAlgorithmForKeyGeneration , selectBoxAlgorithmSizeForKeyGeneration});
    table.appendRow();
    
    final WebFormSelect selectBoxAlgorithmForKeyEncryption = new WebFormSelect(attrPrefix + KeySpecContext.PROP_WRAP_KEY_ALGORITHM_ID);
    selectBoxAlgorithmForKeyEncryption.setNodeAttribute("style", "width:150px");
    final String[] algorithmForKeyEncryption = cipherManager.getSupportedAlgorithmsForKeyEncryption();
    
    // get algorithm id selected for key encryption
    paramValue = getRequestValue(reqParameter, attrPrefix + KeySpecContext.PROP_WRAP_KEY_ALGORITHM_ID);
    AlgorithmSpec selectedAlgorithmForKeyEncryption;
    if (paramValue == null)
    {
      // Same default as for key generation: the first supported key encryption algorithm, which
      // fails on an empty list.
      selectedAlgorithmForKeyEncryption = cipherManager.getAlgorithmSpec(algorithmForKeyEncryption[0]);
    } else
    {
      selectedAlgorithmForKeyEncryption = cipherManager.getAlgorithmSpec(paramValue);
    }
    
    for (int i = 0; i < algorithmForKeyEncryption.length; i++)
    {
    	aSpec = cipherManager.getAlgorithmSpec(algorithmForKeyEncryption[i]);

      boolean selected = selectedAlgorithmForKeyEncryption.getAlgorithmId().equals(aSpec.getAlgorithmId());
      selectBoxAlgorithmForKeyEncryption.addOption(aSpec.getAlgorithmId(), aSpec.getDisplayName(), selected);
    }
    selectBoxAlgorithmForKeyEncryption.setEventHandler("onChange", "localSubmit", new String[] { "'" + action + "'",
        "'?box=" + KeySpecContext.PROP_WRAP_KEY_ALGORITHM_ID + "'" });

    final WebFormSelect selectBoxAlgorithmSizeForKeyEncryption = new WebFormSelect(attrPrefix + KeySpecContext.PROP_WRAP_KEY_SIZE, reqParameter);
    selectBoxAlgorithmSizeForKeyEncryption.setNodeAttribute("style", "width:50px");
    
    final int[] supportedKeySizesForKeyEncryption = selectedAlgorithmForKeyEncryption.getSupportedKeySizes();
    for (int i = 0; i < supportedKeySizesForKeyEncryption.length; i++)
    {
      final String KeySize = Integer.toString(supportedKeySizesForKeyEncryption[i]);

      // As for the generation sizes, a size from the request wins unless this select's own
      // algorithm box triggered the submit.
      if (reqParameter != null && !KeySpecContext.PROP_WRAP_KEY_ALGORITHM_ID.equals(req.getParameter("box")))
      {
        selectBoxAlgorithmSizeForKeyEncryption.addOption(KeySize, KeySize);
      }
      else
      {
        boolean selected = selectedAlgorithmForKeyEncryption.getKeySize() == supportedKeySizesForKeyEncryption[i];
        selectBoxAlgorithmSizeForKeyEncryption.addOption(KeySize, KeySize, selected);
      }
    }
    
    table.createAndAppendCell(rsrc.get("hfl_SCM_wrapKeyAlgorithm"), "ioWebFormFieldLabel");
    table.createAndAppendCell(new WebFormElement[] { selectBoxAlgorithmForKeyEncryption , selectBoxAlgorithmSizeForKeyEncryption });
    table.appendRow();
    
    // Asymmetric key encryption asks for public and private key locations; any other algorithm
    // asks for a password and its confirmation instead.
    if (selectedAlgorithmForKeyEncryption.isAsymetric())
    {
      table.createAndAppendCell(rsrc.get("hfl_SCM_CryptoKeyPublic"), "ioWebFormFieldLabel");
      table.createAndAppendCell(new WebFormInput("cryptoASMPublicKeyName", 48, 150, "", reqParameter), "ioWebFormInput");
      table.appendRow();
      table.createAndAppendCell(rsrc.get("hfl_SCM_CryptoKeyPrivate"), "ioWebFormFieldLabel");
      table.createAndAppendCell(new WebFormInput("cryptoASMPrivateKeyName", 48, 150, "", reqParameter), "ioWebFormInput");
      table.appendRow();
    }
    else
    {
      table.createAndAppendCell(rsrc.get("hfl_SCM_pbePassword"), "ioWebFormFieldLabel");
      table.createAndAppendCell(new WebFormInput("cryptoPBEPassword", 48, 150, false, true, "", reqParameter), "ioWebFormInput");
      table.appendRow();
      table.createAndAppendCell(rsrc.get("lblConfpass"), "ioWebFormFieldLabel");
      table.createAndAppendCell(new WebFormInput("cryptoPBEPasswordConf", 48, 150, false, true, "", reqParameter), "ioWebFormInput");
      table.appendRow();
    }
  }
  
  /**
   * Retrieve a value for parameter key with the given paramName from the given request Map 
   * @param reqParameter map which contains parameter names and related values
   * @param paramName parameter name
   * @return value for parameter name
   */
  private static String getRequestValue(final Map<String, String[]> reqParameter, String paramName)
  {
    String result = null;
    if(reqParameter != null)
    {
      String[] values = reqParameter.get(paramName);
      if (values != null)
      {
        // Only the first value of a repeated parameter is used; a missing parameter or a null map
        // gives null.
        result = values[0];
      }
    }
    return result;
  }

  /**
   * Controls the parameters of encryption. Checks if a key(for asymmetric algorithms) or password(for symmetric) is specified.
   * @param webletSession current weblet session
   * @param req current request
   * @param isGeneric determines if panel is generic(when it is used as pmtBox) or it is not
   * @return  corresponding message if some problems occurred 
   */
  public static Message controlCryptoParameter(final WebletSession webletSession, WebletRequestImpl req, boolean isGeneric)
  {
    Message msg = null;
    
    String attrPrefix = "";
    // the case of generic components
    if(isGeneric)
    {
      attrPrefix = ".";
    }
    
    AlgorithmSpec aSpec = null;
    try
    {
      CipherManager cipherManager = CipherManagerFactory.getCipherManager();
      
      final String encryption = req.getParameter(attrPrefix + KeySpecContext.PROP_WRAP_KEY_ALGORITHM_ID);
      
      // A missing or unknown algorithm id leaves aSpec null or logs the failure; either way the
      // password branch below is checked.
      aSpec = cipherManager.getAlgorithmSpec(encryption);
    } catch (Exception ex)
    {
      log.log("", ex, new Object[0]);
    }
    // Asymmetric keys need both key locations; the private one is only checked when the public one
    // passed, so at most one message is returned.
    if (aSpec != null && aSpec.isAsymetric())
    {
      msg = controlURL(webletSession, req, "cryptoASMPublicKeyName", "hfl_SCM_WARNING_SystemKeyLoad");
      
      if (msg == null)
      {
        msg = controlURL(webletSession, req, "cryptoASMPrivateKeyName", "hfl_SCM_WARNING_SystemKeyLoad");
      }     
    }
    else
    {
      msg = controlPassword(webletSession, req, "cryptoPBEPassword", "cryptoPBEPasswordConf");
    }
    
    return msg;
  }
  
  /**
   * Controls the  password. Checks if the password is empty or its first inputting is wrong.
   * @param webletSession current weblet session
   * @param req current request
   * @param passwordParam name of password request parameter to control
   * @param passwordConfParam name of password request parameter for confirming password
   * @return corresponding message if some problems occurred 
   */
  public static Message controlPassword (WebletSession webletSession, WebletRequestImpl req, final String passwordParam, final String passwordConfParam)
  {
    Message msg = null;
    
    final String password = req.getParameter(passwordParam);
    if (StringTool.isEmptyString(password))
    {
      final CisResourceBundle rsrc = webletSession.getResourceBundle();
      msg = new Message(0, 0, "CRG0003F", rsrc.get("pmtEmptyPassword"));
    } 
    else
    {
      final String passwordConf = req.getParameter(passwordConfParam);
      // A missing confirmation parameter is null and never equals the password, so it gives the
      // confirmation message.
      if (!password.equals(passwordConf))
      {
        final CisResourceBundle rsrc = webletSession.getResourceBundle();
        msg = new Message(0, 0, "CRG0003F", rsrc.get("pmtConfPassword"));
      }
    }
    return msg;
  }
  
  /**
   * Controls the salt. Checks if the salt is empty or its first inputting is wrong.
   * @param webletSession current weblet session
   * @param req current request
   * @return corresponding message if some problems occurred 
   */
  public static Message controlSalt (WebletSession webletSession, WebletRequestImpl req)
  {
    Message msg = null;
    
    final String salt = req.getParameter("cryptoPBESalt");
    if(StringTool.isEmptyString(salt))
    {
      final CisResourceBundle rsrc = webletSession.getResourceBundle();
      msg = new Message(0, 0, "CRG0003F", rsrc.get("pmtEmptySalt"));
    }
    else 
    {
      final String saltConf = req.getParameter("cryptoPBESaltConf");
      // The salt is compared as text with its confirmation; a missing confirmation fails.
      if(!salt.equals(saltConf))
      {
        final CisResourceBundle rsrc = webletSession.getResourceBundle();
        msg = new Message(0, 0, "CRG0003F", rsrc.get("pmtSaltConf"));
      }
    }
    return msg;
  }
  
  /**
   * Controls the given iteration count.
   *  Checks if the input is empty, if it is a number,
   *  if it is greater that 0 and if its first inupting is correct.
   * @param webletSession current weblet session
   * @param req current request
   * @return corresponding message if some problems occurred 
   */
  public static Message controlIteration(WebletSession webletSession, WebletRequestImpl req)
  {
    Message msg = null;
    final CisResourceBundle rsrc = webletSession.getResourceBundle();
    final String iteration = req.getParameter("cryptoPBEIterationCount");

    if(StringTool.isEmptyString(iteration))
    {
      msg = new Message(0, 0, "CRG0003F", rsrc.get("pmtEmptyIteration"));
    }
    else
    {
      // Non-numeric input becomes -1, so it fails the same check as zero or negative counts.
      int iterationCount = StringTool.toInt(iteration, -1);
      if (iterationCount > 0)
      {
        final String iterationConf = req.getParameter("cryptoPBEIterationCountConf");
        // The confirmation is compared as raw text, so "10" and "010" do not match even though
        // both parse to 10.
        if(!iteration.equals(iterationConf))
        {
          msg = new Message(0, 0, "CRG0003F", rsrc.get("pmtIterationConf"));
        }
      }
      else
      {
        msg = new Message(0, 0, "CRG0003F", rsrc.get("pmtIterationError"));
      }
    }
    return msg;
  }
  
  /**
   * Controls the parameter value. Checks it the value is empty or not.
   * @param webletSession current weblet session
   * @param req current request
   * @param paramName request parameter name 
   * @param msgID id of message to return if a value of the parameter is empty
   * @return corresponding message if some problems occurred 
   */
  public static Message controlParameterValue (WebletSession webletSession, WebletRequestImpl req, final String paramName, final String msgID)
  {
    Message msg = null;

    final String value = req.getParameter(paramName);
    if(StringTool.isEmptyString(value))
    {
      final CisResourceBundle rsrc = webletSession.getResourceBundle();
      msg = new Message(0, 0, "CRG0003F", rsrc.get(msgID));
    }
    
    return msg;
  }
  
  /**
   * Controls parameter value to be a valid URL
   * @param webletSession current weblet session
   * @param req current request
   * @param paramName request parameter name 
   * @param msgID id of message to return if a value of the parameter is not a valid URL
   * @return corresponding message if some problems occurred 
   */
  public static Message controlURL(WebletSession webletSession, WebletRequestImpl req, final String paramName, final String msgID)
  {
    Message msg = null;

    final String value = req.getParameter(paramName);
    // The value must be non empty and CipherParams must load a key from it before its URL syntax
    // is checked.
    if(StringTool.isEmptyString(value) || CipherParams.loadAsymetricKeyFromUrl(value) == null)
    {
      final CisResourceBundle rsrc = webletSession.getResourceBundle();
      msg = new Message(0, 0, "CRG0003F", rsrc.get(msgID));
    }
    else
    {
      final CisResourceBundle rsrc = webletSession.getResourceBundle();
      try
      {
        // create URL to control if this is a correct URL or not
        new URL(value);
      } catch (MalformedURLException e)
      {
        msg = new Message(0, 0, "CRG0003F", rsrc.get(msgID));
      }
    }  
    return msg;
  }

}
