package com.brisanor.android.cmn.interfaces;

import android.content.SharedPreferences;

/**
 * Hands out one shared instance per entity class, and the application's preferences.
 */
public interface IAbstractEntityProvider {

    <T extends IAbstractEntity> T getEntity(Class<T> clazz);

    /**
     * The application's preferences, reached through the provider.
     */
    SharedPreferences getSharedPreferences();
}
