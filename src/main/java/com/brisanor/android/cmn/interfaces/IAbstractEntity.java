package com.brisanor.android.cmn.interfaces;

/**
 * An object handed out by an {@link IAbstractEntityProvider}; it knows the provider that built it.
 */
public interface IAbstractEntity {

    /**
     * Gives back the provider that built this entity, so the entity can ask it for other entities.
     */
    IAbstractEntityProvider getProvider();
}
