package com.brivevio.caster.localnetwork.smb;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.localnetwork.connection.HostScanner;
import com.brivevio.caster.localnetwork.host.Host;
import com.brivevio.caster.localnetwork.model.NetworkSource;
import com.brivevio.caster.localnetwork.views.ConnectionStatusView;
import com.brivevio.caster.ui.slideinviews.SlideInTextView;
import com.brivevio.caster.ui.util.BackHandleEditText;
import android.animation.AnimatorListenerAdapter;
import com.brivevio.caster.ui.views.IconView;
import com.brivevio.caster.ui.views.RobotoText;
import com.brivevio.caster.ui.views.ValidatorEditText;

import java.util.concurrent.Executors;

/**
 * fragment for adding, editing or forgetting an smb host
 */
public class SmbHostFragment extends Fragment implements TextView.OnEditorActionListener
{
  private SmbFragmentListener listener;
  private NetworkSource smbService;
  private Host networkHost;
  /**
   * Current page: 1 = host, 2 = authentication, 3 = connection. Page 1 is the default until the
   * state is restored.
   */
  private byte displayType = 1;
  /**
   * 1 = service, 2 = host, 3 = none. Any value other than 3 locks the address field.
   */
  private byte dataSource;
  private View rootView;
  private boolean openedForAuth;

  // keyboard done/enter listener
  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
  {
    // react to the done action or a pressed enter key
    if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
    {
      onNextClicked();
    }

    // Returns false so the event is not consumed and the default editor handling still runs.
    return false;
  }

  /**
   * the listener for communication with the activity
   */
  public interface SmbFragmentListener
  {
    /**
     * called when the fragment should be dismissed
     */
    void hasApp();

    /**
     * called when a host was saved or forgotten
     *
     * @param host the host instance that was saved
     */
    void onHostSaved(Host host, boolean openedForAuth);

    /**
     * called when an smb service was saved or its host forgotten
     *
     * @param service the smb service that was saved
     */
    void onServiceSaved(NetworkSource service, boolean openedForAuth);
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);

