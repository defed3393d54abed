/*
 * Pairs a SocialAuthConfig with the ConstraintsController that goes with it. Both are supplied by
 * the caller and handed back unchanged by the getters. The fields are set once in the constructor
 * and have no setters. toString joins both values through their own toString, giving text such as
 * 'SocialAuthenticationConfiguration{socialAuthConfig=..., constraintsController=...}'.
 */
package com.weldero.deliveryserver.authentication.socialauth;

import com.weldero.deliveryserver.constraints.ConstraintsController;

import de.elvotec.common.revision.RevisionInfo;

import org.brickred.socialauth.SocialAuthConfig;

@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class SocialAuthenticationConfiguration
{
  private SocialAuthConfig socialAuthConfig;
  private ConstraintsController constraintsController;
  
  public SocialAuthenticationConfiguration(SocialAuthConfig socialAuthConfig, ConstraintsController constraintsController)
  {
    this.socialAuthConfig = socialAuthConfig;
    this.constraintsController = constraintsController;
  }

  @Override
  public String toString()
  {
    return new StringBuilder("SocialAuthenticationConfiguration{socialAuthConfig=").append(this.socialAuthConfig).append(", constraintsController=").append(this.constraintsController).append('}').toString();
  }

  public SocialAuthConfig getSocialAuthConfig() {
    return this.socialAuthConfig;
  }

  public ConstraintsController getConstraintsController()
  {
    return this.constraintsController;
  }
}
