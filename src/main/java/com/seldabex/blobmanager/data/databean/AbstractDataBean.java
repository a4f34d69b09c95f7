package com.seldabex.blobmanager.data.databean;

import com.seldabex.blobmanager.utils.BeanUtility;

/**
 * This class is used to provide a base ToString method to all of the DataBeans
 * used by BlobManager.
 */
public abstract class AbstractDataBean {

    @Override
    public String toString() {
        return BeanUtility.beanToString(this);
    }
}
