/*
 * Hands out one IStorage per trimmed name, each built over the shared preferences the app config
 * returns for that name in private mode. Storages are cached in a map under the trimmed name, so
 * later calls with the same name, even with surrounding spaces, get the same object. When the
 * config properties hold a non-empty "<name>.tmp_dir" entry, the storage gets a config whose temp
 * directory is that path. All other settings still come from the original config.
 */
package ru.brivalia.csts.shp;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import ru.brivalia.app.IAppConfig;
import ru.brivalia.csts.IStorage;
import ru.brivalia.util.IOBuilder;

public class SHPSFactory implements IOBuilder<IStorage, String>{
    private Map<String, IStorage> _map;
    private IAppConfig _cfg;

    public SHPSFactory(IAppConfig cfg){
        super();

        if(cfg == null){
            throw new NullPointerException("cfg must be not null");
        }
        _map = new HashMap<String, IStorage>();
        _cfg = cfg;
    }

    /**
     * Overrides only the temp directory; properties and shared preferences are passed through to
     * the wrapped config.
     */
    private static class AppConfigWrapper implements IAppConfig{
        private IAppConfig _cfg;
        private File _tmpDir;

        public AppConfigWrapper(File tmpDir, IAppConfig cfg){
            super();

            _cfg = cfg;
            _tmpDir = tmpDir;
        }

        @Override
        public File get_temp_directory() {
            return _tmpDir;
        }

        @Override
        public Properties get_cfg_properties() {
            return _cfg.get_cfg_properties();
        }

        @Override
        public SharedPreferences get_st_sh(String name, int mode) {
            return _cfg.get_st_sh(name, mode);
        }
    }

    /**
     * For " cache " it looks up the property "cache.tmp_dir" and returns its trimmed value as a
     * File, or null if that property is missing or blank.
     */
    private File get_tmp_dir(String elem){
        File res = null;

        if(_cfg != null &&
                elem != null && elem.length() > 0){
            String s = elem.trim();
            if(s != null && s.length() > 0){

                Properties prop = _cfg.get_cfg_properties();
                if(prop != null){
                    String  tmp = prop.getProperty(new StringBuilder(s)
                            .append(".tmp_dir").toString());
                    if(tmp != null && tmp.length() > 0){
                        tmp = tmp.trim();
                        if(tmp != null && tmp.length() > 0){
                            res = new File(tmp);
                        }
                    }
                }
            }
        }

        return res;
    }

    @Override
    public synchronized IStorage newInstance(String elem) throws IOException {
        IStorage res = null;

        if(elem != null && elem.length() > 0){
            String s = elem.trim();

            if(s != null && s.length() > 0){
                res = _map.get(s);

                if(res == null){
                    SharedPreferences pref = _cfg.get_st_sh(s, Context.MODE_PRIVATE);

                    if(pref != null){
                        IAppConfig cfg;

                        File tmp =  get_tmp_dir(s);

                        if(tmp != null){
                            cfg = new AppConfigWrapper(tmp, _cfg);
                        }else{
                            cfg = _cfg;
                        }

                        res = new SHPStorage(pref, cfg);

                        _map.put(s,res);
                    }
                }
            }
        }

        return res;
    }
}
