/*
 * Builds the service configuration for the cipher manager and fills in where the system key file
 * and the superpassword digest file live, both directly under the configuration directory. Each
 * factory uses the private constructor, and init always runs last, so its two locations are set
 * after any properties copied from another configuration. Integer and long lookups return the
 * caller's default.
 */
package de.elvotec.liveserver.security.crypto.ext;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.io.File;

/**
 * Simple concrete implementation for properties wrapper specific to service.
 */
@RevisionInfo(revision="$Revision: 1.5 $", name="$Name: 11.0.0.329_201201102318 $")
public class CipherManagerConfiguration extends de.elvotec.liveserver.security.crypto.impl.CipherManagerConfiguration
implements ServiceConfiguration
{
  private static final long serialVersionUID = 1L;
  
  /** Creates a configuration with the standard property values */
  public static CipherManagerConfiguration newInstance()
  {
  CipherManagerConfiguration result = new CipherManagerConfiguration();
  result.init();
  return result;
  }
  
  private CipherManagerConfiguration()
  {
    super();
    // Prevent instance creation
  }
  
  /** Creates a configuration initialized from the given configuration */
  public static CipherManagerConfiguration newInstance (ServiceConfiguration config)
  {
    CipherManagerConfiguration result = new CipherManagerConfiguration();
    // Copy first so the two location properties set by init are written after the transferred
    // ones.
    result.transferProperties(config);
    result.init();
    return result;
  }

  private void init()
  {
    // Generate standard property values
    final String etc = FileNames.getConfDir() + File.separator;
    final String systemKey = etc + "system.key";
    final String systemDigest = etc + "system.digest";
    
    setProperty("reddot.security.crypto.systemkey.location", systemKey);
    setProperty("reddot.security.crypto.superpassword.digest.location", systemDigest);
  }
  
  /** {@inheritDoc} */
  @Override
  public int getInt(String name, int defaultValue)
  {
    // The name is ignored, so every integer lookup yields the default.
    return defaultValue;
  }
  
  /** {@inheritDoc} */
  @Override
  public long getLong(String name, long defaultValue)
  {
    // Like getInt, stored values are never consulted.
    return defaultValue;
  }
}
