/**
 * Maps this package's JAXB types to the patch tracking namespace with qualified element names.
 */
@XmlSchema(namespace = "http://xmlns.oracle.com/glcm/patch/tracking", elementFormDefault = XmlNsForm.QUALIFIED)
package com.oracle.glcm.patch.auto.tracking.bindings;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
