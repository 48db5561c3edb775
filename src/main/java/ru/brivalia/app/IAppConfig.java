/*
 * Supplies application-wide settings: a temporary directory, named Android SharedPreferences and
 * configuration properties.
 */
package ru.brivalia.app;

import android.content.SharedPreferences;

import java.io.File;
import java.util.Properties;

public interface IAppConfig {

    public File get_temp_directory();
    public SharedPreferences get_st_sh(String name, int mode);
    public Properties get_cfg_properties();
}
