package oasis.names.tc.saml.metadata.ui;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UIInfoType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="UIInfoType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice maxOccurs="unbounded" minOccurs="0">
 *         &lt;element ref="{urn:oasis:names:tc:SAML:metadata:ui}DisplayName"/>
 *         &lt;element ref="{urn:oasis:names:tc:SAML:metadata:ui}Description"/>
 *         &lt;element ref="{urn:oasis:names:tc:SAML:metadata:ui}Keywords"/>
 *         &lt;element ref="{urn:oasis:names:tc:SAML:metadata:ui}Logo"/>
 *         &lt;element ref="{urn:oasis:names:tc:SAML:metadata:ui}InformationURL"/>
 *         &lt;element ref="{urn:oasis:names:tc:SAML:metadata:ui}PrivacyStatementURL"/>
 *         &lt;any processContents='lax'/>
 *       &lt;/choice>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UIInfoType", propOrder = {
    "displayNameOrDescriptionOrKeywords"
})
public class UIInfoType {

    // Each of the six references is bound as a JAXBElement so the element name survives in the
    // list. DisplayName and Description both hold LocalizedNameType, and InformationURL and
    // PrivacyStatementURL both hold LocalizedURIType. For those pairs, the name is the only way to
    // tell entries apart. Elements outside these six go to the lax wildcard, as a bound object or
    // a DOM element. The list keeps document order, allows repeats, and may be empty.
    @XmlElementRefs({
        @XmlElementRef(name = "InformationURL", namespace = "urn:oasis:names:tc:SAML:metadata:ui", type = JAXBElement.class),
        @XmlElementRef(name = "DisplayName", namespace = "urn:oasis:names:tc:SAML:metadata:ui", type = JAXBElement.class),
        @XmlElementRef(name = "Description", namespace = "urn:oasis:names:tc:SAML:metadata:ui", type = JAXBElement.class),
        @XmlElementRef(name = "Logo", namespace = "urn:oasis:names:tc:SAML:metadata:ui", type = JAXBElement.class),
        @XmlElementRef(name = "Keywords", namespace = "urn:oasis:names:tc:SAML:metadata:ui", type = JAXBElement.class),
        @XmlElementRef(name = "PrivacyStatementURL", namespace = "urn:oasis:names:tc:SAML:metadata:ui", type = JAXBElement.class)
    })
    @XmlAnyElement(lax = true)
    protected List<Object> displayNameOrDescriptionOrKeywords;

    /**
     * Gets the value of the displayNameOrDescriptionOrKeywords property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the displayNameOrDescriptionOrKeywords property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDisplayNameOrDescriptionOrKeywords().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Object }
     * {@link JAXBElement }{@code <}{@link LocalizedURIType }{@code >}
     * {@link JAXBElement }{@code <}{@link LocalizedNameType }{@code >}
     * {@link JAXBElement }{@code <}{@link LocalizedNameType }{@code >}
     * {@link JAXBElement }{@code <}{@link LogoType }{@code >}
     * {@link JAXBElement }{@code <}{@link KeywordsType }{@code >}
     * {@link JAXBElement }{@code <}{@link LocalizedURIType }{@code >}
     * 
     * 
     */
    public List<Object> getDisplayNameOrDescriptionOrKeywords() {
        // The list is created on first access, so callers never see null even when nothing was
        // unmarshalled.
        if (displayNameOrDescriptionOrKeywords == null) {
            displayNameOrDescriptionOrKeywords = new ArrayList<Object>();
        }
        // This returns the live list rather than a copy. Changes to it are what gets marshalled,
        // which is why there is no setter.
        return this.displayNameOrDescriptionOrKeywords;
    }

}
