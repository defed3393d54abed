package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlImageNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.util.Requestor;

/**
 * Der Abstandhalter.
 *
 * @revision $Revision: 1.14 $
 * @revision $Name: 11.0.0.329_201201102318 $
 */
@RevisionInfo(revision = "$Revision: 1.14 $", name = "$Name: 11.0.0.329_201201102318 $")
public final class WebFormSpace extends WebFormElement {

    private static final long serialVersionUID = -7273675651468036812L;
    private final static String EMPTY_PICTURE = "pixel";
    private String cssClass;
    private String picture;
    private int height;
    private int width;
    private boolean external;

    /**
     * Der Konstruktor, der ein verkleinertes Bild in der Breite <CODE>aWidth</CODE>
     * und der Hï¿½he <CODE>aHeight</CODE> des Originals darstellt. Das
     * Bild wird vom Format (<CODE>aPicture</CODE>) bestimmt. Soll das Bild
     * nicht local gesucht werden, kann man die Variable external auf true setzen.
     *
     * @param aPicture Bildname
     * @param aWidth Breite des dargestellten Bildes
     * @param aHeight Hoehe des dargestellten Bildes
     * @param aExternal im Emulator oder Desktopclient das Bild nicht in der
     *            Imsges Cluster Directory suchen sondern im site-static ordner
     * @param aCssClass CSS-Klasse
     */
    public WebFormSpace(String aPicture, int aWidth, int aHeight, boolean aExternal, String aCssClass) {
        super();
        picture = aPicture;
        cssClass = aCssClass;
        width = aWidth;
        height = aHeight;
        external = aExternal;
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormSpace(Requestor aSession, String aPicture, int aWidth, int aHeight, boolean aExternal, String aCssClass) {
        this(aPicture, aWidth, aHeight, aExternal, aCssClass);
        setRequestor(aSession);
    }

    /**
     * Der Konstruktor, der ein Bild in der Breite <CODE>aWidth</CODE> und der Hï¿½he <CODE>aHeight</CODE> darstellt.
     * Das Bild wird vom Format (<CODE>aPicture</CODE>) bestimmt.
     *
     * @param aPicture Bildname
     * @param aWidth Breite des dargestellten Bildes
     * @param aHeight Hoehe des dargstellten Bildes
     * @param aCssClass CSS-Klasse
     */
    public WebFormSpace(String aPicture, int aWidth, int aHeight, String aCssClass) {
        this(aPicture, aWidth, aHeight, false, aCssClass);
    }

    /**
     * Der Konstruktor, der das Bild "pixel" in der Breite 20 und der Hï¿½he 1 darstellt.
     */
    public WebFormSpace() {
        this(null, 20, 1, false, null);
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormSpace(Requestor aSession) {
        this();
        setRequestor(aSession);
    }

    /**
     * Der Konstruktor, der das Bild "pixel" in der Breite <CODE>aWidth</CODE>
     * und der Hï¿½he 1 darstellt.
     *
     * @param aWidth Breite des dargstellten Bildes
     * @param aCssClass CSS-Klasse
     */
    public WebFormSpace(int aWidth, String aCssClass) {
        this(null, aWidth, 1, false, aCssClass);
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormSpace(Requestor aSession, int aWidth, String aCssClass) {
        this(aWidth, aCssClass);
        setRequestor(aSession);
    }

    /**
     * Der Konstruktor, der das Bild <CODE>aPicture</CODE> in der Breite <CODE>aWidth</CODE> und der Hï¿½he
     * <CODE>aHeight</CODE> darstellt.
     *
     * @param aWidth Breite des dargstellten Bildes
     * @param aHeight Hoehe des dargstellten Bildes
     * @param aPicture Bildname
     */
    public WebFormSpace(int aWidth, int aHeight, String aPicture) {
        this(aPicture, aWidth, aHeight, false, null);
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormSpace(Requestor aSession, int aWidth, int aHeight, String aPicture) {
        this(aWidth, aHeight, aPicture);
        setRequestor(aSession);
    }

    /**
     * Der Konstruktor, der ein Schattenbild darstellt. Das Bild wird vom Format
     * (<CODE>aPicture</CODE>) bestimmt.
     *
     * @param aPicture Bildname
     */
    public WebFormSpace(String aPicture) {
        // A width and height of 0 mean the width and height attributes are left out, so the image
        // is shown at its natural size.
        this(aPicture, 0, 0, false, null);
    }

    /**
     * Der Konstruktor, der ein Schattenbild darstellt. Das Bild wird vom Format
     * (<CODE>aPicture</CODE>) bestimmt.
     *
     * @param aPicture Bildname
     * @param external Ressource muss im site-static liegen <code>external = true</code>, darstellen
     */
    public WebFormSpace(String aPicture, boolean external) {
        this(aPicture, 0, 0, external, null);
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormSpace(Requestor aSession, String aPicture, boolean external) {
        this(aPicture, external);
        setRequestor(aSession);
    }

    /**
     * Liefert den HTML-Knoten des Elements.
     *
     * @return HTML-Knoten
     */
    @Override
    public HtmlNode getHtmlNode() {
        HtmlImageNode htmlNode;
        String name;
        // A null picture falls back to the "pixel" image.
        if (picture == null) {
            name = EMPTY_PICTURE;
        } else {
            name = picture;
        }
        // An external picture is looked up by its bare name; otherwise the name gets the prefix
        // "image." before buildSource is called (for example, "pixel" becomes "image.pixel").
        if (external) {
            htmlNode = new HtmlImageNode(buildSource(name), null);
        } else {
            htmlNode = new HtmlImageNode(buildSource("image." + name), null);
        }
        // Only positive sizes are written; 0 or negative values leave the attribute out.
        if (width > 0) {
            htmlNode.setAttribute("width", String.valueOf(width));
        }
        if (height > 0) {
            htmlNode.setAttribute("height", String.valueOf(height));
        }
        if (cssClass != null) {
            htmlNode.setClass(cssClass);
        }

        return htmlNode;
    }

}
