/*
 * Stores the provider given to the constructor and returns it unchanged from getProvider; nothing
 * in this class replaces it afterwards.
 */
package com.brisanor.android.cmn;

import com.brisanor.android.cmn.interfaces.IAbstractEntity;
import com.brisanor.android.cmn.interfaces.IAbstractEntityProvider;

public class AbstractEntity implements IAbstractEntity {

    private IAbstractEntityProvider mProvider;

    /**
     * Constructor
     */
    public AbstractEntity(IAbstractEntityProvider provider) {
        mProvider = provider;
    }

    @Override
    public IAbstractEntityProvider getProvider() {
        return mProvider;
    }

}
