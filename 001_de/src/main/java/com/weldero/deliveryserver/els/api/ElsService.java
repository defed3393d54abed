/*
 * Acts as the entry point to ELS functions. config loads an ElsSubService implementation by class
 * name through the ClassLoaderService with the ELS_10_1 loader, configures it with the same
 * context and registers it as a sub service. getCapTicket delegates to that instance, so config
 * must finish before it is called.
 */
package com.weldero.deliveryserver.els.api;

import com.weldero.deliveryserver.authentication.Authentication;
import com.weldero.deliveryserver.lang.ClassLoaderService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.SingletonEnum;

/**
 * ELS service definition and central access to ELS services
 */
@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ElsService
  extends DefaultService
{
  private ClassLoaderService classLoaderService;
  private ElsSubService elsSubService;

  public void config(ServiceConfigContext context)
  {
    super.config(context);
    this.classLoaderService = ((ClassLoaderService)context.getService(SingletonEnum.CLASSLOADERSERVICE));

    // Reflection failures are rethrown as IllegalArgumentException, so a missing or
    // non-instantiable implementation makes configuration fail rather than leaving elsSubService
    // null.
    try
    {
      Class subServiceClass = this.classLoaderService.loadClass(ClassLoaderService.ClassLoaderType.ELS_10_1, "com.weldero.deliveryserver.els.impl.ElsSubServiceImpl");
      // newInstance needs a public no-argument constructor on the loaded class.
      this.elsSubService = ((ElsSubService)subServiceClass.newInstance());
      this.elsSubService.config(context);
      super.register(this.elsSubService);
    }
    catch (ClassNotFoundException classNotFoundException)
    {
      throw new IllegalArgumentException(classNotFoundException);
    }
    catch (InstantiationException instantiationException) {
      throw new IllegalArgumentException(instantiationException);
    } catch (IllegalAccessException illegalAccessException) {
      throw new IllegalArgumentException(illegalAccessException);
    }
  }

  public Class<Authentication> getCapSsoAuthenticationClass()
  {
    try {
      // Loads the class again through the service's loader on every call, using the same ELS_10_1
      // loader type as the sub service.
      return this.classLoaderService.loadClass(ClassLoaderService.ClassLoaderType.ELS_10_1, "com.weldero.deliveryserver.els.api.CapSsoAuthentication");
    }
    catch (ClassNotFoundException ex) {
      throw new IllegalArgumentException(ex);
    }
  }

  public String getCapTicket(String fullName)
  {
    String result = this.elsSubService.getCapTicket(fullName);
    return result;
  }
}
