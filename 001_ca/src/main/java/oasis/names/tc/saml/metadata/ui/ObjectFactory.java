package oasis.names.tc.saml.metadata.ui;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

import oasis.names.tc.saml._2_0.metadata.LocalizedNameType;
import oasis.names.tc.saml._2_0.metadata.LocalizedURIType;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the oasis.names.tc.saml.metadata.ui package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _Logo_QNAME = new QName("urn:oasis:names:tc:SAML:metadata:ui", "Logo");
    private final static QName _UIInfo_QNAME = new QName("urn:oasis:names:tc:SAML:metadata:ui", "UIInfo");
    private final static QName _GeolocationHint_QNAME = new QName("urn:oasis:names:tc:SAML:metadata:ui", "GeolocationHint");
    private final static QName _Keywords_QNAME = new QName("urn:oasis:names:tc:SAML:metadata:ui", "Keywords");
    private final static QName _PrivacyStatementURL_QNAME = new QName("urn:oasis:names:tc:SAML:metadata:ui", "PrivacyStatementURL");
    private final static QName _InformationURL_QNAME = new QName("urn:oasis:names:tc:SAML:metadata:ui", "InformationURL");
    private final static QName _DomainHint_QNAME = new QName("urn:oasis:names:tc:SAML:metadata:ui", "DomainHint");
    private final static QName _Description_QNAME = new QName("urn:oasis:names:tc:SAML:metadata:ui", "Description");
    private final static QName _DisplayName_QNAME = new QName("urn:oasis:names:tc:SAML:metadata:ui", "DisplayName");
    private final static QName _DiscoHints_QNAME = new QName("urn:oasis:names:tc:SAML:metadata:ui", "DiscoHints");
    private final static QName _IPHint_QNAME = new QName("urn:oasis:names:tc:SAML:metadata:ui", "IPHint");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: oasis.names.tc.saml.metadata.ui
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link LogoType }
     * 
     */
    public LogoType createLogoType() {
        // This is a bare content object with no element name. To place it in UIInfoType's list or
        // marshal it as a root, wrap it with createLogo.
        return new LogoType();
    }

    /**
     * Create an instance of {@link KeywordsType }
     * 
     */
    public KeywordsType createKeywordsType() {
        return new KeywordsType();
    }

    /**
     * Create an instance of {@link DiscoHintsType }
     * 
     */
    public DiscoHintsType createDiscoHintsType() {
        // The hints list of the new object is created on first access, not here.
        return new DiscoHintsType();
    }

    /**
     * Create an instance of {@link UIInfoType }
     * 
     */
    public UIInfoType createUIInfoType() {
        return new UIInfoType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LogoType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:metadata:ui", name = "Logo")
    public JAXBElement<LogoType> createLogo(LogoType value) {
        // A null scope marks a global element declaration, so the wrapper is valid at any
        // position, including the document root. A null value gives a wrapper that reports itself
        // as nil.
        return new JAXBElement<LogoType>(_Logo_QNAME, LogoType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link UIInfoType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:metadata:ui", name = "UIInfo")
    public JAXBElement<UIInfoType> createUIInfo(UIInfoType value) {
        return new JAXBElement<UIInfoType>(_UIInfo_QNAME, UIInfoType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:metadata:ui", name = "GeolocationHint")
    public JAXBElement<String> createGeolocationHint(String value) {
        // GeolocationHint, DomainHint and IPHint all carry a plain String. Only the QName tells
        // them apart, so readers of the hints list must check getName(), not the value type.
        return new JAXBElement<String>(_GeolocationHint_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link KeywordsType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:metadata:ui", name = "Keywords")
    public JAXBElement<KeywordsType> createKeywords(KeywordsType value) {
        return new JAXBElement<KeywordsType>(_Keywords_QNAME, KeywordsType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LocalizedURIType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:metadata:ui", name = "PrivacyStatementURL")
    public JAXBElement<LocalizedURIType> createPrivacyStatementURL(LocalizedURIType value) {
        // PrivacyStatementURL and InformationURL share LocalizedURIType, so the wrapper's name is
        // what decides which of the two is written.
        return new JAXBElement<LocalizedURIType>(_PrivacyStatementURL_QNAME, LocalizedURIType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LocalizedURIType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:metadata:ui", name = "InformationURL")
    public JAXBElement<LocalizedURIType> createInformationURL(LocalizedURIType value) {
        return new JAXBElement<LocalizedURIType>(_InformationURL_QNAME, LocalizedURIType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:metadata:ui", name = "DomainHint")
    public JAXBElement<String> createDomainHint(String value) {
        return new JAXBElement<String>(_DomainHint_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LocalizedNameType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:metadata:ui", name = "Description")
    public JAXBElement<LocalizedNameType> createDescription(LocalizedNameType value) {
        // Description and DisplayName both carry LocalizedNameType, so again only the QName
        // distinguishes them.
        return new JAXBElement<LocalizedNameType>(_Description_QNAME, LocalizedNameType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LocalizedNameType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:metadata:ui", name = "DisplayName")
    public JAXBElement<LocalizedNameType> createDisplayName(LocalizedNameType value) {
        return new JAXBElement<LocalizedNameType>(_DisplayName_QNAME, LocalizedNameType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DiscoHintsType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:metadata:ui", name = "DiscoHints")
    public JAXBElement<DiscoHintsType> createDiscoHints(DiscoHintsType value) {
        // The wrapper holds the given object itself. Later changes to its hint list are therefore
        // marshalled with it.
        return new JAXBElement<DiscoHintsType>(_DiscoHints_QNAME, DiscoHintsType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:metadata:ui", name = "IPHint")
    public JAXBElement<String> createIPHint(String value) {
        return new JAXBElement<String>(_IPHint_QNAME, String.class, null, value);
    }

}
