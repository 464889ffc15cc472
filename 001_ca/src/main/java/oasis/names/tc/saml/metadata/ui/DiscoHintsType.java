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
 * <p>Java class for DiscoHintsType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DiscoHintsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice maxOccurs="unbounded" minOccurs="0">
 *         &lt;element ref="{urn:oasis:names:tc:SAML:metadata:ui}IPHint"/>
 *         &lt;element ref="{urn:oasis:names:tc:SAML:metadata:ui}DomainHint"/>
 *         &lt;element ref="{urn:oasis:names:tc:SAML:metadata:ui}GeolocationHint"/>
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
@XmlType(name = "DiscoHintsType", propOrder = {
    "ipHintOrDomainHintOrGeolocationHint"
})
public class DiscoHintsType {

    // The three references bind IPHint, DomainHint and GeolocationHint as JAXBElement wrappers, so
    // each entry keeps its element name. Any other element falls to the lax wildcard. That element
    // becomes a bound object if its class is known to the context, and is otherwise kept as a DOM
    // element. Entries keep document order and may repeat in any mix.
    @XmlElementRefs({
        @XmlElementRef(name = "GeolocationHint", namespace = "urn:oasis:names:tc:SAML:metadata:ui", type = JAXBElement.class),
        @XmlElementRef(name = "DomainHint", namespace = "urn:oasis:names:tc:SAML:metadata:ui", type = JAXBElement.class),
        @XmlElementRef(name = "IPHint", namespace = "urn:oasis:names:tc:SAML:metadata:ui", type = JAXBElement.class)
    })
    @XmlAnyElement(lax = true)
    protected List<Object> ipHintOrDomainHintOrGeolocationHint;

    /**
     * Gets the value of the ipHintOrDomainHintOrGeolocationHint property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the ipHintOrDomainHintOrGeolocationHint property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getIPHintOrDomainHintOrGeolocationHint().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     * {@link Object }
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     * 
     */
    public List<Object> getIPHintOrDomainHintOrGeolocationHint() {
        // The field stays null until first asked for, so an object with no hints still returns an
        // empty list, never null.
        if (ipHintOrDomainHintOrGeolocationHint == null) {
            ipHintOrDomainHintOrGeolocationHint = new ArrayList<Object>();
        }
        // This is the stored list itself, so adding to it changes what is marshalled.
        return this.ipHintOrDomainHintOrGeolocationHint;
    }

}
