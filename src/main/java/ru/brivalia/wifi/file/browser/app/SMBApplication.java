/*
 * Android application class that sets up process-wide configuration at startup. It takes the
 * package name, makes a home directory for it on external storage, loads a properties file from
 * there and picks a temporary directory. It then publishes an AppConfig, and an SHPSFactory built
 * on it, to AppInstance. If the directory steps fail, it falls back to the internal files
 * directory.
 */
package ru.brivalia.wifi.file.browser.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import ru.brivalia.app.AppInstance;
import ru.brivalia.csts.shp.SHPSFactory;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

public class SMBApplication extends Application
{
    private static final String LOG_TAG = "EXM_APPL";

    /**
     * Starts as an empty Properties and is replaced only when the home directory's properties file
     * loads.
     */
    private Properties             _prop;
    private ILog                   _log;

    public SMBApplication()
    {
        super();
        _prop = new Properties();
        _log = LogInstance.get_log(SMBApplication.class);
    }

    /**
     * Logs an IOException instead of throwing it, so it cannot mask the result inside a finally
     * block.
     */
    private void close(Closeable elem)
    {
        if (elem != null)
        {
            try
            {
                elem.close();
            }
            catch (IOException exc)
            {
                if (_log != null)
                {
                    _log.error(LOG_TAG, SMBApplication.class.getName(), exc);
                }
            }
        }
    }

    /**
     * Returns the loaded properties, an empty set if the file was just created, or null if app_d
     * is null or reading fails.
     */
    private Properties read_appl_properties(File app_d)
    {
        Properties res=null;
        FileInputStream is=null;
        try
        {
            if(app_d!=null)
            {
                File tmp = new File(app_d,"properties");
                if(!tmp.exists())
                {
                    // If creating the empty file throws, the catch makes the method return null.
                    tmp.createNewFile();
                }
                if(tmp.exists())
                {
                    res = new Properties();
                    is = new FileInputStream(tmp);
                    res.load(is);
                }
            }
        }
        catch (IOException exc)
        {
            res=null;
            if (_log != null)
            {
                _log.error(LOG_TAG, SMBApplication.class.getName(), exc);
            }
        }
        finally
        {
            close(is);
        }
        return res;
    }

    /**
     * Builds the path /mnt/sdcard/Android/data/ plus the trimmed app_id, creating only that last
     * directory level, and as a side effect replaces _prop. Returns null for a blank id or when
     * mkdir fails.
     */
    private File create_application_directory(String app_id)
    {
        File res=null;
        if(app_id!=null && app_id.length()>0)
        {
            app_id = app_id.trim();
            if(app_id!=null && app_id.length()>0)
            {
                res = new File(File.separator + "mnt" + File.separator + "sdcard" + File.separator + "Android" + File.separator + "data" + File.separator + app_id);
                if (!res.exists() && !res.mkdir())
                {
                    res = null;
                }
                if(res!=null)
                {
                    // keep the default properties if the file could not be read
                    Properties prop = read_appl_properties(res);
                    if(prop!=null)
                    {
                        _prop = prop;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Uses the trimmed tmp_dir property as a path of its own if set, else a tmp folder under
     * parent. Returns null if parent is null or the folder cannot be created.
     */
    private File create_appl_tmp_directory(File parent)
    {
        File res=null;
        String dir_name=null;

        if(parent!=null)
        {
            if(_prop!=null)
            {
                dir_name=_prop.getProperty("tmp_dir");
            }
            if(dir_name!=null && dir_name.length()>0)
            {
                dir_name = dir_name.trim();
                if(dir_name!=null && dir_name.length()>0)
                {
                    res = new File(dir_name);
                }
            }
            if(res==null)
            {
                res = new File(parent,"tmp");
            }
            if(!res.exists())
            {
                if(!res.mkdir())
                {
                    res=null;
                }
            }
        }
        return res;
    }

    private void init_app_instance()
    {
        ApplicationInfo ai;
        String package_name=null;
        File temp_dir=null;
        File home_dir=null;

        ai = getApplicationInfo();
        if(ai!=null)
        {
            package_name=ai.packageName;
        }

        if(package_name!=null)
        {
            // Must run before create_appl_tmp_directory, because it loads the _prop that supplies
            // tmp_dir.
            home_dir = create_application_directory(package_name);
            if(home_dir!=null)
            {
                temp_dir = create_appl_tmp_directory(home_dir);
            }
        }

        // Covers a missing package name, home directory or temporary directory.
        if(temp_dir==null)
        {
            temp_dir = getFilesDir();
        }

        final AppConfig cfg = new AppConfig(temp_dir,_prop,this);

        AppInstance.set_app_config(cfg);
        AppInstance.set_st_builder(new SHPSFactory(cfg));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            // If setup throws before the AppInstance calls, no configuration is published from
            // here.
            init_app_instance();
        }
        catch (Throwable exc)
        {
            // initialization errors are only logged
            if (_log != null)
            {
                _log.error(LOG_TAG, SMBApplication.class.getName(), exc);
            }
        }
    }

}
