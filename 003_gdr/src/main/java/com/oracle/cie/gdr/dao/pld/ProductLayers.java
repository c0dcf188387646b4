/*
 * Root of a product-layers XML document, holding the layers as repeated product-layer elements.
 */
package com.oracle.cie.gdr.dao.pld;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A product layers definition: the layers of a product, each a set of distributions.
 */
@XmlRootElement(name = "product-layers")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProductLayers
{
    @XmlElement(name = "product-layer")
    protected List<ProductLayer> productLayers = new ArrayList<ProductLayer>();

    public List<ProductLayer> getProductLayers()
    {
        // Live list, so added layers are written; setProductLayers keeps the caller's list itself
        // rather than a copy.
        return productLayers;
    }

    public void setProductLayers(List<ProductLayer> productLayers)
    {
        this.productLayers = productLayers;
    }
}
