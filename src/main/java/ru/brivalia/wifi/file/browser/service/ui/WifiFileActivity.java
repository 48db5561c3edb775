/*
 * An Android screen that controls a background file-serving service by sending it start intents
 * and showing its replies. Each outgoing request carries a PendingIntent made by
 * createPendingResult with its own request code, so the service's answer comes back through
 * onActivityResult, which dispatches on that code to a reply handler of the same name. Buttons
 * start or stop the servers, two check boxes choose HTTP and HTTPS, and a text field reads and
 * saves the web password. onCreate wires the listeners, then asks for status and password and
 * registers for per-protocol status. Reply handlers enable or disable buttons, fill or clear URL
 * fields and keep the _start flag that decides whether ticking a protocol box starts it at once.
 */
package ru.brivalia.wifi.file.browser.service.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.wifi.file.browser.service.WifiFileExtra;
import ru.brivalia.wifi.file.browser.service.WifiFileService;
import ru.brivalia.wifi.file.wififilebrowser.R;

public class WifiFileActivity extends Activity
{
  private final static String LOG_TAG="WIFI_FILE_ACTIVITY";
  
  // pending result request codes
  private final static int GET_WEB_SERVICE_STATUS=0;
  /**
   * Each request code must differ from every other one, because onActivityResult tells replies
   * apart only by this number.
   */
  private final static int START_HTTP_SERVER=1;
  private final static int STOP_HTTP_SERVER=2;
  private final static int START_HTTPS_SERVER=3;
  private final static int STOP_HTTPS_SERVER=4;
  private final static int GET_HTTP_SERVICE_URL=5;
  private final static int GET_HTTPS_SERVICE_URL=6;
  private final static int GET_WEB_PASSWORD=7;
  private final static int SET_WEB_PASSWORD=8;
  private final static int REGISTER_HTTP_STATUS=9;
  private final static int REGISTER_HTTPS_STATUS=10;
  
  /**
   * Set to true by a successful start reply or a status reply that says "true", and set to false
   * by a status reply that says otherwise; stays false until one of these arrives. Read only
   * through is_start_enabled.
   */
  private boolean _start=false;
  /**
   * Every use is guarded by a null check, so a missing logger silently drops the error instead of
   * throwing inside a catch block.
   */
  private ILog _log=LogInstance.get_log(WifiFileActivity.class);

