/*
 * Chooses and builds the metadata reader for an entity type, from either a file or a stream. The
 * entityType string is compared with IDP and SP, ignoring case, and forceCATSCompliance picks the
 * CATS-compliant or the plain class for that role. The four-argument overloads pass false. The
 * CATS spec and signed flag go unchanged to the chosen constructor, whose exceptions reach the
 * caller.
 */
package ca.almemex.saml2.utils;

import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

public class SAML2EntityFactory {
    public final static String IDP="IDP";
    public final static String SP="SP";
    
    /**
     * Delegates with forceCATSCompliance false, so the plain reader class is used.
     */
    public static SAML2EntityType parseXML(File file, boolean isSigned, String cats2Spec, String entityType) 
        throws CertificateException,JAXBException,SAML2ParseException {
        return parseXML(file,isSigned,cats2Spec,entityType,false);
    }
    
    /**
     * With forceCATSCompliance the CATS-compliant classes are used, which rewrite the metadata to
     * the profile rather than only reading it.
     */
    public static SAML2EntityType parseXML(File file, boolean isSigned, String cats2Spec, String entityType, boolean forceCATSCompliance) 
        throws CertificateException,JAXBException,SAML2ParseException {
        // A null entityType throws a NullPointerException here. Values such as "sp" or "Idp" match
        // because the comparison ignores case.
        if(entityType.equalsIgnoreCase(IDP)){
            if(forceCATSCompliance){
                return new CATSCompliantSAML2IDP(file,isSigned,cats2Spec);
            }else{
                return new SAML2IDP(file,isSigned,cats2Spec);
            }
        }else if(entityType.equalsIgnoreCase(SP)){
            if(forceCATSCompliance){
                return new CATSCompliantSAML2SP(file,isSigned,cats2Spec);
            }else{
                return new SAML2SP(file,isSigned,cats2Spec);
            }
        }
        // Any other entity type yields null, so the result needs checking before use.
        return null;
    }

    public static SAML2EntityType parse(InputStream stream, boolean isSigned, String cats2Spec, String entityType) 
        throws CertificateException,JAXBException,SAML2ParseException {
        return parse(stream,isSigned,cats2Spec,entityType,false);
    }
    
    /**
     * Process the metadata stream, checking for CATS compliance, and returning a SAML2EntityType.
     * Returns null if the entity type is neither IDP nor SP.
     */
    
    public static SAML2EntityType parse(InputStream stream, boolean isSigned, String cats2Spec, String entityType, boolean forceCATSCompliance) 
                throws CertificateException,JAXBException,SAML2ParseException {
        // Only the stream variant logs, and its message depends on forceCATSCompliance. The file
        // variants log nothing.
        if(!forceCATSCompliance){
            Logger.getLogger(SAML2EntityFactory.class.getName()).log(Level.INFO, 
                                                                     "Performing content validation...");
        }else{
            Logger.getLogger(SAML2EntityFactory.class.getName()).log(Level.INFO, 
                                                                     "Performing content validation and manipulation...");
        }
        
        if(entityType.equalsIgnoreCase(IDP)){
            if(forceCATSCompliance){
                return new CATSCompliantSAML2IDP(stream,isSigned,cats2Spec);
            }else{
                return new SAML2IDP(stream,isSigned,cats2Spec);
            }
        }else if(entityType.equalsIgnoreCase(SP)){
            if(forceCATSCompliance){
                return new CATSCompliantSAML2SP(stream,isSigned,cats2Spec);
            }else{
                return new SAML2SP(stream,isSigned,cats2Spec);
            }
        }
        return null;
    }
}
