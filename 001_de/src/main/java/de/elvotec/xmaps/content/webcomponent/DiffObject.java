/*
 * Holds one row of a difference listing: project, web component and content ids plus up to three
 * status codes, where code_1 is the reference that code_2 and code_3 are each compared with to
 * tell whether the row differs.
 */
package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public class DiffObject
{
    private String prjID; // project id
    private String wcID; // web component id
    private String cntID; // content id
    private String code_1; // code of difference status
    private String code_2; // code of difference status
    private String code_3; // code of difference status
    
    public DiffObject(String prjID, String wcID, String cntID, String code_1, String code_2, String code_3)
    {
        this.prjID = prjID;
        this.wcID = wcID;
        this.cntID = cntID;
        this.code_1 = code_1;
        this.code_2 = code_2;
        this.code_3 = code_3;
    }
    
    /**
     * Content-only form: the project id, the web component id and code_3 stay null, so
     * isDiffCode_3 compares code_1 with null and reports a difference.
     */
    public DiffObject(String cntID, String code_1, String code_2)
    {
        this(null, null, cntID, code_1, code_2, null);
    }
    
    public void setContentID(String name)
    {
        cntID = name;
    }
    
    public String getContentID()
    {
        return cntID;
    }
    
    public String getPrjID()
    {
        return prjID;
    }
    
    public String getWcID()
    {
        return wcID;
    }
    
    public void setCode_1(String code)
    {
        code_1 = code;
    }
    
    public String getCode_1()
    {
        return code_1;
    }
    
    public void setCode_2(String code)
    {
        code_2 = code;
    }
    
    public String getCode_2()
    {
        return code_2;
    }
    
    public void setCode_3(String code)
    {
        code_3 = code;
    }
    
    public String getCode_3()
    {
        return code_3;
    }
    
    public boolean isDiffCode_2()
    {
        // The comparison uses String.equals, so it is case-sensitive; code_1 must be non-null.
        return !code_1.equals(code_2);
    }
    
    public boolean isDiffCode_3()
    {
        return !code_1.equals(code_3);
    }
}
