package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlButtonNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;

import java.util.Map;

@RevisionInfo(name="", revision="$Revision: 1.15 $")
public class WebFormRadioButton
  extends WebFormElement
{
  private static final long serialVersionUID = 6037283389702090111L;
  private String value;
  private String description;
  private boolean isChecked;
  private boolean disabled;
  private String disableElement;
  private String enableElement;
  private String disablePrefix;


  /**
   * Creates new <code>RadioButton</code> instance with the
   * specified name.
   *
   * @param aName Name of the radio button
   * @param aValue Value of the radio button
   * @param aDescription Description of the radio button
   * @param aChecked <code>true</code> if initially the radio button is selected
   *             <code>false</code> otherwise
   * @param param request parameters used to determine the checked state, may be null
   */
  public WebFormRadioButton( String aName,
                             String aValue,
                             String aDescription,
                             boolean aChecked,
                             Map param)
  {
    setFieldName(aName);

    this.value       = aValue;
    this.description = aDescription;

    setChecked( aChecked, param );
    this.disabled = false;
    this.disableElement = null;
    this.enableElement = null;
    this.disablePrefix = null;
  }

  public WebFormRadioButton( String aName, String aValue,
                             String aDescription, Map param )
  {
    this( aName, aValue, aDescription, false, param );
  }

  
  /**
   * Creates new <code>RadioButton</code> instance with the
   * specified name.
   *
   * @param aName Name of the radio button
   * @param aValue Value of the radio button
   * @param aDescription Description of the radio button
   * @param aChecked <code>true</code> if initially the radio button is selected
   *             <code>false</code> otherwise
   */
  public WebFormRadioButton( String aName,
                             String aValue,
                             String aDescription,
                             boolean aChecked )
  {
    this( aName, aValue, aDescription, aChecked, null );
  }


  /**
   * Creates new <code>RadioButton</code> instance with the
   * specified name.
   *
   * @param aName Name of the radio button
   * @param aValue Value of the radio button
   * @param aDescription Description of the radio button
   */
  public WebFormRadioButton( String aName,
                             String aValue,
                             String aDescription )
  {
    this( aName, aValue, aDescription, false, null );
  }


  /**
   * Creates new <code>RadioButton</code> instance with the
   * specified name.
   *
   * @param aName Name of the radio button
   * @param aValue Value of the radio button
   */
  public WebFormRadioButton( String aName,
                             String aValue )
  {
    this( aName, aValue, "", false, null );
  }
  
  public WebFormRadioButton( String aName,
                             String aValue, Map param )
  {
    this( aName, aValue, "", false, param );
  }
  

  /**
   * Sets the checked state, taken from the parameters if given.
   */
  public final void setChecked( boolean aChecked, Map param)
    {
      if (param == null)
        isChecked = aChecked;
      else
        {
          String[] checkeds = (String[]) param.get( getFieldName() );
          if (checkeds != null)
            {
              String checked = checkeds[0];
              if ( checked.equals(this.value) )
                isChecked = true;
            }
          else
            isChecked = false;
        }
    }
  
  /**
    * Set radiobutton to checked.
    */
   public final void setChecked()
     {
       isChecked = true;
     }
   
   
   /**
    * Sets the checked state of the radiobutton.
    */
   public final void setChecked( boolean aChecked )
     {
       this.isChecked = aChecked;
       
     }

  /**
   * Sets the radiobutton to disabled.
   */
  public void setDisabled()
    {
      this.disabled = true;
    }

  
  public final void setDisableElement( String elem )
    {
      if ( this.disableElement == null )
        this.disableElement = elem;
      else
        this.disableElement = this.disableElement + ";" + elem;
    }
  
  
  public final void setEnableElement( String elem )
    {
      if ( this.enableElement == null )
        this.enableElement = elem;
      else
        this.enableElement = this.enableElement + ";" + elem;
    }
  
  
  public final void setDisablePrefix( String prefix )
    {
      this.disablePrefix = prefix;
    }
  
  /**
   * Gets a html node.
   *
   * @return html node, not null
   */
  @Override
  public final HtmlNode getHtmlNode()
  {
    HtmlButtonNode htmlNode = new HtmlButtonNode( 2,
                                                  getFieldName(),
                                                  this.value,
                                                  this.description );

    if (isChecked)
      {
        htmlNode.setAttribute ("checked", true);
      }

    if ( this.disabled )
      htmlNode.setAttribute( "disabled", true );

    if ( this.disableElement != null || this.enableElement != null )
      setEventHandler( "onClick", "disEnableElement",
                       new String[]
                         { "this",
                           this.disableElement != null ? "'" + this.disableElement + "'" : null,
                           this.enableElement != null ? "'" + this.enableElement + "'" : null,
                           this.disablePrefix != null ? "'" + this.disablePrefix + "'" : null },
                       true);

    setEventAsAttributes(htmlNode);

    return htmlNode;
  }


  @Override
  public final String getValue()
    {
      return value;
    }


  @Override
  public final boolean isChecked()
    {
      return isChecked;
    }
}