    // ensure correct listener
    if (getActivity() instanceof SmbFragmentListener)
    {
      // If the activity does not implement the listener, the field stays null and every callback
      // below is skipped.
      listener = (SmbFragmentListener) getActivity();
    }
  }

  /**
   * used to go back to a previous page
   *
   * @return true if backpress was handled, false otherwise
   */
  public boolean goBack()
  {
    // Page 1 has nothing before it. When opened for authentication, page 2 is the first page
    // shown, so the back press is left to the caller.
    if (displayType <= 1 || (displayType == 2 && openedForAuth))
    {
      return false;
    }

    showPage((byte) (displayType - 1));

    return true;
  }

  /**
   * creates a new instance of the smb host fragment
   *
   * @return new instance of the smb host fragment
   */
  public static SmbHostFragment newInstance()
  {
    SmbHostFragment fragment = new SmbHostFragment();

    Bundle args = new Bundle();
    // Defaults to the host page with no data source, which leaves the address field editable.
    args.putByte("DISPLAY_TYPE", (byte) 1);
    args.putByte("DATA_SOURCE", (byte) 3);
    args.putParcelable("SMB_SERVICE", null);
    args.putParcelable("NETWORK_HOST", null);
    args.putBoolean("OPENED_FOR_AUTH", false);
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * creates a new instance of the smb host fragment
   *
   * @param displayType 1 = host, 2 = authentication, 3 = connection
   * @param dataSource  1 = service, 2 = host, 3 = none
   * @param smbService  service if editing, null if new
   * @param networkHost host if editing, null if new
   * @return new instance of the smb host fragment
   */
  public static SmbHostFragment newInstance(byte displayType, byte dataSource, NetworkSource smbService, Host networkHost, boolean openedForAuth)
  {
    SmbHostFragment fragment = new SmbHostFragment();

    Bundle args = new Bundle();
    args.putByte("DISPLAY_TYPE", displayType);
    args.putByte("DATA_SOURCE", dataSource);
    args.putParcelable("SMB_SERVICE", smbService);
    args.putParcelable("NETWORK_HOST", networkHost);
    args.putBoolean("OPENED_FOR_AUTH", openedForAuth);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    // restore
    if (savedInstanceState != null)
    {
      // Saved state wins over the arguments, so the page reached before a rotation is kept.
      restoreState(savedInstanceState);
    }
    else if (getArguments() != null)
    {
      restoreState(getArguments());
    }

    // inflate, bind, and return
    rootView = inflater.inflate(R.layout.fragment_smb_host, container, false);
    rootView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // consume clicks so they don't pass through to views below
      }
    });

    bindViews();

    return rootView;
  }

  /**
   * restores the current state of the dialog to ensure nothing is lost upon orientation/termination
   *
   * @param state bundle that contains the dialog state to restore
   */
  private void restoreState(Bundle state)
  {
    if (state != null)
    {
      displayType = state.getByte("DISPLAY_TYPE");
      dataSource = state.getByte("DATA_SOURCE");
      smbService = state.getParcelable("SMB_SERVICE");
      networkHost = state.getParcelable("NETWORK_HOST");
      openedForAuth = state.getBoolean("OPENED_FOR_AUTH");

      // ensure network host is initialized
      if (networkHost == null && smbService != null)
      {
        // Only a service was given, so its server becomes the host that hasCredentials and forget
        // work on.
        networkHost = smbService.server;
      }
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // These keys must match the ones read in restoreState and written in newInstance.
    outState.putByte("DISPLAY_TYPE", displayType);
    outState.putByte("DATA_SOURCE", dataSource);
    outState.putParcelable("SMB_SERVICE", smbService);
    outState.putParcelable("NETWORK_HOST", networkHost);
    outState.putBoolean("OPENED_FOR_AUTH", openedForAuth);
  }

  /**
   * binds all of the views and event listeners
   */
  private void bindViews()
  {
    if (rootView == null)
    {
      return;
    }

    // obtain views and initialize
    IconView close = (IconView) rootView.findViewById(R.id.smb_fragment_close);
    final RobotoText back = (RobotoText) rootView.findViewById(R.id.smb_fragment_back_or_forget);
    final RobotoText next = (RobotoText) rootView.findViewById(R.id.smb_fragment_next);
    View current = getPageContainer(displayType);
    final BackHandleEditText hostName = (BackHandleEditText) rootView.findViewById(R.id.smb_host_name);
    final ValidatorEditText port = (ValidatorEditText) rootView.findViewById(R.id.smb_port);
    final ValidatorEditText host = (ValidatorEditText) rootView.findViewById(R.id.smb_host);
    final BackHandleEditText username = (BackHandleEditText) rootView.findViewById(R.id.smb_auth_username);
    final BackHandleEditText password = (BackHandleEditText) rootView.findViewById(R.id.smb_auth_password);
    // An existing host or service keeps its address. Only a new entry (source 3) may type one.
    final boolean lockHostField = dataSource != 3;
    CheckBox showPassword = (CheckBox) rootView.findViewById(R.id.smb_auth_show_password);
    Host tempHost = null;

    // keyboard listeners
    port.setOnEditorActionListener(this);
    password.setOnEditorActionListener(this);

    // lock host if needed
    if (lockHostField)
    {
      host.setFocusable(false);
      host.setEnabled(false);
      host.setInputType(InputType.TYPE_NULL);
    }

    // Sets the enabled state explicitly for both the locked and the editable case.
    host.setEnabled(!lockHostField);

    // get host populated
    if (dataSource == 2 && networkHost != null)
    {
      tempHost = networkHost;
    }
    else if (dataSource == 1 && smbService != null)
    {
      tempHost = smbService.server;
    }

    // populate data
    if (tempHost != null)
    {
      hostName.setText(tempHost.name != null ? tempHost.name : "");
      host.setText(tempHost.address != null ? tempHost.address : "");
      // A port of zero or less is treated as unset and falls back to the SMB port 445.
      port.setText(Integer.toString(tempHost.port > 0 ? tempHost.port : 445));
      username.setText(tempHost.username != null ? tempHost.username : "");
      password.setText(tempHost.password != null ? tempHost.password : "");
    }

    // listeners
    close.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (listener != null)
          listener.hasApp();
      }
    });

    next.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        onNextClicked();
      }
    });

    back.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Back is only visible on page 1 when the host has credentials, and there it acts as
        // forget.
        if (displayType != 1)
        {
          showPage((byte) (displayType - 1));
        }
        else
        {
          showForgetDialog();
        }
      }
    });

    showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        // A null transformation shows the password as plain text.
        password.setTransformationMethod(isChecked ? null : PasswordTransformationMethod.getInstance());
      }
    });

    // setup
    port.setValidator(ValidatorEditText.PORT_VALIDATOR);
    host.setValidator(ValidatorEditText.HOST_VALIDATOR);

    if (current != null)
    {
      current.setVisibility(View.VISIBLE);
    }

    updateHeader();
    // Applies buttons and header for the starting page, and starts the check when opened directly
    // on page 3.
    showPage(displayType);
  }

  /**
   * called when the next button was clicked
   */
  private void onNextClicked()
  {
    // get views
    ValidatorEditText port = (ValidatorEditText) rootView.findViewById(R.id.smb_port);
    ValidatorEditText host = (ValidatorEditText) rootView.findViewById(R.id.smb_host);

    // On page 3, next only appears after a successful check. It reports the host that saveHost
    // stored.
    if (displayType == 3)
    {
      if (listener != null && networkHost != null)
      {
        if (dataSource == 1)
        {
          listener.onServiceSaved(smbService, openedForAuth);
        }
        else
        {
          listener.onHostSaved(networkHost, openedForAuth);
        }
      }
    }
    else if (port.validate() && host.validate())
    {
      showPage((byte) (displayType + 1));
    }
  }

  /**
   * shows the forget device dialog
   */
  private void showForgetDialog()
  {
    new AlertDialog.Builder(getActivity())
      .setTitle(R.string.forget)
      .setMessage(R.string.forget_device_confirmation)
      .setIcon(R.drawable.vector_notice)
      .setPositiveButton(android.R.string.yes,
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            if (networkHost != null)
            {
              // The stored copy is removed first. The credentials are then cleared in memory so
              // the reported host carries none.
              Host.deleteUserHost(getActivity(), networkHost);
              networkHost.clearCredentials();

              // save change
              if (listener != null)
              {
                if (smbService != null)
                {
                  // The service gets the cleared host before it is reported, so the caller sees it
                  // without credentials.
                  smbService.server = networkHost;
                  listener.onServiceSaved(smbService, false);
                }
                else
                {
                  listener.onHostSaved(networkHost, false);
                }
                // Dismisses only after the change has been reported.
                listener.hasApp();
              }
            }

            dialog.dismiss();
          }
        })
      .setNegativeButton(android.R.string.no, null)
      .show();
  }

  /**
   * displays the specified view page by making the proper container visible
   *
   * @param number 1 = host, 2 = authentication, 3 = connection
   */
  private void showPage(final byte number)
  {
    // Without an activity there is no screen size to slide by. The page number stays unchanged.
    if (getActivity() == null)
    {
      return;
    }

    // get paging information
    boolean goingBack = number < displayType;
    View toHide = getPageContainer(displayType);
    View toShow = getPageContainer(number);
    AnimationConfig.Timings time = AnimationConfig.getInstance().getTimings();
    RobotoText back = (RobotoText) rootView.findViewById(R.id.smb_fragment_back_or_forget);
    RobotoText next = (RobotoText) rootView.findViewById(R.id.smb_fragment_next);
    final EditText hostName = (EditText) rootView.findViewById(R.id.smb_host_name);
    final ValidatorEditText host = (ValidatorEditText) rootView.findViewById(R.id.smb_host);
    final ValidatorEditText port = (ValidatorEditText) rootView.findViewById(R.id.smb_port);
    final EditText username = (EditText) rootView.findViewById(R.id.smb_auth_username);
    final EditText password = (EditText) rootView.findViewById(R.id.smb_auth_password);

    if (toHide != null && toShow != null)
    {
      // Back is shown past page 1, or on page 1 when there are credentials to forget.
      final boolean showBack = number > 1 || (networkHost != null && networkHost.hasCredentials());

      // show/hide back/forget or next based on progress in wizard
      if (networkHost != null && networkHost.hasCredentials() && number == 1)
      {
        back.setText(R.string.forget);
        back.setVisibility(View.VISIBLE);
      }
      else
      {
        back.setText(R.string.back);
        back.setVisibility(showBack ? View.VISIBLE : View.GONE);
      }

      next.setVisibility(number < 3 ? View.VISIBLE : View.GONE);

      if (time.isEnabled())
      {
        // animate showing page depending on going back or forward
        int[] dimen = ScreenUtils.getScreenSize(getActivity());
        // Going forward, the new page starts one screen width to the right and the old one leaves
        // to the left. For example, at width 1080 the new page moves from +1080 to 0 and the old
        // one from 0 to -1080. Going back mirrors this.
        toShow.setTranslationX(goingBack ? -dimen[0] : dimen[0]);
        toShow.setVisibility(View.VISIBLE);
        toHide.animate()
          .translationX(goingBack ? dimen[0] : -dimen[0])
          .setDuration(300)
          .setInterpolator(new AccelerateDecelerateInterpolator())
          .start();

        // animate showing
        toShow.animate()
          .translationX(0)
          .setDuration(300)
          .setInterpolator(new AccelerateDecelerateInterpolator())
          .setListener(new AnimatorListenerAdapter()
          {
            @Override
            public void onAnimationEnd(Animator animation)
            {
              // Fields are enabled only for the visible page once the slide ends. Host fields
              // belong to page 1, credentials to pages 2 and 3.
              hostName.setEnabled(number == 1);

              // a locked host field (any entry but a new one) stays disabled
              if (dataSource == 3)
                host.setEnabled(number == 1);

              port.setEnabled(number == 1);
              username.setEnabled(number > 1);
              password.setEnabled(number > 1);
            }
          })
          .start();

        back.animate()
          .alpha(number <= 1 && !showBack ? 0.0f : 1.0f)
          .setDuration(300)
          .setInterpolator(new AccelerateDecelerateInterpolator())
          .start();
      }
      else
      {
        toHide.setVisibility(View.GONE);
        toShow.setVisibility(View.VISIBLE);
      }
    }

    // update state
    displayType = number;
    updateHeader();

    if (number == 3)
    {
      // Every entry into page 3 starts a new scan with the current field values.
      startConnectionCheck();
    }
  }

  /**
   * obtains the container for the specified page
   *
   * @param number 1 = host, 2 = authentication, 3 = connection
   * @return container for the specified page
   */
  private View getPageContainer(byte number)
  {
    if (rootView != null)
    {
      // Zero marks an unknown page number, which yields null.
      int containerId = 0;

      // obtain enclosing container
      switch (number)
      {
        case 1:
          containerId = R.id.smb_host_container;
          break;
        case 2:
          containerId = R.id.smb_auth_container;
          break;
        case 3:
          containerId = R.id.smb_connection_container;
          break;
      }

      if (containerId != 0)
      {
        return rootView.findViewById(containerId);
      }
    }

    return null;
  }

  /**
   * updates the header to show the proper text and icon
   */
  private void updateHeader()
  {
    SlideInTextView header = (SlideInTextView) rootView.findViewById(R.id.smb_fragment_header_text);
    IconView icon = (IconView) rootView.findViewById(R.id.smb_fragment_header_icon);
    int head = 0;
    int ico = 0;

    // apply text and icon based on numerical display type
    switch (displayType)
    {
      case 1:
        head = R.string.host_details;
        ico = R.drawable.vector_desktop;
        break;
      case 2:
        head = R.string.authentication;
        ico = R.drawable.vector_lock;
        break;
      case 3:
        head = R.string.connection;
        ico = R.drawable.vector_network;
        break;
    }

    header.swapText(head);
    icon.setBlackOrWhiteVectorIcon(ico, false);
  }

  /**
   * starts the connection check of the entered host and shows the results to the user
   */
  private void startConnectionCheck()
  {
    // get the correct host model to push to
    Host tempHost = dataSource == 1 ? smbService.server : dataSource != 3 && networkHost != null ? networkHost : (networkHost = new Host());

    // get views
    BackHandleEditText name = (BackHandleEditText) rootView.findViewById(R.id.smb_host_name);
    // tempHost above receives the entered values. For source 1 it is the service's server, for 2
    // the existing host. Otherwise it is a new Host that is also kept in networkHost, so page 3
    // has a host to report.
    ValidatorEditText port = (ValidatorEditText) rootView.findViewById(R.id.smb_port);
    ValidatorEditText address = (ValidatorEditText) rootView.findViewById(R.id.smb_host);
    BackHandleEditText username = (BackHandleEditText) rootView.findViewById(R.id.smb_auth_username);
    BackHandleEditText password = (BackHandleEditText) rootView.findViewById(R.id.smb_auth_password);
    ConnectionStatusView connect = (ConnectionStatusView) rootView.findViewById(R.id.smb_connection_status_connect);
    ConnectionStatusView protocol = (ConnectionStatusView) rootView.findViewById(R.id.smb_connection_status_validate);
    ConnectionStatusView auth = (ConnectionStatusView) rootView.findViewById(R.id.smb_connection_status_authenticate);

    // add values to temp host before executing
    tempHost.address = address.getText();
    // The port text has already been through validate() on the way to this page.
    tempHost.port = Integer.parseInt(port.getText());
    tempHost.name = name.getText().toString();
    tempHost.username = username.getText().toString();
    tempHost.password = password.getText().toString();

    // set to loading
    connect.showLoading();
    protocol.showLoading();
    auth.showLoading();

    // set to not visible
    protocol.setVisibility(View.GONE);
    auth.setVisibility(View.GONE);

    // apply text
    connect.setText(R.string.checking_connection);
    protocol.setText(R.string.checking_protocol);
    auth.setText(R.string.checking_authentication);

    // scan it!
    final Host finalHost = tempHost;
    // finalHost gives the callback a final reference to the host being checked.
    HostScanner scanner = new HostScanner(tempHost, new HostScanner.ScanCallback()
    {
      @Override
      public void onResult(boolean errored)
      {
        // apply text and show
        connect.showResult(!errored, errored ? R.string.connection_failed : R.string.connection_okay);

        // if connection was fine, show the other views
        if (!errored)
        {
          protocol.setVisibility(View.VISIBLE);
          auth.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onResultDetail(boolean errored, boolean unauthorized)
      {
        // apply text and show
        protocol.showResult(!errored, errored ? R.string.protocol_error : R.string.protocol_okay);
        auth.showResult(!unauthorized, unauthorized ? R.string.invalid_credentials : R.string.authentication_okay);

        // if protocol and auth were fine, save the host
        if (!errored && !unauthorized)
        {
          // Only a host that passed both the protocol and the credential check is kept.
          saveHost(finalHost);
        }
      }
    });

    // The scan runs on its own new single-thread executor, off the calling thread. A new executor
    // is created for each check.
    Executors.newSingleThreadExecutor().execute(scanner);
  }

  /**
   * called if everything checked out...manages the display of view and eventually local save of credentials
   */
  private void saveHost(@NonNull Host host)
  {
    // view/container should be initialized
    if (rootView == null)
    {
      return;
    }

    // obtain views
    RobotoText next = (RobotoText) rootView.findViewById(R.id.smb_fragment_next);
    CheckBox remember = (CheckBox) rootView.findViewById(R.id.smb_auth_remember_details);
    RobotoText back = (RobotoText) rootView.findViewById(R.id.smb_fragment_back_or_forget);

    // hide the back button
    back.setVisibility(View.GONE);

    // a new host gets the add button, else it is an update
    next.setText(dataSource == 3 ? R.string.add : R.string.update);
    // Next reappears only after a successful check. For a new host it reads add, otherwise update,
    // and it reports through onNextClicked.
    next.setVisibility(View.VISIBLE);

    // save local
    networkHost = host;

    // The service's server is replaced so onServiceSaved carries the checked host.
    if (dataSource == 1 && smbService != null)
    {
      smbService.server = host;
    }

    // save credentials
    if (remember.isChecked())
    {
      // The host is persisted only when remember is checked. Otherwise it is still kept in memory
      // and reported.
      Host.saveUserHost(getActivity(), host);
    }
  }
}
