/*
 * Runs a four-step modal signup dialog in which the user picks a web host from an XML list, fills
 * in a personal and account form, reviews a summary, and then posts the form to that host's signup
 * URL. The steps share state through the wizard. The information step loads the host list into
 * webHosts on a background thread. The provider step stores the chosen host's attribute map in
 * selected, and the form step, confirm step and onFinish all read that map. On finish, a worker
 * thread posts the form, parses the reply, and on success adds a new FTP account profile to the
 * owning publish wizard while a second thread sends a notification request.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import edu.stanford.ejalbert.BrowserLauncher;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.JWizard;
import se.dradedex.component.JWizardStep;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.Countries;
import se.dradedex.util.IO;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.Replacer;
import se.dradedex.util.httpClient.HttpConnection;
import se.dradedex.util.httpClient.HttpResponse;

public class JSignupWizard extends JWizard
{
  /**
   * Default notification endpoint, used only when the system property signupNotifyUrl is not set.
   */
  public static final String NOTIFICATION_URL = "http://signup.example/notify.jsp";

  /**
   * Attribute maps returned by getWebHosts, in the same order as the rows of the provider list, so
   * a list index maps directly to a host.
   */
  Vector webHosts = new Vector();
  /**
   * Attribute map of the host picked in the provider step; it is null until the first selection.
   */
  Map selected = null;
  /**
   * Shared icon: init leaves it holding the last listed host's icon, and the form step replaces it
   * with the selected host's icon whenever that URL parses.
   */
  ImageIcon webHostIcon = null;
  InformationStep informationStep = new InformationStep(this);
  SelectProviderStep selectProviderStep = new SelectProviderStep(this);
  PresentFormStep presentFormStep = new PresentFormStep(this);
  ConfirmSettingsStep confirmSettingsStep = new ConfirmSettingsStep(this);
  /**
   * Handshake between onFinish and the signup thread: the thread sets it before hiding the
   * progress dialog, so a false value after the modal dialog returns means the user aborted.
   */
  boolean resultReceived = false;

  public JSignupWizard(JPublishWizard owner)
  throws ElementException, IOException
  {
    super(
      owner, 
      Msg.getString("wiz.title"), //$NON-NLS-1$
      true, new ImageIcon(JSignupWizard.class.getResource("dor.png")) //$NON-NLS-1$
    );
    allowFinish(false);
    
    backButton.setText(Msg.getString("wiz.back")); //$NON-NLS-1$
    nextButton.setText(Msg.getString("wiz.next")); //$NON-NLS-1$
    finishButton.setText(Msg.getString("wiz.finish")); //$NON-NLS-1$
    cancelButton.setText(Msg.getString("cancel")); //$NON-NLS-1$
    
    // Steps are added in display order, and the later steps depend on selected having been set in
    // the provider step.
    addStep(informationStep);
    addStep(selectProviderStep);
    addStep(presentFormStep);
    addStep(confirmSettingsStep);
    pack();
  }

  /**
   * Adds a suffix built from wiz.stepInfo with the one-based step number and the step total; on
   * the second of four steps stepIndex is 1, so the arguments are 2 and 4.
   */
  protected void updateTitle()
  {
    if (steps.size() > 1)
    {
      setTitle(
        title + " - "  //$NON-NLS-1$
          + MessageFormat.format(
            Msg.getString("wiz.stepInfo"),  //$NON-NLS-1$
            new Integer[]
            {
              new Integer(stepIndex+1),
              new Integer(steps.size())
            }));
    }
    else
    {
      setTitle(title);
    }
  }

  /**
   * Starts the signup on a worker thread, then blocks in a modal progress dialog whose only option
   * is abort.
   */
  public void onFinish()
  {
    // Reset so that a result from an earlier attempt cannot stop the interrupt if this attempt is
    // aborted.
    resultReceived = false;
    JOptionPane pane = new JOptionPane(
      Msg.getString("wiz.contactingLabel"), //$NON-NLS-1$
      JOptionPane.PLAIN_MESSAGE,
      JOptionPane.YES_NO_OPTION,
      null,
      new Object[]{Msg.getString("abort") //$NON-NLS-1$
    });
    final JDialog dialog = pane.createDialog(this, Msg.getString("wiz.title")); //$NON-NLS-1$
    Thread signupThread = new Thread("Signup thread") //$NON-NLS-1$
    {
      public void run()
      {
        try
        {
          // The post goes to the host's signup-url attribute; the body is the form step's
          // properties as collected by PropertyBinder, plus language.
          URL url = new URL((String)selected.get("signup-url")); //$NON-NLS-1$
          HttpConnection conn = new HttpConnection(url);
          Map data = PropertyBinder.getProperties(presentFormStep);
          String language = Config.getConfig().getLanguage();
          // A configured language of "default" falls back to the JVM's user.language property.
          if (language.equals("default")) //$NON-NLS-1$
          {
            language = System.getProperty("user.language"); //$NON-NLS-1$
          }
          data.put("language", language); //$NON-NLS-1$
          HttpResponse resp = conn.Post(data);
          // The interrupt flag is set when the user aborted during the post, so the thread returns
          // without touching any dialog.
          if (isInterrupted())
          {
            return; // Aborted by the user
          }
          // Any status other than 200 becomes an IOException that joins the localized error text,
          // the status code and the reason line; the catch block shows it.
          if (resp.getStatusCode() != HttpURLConnection.HTTP_OK)
          {
            throw new IOException(Msg.getString("wiz.httpError") //$NON-NLS-1$
              + " " + resp.getStatusCode() +": " + resp.getReasonLine()); //$NON-NLS-1$ //$NON-NLS-2$
          }
          // Set before the dialog is hidden, so onFinish does not interrupt a thread that already
          // has its answer.
          resultReceived = true;
          String doc = resp.getContentAsString();
          // The reply is searched for three elements; contentOfElement yields null for any element
          // that is absent.
          String result = contentOfElement("result", doc); //$NON-NLS-1$
          String webRoot = contentOfElement("web-root", doc); //$NON-NLS-1$
          String message = contentOfElement("message", doc); //$NON-NLS-1$
          
          // Make the message presentable
          Replacer r = new Replacer();
          // Removes carriage returns and tabs but keeps newlines, so the server message shows
          // cleanly in the option pane.
          r.add("\r", ""); //$NON-NLS-1$ //$NON-NLS-2$
          r.add("\t", ""); //$NON-NLS-1$ //$NON-NLS-2$
          message = r.replace(message);
          
          dialog.setVisible(false);
          // Any result other than exactly "ok" turns the server message into the error text shown
          // by the catch block.
          if (!result.equals("ok")) //$NON-NLS-1$
          {
            throw new Exception(message);
          }
          // Send a notification about the new signup in the background
          Thread notificationThread = new Thread("Notification thread")
          {
            public void run()
            {
              try
              {
                Map data = PropertyBinder.getProperties(presentFormStep);
                String s = System.getProperty("signupNotifyUrl", NOTIFICATION_URL) //$NON-NLS-1$
                  + "?provider=" //$NON-NLS-1$
                  + URLEncoder.encode((String)selected.get("name")) //$NON-NLS-1$
                  + "&firstName=" //$NON-NLS-1$
                  + URLEncoder.encode((String)data.get("firstName")) //$NON-NLS-1$
                  + "&country="  //$NON-NLS-1$
                  + URLEncoder.encode((String)data.get("country")); //$NON-NLS-1$
                URL url = new URL(s);
                URLConnection conn = url.openConnection();
                // Reading the content is what sends the request; the response itself is discarded.
                conn.getContent();
              }
              catch (Exception ex)
              {
                // Do nothing
              }
            }
          };
          notificationThread.start();
          
          // The profile name joins the host name and the user name; for example, host "Acme" and
          // user "bob" give "Acme - bob".
          AccountProfile newProfile = new AccountProfile(
            ((String)selected.get("name")) + " - " + ((String)data.get("userName")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          );
          // Server, port, encoding and web directory come from the host's attributes, while the
          // credentials come from the form.
          newProfile.setFtpServer((String)selected.get("ftp-server")); //$NON-NLS-1$
          // If ftp-port does not parse as an integer, NumberFormatException reaches the catch
          // block and is reported as a failed signup.
          newProfile.setFtpPort(Integer.parseInt((String)selected.get("ftp-port"))); //$NON-NLS-1$
          newProfile.setFtpUser((String)data.get("userName")); //$NON-NLS-1$
          newProfile.setFtpPassword((String)data.get("password")); //$NON-NLS-1$
          // Only the exact string "true" turns on forced UTF-8; a missing attribute gives false.
          newProfile.setFtpForceUTF8(
            "true".equals(selected.get("ftp-forceUTF8")) //$NON-NLS-1$ //$NON-NLS-2$
          );
          newProfile.setFtpWebRootDirectory((String)selected.get("ftp-webdir")); //$NON-NLS-1$
          
          // The web root URL is taken from the server's reply, not from the host list.
          newProfile.setWebRootURL(webRoot);
          // The owner is cast back to the JPublishWizard passed to the constructor, and the new
          // account goes into its accounts step.
          JPublishWizard publishWizard = (JPublishWizard)getOwner();
          publishWizard.accountsStep.addAccount(newProfile);
          JOptionPane.showMessageDialog(
            JSignupWizard.this,
            message,
            Msg.getString("wiz.signupOkTitle"), //$NON-NLS-1$
            JOptionPane.INFORMATION_MESSAGE
          );
          // Runs only after the user has closed the success message.
          setVisible(false);
        }
        catch (Exception ex)
        {
          // Once the user has aborted, errors are dropped without a message.
          if (isInterrupted())
          {
            return; // Aborted by the user
          }
          // Marking the result as received keeps onFinish from interrupting; the stack trace goes
          // to stderr and the message goes to the user.
          resultReceived = true;
          dialog.setVisible(false);
          ex.printStackTrace(System.err);
          JOptionPane.showMessageDialog(
            JSignupWizard.this,
            ex.getMessage(),
            Msg.getString("wiz.signupFailedTitle"), //$NON-NLS-1$
            JOptionPane.ERROR_MESSAGE
          );
        }
      }
    };
    // The thread must start before show, because show blocks until the thread hides the dialog or
    // the user presses abort.
    signupThread.start();
    dialog.show();
    // Reached once the dialog has closed; if no result has arrived, the user aborted, and the
    // worker sees the interrupt only at its own isInterrupted checks.
    if (!resultReceived)
    {
      signupThread.interrupt();
    }
  }
  
  /**
   * Returns the content of the named element found in doc, or null when there is none.
   */
  static String contentOfElement(String name, String doc)
  throws ElementException
  {
    Element el = Elements.getElementByName(name, doc, false);
    return el!=null ? el.getContent() : null;
  }

  

  /**
   * First step: shows the localized HTML information text with clickable links and starts loading
   * the host list when it is displayed.
   */
  static class InformationStep extends JWizardStep
  {
    /**
     * Set by the loading thread once the host list is loaded; it keeps Next disabled until then
     * and stops any later reload.
     */
    boolean initDone;
    JTextPane infoPane;
    final JSignupWizard wizard;    
    
    InformationStep(JSignupWizard wizard)
    {
      super(Msg.getString("wiz.info.header")); //$NON-NLS-1$
      this.wizard = wizard;
      initDone = false;
      infoPane = new JTextPane(); 
      
      setLayout(new BorderLayout());
      String info = Msg.getString("wiz.info.text"); //$NON-NLS-1$
      infoPane.setContentType("text/html"); //$NON-NLS-1$
      infoPane.setOpaque(false);
      infoPane.setEditable(false);
      infoPane.setPreferredSize(new Dimension(300,300));
      infoPane.setText(
        "<html><body><font face=\"sansserif\" size=3>" //$NON-NLS-1$
          + info
          + "</font></body></html>"); //$NON-NLS-1$
      // An activated link opens in the system browser, and any failure is shown in an error
      // dialog.
      infoPane.addHyperlinkListener(new HyperlinkListener()
      {
        public void hyperlinkUpdate(HyperlinkEvent e)
        {
          if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
          {
            try
            {
              BrowserLauncher.openURL(e.getURL().toExternalForm());
            }
            catch (IOException ex)
            {
              JOptionPane.showMessageDialog(
                wizard, 
                ex.getMessage(),
                Msg.getString("wiz.openFailed"),  //$NON-NLS-1$
                JOptionPane.ERROR_MESSAGE);
            }
          }
        }
      });
      add(infoPane, "Center"); //$NON-NLS-1$
    }
    
    /**
     * Each showing before a successful load starts a new loading thread; because a failure leaves
     * initDone false, coming back to this step retries.
     */
    public void onShow()
    {
      if (initDone)
      {
        return;
      }
      Thread connectionThread = new Thread("Connection thread") //$NON-NLS-1$
      {
        public void run()
        {
          try
          {
            wizard.selectProviderStep.init();
            initDone = true;
            // initDone is set before update, so the wizard refresh already sees the loaded state.
            wizard.update();
          }
          catch (Exception ex)
          {
            JOptionPane.showMessageDialog(
              wizard, 
              ex.getMessage(), 
              Msg.getString("wiz.connectionFailed"),  //$NON-NLS-1$
              JOptionPane.ERROR_MESSAGE);
          }
        }
      };
      connectionThread.start();
    }    
    
    public boolean allowNext()
    {
      return initDone;
    }
  }
  
  /**
   * Second step: lists the hosts by name and icon; choosing one sets selected and shows that
   * host's name, link and info text.
   */
  static class SelectProviderStep extends JWizardStep
  {
    /**
     * False until the first selection and never reset afterward.
     */
    boolean doAllowNext;
    JList providerList;
    JScrollPane providerScroller;
    JLabel nameLabel, infoLabel;
    JLinkLabel name;
    JTextArea info;
    JScrollPane infoScroller;
    
    private final JSignupWizard wizard;
    
    SelectProviderStep(JSignupWizard wizard)
    {
      super(Msg.getString("wiz.select.header")); //$NON-NLS-1$
      this.wizard = wizard;
      doAllowNext = false;
      providerList = new JList();
      providerScroller = new JScrollPane(providerList);
      
      nameLabel = new JLabel(Msg.getString("wiz.select.name")); //$NON-NLS-1$
      name = new JLinkLabel();
      infoLabel = new JLabel(Msg.getString("wiz.select.info")); //$NON-NLS-1$
      info = new NiceJTextArea(6, 30);
      infoScroller = new JScrollPane(info);
    }
    
    /**
     * Read web hosts, add to list, hook up list renderer,
     * and put everything in correct position.
     */
    public void init()
    throws IOException, ElementException
    {
      // Each host needs a name attribute and an icon attribute that is a valid URL; a malformed
      // icon URL aborts init, and the information step reports it as a connection failure.
      wizard.webHosts = getWebHosts();
      Vector hosts = new Vector();
      for (int i=0; i<wizard.webHosts.size(); i++)
      {
        Map host = (Map)wizard.webHosts.get(i);
        JLabel label = new JLabel((String)host.get("name")); //$NON-NLS-1$
        wizard.webHostIcon = new ImageIcon(
          new URL((String)host.get("icon"))); //$NON-NLS-1$
        label.setIcon(wizard.webHostIcon);
        label.setOpaque(true);
        hosts.add(label);
      }
      providerList.setListData(hosts);
      // The stored JLabel itself is returned as the cell, with only its background changed to show
      // selection; this works because the list data are components.
      providerList.setCellRenderer(new ListCellRenderer()
      {
        public Component getListCellRendererComponent(
          JList list, 
          Object value, 
          int index, 
          boolean isSelected, 
          boolean cellHasFocus)
        {
          Component cell = (Component)value;
          cell.setBackground(
            isSelected ? 
              new Color(0xc7d2f1) :
              Color.white);
          return cell;
        }
      });
      providerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      providerList.addListSelectionListener(new ListSelectionListener()
      {
        public void valueChanged(ListSelectionEvent e)
        {
          providerList_valueChanged(e);
        }
      });
      providerScroller.setPreferredSize(new Dimension(100,100));
      add("hfill vfill vtop", providerScroller); //$NON-NLS-1$
      add("p", nameLabel); //$NON-NLS-1$
      add("tab hfill", name); //$NON-NLS-1$
      add("br", infoLabel); //$NON-NLS-1$
      add("tab hfill", infoScroller); //$NON-NLS-1$
        
    }
        
    public boolean allowNext()
    {
      return doAllowNext;
    }
    
    /**
     * Next is enabled first, then selected is set from the anchor index, which relies on the list
     * order matching webHosts.
     */
    void providerList_valueChanged(ListSelectionEvent e)
    {
      doAllowNext = true;
      wizard.update();
      wizard.selected = (Map)wizard.webHosts.get(providerList.getAnchorSelectionIndex());
      name.setText((String)wizard.selected.get("name")); //$NON-NLS-1$
      name.setURL((String)wizard.selected.get("url")); //$NON-NLS-1$
      info.setText((String)wizard.selected.get("info")); //$NON-NLS-1$
    }    
    
    /**
     * Reads web-hosts.xml from the working directory and falls back to the configured list URL on
     * IOException. It then strips comments and walks each web-host element, continuing after each
     * one through getPostElement so that every element is visited once.
     */
    private Vector getWebHosts()
    throws IOException, ElementException
    {
      Vector v = new Vector();
      URL url = new URL("file:web-hosts.xml"); //$NON-NLS-1$
      String webHosts = null;
      try
      {
        webHosts = IO.readTextUrl(url);
      }
      catch (IOException ex)
      {
        url = new URL(Config.getConfig().getWebHostListUrl());
        webHosts = IO.readTextUrl(url);
      }
      webHosts = Elements.stripComments(webHosts);
      Element webHost;
      Config config = Config.getConfig();
      while (
        (webHost = Elements.getElementByName("web-host", webHosts, false)) != null) //$NON-NLS-1$
      {
        Map map = webHost.getAttributes();
        // A language-specific element is tried first, for example info-de when the interpreted
        // language is de, and plain info is used if that is absent.
        String info = 
          contentOfElement(
            "info-"+config.getInterpretedLanguage(), //$NON-NLS-1$
            webHost.getContent());
        if (info == null)
        {
          info = contentOfElement("info", webHost.getContent()); //$NON-NLS-1$
        }
        map.put("info",info.trim()); //$NON-NLS-1$
        // Check for fields
        Element signupForm = Elements.getElementByName("signup-form", webHost.getContent(), false); //$NON-NLS-1$
        // Only hosts that have a signup-form element get a fieldNames entry, which lists the
        // content of each field element in document order.
        if (signupForm != null)
        {
          String fields = signupForm.getContent();
          List fieldNames = new LinkedList();
          Element field;
          while (
            (field = Elements.getElementByName("field", fields, false)) != null) //$NON-NLS-1$
          {
            fieldNames.add(field.getContent());
            // Continues after the current field, so the loop ends when no field element remains.
            fields = field.getPostElement();
          }
          map.put("fieldNames", fieldNames); //$NON-NLS-1$
        }
        v.add(map);
        webHosts = webHost.getPostElement();
      }
      return v;
    }
  }  
  
  /**
   * Third step: the personal and account form; Next is enabled only while inputOk passes, and that
   * check reruns on every key release and every country change.
   */
  static class PresentFormStep extends JWizardStep
  {
    boolean doAllowNext;
    Pattern emailPattern;
    JTextField firstName, lastName, email;
    JComboBox country;
    JTextField userName, password, repeatPassword;
    ControlPanel extendedPanel;
    final JSignupWizard wizard;
     
     
    PresentFormStep(JSignupWizard wizard)
    {
      super(Msg.getString("wiz.form.header")); //$NON-NLS-1$
      this.wizard = wizard;
      doAllowNext = false;
      emailPattern = Pattern.compile(".+@.+\\..+"); //$NON-NLS-1$
      firstName = new JSmartTextField(10); 
      lastName = new JSmartTextField(10);
      email = new JSmartTextField();
      country = new JComboBox(Countries.itemVector());
      userName = new JSmartTextField();
      password = new JPasswordField();
      repeatPassword = new JPasswordField(); 
      extendedPanel = null;
      
      KeyAdapter inputChecker = new KeyAdapter() 
      {
        public void keyReleased(KeyEvent e)
        {
          doAllowNext = inputOk();
          wizard.update();
        }
      };
      firstName.addKeyListener(inputChecker);
      lastName.addKeyListener(inputChecker);
      country.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          doAllowNext = inputOk();
          wizard.update();
        }
      });
      email.addKeyListener(inputChecker);
      userName.addKeyListener(inputChecker);
      password.addKeyListener(inputChecker);
      repeatPassword.addKeyListener(inputChecker);
    }
    
    public void onShow()
    {
      // The layout is rebuilt on every showing so the icon follows the current selection; the
      // field components are reused, so typed values are kept.
      removeAll();
      try
      {
        // If the selected host's icon URL is malformed, the previously stored icon is shown
        // instead.
        wizard.webHostIcon = new ImageIcon(new URL((String)wizard.selected.get("icon"))); //$NON-NLS-1$
      }
      catch (MalformedURLException ex)
      {
        ; // do nothing
      }
      JLabel iconLabel = new JLabel(wizard.webHostIcon);
      add("right", iconLabel); //$NON-NLS-1$
      add("br left", new JLabel(Msg.getString("wiz.form.name"))); //$NON-NLS-1$
      add("tab", firstName); //$NON-NLS-1$
      add("hfill", lastName); //$NON-NLS-1$
      add("br", new JLabel(Msg.getString("wiz.form.email"))); //$NON-NLS-1$
      add("tab hfill", email); //$NON-NLS-1$
      add("br", new JLabel(Msg.getString("wiz.form.country"))); //$NON-NLS-1$
      add("tab", country); //$NON-NLS-1$
      add("p", new JLabel(Msg.getString("wiz.form.userName"))); //$NON-NLS-1$
      add("tab hfill", userName); //$NON-NLS-1$
      add("br", new JLabel(Msg.getString("wiz.form.password"))); //$NON-NLS-1$
      add("tab hfill", password); //$NON-NLS-1$
      add("br", new JLabel(Msg.getString("wiz.form.repeatPassword"))); //$NON-NLS-1$
      add("tab hfill", repeatPassword); //$NON-NLS-1$

      wizard.pack();
    }

    /**
     * A country index of 0 does not count as a choice, and both password fields must be non-empty
     * and exactly equal.
     */
    boolean inputOk()
    {
      Matcher m = emailPattern.matcher(email.getText());
      return
        firstName.getText().length() > 0 &&
        lastName.getText().length() > 0 &&
        m.matches() &&
        country.getSelectedIndex() > 0 &&
        userName.getText().length() > 0 &&
        password.getText().length() > 0 &&
        repeatPassword.getText().length() > 0 &&
        password.getText().equals(repeatPassword.getText());
    }

    public boolean allowNext()
    {
      return doAllowNext;
    }
  }  
  
  /**
   * Final step: a read-only summary of the selected host and the form values.
   */
  static class ConfirmSettingsStep extends JWizardStep
  {
    private final JSignupWizard wizard;
    
    ConfirmSettingsStep(JSignupWizard wizard)
    {
      super(Msg.getString("wiz.confirm.header")); //$NON-NLS-1$
      this.wizard = wizard;
      // The constructor adds the label once; onShow clears the step and adds it again.
      add(new JLabel(Msg.getString("wiz.confirm.submitLabel"))); //$NON-NLS-1$
    }
    
    /**
     * Rebuilt on every showing, so the summary reflects edits made after going back.
     */
    public void onShow()
    {
      removeAll();
      add(new JLabel(Msg.getString("wiz.confirm.submitLabel"))); //$NON-NLS-1$
      add("p", new JLabel(Msg.getString("wiz.select.provider"))); //$NON-NLS-1$
      add("tab", new JLabel((String)wizard.selected.get("name"))); //$NON-NLS-1$ //$NON-NLS-2$
      add("br", new JLabel(Msg.getString("wiz.form.name"))); //$NON-NLS-1$
      add("tab", new JLabel(wizard.presentFormStep.firstName.getText() + " " + wizard.presentFormStep.lastName.getText())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      add("br", new JLabel(Msg.getString("wiz.form.email"))); //$NON-NLS-1$
      add("tab", new JLabel(wizard.presentFormStep.email.getText())); //$NON-NLS-1$
      add("br", new JLabel(Msg.getString("wiz.form.country"))); //$NON-NLS-1$
      add("tab", new JLabel(wizard.presentFormStep.country.getSelectedItem().toString())); //$NON-NLS-1$
      add("br", new JLabel(Msg.getString("wiz.form.userName"))); //$NON-NLS-1$
      add("tab", new JLabel(wizard.presentFormStep.userName.getText())); //$NON-NLS-1$
      // Needed after removeAll and add so the new labels are laid out.
      validate();
    }
  }
}
