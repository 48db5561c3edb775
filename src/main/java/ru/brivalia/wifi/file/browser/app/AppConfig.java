/*
 * Application configuration that hands out a temporary directory, a Properties set and named
 * SharedPreferences, all backed by values fixed at construction.
 */
package ru.brivalia.wifi.file.browser.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Properties;

import ru.brivalia.app.IAppConfig;

public class AppConfig implements IAppConfig
{
    private File            _tmpDir;
    private Properties      _prop;
    private Context         _context;

    /**
     * A null argument throws NullPointerException, so get_temp_directory and get_cfg_properties
     * never return null.
     */
    public AppConfig(File tmpDir, Properties prop, Context app_context)
    {
        if(tmpDir==null)  throw new NullPointerException("tmpDir must be not null");
        if(prop ==null)   throw new NullPointerException("prop must be not null");
        if(app_context==null)  throw new NullPointerException("context must be not null");
        _tmpDir      = tmpDir;
        _prop        = prop;
        _context     = app_context;
    }

    @Override
    public File get_temp_directory()
    {
        return _tmpDir;
    }

    @Override
    public Properties get_cfg_properties()
    {
        return _prop;
    }

    /**
     * Delegates to the Context, so id names the preferences file and mode is a Context mode flag.
     */
    @Override
    public SharedPreferences get_st_sh(String id, int mode)
    {
        return _context.getSharedPreferences(id,mode);
    }
}