  private class StartWebService implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      start_web_service();
    }//onClick
  }//StartWebService
  
  /**
   * Unticking always sends a stop request, whatever _start holds. Ticking starts HTTP at once only
   * while _start is true; otherwise the tick just records the choice that start_web_service reads
   * later.
   */
  private class CheckedHttpProtocol implements CompoundButton.OnCheckedChangeListener
  {
    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked)
    {
      if(!isChecked)
        stop_http_server();
      else
      if(is_start_enabled())
        start_http_server();
    }//onCheckedChanged
  }//CheckedHttpProtocol

  /**
   * Same rule as the HTTP listener, applied to the HTTPS box and the HTTPS start and stop
   * requests.
   */
  private class CheckedHttpsProtocol implements CompoundButton.OnCheckedChangeListener
  {
    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked)
    {
      if(!isChecked)
        stop_https_server();
      else
      if(is_start_enabled())
        start_https_server();
    }//onCheckedChanged
  }//CheckedHttpsProtocol

  private class StopWebService implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      stop_web_service();
    }//onClick
  }//StopWebService

  private class SetWebPassword implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      set_web_password();
    }//onClick
  }//SetWebPassword
    
  /**
   * If the layout lacks this view, no listener is attached and the button does nothing, with no
   * error.
   */
  private void init_start_button()
  {
    View view=findViewById(R.id.wifi_web_server_start_id);
    if(view!=null)
    {
      view.setOnClickListener(new StartWebService());
    }//if
  }//init_start_button
  
  private void init_stop_button()
  {
    View view=findViewById(R.id.wifi_web_server_stop_id);
    if(view!=null)
    {
      view.setOnClickListener(new StopWebService());
    }//if
  }//init_stop_button
  
  private void init_save_password_button()
  {
    View view=findViewById(R.id.wifi_web_server_save_password_id);
    if(view!=null)
    {
      view.setOnClickListener(new SetWebPassword());
    }//if
  }//init_save_password_button
  
  /**
   * setFeatureInt only takes effect because onCreate has already requested FEATURE_CUSTOM_TITLE
   * and set the content view before calling this.
   */
  protected void init_title_window()
  {
    Window window=this.getWindow();
    if(window!=null)
    {
      window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.wifi_file_service_title);
    }//if
  }//init_title_window
  
  /**
   * Attaches listeners only to views that really are CheckBoxes; a missing or differently typed
   * view is skipped without error.
   */
  private void init_checked_protocol()
  {
    View view=findViewById(R.id.wifi_file_service_select_http_id);
    CheckBox checkBox;

    if(view!=null&&(view instanceof CheckBox))
    {
      checkBox=(CheckBox)view;
      if(checkBox!=null)
      {
        checkBox.setOnCheckedChangeListener(new CheckedHttpProtocol());
      }//if
    }//if
    
    view=findViewById(R.id.wifi_file_service_select_https_id);
    if(view!=null&&(view instanceof CheckBox))
    {
      checkBox=(CheckBox)view;
      if(checkBox!=null)
      {
        checkBox.setOnCheckedChangeListener(new CheckedHttpsProtocol());
      }//if
    }//if
  }//init_checked_protocol
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Any Throwable during setup is logged and swallowed, so the activity can stay on screen with
    // only part of its wiring done.
    try
    {
      super.onCreate(savedInstanceState);
      // requestWindowFeature has to come before setContentView; Android throws if a window feature
      // is requested after content is added.
      requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
      
      setContentView(R.layout.activity_wifi_file_service);
      init_title_window();
      init_start_button();
      init_stop_button();
      init_save_password_button();
      init_checked_protocol();
      // These four calls only send requests; the screen changes later, when each reply reaches
      // onActivityResult.
      get_web_service_status();
      get_web_password();
      register_http_status();
      register_https_status();
    }catch(Throwable exc)
    {
      if(_log!=null)
        _log.error(LOG_TAG, WifiFileActivity.class.getName(), exc);
    }//try - catch
  }//onCreate

  /**
   * getEditableText returns null for a TextView that is not editable, in which case nothing is
   * sent to the service.
   */
  private void set_web_password()
  {
    View view=findViewById(R.id.wifi_web_server_passw_id);
    TextView textPassword;
    
    if(view!=null&&(view instanceof TextView))
    {
      textPassword=(TextView)view;
      if(textPassword!=null)
      {
        Editable editable=textPassword.getEditableText();
        if(editable!=null)
        {
          set_web_password(editable.toString());
        }//if
      }//if
    }//if
  }//set_web_password
  
  /**
   * Asks the service to report HTTP availability; the reply only switches the visibility of the
   * HTTP URL field.
   */
  private void register_http_status()
  {
    try
    {
      Intent intent=new Intent(this,WifiFileService.class);
      
      // FLAG_CANCEL_CURRENT cancels any earlier pending result with the same request code, so only
      // the newest request of each kind can still deliver a reply.
      PendingIntent pending=this.createPendingResult(REGISTER_HTTP_STATUS, new Intent(this,WifiFileService.class), PendingIntent.FLAG_CANCEL_CURRENT);
      intent.putExtra(WifiFileExtra.QUERY_PENDING,pending);
      intent.setAction(WifiFileExtra.Action.REGISTER_HTTP_STATUS.toString());
      
      // startService hands the intent to the service, starting it if needed; a SecurityException
      // from a refused start is logged and the request is dropped.
      this.startService(intent);
    }catch(SecurityException err)
    {
      if(_log!=null)
        _log.error(LOG_TAG, WifiFileActivity.class.getName(), err);
    }//try - catch
  }//register_http_status
  
  /**
   * HTTPS twin of register_http_status, answered under REGISTER_HTTPS_STATUS.
   */
  private void register_https_status()
  {
    try
    {
      Intent intent=new Intent(this,WifiFileService.class);
      
      PendingIntent pending=this.createPendingResult(REGISTER_HTTPS_STATUS, new Intent(this,WifiFileService.class), PendingIntent.FLAG_CANCEL_CURRENT);
      intent.putExtra(WifiFileExtra.QUERY_PENDING,pending);
      intent.setAction(WifiFileExtra.Action.REGISTER_HTTPS_STATUS.toString());
      
      this.startService(intent);
    }catch(SecurityException err)
    {
      if(_log!=null)
        _log.error(LOG_TAG, WifiFileActivity.class.getName(), err);
    }//try - catch
  }//register_https_status
  
  /**
   * A null password is sent as an empty string, so QUERY_DATA always holds a String.
   * onActivityResult has no branch for SET_WEB_PASSWORD, so the reply to this request changes
   * nothing on screen.
   */
  private void set_web_password(String passw)
  {
    try
    {
      Intent intent=new Intent(this,WifiFileService.class);
      
      PendingIntent pending=this.createPendingResult(SET_WEB_PASSWORD, new Intent(this,WifiFileService.class), PendingIntent.FLAG_CANCEL_CURRENT);
      intent.putExtra(WifiFileExtra.QUERY_PENDING,pending);
      passw=(passw==null?"":passw);
      intent.putExtra(WifiFileExtra.QUERY_DATA,passw);
      intent.setAction(WifiFileExtra.Action.SET_WEB_PASSWORD.toString());
      
      this.startService(intent);
    }catch(SecurityException err)
    {
      if(_log!=null)
        _log.error(LOG_TAG, WifiFileActivity.class.getName(), err);
    }//try - catch
  }//set_web_password
  
  /**
   * Reads the stored password; get_web_password(int, Intent) puts the answer into the password
   * field.
   */
  private void get_web_password()
  {
    try
    {
      Intent intent=new Intent(this,WifiFileService.class);
      
      PendingIntent pending=this.createPendingResult(GET_WEB_PASSWORD, new Intent(this,WifiFileService.class), PendingIntent.FLAG_CANCEL_CURRENT);
      intent.putExtra(WifiFileExtra.QUERY_PENDING,pending);
      intent.setAction(WifiFileExtra.Action.GET_WEB_PASSWORD.toString());
      
      this.startService(intent);
    }catch(SecurityException err)
    {
      if(_log!=null)
        _log.error(LOG_TAG, WifiFileActivity.class.getName(), err);
    }//try - catch
  }//get_web_password
  
  /**
   * Sends two separate requests; each reply fills only its own URL field, so one protocol's URL
   * can appear without the other's.
   */
  private void get_web_service_url()
  {
    get_http_service_url();
    get_https_service_url();
  }//get_web_service_url
  
  /**
   * Asks for the HTTP address; the reply is shown by get_http_service_url(int, Intent).
   */
  private void get_http_service_url()
  {
    try
    {
      Intent intent=new Intent(this,WifiFileService.class);
      
      PendingIntent pending=this.createPendingResult(GET_HTTP_SERVICE_URL, new Intent(this,WifiFileService.class), PendingIntent.FLAG_CANCEL_CURRENT);
      intent.putExtra(WifiFileExtra.QUERY_PENDING,pending);
      intent.setAction(WifiFileExtra.Action.GET_SERVICE_HTTP.toString());
      
      this.startService(intent);
    }catch(SecurityException err)
    {
      if(_log!=null)
        _log.error(LOG_TAG, WifiFileActivity.class.getName(), err);
    }//try - catch
  }//get_http_service_url
  
  /**
   * HTTPS twin of get_http_service_url; its reply fills the HTTPS URL field.
   */
  private void get_https_service_url()
  {
    try
    {
      Intent intent=new Intent(this,WifiFileService.class);
      
      PendingIntent pending=this.createPendingResult(GET_HTTPS_SERVICE_URL, new Intent(this,WifiFileService.class), PendingIntent.FLAG_CANCEL_CURRENT);
      intent.putExtra(WifiFileExtra.QUERY_PENDING,pending);
      intent.setAction(WifiFileExtra.Action.GET_SERVICE_HTTPS.toString());
      
      this.startService(intent);
    }catch(SecurityException err)
    {
      if(_log!=null)
        _log.error(LOG_TAG, WifiFileActivity.class.getName(), err);
    }//try - catch

  }//get_https_service_url
  
  /**
   * Used at creation, after a failed start and after every stop reply, so the buttons end up
   * following the service's own answer.
   */
  private void get_web_service_status()
  {
    try
    {
      Intent intent=new Intent(this,WifiFileService.class);
      
      PendingIntent pending=this.createPendingResult(GET_WEB_SERVICE_STATUS, new Intent(this,WifiFileService.class), PendingIntent.FLAG_CANCEL_CURRENT);
      intent.putExtra(WifiFileExtra.QUERY_PENDING,pending);
      intent.setAction(WifiFileExtra.Action.GET_SERVICE_STATUS.toString());
      
      this.startService(intent);
    }catch(SecurityException err)
    {
      if(_log!=null)
        _log.error(LOG_TAG, WifiFileActivity.class.getName(), err);
    }//try - catch
  }//get_web_service_status
  
  /**
   * Sends both stop requests whether or not each server is running; each reply clears its own URL
   * field on success and then re-queries status.
   */
  private void stop_web_service()
  {
    stop_http_server();
    stop_https_server();
  }//stop_web_service
  
  /**
   * Sends STOP_HTTPS_SERVER; the reply is handled by stop_https_server(int, Intent).
   */
  private void stop_https_server()
  {
    try
    {
      Intent intent=new Intent(this,WifiFileService.class);
      
      PendingIntent pending=this.createPendingResult(STOP_HTTPS_SERVER, new Intent(this,WifiFileService.class), PendingIntent.FLAG_CANCEL_CURRENT);
      intent.putExtra(WifiFileExtra.QUERY_PENDING,pending);
      intent.setAction(WifiFileExtra.Action.STOP_HTTPS_SERVER.toString());
      
      this.startService(intent);
    }catch(SecurityException err)
    {
      if(_log!=null)
        _log.error(LOG_TAG, WifiFileActivity.class.getName(), err);
    }//try - catch
  }//stop_https_server
  
  /**
   * Sends STOP_HTTP_SERVER; the reply is handled by stop_http_server(int, Intent).
   */
  private void stop_http_server()
  {
    try
    {
      Intent intent=new Intent(this,WifiFileService.class);
      
      PendingIntent pending=this.createPendingResult(STOP_HTTP_SERVER, new Intent(this,WifiFileService.class), PendingIntent.FLAG_CANCEL_CURRENT);
      intent.putExtra(WifiFileExtra.QUERY_PENDING,pending);
      intent.setAction(WifiFileExtra.Action.STOP_HTTP_SERVER.toString());
      
      this.startService(intent);
    }catch(SecurityException err)
    {
      if(_log!=null)
        _log.error(LOG_TAG, WifiFileActivity.class.getName(), err);
    }//try - catch
  }//stop_http_server
  
  /**
   * Starts only the protocols whose boxes are ticked. With neither ticked, no request is sent and
   * the buttons and _start stay as they were.
   */
  private void start_web_service()
  {
    View view=findViewById(R.id.wifi_file_service_select_http_id);
    CheckBox checkBox;

    if(view!=null&&(view instanceof CheckBox))
    {
      checkBox=(CheckBox)view;
      if(checkBox!=null&&checkBox.isChecked())
      {
        start_http_server();
      }//if
    }//if
    
    view=findViewById(R.id.wifi_file_service_select_https_id);
    if(view!=null&&(view instanceof CheckBox))
    {
      checkBox=(CheckBox)view;
      if(checkBox!=null&&checkBox.isChecked())
      {
        start_https_server();
      }//if
    }//if
  }//start_web_service
  
  /**
   * Sends START_HTTP_SERVER; the reply arrives in start_http_server(int, Intent).
   */
  private void start_http_server()
  {
    try
    {
      Intent intent=new Intent(this,WifiFileService.class);
      
      PendingIntent pending=this.createPendingResult(START_HTTP_SERVER, new Intent(this,WifiFileService.class), PendingIntent.FLAG_CANCEL_CURRENT);
      intent.putExtra(WifiFileExtra.QUERY_PENDING,pending);
      intent.setAction(WifiFileExtra.Action.START_HTTP_SERVER.toString());
      
      this.startService(intent);
    }catch(SecurityException err)
    {
      if(_log!=null)
        _log.error(LOG_TAG, WifiFileActivity.class.getName(), err);
    }//try - catch
  }//start_http_server
  
  /**
   * Sends START_HTTPS_SERVER; the reply arrives in start_https_server(int, Intent).
   */
  private void start_https_server()
  {
    try
    {
      Intent intent=new Intent(this,WifiFileService.class);
      
      PendingIntent pending=this.createPendingResult(START_HTTPS_SERVER, new Intent(this,WifiFileService.class), PendingIntent.FLAG_CANCEL_CURRENT);
      intent.putExtra(WifiFileExtra.QUERY_PENDING,pending);
      intent.setAction(WifiFileExtra.Action.START_HTTPS_SERVER.toString());
      
      this.startService(intent);
    }catch(SecurityException err)
    {
      if(_log!=null)
        _log.error(LOG_TAG, WifiFileActivity.class.getName(), err);
    }//try - catch
  }//start_https_server
  
  /**
   * On SUCCESS with data, shows the QUERY_DATA string, with null shown as empty. Any other result
   * code clears the field, so a stale address does not stay on screen.
   */
  private void get_http_service_url(final int resultCode,Intent data)
  {
    View view;
    
    if(resultCode==WifiFileExtra.SUCCESS&&data!=null)
    {
      view=findViewById(R.id.wifi_http_server_url_id);
      if(view!=null&&(view instanceof TextView))
      {
        TextView textClient=(TextView)view;
        if(textClient!=null)
        {
          String url=data.getStringExtra(WifiFileExtra.QUERY_DATA);
          url=(url==null?"":url);
          textClient.setText(url);
        }//if
      }//if
    }else
    {
      view=findViewById(R.id.wifi_http_server_url_id);
      if(view!=null&&(view instanceof TextView))
      {
        TextView textClient=(TextView)view;
        if(textClient!=null)
        {
          textClient.setText("");
        }//if
      }//if
    }//if
  }//get_http_service_url
  
  /**
   * HTTPS twin of the HTTP URL handler, writing to the HTTPS URL field.
   */
  private void get_https_service_url(final int resultCode,Intent data)
  {
    View view;
    
    if(resultCode==WifiFileExtra.SUCCESS&&data!=null)
    {
      view=findViewById(R.id.wifi_https_server_url_id);
      if(view!=null&&(view instanceof TextView))
      {
        TextView textClient=(TextView)view;
        if(textClient!=null)
        {
          String url=data.getStringExtra(WifiFileExtra.QUERY_DATA);
          url=(url==null?"":url);
          textClient.setText(url);
        }//if
      }//if
    }else
    {
      view=findViewById(R.id.wifi_https_server_url_id);
      if(view!=null&&(view instanceof TextView))
      {
        TextView textClient=(TextView)view;
        if(textClient!=null)
        {
          textClient.setText("");
        }//if
      }//if
    }//if
  }//get_https_service_url
  
  /**
   * Only a SUCCESS reply with data changes anything; other replies leave the buttons and _start as
   * they were.
   */
  private void get_web_service_status(final int resultCode,Intent data)
  {
    Button button;
    View view;
    
    if(resultCode==WifiFileExtra.SUCCESS&&data!=null)
    {
      // Boolean.parseBoolean is true only for "true" in any letter case. For example, "TRUE"
      // selects the running branch, while "yes", "1" or a missing extra all select the stopped
      // branch.
      if(Boolean.parseBoolean(data.getStringExtra(WifiFileExtra.QUERY_DATA)))
      {
        view=findViewById(R.id.wifi_web_server_start_id);
        if(view!=null&&(view instanceof Button))
        {
          button=(Button)view;
          if(button!=null)
          {
            button.setEnabled(false);
          }//if
        }//if
        view=findViewById(R.id.wifi_web_server_stop_id);
        if(view!=null&&(view instanceof Button))
        {
          button=(Button)view;
          if(button!=null)
          {
            button.setEnabled(true);
            // The URL refresh sits inside the stop-button branch, so it is requested only when
            // that view exists as a Button.
            get_web_service_url(); 
         }//if
        }//if
        _start=true;
      }else
      {
        view=findViewById(R.id.wifi_web_server_start_id);
        if(view!=null&&(view instanceof Button))
        {
          button=(Button)view;
          if(button!=null)
          {
            button.setEnabled(true);
            // URL clearing is likewise nested in the start-button branch and is skipped if that
            // view is missing.
            clear_web_server_url();
          }//if
        }//if
        view=findViewById(R.id.wifi_web_server_stop_id);
        if(view!=null&&(view instanceof Button))
        {
          button=(Button)view;
          if(button!=null)
          {
            button.setEnabled(false);
          }//if
        }//if
        _start=false;
      }//if
    }//if
  }//get_web_service_status
  
  /**
   * On success, sets the buttons to running, sets _start and fetches only the HTTP URL. Otherwise
   * it asks for status, so the buttons follow the service's answer rather than being set from the
   * failed reply.
   */
  private void start_http_server(final int resultCode,Intent data)
  {
    Button button;
    View view;
    
    if(resultCode==WifiFileExtra.SUCCESS&&data!=null)
    {
      view=findViewById(R.id.wifi_web_server_start_id);
      if(view!=null&&(view instanceof Button))
      {
        button=(Button)view;
        if(button!=null)
        {
          button.setEnabled(false);
        }//if
      }//if
      view=findViewById(R.id.wifi_web_server_stop_id);
      if(view!=null&&(view instanceof Button))
      {
        button=(Button)view;
        if(button!=null)
        {
          button.setEnabled(true);
        }//if
      }//if
      _start=true;
      get_http_service_url();
    }else
    {
      get_web_service_status();
    }//if
  }//start_http_server
  
  /**
   * Only the check-box listeners read this flag, to decide whether a newly ticked protocol starts
   * at once.
   */
  private boolean is_start_enabled()
  {
    return(_start);
  }//is_start_enabled
  
  /**
   * Mirrors start_http_server(int, Intent) but fetches only the HTTPS URL on success.
   */
  private void start_https_server(final int resultCode,Intent data)
  {
    Button button;
    View view;
    
    if(resultCode==WifiFileExtra.SUCCESS&&data!=null)
    {
      view=findViewById(R.id.wifi_web_server_start_id);
      if(view!=null&&(view instanceof Button))
      {
        button=(Button)view;
        if(button!=null)
        {
          button.setEnabled(false);
        }//if
      }//if
      view=findViewById(R.id.wifi_web_server_stop_id);
      if(view!=null&&(view instanceof Button))
      {
        button=(Button)view;
        if(button!=null)
        {
          button.setEnabled(true);
        }//if
      }//if
      _start=true;
      get_https_service_url();
    }else
    {
      get_web_service_status();
    }//if
  }//start_https_server
  
  /**
   * Clears both URL fields; called when a status reply reports the service stopped.
   */
  private void clear_web_server_url()
  {
    clear_http_server_url();
    clear_https_server_url();
  }//clear_web_server_url
  
  private void clear_http_server_url()
  {
    View view;
    TextView textServer;
    
    view=findViewById(R.id.wifi_http_server_url_id);
    if(view!=null&&(view instanceof TextView))
    {
      textServer=(TextView)view;
      if(textServer!=null)
      {
        textServer.setText("");
      }//if
    }//if
  }//clear_http_server_url

  private void clear_https_server_url()
  {
    View view;
    TextView textServer;
    
    view=findViewById(R.id.wifi_https_server_url_id);
    if(view!=null&&(view instanceof TextView))
    {
      textServer=(TextView)view;
      if(textServer!=null)
      {
        textServer.setText("");
      }//if
    }//if
  }//clear_https_server_url
  
  /**
   * The HTTP URL is cleared only on SUCCESS with data. Status is re-queried in both cases, so the
   * buttons and _start are set from the service's status answer and not from this reply.
   */
  private void stop_http_server(final int resultCode,Intent data)
  {
    if(resultCode==WifiFileExtra.SUCCESS&&data!=null)
    {
      clear_http_server_url();
    }//if
    
    get_web_service_status();
  }//stop_http_server
  
  /**
   * HTTPS twin of the HTTP stop reply handler.
   */
  private void stop_https_server(final int resultCode,Intent data)
  {
    if(resultCode==WifiFileExtra.SUCCESS&&data!=null)
    {
      clear_https_server_url();
    }//if
    
    get_web_service_status();
  }//stop_https_server
  
  /**
   * The view is looked up once for both branches. A failed reply blanks the field, so saving right
   * after that would send an empty password unless the user types one.
   */
  private void get_web_password(final int resultCode,Intent data)
  {
    View view=findViewById(R.id.wifi_web_server_passw_id);
    
    if(resultCode==WifiFileExtra.SUCCESS&&data!=null)
    {
      if(view!=null&&(view instanceof TextView))
      {
        TextView textPassword=(TextView)view;
        if(textPassword!=null)
        {
          String passw=data.getStringExtra(WifiFileExtra.QUERY_DATA);
          passw=(passw==null?"":passw);
          textPassword.setText(passw);
        }//if
      }//if
    }else
    {
      if(view!=null&&(view instanceof TextView))
      {
        TextView textPassword=(TextView)view;
        if(textPassword!=null)
        {
          textPassword.setText("");
        }//if
      }//if
    }//if
  }//get_web_password
  
  /**
   * Looks only at the result code; data is not read. INVISIBLE hides the URL field but keeps its
   * space in the layout.
   */
  private void register_http_status(final int resultCode,Intent data)
  {
    View view;
    
    if(resultCode==WifiFileExtra.SUCCESS)
    {
      view=findViewById(R.id.wifi_http_server_url_id);
      if(view!=null)
        view.setVisibility(View.VISIBLE);
    }else
    {
      view=findViewById(R.id.wifi_http_server_url_id);
      if(view!=null)
        view.setVisibility(View.INVISIBLE);
    }//if
  }//register_http_status
  
  /**
   * HTTPS twin of register_http_status(int, Intent).
   */
  private void register_https_status(final int resultCode,Intent data)
  {
    View view;
    
    if(resultCode==WifiFileExtra.SUCCESS)
    {
      view=findViewById(R.id.wifi_https_server_url_id);
      if(view!=null)
        view.setVisibility(View.VISIBLE);
    }else
    {
      view=findViewById(R.id.wifi_https_server_url_id);
      if(view!=null)
        view.setVisibility(View.INVISIBLE);
    }//if
  }//register_https_status
  
  /**
   * Routes each service reply to its handler by request code.
   */
  @Override
  protected void onActivityResult(final int requestCode,final int resultCode,Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  
    // A reply without data is dropped before dispatch, so even a failure sent with null data
    // leaves the screen unchanged. register_http_status(int, Intent) and
    // register_https_status(int, Intent) are therefore reached only when data is present.
    if(data==null)
      return;
    
    // Codes with no case, such as SET_WEB_PASSWORD, fall through the switch with no effect.
    switch(requestCode)
    {
      case GET_WEB_SERVICE_STATUS:
        get_web_service_status(resultCode,data);
      break;
      case STOP_HTTP_SERVER:
        stop_http_server(resultCode,data);
      break;
      case START_HTTP_SERVER:
        start_http_server(resultCode,data);
      break;
      case START_HTTPS_SERVER:
        start_https_server(resultCode,data);
      break;  
      case STOP_HTTPS_SERVER:
        stop_https_server(resultCode,data);
      break;
      case GET_HTTP_SERVICE_URL:
        get_http_service_url(resultCode,data);
      break;
      case GET_HTTPS_SERVICE_URL:
        get_https_service_url(resultCode,data);
      break;  
      case GET_WEB_PASSWORD:
        get_web_password(resultCode,data);
      break;
      case REGISTER_HTTP_STATUS:
        register_http_status(resultCode,data);
      break;
      case REGISTER_HTTPS_STATUS:
        register_https_status(resultCode,data);
      break;
    }//switch
  }//onActivityResult
  
}//WifiFileActivity
