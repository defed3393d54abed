/*
 * Holds one user's directory properties as an ordered list of two-element String arrays, each an
 * LDAP attribute name and a value, and converts between that list and an attribute tree. The list
 * is filled by addPair/putValue or by fromAttributeTree. It is read back by getValue/getValues,
 * getNames, getAttributesNames and setUserAttributes. Names are translated through the processing
 * context: a declared mapping stores the raw value, while a standard mapping stores "=#=" + scope
 * + name + "=#=" + value so several CIS items can share one LDAP attribute, and the readers strip
 * that prefix again. Deleted tree children collect in a second list that setUserAttributes applies
 * last.
 */
package de.elvotec.idea.nds;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImpl;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclarationEntry;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributesParameterHandler;
import de.elvotec.idea.bb.attrdecl.AttributeDeclarationConstants;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * class NdsUserImpl isolates the NDS structure management functions
 * It allows to set the list of NDS properties and to get it as Attributes tree
 * and vice versa.
 */
@RevisionInfo(
        revision = "$Revision: 67588 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public class NdsUserImpl implements NdsConstants, AttributeConstants, AttributeDeclarationConstants, NdsUser {
    /**
     * Set only by the one-argument constructor; the instance never reads it back except through
     * getLdapAlias.
     */
    private String         ldapAlias;
    /**
     * Pairs in insertion order: index 0 is the LDAP attribute name, index 1 the value, possibly
     * scope-encoded. Duplicate names are allowed, and readers such as getValue return the first
     * match, so order matters.
     */
    private List<String[]> ndsList;
    /**
     * Same pair shape as ndsList, but each entry names a deleted tree child with an empty payload;
     * it is filled by noteDeletedAttributes and consumed only at the end of setUserAttributes.
     */
    private List<String[]> removedAttributes;

    /**
     * init must run before the assignment because it resets ldapAlias to null.
     */
    public NdsUserImpl ( String aLdapAlias ) {
        init();
        ldapAlias = aLdapAlias;
    }

    public NdsUserImpl () {
        init();
    }

    private void init () {
        ldapAlias = null;
        ndsList = new ArrayList<>();
        removedAttributes = new ArrayList<>();
    }

    public String getLdapAlias () {
        return ldapAlias;
    }

    /**
     * The int, long and boolean variants only convert the value to text (booleans become "true" or
     * "false") and then take the mapped path into ndsList.
     */
    public boolean addPair ( NdsProcessingContext ndsContext, String scope, String name, int value ) {
        return addPair( ndsContext, scope, name, Integer.toString( value ) );
    }

    public boolean addPair ( NdsProcessingContext ndsContext, String scope, String name, long value ) {
        return addPair( ndsContext, scope, name, Long.toString( value ) );
    }

    public boolean addPair ( NdsProcessingContext ndsContext, String scope, String name, boolean value ) {
        return addPair( ndsContext, scope, name, value ? "true" : "false" );
    }

    public boolean addPair ( NdsProcessingContext ndsContext, String scope, String name, String value ) {
        return addPair( ndsList, ndsContext, scope, name, value );
    }

    /**
     * Lets noteDeletedAttributes send entries into removedAttributes with the same mapping and
     * encoding rules as ndsList.
     */
    private boolean addPair ( List<String[]> list, NdsProcessingContext ndsContext, String scope, String name, String value ) {
        return addPair( list, ndsContext, scope, name, value, true );
    }

    /**
     * With doMapName false the given name is used directly as the LDAP attribute, so the value is
     * stored unencoded unless the name is null.
     */
    public boolean addPair ( NdsProcessingContext ndsContext, String scope, String name, String value, boolean doMapName ) {
        return addPair( ndsList, ndsContext, scope, name, value, doMapName );
    }

    /**
     * Resolves the LDAP attribute for scope and name, picks raw or encoded storage, and appends
     * one pair to the given list. It returns false when nothing was added; the context is cast to
     * NdsProcessingContextImpl, so other implementations throw here.
     */
    private boolean addPair ( List<String[]> list, NdsProcessingContext context, String scope, String name, String value, boolean doMapName ) {
        NdsProcessingContextImpl ndsContext = (NdsProcessingContextImpl) context;
        boolean added = false;
        // The user GUID is never stored, whatever its scope.
        if( "rde-userguid".equals( name ) ) {
            // no userguid allowed to be processed
            return added;
        }
        // 0 stores the value as given; 1 stores it behind the "=#=" + scope + name + "=#=" prefix.
        int valueEncodingMethod = 0;
        String ldapAttr = null;
        if( doMapName ) {
            // Only the first declared entry is used when several are declared; a declared mapping
            // keeps the value raw.
            List<AttributeDeclarationEntry> entries = ndsContext.getDeclaredMappingNameForLdap( scope, name );
            if( !entries.isEmpty() ) {
                // take first one
                ldapAttr = entries.get( 0 ).getStringValue();
            }
        } else {
            ldapAttr = name;
        }
        // A standard mapping is shared by several CIS names, so values are encoded except for
        // group and role scopes, unless the context requests encoding for all scopes. For example,
        // scope "CIS-FIELD:", name "mail" and value "a@b" become "=#=CIS-FIELD:mail=#=a@b".
        if( ldapAttr == null ) {
            ldapAttr = ndsContext.getLdapAttrStandardMapping( scope, name );
            if( ndsContext.isToEncodeAllScopes() ) {
                valueEncodingMethod = 1;
            } else if( !"CIS-GROUP:".equals( scope ) && !"CIS-ROLE:".equals( scope ) ) {
                valueEncodingMethod = 1;
            }
        }
        // If neither mapping yields an LDAP name, the pair is dropped and false is returned.
        if( ldapAttr != null ) {
            String[] pair = new String[2];
            // The null-character check applies to the final string, so for encoded values only the
            // end of the payload is affected.
            pair[0] = removeTerminatingNullCharacter( ldapAttr );
            if( valueEncodingMethod == 0 ) {
                pair[1] = removeTerminatingNullCharacter( value );
            } else {
                pair[1] = removeTerminatingNullCharacter( "=#=" + scope + name + "=#=" + value );
            }
            list.add( pair );
            added = true;
        }
        return added;
    }

    /**
     * Skips mapping, scope encoding and the user GUID filter; the name is stored exactly as given
     * apart from a trailing null character, and the context argument is not used.
     */
    public void putValue ( NdsProcessingContextImpl ndsContext, String name, String value ) {
        String[] pair = new String[2];
        pair[0] = removeTerminatingNullCharacter( name );
        pair[1] = removeTerminatingNullCharacter( value );
        ndsList.add( pair );
    }

    /**
     * Removes at most one trailing '\0', so "ab\0\0" becomes "ab\0". Null and empty strings are
     * returned unchanged.
     */
    public static String removeTerminatingNullCharacter ( String s ) {
        if( s != null ) {
            int len = s.length();
            if( len > 0 && s.charAt( len - 1 ) == '\0' ) {
                return s.substring( 0, len - 1 );
            }
        }
        return s;
    }

    @Override
    public String getValue ( NdsProcessingContext ndsContext, String scope, String name ) {
        // A null separator makes getValues stop at the first matching value.
        return getValues( ndsContext, scope, name, null );
    }

    /**
     * Resolves the LDAP name the same way as addPair and then scans ndsList for it. A declared
     * mapping expects raw values, while the standard mapping expects values carrying this scope
     * and name prefix. It joins the matches with the separator and applies the entry's inline
     * function if one is set.
     */
    public String getValues ( NdsProcessingContext ndsContext, String scope, String cisName, String multivalueSeparator ) {
        String result = null;
        int valueEncodingMethod = 1;
        List<AttributeDeclarationEntry> entries = ndsContext.getDeclaredMappingNameForLdap( scope, cisName );
        AttributeDeclarationEntry entry = null;
        if( !entries.isEmpty() ) {
            // take first one
            entry = entries.get( 0 );
        }
        String mappedName = entry == null ? null : entry.getStringValue();
        if( mappedName != null ) {
            valueEncodingMethod = 0;
        } else {
            mappedName = ndsContext.getLdapAttrStandardMapping( scope, cisName );
        }
        if( mappedName != null && mappedName.length() > 0 ) {
            String startString = null;
            int offset = 0;
            // For scope "CIS-FIELD:" and name "mail" the prefix is "=#=CIS-FIELD:mail=#=", 20
            // characters long. A stored "=#=CIS-FIELD:mail=#=a@b" therefore yields "a@b".
            if( valueEncodingMethod == 1 ) {
                startString = "=#=" + scope + cisName + "=#=";
                offset = startString.length();
            }
            int len = ndsList.size();
            StringBuilder buffer = null;
            for( int i = 0; i < len; i++ ) {
                // The comparison is exact and case-sensitive; pairs stored under other LDAP names
                // are skipped.
                if( !mappedName.equals( ndsList.get( i )[0] ) ) {
                    continue;
                }
                String value = ndsList.get( i )[1];
                if( value == null ) {
                    continue;
                }
                if( startString != null ) {
                    if( value.startsWith( startString ) ) {
                        value = value.substring( offset );
                    } else {
                        // the value does not contains scope prefix, so it
                        // is not applicable
                        continue;
                    }
                } else if( value.startsWith( "=#=" ) ) {
                    // strip everything up to the last delimiter
                    int index = value.lastIndexOf( "=#=" );
                    // Under a declared mapping an encoded value such as "=#=CIS-FIELD:mail=#=a@b"
                    // still yields "a@b"; text before the last delimiter is dropped.
                    value = value.substring( index + "=#=".length() );
                }
                // The first accepted value starts the buffer, and later ones are appended after
                // the separator.
                if( buffer == null ) {
                    buffer = new StringBuilder( value );
                } else {
                    buffer.append( multivalueSeparator ).append( value );
                }
                // With a separator every matching value is collected, so "a" and "b" with ";" give
                // "a;b". Without one the loop ends after the first accepted value.
                if( multivalueSeparator != null ) {
                    continue;
                }
                break;
            }
            if( buffer != null ) {
                // Inline functions exist only on declared mapping entries; this path casts the
                // context to NdsProcessingContextImpl.
                if( entry != null && !BasicStringTool.isEmptyString( entry.getInlineFunction() ) ) {
                    result = ((NdsProcessingContextImpl) ndsContext).getInlineFunctionParser().handleFunctions( buffer.toString(),
                            entry.getInlineFunction() );
                } else {
                    result = buffer.toString();
                }
            }
        }
        // The whole result is compared ignoring case, so "NULL" also becomes null, but a joined
        // "a;null" is kept.
        if( "null".equalsIgnoreCase( result ) ) {
            // "null" is the LDAP value interpreted
            result = null;
        }
        return result;
    }

    /**
     * Writes the pairs of ndsList into attrs under the given scope. Each pair is decoded into CIS
     * names and values; the first value for a name replaces existing values and later ones append.
     * Declared CIS-ATTR mappings that NDS did not send are then removed, and the deletions
     * collected in removedAttributes are applied last.
     */
    @Override
    public boolean setUserAttributes ( NdsProcessingContext context, Attributes attrs, String scope ) {
        NdsProcessingContextImpl ndsContext = (NdsProcessingContextImpl) context;
        boolean added = false;
        String ldapMultiValueMappingAttribute = null;
        // Without an alias, or with the alias "nullldap", the literal "nullldap" acts as the
        // multi-value attribute name. Otherwise it comes from the connector's "map-attr-name" and
        // stays null without a connector, so every pair then goes through declared mappings.
        if( ndsContext.getLdapAlias() == null || "nullldap".equals( ndsContext.getLdapAlias() ) ) {
            ldapMultiValueMappingAttribute = "nullldap";
        } else {
            NdsConnector ndsConn = ndsContext.getNdsConnector();
            if( ndsConn != null ) {
                ldapMultiValueMappingAttribute = ndsConn.getStringValue( "map-attr-name" );
            }
        }
        // The code removes keys from this map as their LDAP names appear in ndsList; whatever is
        // left describes mapped attributes that NDS did not deliver.
        Map<String, List<AttributeDeclarationEntry>> accessTable = ndsContext.getDeclaredMappingNamesForLdap( "CIS-ATTR:" );
        int len = ndsList.size();
        // Records the CIS names written during this call, so the first value replaces and later
        // values for the same name append.
        Set<String> writtenAttributes = new HashSet<>();
        for( int i = 0; i < len; i++ ) {
            String ldapName = ndsList.get( i )[0];
            if( ldapName != null ) {
                String valueNds = ndsList.get( i )[1];
                if( valueNds != null ) {
                    // The key is removed even if decoding the pair produces no CIS name.
                    accessTable.remove( ldapName );
                    List<String[]> cisNameValue = getCisNameValue( ldapName, valueNds, scope, ldapMultiValueMappingAttribute, ndsContext );
                    for( String[] s : cisNameValue ) {
                        String cisName = s[0];
                        String value = s[1];
                        if( cisName != null ) {
                            // added is set true here and then replaced by the result of each
                            // setValue, appendValue or removeAllValues call, so a later item's
                            // outcome overrides earlier ones.
                            added = true;
                            Attribute attr = BAO.Attributes().getNamedAttribute( attrs, cisName );
                            if( attr != null ) {
                                if( value != null ) {
                                    // The encrypted set is filled by addAttributeTreeChilds, so
                                    // attributes that were encrypted in the source tree are marked
                                    // encrypted again here.
                                    if( ndsContext.getEncryptedAttributes().contains( cisName ) && !attr.isEncrypted() ) {
                                        attr.setEncryptionMode( 1 );
                                    }
                                    if( writtenAttributes.contains( cisName ) ) {
                                        // handle multiple values
                                        if( attr.isEncrypted() ) {
                                            // we dont know the values, so we ignore this values since NDS is not correct!
                                            if( !"#encrypted#".equals( value ) ) {
                                                added = attr.appendValue( value );
                                            }
                                        } else {
                                            added = attr.appendValue( value );
                                        }
                                    } else {
                                        // An empty first value clears the attribute;
                                        // addAttributeTreeChilds emits such empty pairs for
                                        // changed attributes that have no values left.
                                        if( value.isEmpty() ) {
                                            added = attr.removeAllValues();
                                        } else {
                                            // set
                                            if( attr.isEncrypted() ) {
                                                // we dont know the values, so we ignore this values since NDS is not correct!
                                                if( !"#encrypted#".equals( value ) ) {
                                                    added = attr.setValue( value );
                                                }
                                            } else {
                                                added = attr.setValue( value );
                                            }
                                        }
                                    }
                                    writtenAttributes.add( cisName );
                                }
                            } else {
                                if( value != null ) {
                                    // The attribute is created by forceUserAttribute and then
                                    // looked up again, because encryption can only be set on the
                                    // stored attribute.
                                    BAO.Attributes().forceUserAttribute( attrs, cisName, value );
                                    if( ndsContext.getEncryptedAttributes().contains( cisName ) ) {
                                        attr = BAO.Attributes().getNamedAttribute( attrs, cisName );
                                        attr.setEncryptionMode( 1 );
                                    }
                                    writtenAttributes.add( cisName );
                                }
                            }
                        }
                    }
                }
            }
        }
        // now remove all mapped attributes not set by NDS
        if( !accessTable.isEmpty() ) {
            // Each leftover declared entry's path is removed unless it was written in this call
            // under the same name.
            ParameterHandler parameterHandler = new AttributesParameterHandler( attrs, AttributeConstants.Source.USER );
            for( List<AttributeDeclarationEntry> entries : accessTable.values() ) {
                for( AttributeDeclarationEntry entry : entries ) {
                    String attrPath = entry.getPath();
                    if( !writtenAttributes.contains( attrPath ) ) {
                        parameterHandler.removeAttribute( attrPath );
                    }
                }
            }
        }
        // now delete all attributes marked for delete
        len = removedAttributes.size();
        if( len > 0 ) {
            for( int i = 0; i < len; i++ ) {
                String ldapName = removedAttributes.get( i )[0];
                if( ldapName != null ) {
                    String value = removedAttributes.get( i )[ 1 ];
                    // Entries from noteDeletedAttributes decode here; for the multi-value
                    // attribute, "=#=CIS-ATTR:dept=#=" gives name "dept" with an empty value.
                    List<String[]> cisNameValue = getCisNameValue( ldapName, value, scope, ldapMultiValueMappingAttribute, ndsContext );
                    for( String[] s : cisNameValue ) {
                        if (s[0] != null ) {
                            Attribute child = BAO.Attributes().getNamedAttribute( attrs, s[ 0 ] );
                            if( child != null ) {
                                // A child without a parent is left in place.
                                Attribute parent = child.getParent();
                                if( parent != null ) {
                                    parent.childsRemove( child );
                                }
                            }
                        }
                    }
                }
            }
        }
        return added;
    }

    /**
     * For the multi-value mapping attribute (compared ignoring case) it splits "=#=" + scope +
     * name + "=#=" + value, so "=#=CIS-ATTR:dept=#=sales" with scope "CIS-ATTR:" gives ["dept",
     * "sales"]. Other scopes and empty names give an empty list. Any other LDAP name is resolved
     * through the context's declared mappings. The returned lists are fixed-size or immutable.
     */
    private List<String[]> getCisNameValue ( String ldapName, String value, String scope, String ldapMultiValueMappingAttribute,
            NdsProcessingContextImpl ndsContext ) {
        List<String[]> result = Collections.emptyList();
        String startString = "=#=" + scope;
        if( ldapName.equalsIgnoreCase( ldapMultiValueMappingAttribute ) ) {
            if( value.startsWith( startString ) ) {
                value = value.substring( startString.length() );
                int nameEnd = value.indexOf( "=#=" );
                if( nameEnd > 0 ) {
                    String[] s = new String[] { value.substring( 0, nameEnd ), value.substring( nameEnd + "=#=".length() ) };
                    result = Arrays.asList( new String[][] { s } );
                }
            }
        } else {
            result = ndsContext.getDeclaredMappingNameForCis( scope, ldapName, value );
        }
        return result;
    }

    /**
     * Group paths are read from the LDAP attribute mapped for the CIS-GROUP scope.
     */
    @Override
    public List<String> getGroupPaths ( NdsProcessingContext ndsContext ) {
        return getNames( ndsContext, "CIS-GROUP:" );
    }

    /**
     * Role names are read the same way using the CIS-ROLE scope.
     */
    @Override
    public List<String> getRoleNames ( NdsProcessingContext ndsContext ) {
        return getNames( ndsContext, "CIS-ROLE:" );
    }

    /**
     * Collects CIS-ATTR names and values from pairs under the standard CIS-ATTR attribute.
     * Unencoded values become keys with an empty value, and encoded values of other scopes are
     * skipped. "=#=CIS-ATTR:dept=#=sales" gives key "dept" with value "sales", and a repeated name
     * keeps the value seen last.
     */
    public Map<String, String> getAttributesNames ( NdsProcessingContextImpl ndsContext ) {
        // collect NDS-CIS attributes
        Map<String, String> result = new HashMap<>();
        String mappedAttrName = ndsContext.getLdapAttrStandardMapping( "CIS-ATTR:", null );
        if( mappedAttrName == null ) {
            mappedAttrName = ndsContext.getLdapAttrStandardMapping( "CIS-ATTR:", null );
        }
        if( mappedAttrName != null ) {
            for( String node[] : ndsList ) {
                String ldapName = node[0];
                if( mappedAttrName.equals( ldapName ) ) {
                    String name = node[1];
                    if( name != null ) {
                        int index = name.lastIndexOf( "=#=" );
                        if( index != -1 && !name.startsWith( "=#=CIS-ATTR:" ) ) {
                            continue;
                        }
                        String value = "";
                        if( index != -1 ) {
                            value = name.substring( index + "=#=".length() );
                            name = name.substring( "=#=CIS-ATTR:".length(), index );
                        }
                        result.put( name, value );
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads pairs under the scope's standard attribute, falling back to the CIS-ATTR attribute
     * when the scope has none. Unencoded values are returned as they are, which is how addPair
     * stores groups and roles unless all scopes are encoded. Encoded values must carry this scope
     * and yield the text after the last delimiter.
     */
    public List<String> getNames ( NdsProcessingContext ndsContext, String scopeName ) {
        List<String> resultList = new ArrayList<>();
        String mappedAttrName = ndsContext.getLdapAttrStandardMapping( scopeName, null );
        if( mappedAttrName == null ) {
            mappedAttrName = ndsContext.getLdapAttrStandardMapping( "CIS-ATTR:", null );
        }
        if( mappedAttrName != null ) {
            int len = ndsList.size();
            for( int i = 0; i < len; i++ ) {
                String ldapName = ndsList.get( i )[0];
                if( mappedAttrName.equals( ldapName ) ) {
                    String value = ndsList.get( i )[1];
                    if( value != null ) {
                        int index = value.lastIndexOf( "=#=" );
                        if( index == -1 || value.startsWith( "=#=" + scopeName ) ) {
                            if( index != -1 ) {
                                value = value.substring( index + "=#=".length() );
                            }
                            resultList.add( value );
                        }
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * Without a context, a new one is built from the alias, and encrypted names recorded during
     * the walk stay in that new context.
     */
    public void fromAttributeTree ( Attribute attr, String ldapAlias ) {
        fromAttributeTree( attr, ldapAlias, null );
    }

    /**
     * The four scopes are added in a fixed order: fields, groups, roles, attributes. Only
     * "rde-attributes" is walked in depth, and its names are paths relative to that node; missing
     * scope nodes are skipped.
     */
    public void fromAttributeTree ( Attribute attr, String ldapAlias, NdsProcessingContextImpl processingContext ) {
        NdsProcessingContextImpl ndsContext;
        if( processingContext == null ) {
            ndsContext = new NdsProcessingContextImpl( ldapAlias );
        } else {
            ndsContext = processingContext;
        }
        String scope = "CIS-FIELD:";
        Attribute attrScope = BAO.Attribute().getChildByNameNoEx( attr, "rde-fields" );
        addAttributeTreeChilds( ndsContext, scope, attrScope, null, false );
        scope = "CIS-GROUP:";
        attrScope = BAO.Attribute().getChildByNameNoEx( attr, "rde-groups" );
        addAttributeTreeChilds( ndsContext, scope, attrScope, null, false );
        scope = "CIS-ROLE:";
        attrScope = BAO.Attribute().getChildByNameNoEx( attr, "rde-roles" );
        addAttributeTreeChilds( ndsContext, scope, attrScope, null, false );
        scope = "CIS-ATTR:";
        attrScope = BAO.Attribute().getChildByNameNoEx( attr, "rde-attributes" );
        addAttributeTreeChilds( ndsContext, scope, attrScope,
                attrScope == null ? null : BAO.Attribute().getPath( attrScope ), true );
    }

    private void addAttributeTreeChilds ( NdsProcessingContextImpl ndsContext, String scope, Attribute attrScope,
                                          String nameOffset, boolean deep ) {
        // The extra one skips the '.' after the offset path, so a child path of the offset plus
        // ".dept.x" yields "dept.x". Without an offset the value is 0, and the full path or name
        // is kept.
        int offsetLen = nameOffset == null ? 0 : nameOffset.length() + 1;
        String name;
        if( attrScope != null ) {
            for( Attribute attrItem : BAO.Attribute().getChildIterator( attrScope ) ) {
                if( !deep ) {
                    name = attrItem.getName();
                } else {
                    name = BAO.Attribute().getPath( attrItem ).substring( offsetLen );
                }
                if( name != null && name.length() > 0 ) {
                    // Recording the name lets setUserAttributes mark the written attribute as
                    // encrypted again.
                    if( attrItem.isEncrypted() || attrItem.getEncryptionMode() == 1 ) {
                        ndsContext.getEncryptedAttributes().add( name );
                    }
                    Iterator<String> valueIter;
                    // Encrypted attributes contribute their decrypted values, so ndsList holds
                    // plain text for them.
                    if( attrItem.isEncrypted() ) {
                        valueIter = BAO.Attribute().getListOfDecryptedValues( attrItem ).iterator();
                    } else {
                        valueIter = BAO.Attribute().getListOfValues( attrItem ).iterator();
                    }
                    if( valueIter.hasNext() ) {
                        while( valueIter.hasNext() ) {
                            String value = valueIter.next();
                            if( value != null ) {
                                addPair( ndsContext, scope, name, value );
                            }
                        }
                    } else {
                        // no values, but flagged as changed: pass an empty value
                        if( (((AttributeImpl) attrItem).getChangedFields()[0] & 0x100000L) != 0 ) {
                            // This empty pair makes setUserAttributes remove all values of the
                            // attribute.
                            addPair( ndsContext, scope, name, "" );
                        }
                    }
                }
                if( deep ) {
                    // The same offset is passed down, so nested names stay relative to the scope
                    // root.
                    addAttributeTreeChilds( ndsContext, scope, attrItem, nameOffset, true );
                }
                // Deleted children are noted for every item and, below, for the scope node itself.
                noteDeletedAttributes( attrItem, offsetLen, ndsContext, scope );
            }
            noteDeletedAttributes( attrScope, offsetLen, ndsContext, scope );
        }
    }

    /**
     * Builds each deleted child's dotted path, cuts off the offset, and records it with an empty
     * value in removedAttributes using the normal mapping and encoding. Paths no longer than the
     * offset are skipped.
     */
    private void noteDeletedAttributes ( Attribute attrItem, int offsetLen, NdsProcessingContextImpl ndsContext, String scope ) {
        List<Attribute> removedChilds = BAO.Attribute().getDeletedAttributes( attrItem );
        if( removedChilds != null ) {
            for( Attribute removedChild : removedChilds ) {
                String path = attrItem.getPath() + '.' + removedChild.getName();
                if( path.length() > offsetLen ) {
                    addPair( removedAttributes, ndsContext, scope, path.substring( offsetLen ), "" );
                }
            }
        }
    }

    public Iterator<String[]> getNdsListIterator () {
        // The iterator walks the live list, so adding pairs while iterating makes ArrayList throw
        // ConcurrentModificationException.
        return ndsList == null ? Collections.<String[]> emptyList().iterator() : ndsList.iterator();
    }

    public int getNdsListSize () {
        return ndsList == null ? 0 : ndsList.size();
    }

    /**
     * Prints the indent, a newline, then one "[name][value]" line per pair of ndsList with values
     * as stored; removedAttributes is not included.
     */
    public String reportToString ( String indent ) {
        StringBuilder result = new StringBuilder( indent );
        result.append( "\n" );
        int len = ndsList.size();
        for( int i = 0; i < len; i++ ) {
            String[] pair = ndsList.get( i );
            result.append( "[" ).append( pair[0] ).append( "][" ).append( pair[1] ).append( "]\n" );
        }
        return result.toString();
    }
}
