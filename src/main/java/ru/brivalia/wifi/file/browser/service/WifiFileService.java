/*
 * Runs a sticky Android service that hosts an HTTP and an HTTPS file server through
 * WifiFileInstance and answers control requests sent as intents. onCreate gets the WifiManager,
 * restarts whichever servers the preferences mark as started, and schedules a repeating alarm.
 * After that, onStartCommand matches each intent's action to a handler, and the handler replies
 * through the PendingIntent in the intent's QUERY_PENDING extra. Password, port and start flags
 * live in one preferences file, read and written under the WifiFileService.class lock.
 * SessionContext keeps web sessions as hex-encoded serialized objects in a second file, and two
 * static ServerEvent objects hold each server's last reported state and pass it on to registered
 * PendingIntents.
 */
package ru.brivalia.wifi.file.browser.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.ActionListener;

public class WifiFileService
    extends Service
{

    /**
     * Tag for every log call in the service and in ServerEvent; Session and SessionContext declare
     * their own tags, which hide this one inside those classes.
     */
    private final static String LOG_TAG = "WIFI_FILE_SERVICE";
    /**
     * Asset names under "dex/" that load_file_ext_docx copies into the private "dex" directory;
     * the same names are reused for the files under the "outdex" directory.
     */
    private final static String FILE_EXT_DOCX_PART_1 = "file_ext_docx_p1.jar";
    private final static String FILE_EXT_DOCX_PART_2 = "file_ext_docx_p2.jar";
    /**
     * Preferences file holding the web password, the port and both start flags; Security reads the
     * password from this file too.
     */
    private final static String WIFI_WEB_CFG = "WIFI_WEB_CFG";
    /**
     * Preferences file for sessions: each entry maps a session id to the hex text of one
     * serialized Session.
     */
    private final static String WIFI_WEB_SES_CFG = "WIFI_WEB_SESSION_CFG";
    private final static String WIFI_WEB_PASS_KEY = "password";
    /**
     * Both get_wifi_http_port and get_wifi_https_port read this one key, so a port stored through
     * SET_HTTP_PORT is returned by both; their defaults of 8080 and 8090 differ only while no port
     * has been stored.
     */
    private final static String WIFI_WEB_PORT_KEY = "port";
    /**
     * Start flags written after each start or stop request and read back by init_web_service when
     * the service is created.
     */
    private final static String WIFI_WEB_HTTP_START = "http_start";
    private final static String WIFI_WEB_HTTPS_START = "https_start";
    /**
     * These are static, so the status listeners added by REGISTER_HTTP_STATUS or
     * REGISTER_HTTPS_STATUS and the last reported state outlive one service instance within the
     * process; each is handed to WifiFileInstance when the matching server starts.
     */
    private final static HttpEvent _httpEvent = new HttpEvent();
    private final static HttpsEvent _httpsEvent = new HttpsEvent();
    /**
     * Process-wide flag, read and set under the WifiFileService.class lock, so the repeating alarm
     * is registered at most once per process even when the service is created again.
     */
    private static boolean _alarm = false;

    private WifiManager _wifiManager = null;
    /**
     * Repeat interval of the alarm in milliseconds: 30000 ms is 30 s, and setInexactRepeating may
     * shift the actual deliveries.
     */
    private Long _alarmTm = 30000L;
    private ILog _log = LogInstance.get_log(WifiFileService.class);

    /**
     * Steps run in a fixed order inside one try block, so an exception in an earlier step skips
     * the later ones; for example, if init_web_service throws, the alarm is not registered and
     * _alarm stays false, leaving a later onCreate free to try again.
     */
    public void onCreate()
    {
        try
        {            
            super.onCreate();
            
            init_wifi_manager();        
            init_web_service();
            register_alarm_manager();
        }
        catch(Throwable exc)
        {
            if(_log != null)
            {
                _log.error(
                    LOG_TAG,
                    WifiFileService.class.getName(),
                    exc);
            }//if(_log != null)
        }
    }//public void onCreate()    

    /**
     * No server is stopped or unregistered here.
     */
    public void onDestroy()
    {
        super.onDestroy();
    }//public void onDestroy()
    
    /**
     * Because onStartCommand is overridden without calling the superclass version, the framework
     * never routes start requests to this method; all requests are handled in onStartCommand.
     */
    public void onStart(final Intent intent,int startId)
    {
        
    }//public void onStart(final Intent intent,int startId)

    /**
     * Binding is not offered: returning null means clients can reach the service only by sending
     * start intents.
     */
    @Override
    public IBinder onBind(final Intent arg0)
    {
        return(null);
    }//public IBinder onBind(Intent arg0)

    private void load_file_ext_docx()
    {
        // Copies both jar parts from the assets into private storage and builds one DexClassLoader
        // per part. A part whose copy fails gets no loader.
        ClassLoader p1 = null;
        ClassLoader p2 = null;
        String from;
        File to;

        from = get_dex_assets_path(FILE_EXT_DOCX_PART_1);
        to = get_dex_internal_path(FILE_EXT_DOCX_PART_1);
        if(copy_file_ext(from,to))
        {//if
            p1 = create_class_loader(to);
        }//if

        from = get_dex_assets_path(FILE_EXT_DOCX_PART_2);
        to = get_dex_internal_path(FILE_EXT_DOCX_PART_2);
        if(copy_file_ext(from,to))
        {//if
            p2 = create_class_loader(to);
        }//if

        // The class lookup runs only when both copies and both loaders succeeded, and it only
        // probes the first part's loader; the second loader is built but not used after this
        // point.
        if((p1 != null)&&(p2 != null))
        {
            test_load(p1);
        }
    }//private void load_file_ext_docx()

    /**
     * @param loader
     */
    private void test_load(final ClassLoader loader)
    {
        // Tries to resolve one fixed class name through the given loader. The returned Class is
        // discarded, and any failure, including a missing class, is logged rather than thrown, so
        // the caller cannot tell success from failure.
        if(loader != null)
        {//if
            try
            {
                loader.loadClass("ru.brivalia.ru.fileextdocx.p1.MainActivity");
            }//try
            catch(Throwable exc)
            {//catch
                if(_log != null)
                {
                    _log.error(
                        LOG_TAG,
                        WifiFileService.class.getName(),
                        exc);    
                }//if(_log != null)
            }//catch
        }//if        
    }//private void test_load(final ClassLoader loader)

    /**
     * @param extApk
     * @return
     */
    private ClassLoader create_class_loader(final File extApk)
    {
        // Returns null when the jar file is null, when no output path can be built, or when the
        // DexClassLoader constructor throws. The app's own loader is the parent, so classes it
        // already has are looked up there first.
        ClassLoader loader = null;

        if(extApk != null)
        {//if
            try
            {//try
                final File outdex = get_dex_optimized_path(extApk);

                if(outdex != null)
                {
                    // Arguments are the jar path, the path from get_dex_optimized_path as the
                    // optimized-output location, no native library path, and the parent loader.
                    loader = new DexClassLoader(
                        extApk.getAbsolutePath(),
                        outdex.getAbsolutePath(),
                        null,
                        getClassLoader());
                }//if(outdex != null)        
            }//try
            catch(Throwable exc)
            {//catch
                if(_log != null)
                {//if
                    _log.error(
                        LOG_TAG,
                        WifiFileService.class.getName(),
                        exc);
                }//if
            }//catch
        }//if

        return(loader);
    }//private ClassLoader create_class_loader(final File extApk)

    /**
     * @param f
     * @return
     */
    private File get_dex_optimized_path(final File f)
    {
        // Builds "<outdex dir>/<trimmed jar name>", where getDir creates the private "outdex"
        // directory if it is missing. A null or blank name yields null, which makes
        // create_class_loader return null.
        String path = "outdex";
        File result = null;

        if(f != null)
        {//if
            String name = f.getName();

            if(name != null)
            {//if
                name = name.trim();
                if(name != null)
                {
                    if(name.length() > 0)
                    {
                        final File res = getDir(
                            path,
                            Context.MODE_PRIVATE);

                        if(res != null)
                        {//if
                            result = new File(res, name);
                        }//if
                    }//
                }//if
            }//if
        }//if

        return(result);
    }//private File get_dex_optimized_path(final File f)

    /**
     * @param file
     * @return
     */
    private File get_dex_internal_path(final String file)
    {
        // Returns "<private dex dir>/<name>", creating the private "dex" directory through getDir
        // when needed; null comes back only for a null name.
        String path = "dex";
        File result = null;

        if(file != null)
        {//if
            final File res = getDir(
                path,
                Context.MODE_PRIVATE);
            
            if(res != null)
            {//if
                result = new File(res, file);
            }//if            
        }//if

        return(result);        
    }//private File get_dex_internal_path(final String file)

    /**
     * @param file
     * @return
     */
    private String get_dex_assets_path(final String file)
    {
        // Builds an asset-relative path such as "dex/file_ext_docx_p1.jar"; asset paths are
        // relative to the assets root and have no leading separator.
        String path = "dex";
        String result = null;

        if(file != null)
        {//if
            result = path + File.separator + file;
        }//if
        return(result);
    }//private String get_dex_assets_path(final String file)

    /**
     * @param from
     * @param to
     * @return
     */
    private boolean copy_file_ext(
        final String from,
        final File to)
    {
        // Copies one asset into a private file, overwriting any earlier copy. It returns true only
        // after the whole asset has been read and flushed, and false on null arguments or any
        // IOException, in which case a partial file may be left behind.
        BufferedInputStream i = null;
        BufferedOutputStream o = null;
        AssetManager assets = null;
        InputStream fi = null;
        FileOutputStream fo = null;
        boolean result = false;

        if((from != null)&&(to != null))
        {//if
            try
            {
                assets = getAssets();

                if(assets != null)
                {//if
                    fi = assets.open(from);

                    if(fi != null)
                    {//if
                        i = new BufferedInputStream(fi);
                        fo = new FileOutputStream(
                            to);
                        o = new BufferedOutputStream(
                            fo);
                        // Copies in 1024-byte chunks: read returns the number of bytes placed in
                        // buf, or -1 at the end of the asset.
                        final byte[] buf = new byte[1024];

                        for(;;)
                        {//for(;;)
                            final int rc = i.read(buf);

                            if(rc == -1)
                            {//if
                                // The flush at end of stream is what puts the data on disk before
                                // the finally block runs, because that block closes the raw file
                                // stream before its buffered wrapper.
                                o.flush();
                                result = true;
                                break;
                            }//if
                            o.write(buf,0,rc);
                        }//for(;;)                        
                    }//if(fi != null)                    
                }//if(assets != null)
            }//try
            catch(IOException exc)
            {//catch
                if(_log != null)
                {//if
                    _log.error(
                        LOG_TAG,
                        WifiFileService.class.getName(),
                        exc);    
                }//if(_log != null)                
            }//catch
            finally
            {//finally
                // Each wrapper and its underlying stream are closed separately. close logs its own
                // IOException, so one failure does not stop the remaining closes.
                close(fi);
                close(i);
                close(fo);
                close(o);
            }//finally
        }//if((from != null)&&(to != null))
        
        return(result);        
    }//private boolean copy_file_ext(...)

    private void register_alarm_manager()
    {
        try
        {
            // The class lock makes the check of _alarm and its update one step, so two instances
            // created at once cannot both schedule the alarm.
            synchronized(WifiFileService.class)
            {
                if((!_alarm)&&(_alarmTm != null))
                {//if
                    final Object obj = getSystemService(
                        Context.ALARM_SERVICE);
    
                    if((obj != null)&&(obj instanceof AlarmManager))
                    {//if
                        final AlarmManager mgr = (AlarmManager)obj;
    
                        if(mgr != null)
                        {//if
                            // The alarm is delivered as a broadcast to OnAlarmReceiver.
                            final Intent intent = new Intent(
                                this,
                                OnAlarmReceiver.class);
                            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching
                            // PendingIntent and replaces it, so a repeat registration does not
                            // leave a second live PendingIntent.
                            final PendingIntent pIntent = PendingIntent.getBroadcast(
                                this,
                                0,
                                intent,
                                PendingIntent.FLAG_CANCEL_CURRENT);
    
                            if(pIntent != null)
                            {//if
                                // The first trigger is the current wall-clock time and later ones
                                // follow roughly every _alarmTm ms. RTC_WAKEUP wakes the device
                                // for each delivery.
                                mgr.setInexactRepeating(
                                    AlarmManager.RTC_WAKEUP,
                                    System.currentTimeMillis(),
                                    _alarmTm,
                                    pIntent);
                                // The flag is set only after scheduling succeeded, so a failure at
                                // any earlier step leaves registration open for the next onCreate.
                                _alarm = true;
                            }//if(pIntent != null)
                        }//if
                    }//if
                }//if
            }//synchronized
        }//try
        catch(Throwable exc)
        {
            if(_log != null)
            {
                _log.error(
                    LOG_TAG,
                    WifiFileService.class.getName(),
                    exc);
            }
        }//catch
    }//private void register_alarm_manager()

    /**
     * @param c
     */
    private void close(final Closeable c)
    {
        // Closes one stream and logs any IOException instead of throwing it, so a finally block
        // that calls this several times always reaches each call.
        if(c != null)
        {//if
            try
            {
                c.close();
            }//try
            catch(IOException exc)
            {
                if(_log != null)
                {
                    _log.error(
                        LOG_TAG,
                        WifiFileService.class.getName(),
                        exc);    
                }//if(_log != null)
            }//catch
        }//if
    }//private void close(final Closeable c)

    /**
     * @return
     */
    private SSLContext create_ssl_context()
    {
        // The same character array unlocks the keystore and the private key inside it, so both
        // must have been created with this one password.
        final char[] pass = "123456".toCharArray();
        SSLContext ssl_context = null;
        InputStream fi = null;

        try
        {//try
            // The platform's default keystore type is used, so the bundled "cert/server.bks" asset
            // must be in that format or ks.load fails and null is returned.
            final String ks_type = KeyStore.getDefaultType();

            if(ks_type != null)
            {
                final KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());

                if(kmf != null)
                {//if
                    // Only key managers are supplied below; the server presents the key from the
                    // bundled store and does not request client certificates.
                    final SSLContext context = SSLContext.getInstance("TLS");

                    if((context != null)&&(pass != null))
                    {//if
                        final AssetManager as = getAssets();

                        if(as != null)
                        {//if
                            fi = as.open("cert/server.bks");

                            if(fi != null)
                            {//if
                                final KeyStore ks = KeyStore.getInstance(ks_type);
                                
                                ks.load(
                                    fi,
                                    pass);
                                kmf.init(
                                    ks,
                                    pass);
                                // Passing null trust managers and null randomness selects the
                                // provider defaults for both.
                                context.init(
                                    kmf.getKeyManagers(),
                                    null,
                                    null);
                                // The context is kept only after every step above has succeeded.
                                // Any exception caught below leaves the result null, and
                                // start_https_server passes that null on to WifiFileInstance
                                // unchanged.
                                ssl_context = context;
                            }//if
                        }//if
                    }//if
                }//if
            }//if
            
        }//try
        catch(KeyManagementException exc)
        {//catch
            if(_log != null)
            {//if
                _log.error(
                    LOG_TAG,
                    WifiFileService.class.getName(),
                    exc);    
            }//if(_log != null)
        }//catch
        catch(UnrecoverableKeyException exc)
        {//catch
            if(_log != null)
            {//if
                _log.error(
                    LOG_TAG,
                    WifiFileService.class.getName(),
                    exc);    
            }//if(_log != null)
        }//catch
        catch(KeyStoreException exc)
        {//catch
            if(_log != null)
            {//if
                _log.error(
                    LOG_TAG,
                    WifiFileService.class.getName(),
                    exc);    
            }//if(_log != null)
        }//catch
        catch(NoSuchAlgorithmException exc)
        {//catch
            if(_log != null)
            {//if
                _log.error(
                    LOG_TAG,
                    WifiFileService.class.getName(),
                    exc);    
            }//if(_log != null)
        }//catch
        catch(CertificateException exc)
        {//catch
            if(_log != null)
            {//if
                _log.error(
                    LOG_TAG,
                    WifiFileService.class.getName(),
                    exc);    
            }//if(_log != null)                
        }//catch
        catch(IOException exc)
        {//catch
            if(_log != null)
            {//if
                _log.error(
                    LOG_TAG,
                    WifiFileService.class.getName(),
                    exc);    
            }//if(_log != null)                            
        }//catch
        catch(NullPointerException exc)
        {//catch
            if(_log != null)
            {//if
                _log.error(
                    LOG_TAG,
                    WifiFileService.class.getName(),
                    exc);
            }//if
        }//catch
        finally
        {//finally
            // The asset stream is closed on every path, including after an early failure in
            // KeyStore.load.
            close(fi);
        }//finally

        return(ssl_context);
    }//private SSLContext create_ssl_context()

    private void init_wifi_manager()
    {
        // When the system service is missing or of another type, _wifiManager stays null, and both
        // service URL methods then return null.
        final Object obj = getSystemService(Context.WIFI_SERVICE);

        if((obj != null)&&(obj instanceof WifiManager))
        {
            _wifiManager = (WifiManager)obj;
        }//if
    }//private void init_wifi_manager()

    /**
     * @return
     */
    private boolean start_http_server()
    {
        // Each start builds a new Security and a new SessionContext over the two preference files,
        // so the session cache starts empty and is refilled from the session file as ids are
        // looked up.
        return(WifiFileInstance.start_http_server(
            get_wifi_http_port(),
            _httpEvent,
            getApplicationContext(),
            new Security(getSharedPreferences(WIFI_WEB_CFG,MODE_PRIVATE)),
            new SessionContext(getSharedPreferences(WIFI_WEB_SES_CFG,MODE_PRIVATE))));
    }//private boolean start_http_server()

    /**
     * @return
     */
    private boolean stop_http_server()
    {
        // Stopping and the running check go straight to WifiFileInstance; neither touches the
        // saved start flags, which the intent handlers write.
        return(WifiFileInstance.stop_http_server());
    }//private boolean stop_http_server()

    /**
     * @return
     */
    private boolean is_start_http_server()
    {
        return(WifiFileInstance.is_start_http_server());
    }//private boolean is_start_http_server()

    /**
     * @return
     */
    private boolean start_https_server()
    {
        // create_ssl_context may return null, and that value is passed on as is.
        return(WifiFileInstance.start_https_server(
            get_wifi_https_port(),
            create_ssl_context(),
            _httpsEvent,
            getApplicationContext(),
            new Security(getSharedPreferences(WIFI_WEB_CFG,MODE_PRIVATE)),
            new SessionContext(getSharedPreferences(WIFI_WEB_SES_CFG,MODE_PRIVATE))));
    }//private boolean start_https_server()

    /**
     * @return
     */
    private boolean stop_https_server()
    {
        return(WifiFileInstance.stop_https_server());
    }//private boolean stop_https_server()

    /**
     * @return
     */
    private boolean is_start_https_server()
    {
        return(WifiFileInstance.is_start_https_server());
    }//private boolean is_start_https_server()

    /**
     * @param password
     * @return
     */
    private boolean set_web_password(String password)
    {
        // Trims the password and stores null as "", then returns the result of the synchronous
        // commit. Example: "  abc " is stored as "abc", and "   " is stored as "", which
        // Security.get_password then reports as null.
        boolean result = false;

        synchronized(WifiFileService.class)
        {
            final SharedPreferences shared = getSharedPreferences(
                WIFI_WEB_CFG,
                MODE_PRIVATE);
    
            if(shared != null)
            {//if
                final Editor editor = shared.edit();
    
                if(editor != null)
                {//if
                    if(password != null)
                    {
                        password = password.trim();
                    }
                    editor.putString(
                        WIFI_WEB_PASS_KEY,
                        password != null ? password : "");
                    result = editor.commit();
                }//if
            }//if
        }//synchronized

        return(result);
        
    }//private boolean set_web_password(String password)

    /**
     * @return
     */
    private String get_web_password()
    {
        // Returns the stored text, or "" when nothing is stored; unlike Security.get_password, it
        // does not turn a blank value into null.
        SharedPreferences shared = null;
        String result = null;

        shared = getSharedPreferences(
            WIFI_WEB_CFG,
            MODE_PRIVATE);

        if(shared != null)
        {//if
            synchronized(WifiFileService.class)
            {
                result = shared.getString(
                    WIFI_WEB_PASS_KEY,
                    "");
            }//synchronized
        }//if

        return(result);
    }//private String get_web_password()

    /**
     * @param intent
     */
    private void get_web_password(final Intent intent)
    {
        // Replies with the stored password, which may be empty. The error branch is reached only
        // if get_web_password returned null.
        if(intent != null)
        {
            final String password = get_web_password();

            if(password != null)
            {
                send_pending_success(
                    intent,
                    password);                
            }
            else
            {
                send_pending_error(
                    intent,
                    "get web password failed");
            }
        }//if
    }//private void get_web_password(final Intent intent)

    /**
     * @param intent
     */
    private void set_web_password(final Intent intent)
    {
        if(intent != null)
        {
            // A missing QUERY_DATA extra gives null, which set_web_password stores as "", so the
            // request clears the password.
            final String password = intent.getStringExtra(
                WifiFileExtra.QUERY_DATA);

            if(set_web_password(password))
            {
                send_pending_success(
                    intent,
                    "set web password success");
            }
            else
            {
                send_pending_error(
                    intent,
                    "set web password failed");
            }
        }//if
    }//private void set_web_password(final Intent intent)

    /**
     * @param intent
     */
    private void get_service_status(final Intent intent)
    {
        // Running state comes from WifiFileInstance, not from the last status recorded in the
        // ServerEvent objects; the reply is "true" if either server runs.
        final boolean status = is_start_http_server() || is_start_https_server();

        send_pending_success(
            intent,
            Boolean.toString(status));
    }//private void get_service_status(final Intent intent)

    /**
     * @return
     */
    private int get_wifi_https_port()
    {
        // Returns the stored port, or 8090 when no port has been stored; the value is shared with
        // the HTTP server, as noted at WIFI_WEB_PORT_KEY.
        final int default_port = 8090;
        SharedPreferences shared = null;
        int result = default_port;

        shared = getSharedPreferences(
            WIFI_WEB_CFG,
            MODE_PRIVATE);

        synchronized(WifiFileService.class)
        {
            if(shared != null)
            {
                result = shared.getInt(
                    WIFI_WEB_PORT_KEY,
                    default_port);
            }
        }//synchronized

        return(result);
    }//private int get_wifi_https_port()

    /**
     * @return
     */
    private int get_wifi_http_port()
    {
        // Returns the stored port, or 8080 when none has been stored.
        final int default_port = 8080;
        SharedPreferences shared = null;
        int result = default_port;

        shared = getSharedPreferences(
            WIFI_WEB_CFG,
            MODE_PRIVATE);

        synchronized(WifiFileService.class)
        {
            if(shared != null)
            {
                result = shared.getInt(
                    WIFI_WEB_PORT_KEY,
                    default_port);
            }
        }//synchronized
        
        return(result);
    }//private int get_wifi_http_port()

    /**
     * @param port
     * @return
     */
    private boolean set_wifi_http_port(final int port)
    {
        // Stores the port with no range check and returns the commit result; set_http_port filters
        // values before calling this.
        boolean result = false;
        SharedPreferences shared = null;

        shared = getSharedPreferences(
            WIFI_WEB_CFG,
            MODE_PRIVATE);

        synchronized(WifiFileService.class)
        {
            if(shared != null)
            {//if
                final Editor editor = shared.edit();
    
                if(editor != null)
                {//if
                    editor.putInt(
                        WIFI_WEB_PORT_KEY,
                        port);
                    result = editor.commit();
                }//if
            }//if
        }//synchronized

        return(result);        
    }//private boolean set_wifi_http_port(final int port)

    /**
     * @param ipval
     * @return
     */
    private String get_ip_address(final int ipval)
    {
        String host_address = null;

        try
        {
            // the WifiInfo address is stored in little endian order
            final ByteOrder b = ByteOrder.nativeOrder();
            BigInteger bint = BigInteger.valueOf(
                b != null && b.equals(ByteOrder.LITTLE_ENDIAN)
                    ? Integer.reverseBytes(ipval)
                    : ipval);
            byte[] bAddress;
            InetAddress iAddress;

            if(bint != null)
            {//if
                bAddress = bint.toByteArray();

                if(bAddress != null)
                {
                    // An address whose leading byte is zero loses that byte in toByteArray. For
                    // instance, 0 (no connection) gives a single byte, so getByAddress throws
                    // UnknownHostException for the illegal length and null is returned.
                    iAddress = InetAddress.getByAddress(bAddress);
    
                    if(iAddress != null)
                    {//if
                        host_address = iAddress.getHostAddress();
                    }//if(iAddress != null)                    
                }//if(bAddress != null)                
            }//if(bint != null)
        }//try
        catch(UnknownHostException exc)
        {//catch
            if(_log != null)
            {//if
                _log.error(
                    LOG_TAG,
                    WifiFileService.class.getName(),
                    exc);
            }//if
        }//catch
        
        return(host_address);
    }//private String get_ip_address(final int ipval)

    /**
     * @return
     */
    private boolean get_http_status()
    {
        // Returns the last state reported to _httpEvent: false before any report and after a null
        // report.
        boolean result = false;
        Boolean status = null;

        if(_httpEvent != null)
        {
            status = _httpEvent.get_last();
        }//if

        if(status != null)
        {//if
            result = status.booleanValue();
        }//if

        return(result);
    }//private boolean get_http_status()

    /**
     * @return
     */
    private boolean get_https_status()
    {
        boolean result = false;
        Boolean status = null;

        if(_httpsEvent != null)
        {
            status = _httpsEvent.get_last();
        }//if

        if(status != null)
        {//if
            result = status.booleanValue();
        }//if

        return(result);
    }//private boolean get_https_status()

    /**
     * @return
     */
    private String get_http_service_url()
    {
        String result = null;

        try
        {
            final WifiManager wm = _wifiManager;

            if(wm != null)
            {
                final WifiInfo info = wm.getConnectionInfo();

                if(info != null)
                {
                    final String hostAddress = get_ip_address(
                        info.getIpAddress());

                    if(hostAddress != null)
                    {//if
                        if(get_http_status())
                        {
                            final int port = get_wifi_http_port();

                            result = String.format(
                                Locale.US,
                                "http://%s:%d",
                                hostAddress,
                                port);
                        }//if
                    }//if
                }//if
            }//if
        }//try
        catch(java.util.IllegalFormatException exc)
        {//catch
            if(_log != null)
            {
                _log.error(
                    LOG_TAG,
                    WifiFileService.class.getName(),
                    exc);
            }//if
        }
        catch(NullPointerException exc)
        {//catch
            if(_log != null)
            {
                _log.error(
                    LOG_TAG,
                    WifiFileService.class.getName(),
                    exc);
            }//if
        }

        return(result);
    }//private String get_http_service_url()

    /**
     * @return
     */
    private String get_https_service_url()
    {
        String result = null;

        try
        {
            final WifiManager wm = _wifiManager;

            if(wm != null)
            {
                final WifiInfo info = wm.getConnectionInfo();

                if(info != null)
                {
                    final String hostAddress = get_ip_address(
                        info.getIpAddress());

                    if(hostAddress != null)
                    {//if
                        if(get_https_status())
                        {
                            final int port = get_wifi_https_port();

                            result = String.format(
                                Locale.US,
                                "https://%s:%d",
                                hostAddress,
                                port);
                        }//if
                    }//if
                }//if
            }//if
        }//try
        catch(java.util.IllegalFormatException exc)
        {//catch
            if(_log != null)
            {
                _log.error(
                    LOG_TAG,
                    WifiFileService.class.getName(),
                    exc);
            }//if
        }
        catch(NullPointerException exc)
        {//catch
            if(_log != null)
            {
                _log.error(
                    LOG_TAG,
                    WifiFileService.class.getName(),
                    exc);
            }//if
        }

        return(result);
    }//private String get_https_service_url()

    /**
     * @param intent
     */
    private void get_service_http(final Intent intent)
    {
        // A null URL means no wifi address or a server not reported as running; both cases get the
        // same error text.
        final String http_service_url = get_http_service_url();

        if(http_service_url != null)
        {
            send_pending_success(
                intent,
                http_service_url);
        }
        else
        {
            send_pending_error(
                intent,
                "error get service url");
        }
    }//private void get_service_http(final Intent intent)

    /**
     * @param intent
     */
    private void get_service_https(final Intent intent)
    {
        final String https_service_url = get_https_service_url();

        if(https_service_url != null)
        {
            send_pending_success(
                intent,
                https_service_url);
        }
        else
        {
            send_pending_error(
                intent,
                "error get service url");
        }        
    }//private void get_service_https(final Intent intent)

    /**
     * @param intent
     */
    private void get_http_port(final Intent intent)
    {
        if(intent != null)
        {
            // Replies with the stored port, or 8080 if none is stored, as decimal text.
            final int port = get_wifi_http_port();

            send_pending_success(
                intent,
                Integer.toString(port));
        }//if
    }//private void get_http_port(final Intent intent)

    /**
     * @param intent
     */
    private void set_http_port(final Intent intent)
    {
        if(intent != null)
        {
            // A missing extra reads as 0 and is rejected by the check below.
            final int port = intent.getIntExtra(
                WifiFileExtra.QUERY_DATA,
                0);
            boolean status = false;

            // Only ports above 1024 are accepted: 1025 is stored, while 1024 and 0 get the error
            // reply.
            if(port > 1024)
            {//if wifi web port
                status = set_wifi_http_port(port);

                if(status)
                {//if set wifi port success
                    send_pending_success(
                        intent,
                        "set wifi web port success");
                }
                else
                {//if set wifi port failed
                    send_pending_error(
                        intent,
                        "set wifi web port failed");
                }//if set wifi port failed
            }//if wifi web port
            else
            {//if set wifi port failed, invalid port
                send_pending_error(
                    intent,
                    "set wifi web port failed");
            }//if set wifi port failed, invalid port
        }//if
    }//private void set_http_port(final Intent intent)

    /**
     * @param intent
     */
    private void register_http_status(final Intent intent)
    {
        if(intent != null)
        {
            // Adds the caller's PendingIntent to the HTTP listener list, where it receives every
            // later status report. The list is an ArrayList, so registering the same intent twice
            // yields two deliveries, and no reply is sent for the registration itself.
            final PendingIntent pending = intent.getParcelableExtra(
                WifiFileExtra.QUERY_PENDING);

            if(pending != null)
            {
                _httpEvent.add(pending);
            }//if
        }//if
    }//private void register_http_status(final Intent intent)

    /**
     * @param intent
     */
    private void register_https_status(final Intent intent)
    {
        if(intent != null)
        {
            // Same as register_http_status, but the PendingIntent joins the HTTPS listener list.
            final PendingIntent pending = intent.getParcelableExtra(
                WifiFileExtra.QUERY_PENDING);

            if(pending != null)
            {
                _httpsEvent.add(pending);
            }//if
        }//if
    }//private void register_https_status(final Intent intent)
    
    private void init_web_service()
    {
        // Restarts each server whose saved start flag is true. The return values are ignored here,
        // so a failed restart leaves the flag set and is tried again on the next onCreate.
        final SharedPreferences shared = getSharedPreferences(
            WIFI_WEB_CFG,
            MODE_PRIVATE);

        if(shared != null)
        {//if
            final boolean http_start = shared.getBoolean(
                WIFI_WEB_HTTP_START,
                false);

            if(http_start)
            {
                start_http_server();
            }

            final boolean https_start = shared.getBoolean(
                WIFI_WEB_HTTPS_START,
                false);

            if(https_start)
            {
                start_https_server();
            }
        }//if
    }//private void init_web_service()

    /**
     * @param status
     */
    private void save_http_server_status(final boolean status)
    {
        // Writes the HTTP start flag and ignores whether the commit succeeded.
        final SharedPreferences shared = getSharedPreferences(
            WIFI_WEB_CFG,
            MODE_PRIVATE);

        synchronized(WifiFileService.class)
        {
            if(shared != null)
            {//if
                final Editor editor = shared.edit();
    
                if(editor != null)
                {//if
                    editor.putBoolean(
                        WIFI_WEB_HTTP_START,
                        status);
                    editor.commit();
                }//if
            }// if
        }//synchronized
    }//private void save_http_server_status(final boolean status)

    /**
     * @param intent
     */
    private void start_http_server(final Intent intent)
    {
        if(intent != null)
        {
            // Saving the start result means a failed start clears the flag, so onCreate will not
            // try to restore that server.
            final boolean status = start_http_server();

            save_http_server_status(status);

            if(status)
            {
                send_pending_success(
                    intent,
                    "http server started");
            }
            else
            {
                send_pending_error(
                    intent,
                    "http server did not started");
            }
        }//if
    }//private void start_http_server(final Intent intent)

    /**
     * @param intent
     */
    private void stop_http_server(final Intent intent)
    {
        if(intent != null)
        {
            // The stop result is inverted before saving: a successful stop stores false, and a
            // failed stop stores true, so the server is restarted on the next onCreate.
            final boolean status = stop_http_server();

            save_http_server_status(!status);
            if(status)
            {
                send_pending_success(
                    intent,
                    "http server stoped");
            }
            else
            {
                send_pending_error(
                    intent,
                    "http server did not stoped");
            }//
        }//if
    }//private void stop_http_server(final Intent intent)

    /**
     * @param status
     */
    private void save_https_server_status(final boolean status)
    {
        // Writes the HTTPS start flag and ignores whether the commit succeeded.
        final SharedPreferences shared = getSharedPreferences(
            WIFI_WEB_CFG,
            MODE_PRIVATE);

        synchronized(WifiFileService.class)
        {
            if(shared != null)
            {//if
                final Editor editor = shared.edit();

                if(editor != null)
                {//if
                    editor.putBoolean(
                        WIFI_WEB_HTTPS_START,
                        status);
                    editor.commit();
                }//if
            }// if
        }//synchronized

    }//private void save_https_server_status(final boolean status)

    /**
     * @param intent
     */
    private void start_https_server(final Intent intent)
    {
        if(intent != null)
        {
            // As with HTTP, the start result becomes the saved flag.
            final boolean status = start_https_server();

            save_https_server_status(status);

            if(status)
            {
                send_pending_success(
                    intent,
                    "https server started");
            }
            else
            {
                send_pending_error(
                    intent,
                    "https server did not started");
            }
        }//if
    }//private void start_https_server(final Intent intent)

    /**
     * @param intent
     */
    private void stop_https_server(final Intent intent)
    {
        if(intent != null)
        {
            // As with HTTP, a successful stop stores false.
            final boolean status = stop_https_server();

            save_https_server_status(!status);
            if(status)
            {
                send_pending_success(
                    intent,
                    "https server stoped");
            }
            else
            {
                send_pending_error(
                    intent,
                    "https server did not stoped");
            }//
        }//if
    }//private void stop_https_server(final Intent intent)

    /**
     * @param intent
     */
    public int onStartCommand(
        final Intent intent,
        final int flags,
        final int startId)
    {
        // After a sticky restart the system may deliver a null intent; nothing is done then, and
        // the service still returns START_STICKY.
        if(intent != null)
        {//if
            try
            {//try
                String action = intent.getAction();

                if(action != null)
                {//if
                    // Actions are trimmed and compared case-sensitively with each enum constant's
                    // toString. An unknown action gets no reply at all.
                    action = action.trim();
                    if((action != null)&&(action.length() > 0))
                    {//if               
                        if(action.equals(
                            WifiFileExtra.Action.SET_WEB_PASSWORD.toString()))
                        {
                            set_web_password(intent);
                        }
                        else if(action.equals(
                            WifiFileExtra.Action.GET_WEB_PASSWORD.toString()))    
                        {
                            get_web_password(intent);
                        }                        
                        else if(action.equals(
                            WifiFileExtra.Action.GET_SERVICE_STATUS.toString()))
                        {
                            get_service_status(intent);
                        }
                        else if(action.equals(
                            WifiFileExtra.Action.GET_SERVICE_HTTP.toString()))
                        {
                            get_service_http(intent);
                        }
                        else if(action.equals(
                            WifiFileExtra.Action.GET_SERVICE_HTTPS.toString()))
                        {
                            get_service_https(intent);
                        }
                        else if(action.equals(
                            WifiFileExtra.Action.GET_HTTP_PORT.toString()))
                        {
                            get_http_port(intent);
                        }
                        else if(action.equals(
                            WifiFileExtra.Action.SET_HTTP_PORT.toString()))
                        {
                            set_http_port(intent);
                        }
                        else if(action.equals(
                            WifiFileExtra.Action.REGISTER_HTTP_STATUS.toString()))
                        {
                            register_http_status(intent);
                        }
                        else if(action.equals(
                            WifiFileExtra.Action.REGISTER_HTTPS_STATUS.toString()))
                        {
                            register_https_status(intent);
                        }
                        else if(action.equals(
                            WifiFileExtra.Action.START_HTTP_SERVER.toString()))
                        {
                            start_http_server(intent);
                        }
                        else if(action.equals(
                            WifiFileExtra.Action.STOP_HTTP_SERVER.toString()))
                        {
                            stop_http_server(intent);
                        }
                        else if(action.equals(
                            WifiFileExtra.Action.START_HTTPS_SERVER.toString()))
                        {
                            start_https_server(intent);
                        }
                        else if(action.equals(
                            WifiFileExtra.Action.STOP_HTTPS_SERVER.toString()))
                        {
                            stop_https_server(intent);
                        }                                                                                                                                                                            
                    }//
                 }//
            }//try
            catch(Throwable exc)
            {//catch
                if(_log != null)
                {//if
                    _log.error(
                        LOG_TAG,
                        WifiFileService.class.getName(),
                        exc);
                }//if(_log != null)
            }//catch
        }//if
        
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // restores the servers from the saved flags.
        return(START_STICKY);
    }//public int onStartCommand( ... )

    /**
     * @param intent
     * @param res
     */
    private void send_pending_success(
        final Intent intent,
        final String res)
    {
        if((_log != null)&&(_log.is_info_mode()))
        {
            // the result may hold the web password, so it is not logged
            _log.info(
                LOG_TAG,
                "send_pending_success");
        }//if        
        try
        {//try
            // A request without a QUERY_PENDING extra is handled, but its reply is dropped.
            final PendingIntent pending = intent.getParcelableExtra(
                WifiFileExtra.QUERY_PENDING);
            if(pending != null)
            {//if
                final Intent res_intent = new Intent();

                res_intent.putExtra(
                    WifiFileExtra.QUERY_DATA,
                    res);
                // The result code is WifiFileExtra.SUCCESS, and res_intent's QUERY_DATA extra is
                // merged into the intent the PendingIntent delivers. A cancelled PendingIntent is
                // only logged.
                pending.send(
                    this,
                    WifiFileExtra.SUCCESS,
                    res_intent);
            }//if(pending != null)
        }//try
        catch(CanceledException exc)
        {//catch
            if((_log != null)&&(_log.is_info_mode()))
            {
                _log.info(
                    LOG_TAG,
                    WifiFileService.class.getName(),
                    exc);
            }//if
        }//catch
    }//private void send_pending_success( ... )

    /**
     * @param intent
     * @param res
     */
    private void send_pending_error(
        final Intent intent,
        final String res)
    {
        // Error texts are fixed messages with no password, so they are logged in full.
        if((_log != null)&&(_log.is_info_mode()))
        {
            _log.info(
                LOG_TAG,
                "send_pending_error " + res);
        }//if
        try
        {//try
            final PendingIntent pending = intent.getParcelableExtra(
                WifiFileExtra.QUERY_PENDING);
            if(pending != null)
            {//if
                final Intent res_intent = new Intent();

                // Errors carry their text under "ERROR_MESS" rather than QUERY_DATA, with result
                // code FAILED, so receivers must check the result code to know which extra to
                // read.
                res_intent.putExtra(
                    "ERROR_MESS",
                    res);
                pending.send(
                    this,
                    WifiFileExtra.FAILED,
                    res_intent);
            }//if(pending != null)
        }//try
        catch(CanceledException exc)
        {//catch
            if((_log != null)&&(_log.is_info_mode()))
            {
                _log.info(
                    LOG_TAG,
                    WifiFileService.class.getName(),
                    exc);
            }//if
        }//catch
    }//private void send_pending_error( ... )

    /**
     * The HTTP and HTTPS listeners have separate subclasses with no added behaviour; this gives
     * the two static instances distinct types.
     */
    private static class HttpEvent
        extends ServerEvent
    {
    }//private static class HttpEvent
    
    private static class HttpsEvent
        extends ServerEvent
    {    
    }//private static class HttpsEvent

    /**
     * Supplies the web password to the servers from the given preferences; each get_password call
     * reads the file again, so a password stored later is seen by the next call.
     */
    private static class Security
        implements ISecurity
    {

        private SharedPreferences _pref;

        /**
         * @param pref
         */
        public Security(final SharedPreferences pref)
        {
            _pref = pref;
        }//public Security(final SharedPreferences pref)

        @Override
        public String get_password()
        {
            String pass = null;

            if(_pref != null)
            {//if
                synchronized(WifiFileService.class)
                {//if
                    pass = _pref.getString(
                        WIFI_WEB_PASS_KEY,
                        "");
                }//if
                // Blank passwords become null. Example: "  " trims to "", so get_password returns
                // null, as it also does when no password is stored.
                if(pass != null)
                {//if
                    pass = pass.trim();
                    if((pass == null)||(pass.length() <= 0))
                    {//if
                        pass = null;
                    }//if
                }//if
            }//if

            return(pass);
        }//public String get_password()
        
    }//private static class Security
    

    /**
     * Listener for server state. Each Boolean it receives becomes _last and is forwarded to every
     * registered PendingIntent. Methods that touch _list or _last are synchronized on the
     * instance, so registration and delivery do not interleave.
     */
    private static class ServerEvent
        implements ActionListener<Boolean>
    {
        
        private ArrayList<PendingIntent> _list;
        private ILog _log;
        private Boolean _last;
        
        public ServerEvent()
        {
            super();
            _list = new ArrayList<PendingIntent>();
            _last = null;
            _log = LogInstance.get_log(ServerEvent.class);
        }//public ServerEvent()
        
        /**
         * @return
         */
        public synchronized Boolean get_last()
        {
            return(_last);
        }//public synchronized Boolean get_last()
        
        /**
         * @param pi
         * @return
         */
        public synchronized boolean add(final PendingIntent pi)
        {
            boolean result = false;

            if((pi != null)&&(_list != null))
            {
                result = _list.add(pi);
            }//if
            
            return(result);
        }//public synchronized boolean add(final PendingIntent pi)
        
        /**
         * @param pi
         * @param status
         * @return
         */
        private boolean action(
            final PendingIntent pi,
            final boolean status)
        {
            // Sends SUCCESS or FAILED as the result code. It returns false only for a null or
            // cancelled PendingIntent, which the caller then removes from the list.
            boolean result = false;

            try
            {//try
                if(pi != null)
                {//if
                    if(status)
                    {//if
                        pi.send(WifiFileExtra.SUCCESS);
                    }//if
                    else
                    {//else
                        pi.send(WifiFileExtra.FAILED);
                    }//else
                    result = true;
                }//if
            }//try
            catch(PendingIntent.CanceledException exc)
            {//catch
            }//catch
            
            return(result);
        }//private boolean action(PendingIntent pi,boolean status)
        
        /* (non-Javadoc)
         * @see ru.brivalia.util.ActionListener#action(java.lang.Object)
         */
        @Override
        public synchronized void action(final Boolean elem)
        {
            PendingIntent pi;

            try
            {//try
                // _last is updated even for null, so after a null report get_last returns null and
                // no listener is notified.
                _last = elem;

                if((elem != null)&&(_list != null))
                {//if
                    if(!_list.isEmpty())
                    {//if
                        final Iterator<PendingIntent> iterator = _list.iterator();

                        if(iterator != null)
                        {//if
                            while(iterator.hasNext())
                            {//while
                                pi = iterator.next();
                                if(pi != null)
                                {//if
                                    // drop listeners whose pending intent was cancelled
                                    if(!action(pi,elem.booleanValue()))
                                    {
                                        iterator.remove();
                                    }//if
                                }//if
                            }//while
                        }//if
                    }//if
                }//if
            }//try
            catch(java.lang.UnsupportedOperationException exc)
            {//catch
                if(_log != null)
                {//if
                    _log.info(
                        LOG_TAG,
                        WifiFileService.class.getName(),
                        exc);
                }//if
            }//catch
            catch(java.lang.IllegalStateException exc)
            {//catch
                if(_log != null)
                {//if
                    _log.info(
                        LOG_TAG,
                        WifiFileService.class.getName(),
                        exc);
                }//if
            }//catch
            catch(Throwable exc)
            {//catch
                if(_log != null)
                {//if
                    _log.info(
                        LOG_TAG,
                        WifiFileService.class.getName(),
                        exc);
                }//if
            }//catch
        }//public synchronized void action(Boolean elem)
        
    }//private static class ServerEvent

    /**
     * Server session with an id, the client address passed to SessionContext.create, and named
     * attributes. Instances are stored through Java object serialization, so the serialized fields
     * and serialVersionUID decide whether stored sessions can still be read back.
     */
    private static class Session
        implements ISession
    {
        private static final long serialVersionUID = -5636598049703696683L;
        private final static String LOG_TAG = "SESSION";    

        private String _id;
        private String _domain;
        /**
         * Transient, so it is not stored: a deserialized session has a null context until
         * add_session sets it, and until then set_attribute changes stay in memory only.
         */
        private transient SessionContext _context;
        /**
         * Attribute values are serialized with the session. A value that cannot be serialized
         * makes serialize_session return null, so the update is skipped while the value stays in
         * memory.
         */
        private HashMap<String,Object> _map;

        /**
         * @param id
         * @param domain
         */
        public Session(
            final String id,
            final String domain)
        {
            super();
            _id = id;
            _domain = domain;
            _map = new HashMap<String,Object>();
            _context = null;
        }//public Session( ... )

        /**
         * @param context
         */
        public void set_session_context(final SessionContext context)
        {
            _context = context;
        }//public void set_session_context(SessionContext context)

        @Override
        public String get_id()
        {
            return(_id);
        }//public String get_id()
    
        @Override
        public String get_domain()
        {
            return(_domain);
        }//public String get_domain()

        @Override
        public synchronized boolean set_attribute(
            final String name,
            final Object obj)
        {
            boolean result = false;

            if(name != null)
            {//if
                try
                {//try
                    if(_map != null)
                    {//if
                        // The map is updated before saving, so update_session writes the session
                        // with the new value included. A null value is stored as a mapping to
                        // null.
                        _map.put(name,obj);
                        if(_context != null)
                        {
                            // Rewrites the session's whole entry in the session file; attributes
                            // are not saved one at a time.
                            _context.update_session(this);
                        }//if
                        result = true;
                    }//if
                }//try
                catch(java.lang.UnsupportedOperationException exc)
                {//catch
                    ILog log = LogInstance.get_log(Session.class);
        
                    if(log != null)
                    {//if
                        log.error(
                            LOG_TAG,
                            Session.class.getName(),
                            exc);
                    }//if(log != null)
                }//catch
                catch(java.lang.ClassCastException exc)
                {//catch
                    ILog log = LogInstance.get_log(Session.class);
        
                    if(log != null)
                    {//if
                        log.error(
                            LOG_TAG,
                            Session.class.getName(),
                            exc);
                    }//if(log != null)
                }//catch
                catch(java.lang.IllegalArgumentException exc)
                {//catch
                    ILog log = LogInstance.get_log(Session.class);
        
                    if(log != null)
                    {//if
                        log.error(
                            LOG_TAG,
                            Session.class.getName(),
                            exc);
                    }//if(log != null)
                }//catch
                catch(java.lang.NullPointerException exc)
                {//catch
                    ILog log = LogInstance.get_log(Session.class);
        
                    if(log != null)
                    {//if
                        log.error(
                            LOG_TAG,
                            Session.class.getName(),
                            exc);
                    }//if(log != null)
                }//catch
            }//if(name != null)
    
            return(result);
        }//public boolean set_attribute( ... )
    
        @Override
        public synchronized Object get_attribute(final String name)
        {
            Object result = null;
    
            if((name != null)&&(_map != null))
            {//if
                result = _map.get(name);
            }//if
            
            return(result);
        }//public Object get_attribute( ... )
    
        
    }//private static class Session

    private static class SessionContext
        implements ISessionContext
    {

        private static final long serialVersionUID = 8520772475830347287L;
        private final static String LOG_TAG = "SESSION_CONTEXT";    
        /**
         * One SecureRandom shared by all contexts supplies the random bits for new session ids.
         */
        private final static SecureRandom _random = new SecureRandom();
        
        private SharedPreferences _pref;
        /**
         * In-memory cache from session id to Session; the instance lock guards it.
         */
        private Map<String,Session> _map;
        private ILog _log;

        /**
         * @param pref 
         */
        public SessionContext(final SharedPreferences pref)
        {
            super();
            _pref = pref;
            _map = new HashMap<String,Session>();
            _log = LogInstance.get_log(
                SessionContext.class);
        }//public SessionContext( ... )

        /**
         * Looks up the cache first, then the session file. A session read from the file is cached
         * and gets this context attached, so later lookups return the same object and attribute
         * changes are saved. Null means an unknown id or an entry that could not be read.
         */
        public synchronized ISession get(final String id)
        {
            Session result = null;
            String serialize = null;

            if((_map != null)&&(id != null))
            {//if
                result = _map.get(id);
                if(result == null)
                {//if
                    serialize = get_serialize_session(id);
                    result = deserialize_session(
                        serialize);
                    if(result != null)
                    {
                        add_session(
                            id,
                            result);
                    }//if
                }//if
            }//if
            
            return(result);
        }//public ISession get(final String id)

        /**
         * @param key
         * @return
         */
        private String get_serialize_session(final String key)
        {
            String result = null;

            // Access to the session file uses the SessionContext.class lock, because each server
            // start creates its own SessionContext over the same file.
            synchronized(SessionContext.class)
            {//if
                if((_pref != null)&&
                    (key != null)&&
                    (_pref.contains(key)))
                {//if
                    // The contains check makes a missing id return null; a stored "" is also
                    // turned into null later, because deserialize_session rejects length 0.
                    result = _pref.getString(key,"");
                }//if
            }//synchronized

            return(result);
        }//private String get_serialize_session(final String key)

        /**
         * @param key
         * @param value
         */
        private synchronized void add_session(final String key,final Session value)
        {
            try
            {//try
                if((key != null)&&(value != null)&&(_map != null))
                {//if
                    _map.put(key,value);
                    // Attaching the context is what lets later set_attribute calls reach
                    // update_session.
                    value.set_session_context(this);
                }//if
            }//try
            catch(java.lang.UnsupportedOperationException exc)
            {//catch
                if(_log != null)
                {//if
                    _log.error(
                        LOG_TAG,
                        SessionContext.class.getName(),
                        exc);
                }//if(log != null)
            }//catch
            catch(java.lang.ClassCastException exc)
            {//catch
                if(_log != null)
                {//if
                    _log.error(
                        LOG_TAG,
                        SessionContext.class.getName(),
                        exc);
                }//if(log != null)
            }//catch
            catch(java.lang.IllegalArgumentException exc)
            {//catch
                if(_log != null)
                {//if
                    _log.error(
                        LOG_TAG,
                        SessionContext.class.getName(),
                        exc);
                }//if(log != null)
            }//catch
            catch(java.lang.NullPointerException exc)
            {//catch
                if(_log != null)
                {//if
                    _log.error(
                        LOG_TAG,
                        SessionContext.class.getName(),
                        exc);
                }//if(log != null)
            }//catch
        }//private synchronized void add_session(final String key,final Session value)

        /**
         * @param c
         */
        private void close(final Closeable c)
        {
            if(c != null)
            {//if
                try
                {//try
                    c.close();
                }//try
                catch(IOException exc)
                {//catch
                    if(_log != null)
                    {//if
                        _log.error(
                            LOG_TAG,
                            SessionContext.class.getName(),
                            exc);                    
                    }//if(_log != null)
                }//catch
            }//if
        }//private void close(final Closeable c)
        
        /**
         * @param str
         * @return
         */
        private Session deserialize_session(final String str)
        {
            // Turns the hex text written by serialize_session back into a Session. Null is
            // returned for null, empty or odd-length text, for an object of another type, and for
            // any read failure.
            Session result = null;
            ByteArrayInputStream bis = null;
            ObjectInputStream oin = null;
            byte[] arr;
            int index;

            if(str != null)
            {//if
                try
                {//try
                    final int length = str.length();

                    // Two hex characters make one byte, so a valid entry has even length; for
                    // example, "ACED" gives 2 bytes.
                    if((length > 0)&&(length % 2 == 0))
                    {//if
                        arr = new byte[length / 2];

                        // decode the hex string, two chars per byte
                        index = 0;
                        for(int i = 0;i < length;i += 2)
                        {//for
                            // Example: "AC" gives (10 << 4) + 12 = 172, which the cast stores as
                            // byte -84.
                            arr[index] = (byte)((Character.digit(str.charAt(i),16) << 4)
                                + Character.digit(str.charAt(i+1),16));
                            index++;
                        }//for
                        bis = new ByteArrayInputStream(arr);
                        oin = new ObjectInputStream(bis);
                        final Object obj = oin.readObject();

                        // An object of any other type is discarded, and the method returns null.
                        if((obj != null)&&(obj instanceof Session))
                        {//if
                            result = (Session)obj;
                        }//if
                    }//if
                }//try
                catch(java.lang.ClassNotFoundException exc)
                {//catch
                    if(_log != null)
                    {//if
                        _log.error(
                            LOG_TAG,
                            SessionContext.class.getName(),
                            exc);
                    }//if
                }//catch
                catch(java.io.StreamCorruptedException exc)
                {//catch
                    if(_log != null)
                    {//if
                        _log.error(
                            LOG_TAG,
                            SessionContext.class.getName(),
                            exc);
                    }//if
                }//catch
                catch(java.io.IOException exc)
                {//catch
                    if(_log != null)
                    {//if
                        _log.error(
                            LOG_TAG,
                            SessionContext.class.getName(),
                            exc);
                    }//if
                }//catch
                finally
                {
                    close(oin);
                    close(bis);
                }//finally
            }//if
            
            return(result);
        }//private Session deserialize_session(final String str)

        /**
         * @param sess
         */
        public void update_session(final Session sess)
        {
            // Serializes outside the lock, then writes the entry under the session id inside the
            // class lock, replacing any earlier text. A session with a null id, or one that fails
            // to serialize, leaves the file unchanged.
            String serialize = null;
            Editor editor = null;
            String id = null;

            if(sess != null)
            {//if
                id = sess.get_id();

                if(id != null)
                {//if
                    serialize = serialize_session(sess);
                    if(serialize != null)
                    {//if
                        synchronized(SessionContext.class)
                        {
                            if(_pref != null)
                            {
                                editor = _pref.edit();
                                if(editor != null)
                                {//if
                                    editor.putString(
                                        id,
                                        serialize);
                                    editor.commit();
                                }//if
                            }//if
                        }//synchronized
                    }//if
                }//if
            }//if
        }//public void update_session(final Session sess)

        /**
         * @param sess
         * @return
         */
        private String serialize_session(final Session sess)
        {
            // Serializes a session and encodes each byte as two uppercase hex digits. It returns
            // null when serialization fails, for instance on a non-serializable attribute value.
            ByteArrayOutputStream ba_out = null;
            ObjectOutputStream oos = null;
            String value = null;
            byte[] arr = null;

            if(sess != null)
            {//if
                try
                {//try
                    ba_out = new ByteArrayOutputStream();
                    oos = new ObjectOutputStream(ba_out);
                    oos.writeObject(sess);
                    oos.flush();
                    arr = ba_out.toByteArray();
        
                    if(arr != null)
                    {//if
                        final StringBuilder str_builder = new StringBuilder();
    
                        for(int i = 0;i < arr.length;i++)
                        {//for
                            // "%02X" prints a Byte as unsigned, so -84 gives "AC" and 5 gives
                            // "05"; the text is always twice the byte count, which
                            // deserialize_session relies on.
                            str_builder.append(String.format(
                                Locale.US,
                                "%02X",
                                arr[i]));
                        }//for
                        value = str_builder.toString();
                    }//if
                }//try
                catch(java.lang.NullPointerException exc)
                {//catch
                    if(_log != null)
                    {//if
                        _log.error(
                            LOG_TAG,
                            SessionContext.class.getName(),
                            exc);
                    }//if
                }//catch
                catch(java.util.IllegalFormatException exc)
                {//catch
                    if(_log != null)
                    {//if
                        _log.error(
                            LOG_TAG,
                            SessionContext.class.getName(),
                            exc);
                    }//if
                }//catch
                catch(java.io.IOException exc)
                {//catch
                    if(_log != null)
                    {//if
                        _log.error(
                            LOG_TAG,
                            SessionContext.class.getName(),
                            exc);
                    }//if
                }//catch
                finally
                {//finally
                    close(oos);
                    close(ba_out);
                }//finally
            }//if

            return(value);
        }//private String serialize_session(final Session sess)

        /**
         * When the session file holds more than 200 entries (201 or more), every entry is deleted.
         * This context's in-memory cache is not cleared, so sessions already cached here still
         * resolve through get, and their next update writes them back.
         */
        private void free_alloc_mem()
        {
            if(_pref != null)
            {//if
                final Map<String,?> all = _pref.getAll();

                if((all != null)&&(all.size() > 200))
                {//if
                    final Editor editor = _pref.edit();
    
                    if(editor != null)
                    {//if
                        editor.clear();
                        editor.commit();
                    }//if
                }//if
            }//if
            
        }//private void free_alloc_mem()

        /**
         * Creates a session for the given client address. Under the class lock it prunes the file,
         * picks an id not yet in the file, and stores the new session. It then caches the session
         * and attaches this context. Null is returned only when there are no preferences.
         */
        public ISession create(final String ip)
        {
            String key = null;
            Session result = null;
            String serialize = null;
            Editor editor = null;
            
            synchronized(SessionContext.class)
            {//if
                if(_pref != null)
                {//if
                    free_alloc_mem();
                    // toString(16) does not pad, so an id is at most 32 hex characters and shorter
                    // when the top bits are zero; the loop draws again if the file already has
                    // that key.
                    do
                    {//do
                        // unguessable session id
                        key = new BigInteger(
                            128,
                            _random).toString(16);
                    }//do
                    while(_pref.contains(key));

                    result = new Session(
                        key,
                        ip);
                    serialize = serialize_session(result);
                    
                    // If serialization fails, the session is still cached and returned, but it
                    // exists only in memory.
                    if(serialize != null)
                    {//if
                        editor = _pref.edit();
    
                        if(editor != null)
                        {//if
                            editor.putString(
                                key,
                                serialize);
                            editor.commit();
                        }//if
                    }//if
                }//if
            }//synchronized
            
            // add_session runs after the class lock is released and takes this instance's lock for
            // the cache.
            if((key != null)&&(result != null))
            {//if
                add_session(
                    key,
                    result);
            }//if

            return(result);
        }//public ISession create(final String ip)
    
    }//private static class SessionContext
}//public class WifiFileService
